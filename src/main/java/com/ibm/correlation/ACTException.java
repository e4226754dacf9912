package com.ibm.correlation;

/**
 * Base class of the checked exceptions of the correlation runtime.
 */
public class ACTException extends Exception
{
    /**
     * Creates an <code>ACTException</code> with the given message and cause.
     * @param message the message of the exception
     * @param cause the originating exception, or <code>null</code>
     */
    public ACTException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

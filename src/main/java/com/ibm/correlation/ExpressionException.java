package com.ibm.correlation;

/**
 * Exception thrown when a rule expression fails. The message names the node,
 * the location of the expression and its line.
 */
public class ExpressionException extends EngineNodeException
{
    /**
     * Creates an <code>ExpressionException</code>.
     * @param nodeName the qualified name of the rule
     * @param key the message key
     * @param location the location of the expression, such as a response
     * @param line the line of the expression, or -1 if unknown
     * @param cause the originating exception
     */
    public ExpressionException(String nodeName, String key, String location,
                               int line, Throwable cause)
    {
        super(nodeName, key,
            new Object[] { nodeName, location, new Integer(line) }, cause);
    }
}

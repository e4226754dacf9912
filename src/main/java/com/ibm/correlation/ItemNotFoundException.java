package com.ibm.correlation;

/**
 * Exception thrown when a named item, such as a variable, is not defined.
 */
public class ItemNotFoundException extends EngineException
{
    /**
     * Creates an <code>ItemNotFoundException</code>.
     * @param key the message key; the message takes the item name as its
     *            parameter
     * @param messageNumber the caller's number of the message; the catalog
     *                      finds the text by key alone
     * @param itemName the name of the item that was not found
     */
    public ItemNotFoundException(String key, int messageNumber, String itemName)
    {
        super(key, new Object[] { itemName });
    }
}

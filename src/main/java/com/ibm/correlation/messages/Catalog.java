package com.ibm.correlation.messages;

import com.ibm.correlation.log.util.MessageCatalog;

/**
 * The messages of the correlation runtime.
 */
public final class Catalog
{
    /** The catalog of the messages, the bundle beside this class. */
    public static final MessageCatalog MESSAGES =
        new MessageCatalog("com.ibm.correlation.messages.Messages");


    private Catalog() {}


    /**
     * @param key the message key
     * @return the text of the message
     */
    public static String getMessage(String key)
    {
        return MESSAGES.getMessage(key, null);
    }


    /**
     * @param key the message key
     * @param param the parameter of the message
     * @return the text of the message, formatted with the parameter
     */
    public static String getMessage(String key, Object param)
    {
        return MESSAGES.getMessage(key, new Object[] { param });
    }
}

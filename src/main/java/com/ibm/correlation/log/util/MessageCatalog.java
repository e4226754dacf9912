package com.ibm.correlation.log.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A catalog of message texts, read from a resource bundle and formatted with
 * <code>java.text.MessageFormat</code>.
 */
public class MessageCatalog
{
    /** The base name of the resource bundle. */
    private final String bundleName;


    /**
     * @param bundleName the base name of the resource bundle of the messages
     */
    public MessageCatalog(String bundleName)
    {
        this.bundleName = bundleName;
    }


    /**
     * Returns the text of a message, formatted with its parameters.
     * @param key the message key
     * @param params the parameters of the message, or <code>null</code>
     * @return the formatted text
     * @throws java.util.MissingResourceException if the key is not defined
     */
    public String getMessage(String key, Object[] params)
    {
        String text = ResourceBundle.getBundle(bundleName).getString(key);

        return MessageFormat.format(text, params);
    }
}

package com.ibm.correlation;

import com.ibm.correlation.log.util.MessageCatalog;
import com.ibm.correlation.messages.Catalog;

/**
 * Exception thrown by the engine. Its message is the text of a message key in
 * a <code>MessageCatalog</code>, formatted with the given parameters.
 */
public class EngineException extends ACTException
{
    /** Parameters of a message that takes none. */
    public static final Object[] NO_PARAMS = new Object[0];

    /** The catalog of the engine's messages. */
    public static final MessageCatalog DEFAULT_CATALOG = Catalog.MESSAGES;


    /**
     * Creates an <code>EngineException</code> for a message key without
     * parameters.
     * @param key the message key
     */
    public EngineException(String key)
    {
        this(key, DEFAULT_CATALOG, NO_PARAMS, null);
    }


    /**
     * Creates an <code>EngineException</code> for a message key.
     * @param key the message key
     * @param params the parameters of the message
     */
    public EngineException(String key, Object[] params)
    {
        this(key, DEFAULT_CATALOG, params, null);
    }


    /**
     * Creates an <code>EngineException</code> for a message key without
     * parameters, based on an originating exception.
     * @param key the message key
     * @param cause the originating exception
     */
    public EngineException(String key, Throwable cause)
    {
        this(key, DEFAULT_CATALOG, NO_PARAMS, cause);
    }


    /**
     * Creates an <code>EngineException</code> for a message key of the given
     * catalog.
     * @param key the message key
     * @param catalog the catalog holding the message
     * @param params the parameters of the message
     */
    public EngineException(String key, MessageCatalog catalog, Object[] params)
    {
        this(key, catalog, params, null);
    }


    /**
     * Creates an <code>EngineException</code> for a message key of the given
     * catalog, based on an originating exception.
     * @param key the message key
     * @param catalog the catalog holding the message
     * @param params the parameters of the message
     * @param cause the originating exception, or <code>null</code>
     */
    protected EngineException(String key, MessageCatalog catalog,
                              Object[] params, Throwable cause)
    {
        super(catalog.getMessage(key, params), cause);
    }
}

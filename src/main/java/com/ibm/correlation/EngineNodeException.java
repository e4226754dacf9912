package com.ibm.correlation;

/**
 * Exception thrown by an engine node (a rule) or about one.
 */
public class EngineNodeException extends EngineException
{
    /**
     * Creates an <code>EngineNodeException</code> whose message takes the
     * node name as its only parameter.
     * @param nodeName the qualified name of the node
     * @param key the message key
     */
    public EngineNodeException(String nodeName, String key)
    {
        this(nodeName, key, new Object[] { nodeName }, null);
    }


    /**
     * Creates an <code>EngineNodeException</code>.
     * @param nodeName the qualified name of the node
     * @param key the message key
     * @param params the parameters of the message
     */
    public EngineNodeException(String nodeName, String key, Object[] params)
    {
        this(nodeName, key, params, null);
    }


    /**
     * Creates an <code>EngineNodeException</code> based on an originating
     * exception.
     * @param nodeName the qualified name of the node; the callers pass it in
     *                 <code>params</code> where the message names it
     * @param key the message key
     * @param params the parameters of the message
     * @param cause the originating exception
     */
    public EngineNodeException(String nodeName, String key, Object[] params,
                               Throwable cause)
    {
        super(key, DEFAULT_CATALOG, params, cause);
    }
}

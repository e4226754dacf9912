package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.ITimer;

/**
 * The engine as the rules and their library see it. Nodes are named by
 * their qualified names ("block.rule").
 */
public interface IEngineInternal
{
    /** @return the context of the engine */
    ACTContext getContext();

    /**
     * Hands an event to the named node. The node's failures are collected
     * in <code>data</code>.
     * @throws com.ibm.correlation.EngineNodeException if there is no such
     *         node
     */
    void forwardEvent(String nodeName, IEvent event, ExecutionData data)
        throws EngineException;

    /** Activates the named node. */
    void activate(String nodeName) throws EngineException;

    /** Deactivates the named node. */
    void deactivate(String nodeName) throws EngineException;

    /** @return the external context stored under the key, or null */
    Object getExternalContext(Object key);

    /** @return the timer of the engine */
    ITimer getTimer();
}

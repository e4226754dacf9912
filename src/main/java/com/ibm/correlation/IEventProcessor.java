package com.ibm.correlation;

import com.ibm.correlation.engine.ExecutionData;

/**
 * Processes the events the engine hands to a rule.
 */
public interface IEventProcessor
{
    /**
     * Processes an event.
     * @param event the event
     * @param data the per-execution data of the event
     * @return <code>true</code> if the event was processed
     * @throws EngineException if processing fails
     */
    boolean processEvent(IEvent event, ExecutionData data)
        throws EngineException;
}

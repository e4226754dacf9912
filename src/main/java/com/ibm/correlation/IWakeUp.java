package com.ibm.correlation;

/**
 * Called by the engine's timer when an interval has passed.
 */
public interface IWakeUp
{
    /**
     * @param customData the data given to <code>ITimer.addWakeUp</code>
     * @throws EngineException if the work of the wake-up fails
     */
    void wakeUp(Object customData) throws EngineException;
}

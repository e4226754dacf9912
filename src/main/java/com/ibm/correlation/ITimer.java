package com.ibm.correlation;

/**
 * The engine's timer, waking up callers after an interval.
 */
public interface ITimer
{
    /**
     * Calls <code>wakeUp.wakeUp(customData)</code> once the interval has
     * passed.
     * @param intervalMillis the interval in milliseconds
     * @param wakeUp the object to wake up
     * @param customData the data handed to the wake-up
     */
    void addWakeUp(long intervalMillis, IWakeUp wakeUp, Object customData);

    /**
     * Cancels the wake-up if it has not run yet.
     * @param wakeUp the object registered with <code>addWakeUp</code>
     */
    void removeWakeUp(IWakeUp wakeUp);
}

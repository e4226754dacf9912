package com.ibm.correlation.engine;

import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IWakeUp;
import com.ibm.correlation.rules.AbstractRule;
import com.ibm.correlation.util.Formatting;

import java.io.Serializable;

/**
 * When a rule is active: whether it starts active when loaded, the event
 * types that activate and deactivate it, and a stop time relative to each
 * activation, after which the engine's timer deactivates it.
 */
public class ActivationInterval implements Serializable
{
    /** The rule of this interval. */
    private final AbstractRule rule;

    /** Whether the rule starts active or inactive when loaded. */
    private Start startTime = Start.ACTIVE_WHEN_LOADED;

    private String[] activationEventTypes = AbstractRule.NO_EVENT_TYPES;

    private String[] deactivationEventTypes = AbstractRule.NO_EVENT_TYPES;

    /** Milliseconds from activation to deactivation, or 0 for none. */
    private long relativeStopTime = 0;

    /** The pending deactivation, or <code>null</code>. */
    private transient IWakeUp pendingDeactivation;


    /**
     * @param rule the rule of this interval
     */
    public ActivationInterval(AbstractRule rule)
    {
        this.rule = rule;
    }


    /**
     * @param rule a clone of this interval's rule
     * @return an interval for the clone with the settings of this one and
     *         nothing pending
     */
    public ActivationInterval copy(AbstractRule rule)
    {
        ActivationInterval copy = new ActivationInterval(rule);
        copy.startTime = startTime;
        copy.activationEventTypes = activationEventTypes;
        copy.deactivationEventTypes = deactivationEventTypes;
        copy.relativeStopTime = relativeStopTime;
        return copy;
    }


    public String[] getActivationEventTypes() { return activationEventTypes; }

    public void setActivationEventTypes(String[] types)
    {
        activationEventTypes = types;
    }

    public String[] getDeactivationEventTypes()
    {
        return deactivationEventTypes;
    }

    public void setDeactivationEventTypes(String[] types)
    {
        deactivationEventTypes = types;
    }

    public void setStartTime(Start startTime) { this.startTime = startTime; }

    /** @param millis time from each activation to the deactivation */
    public void setRelativeStopTime(long millis) { relativeStopTime = millis; }

    /** @return whether the rule is deactivated a time after activation */
    public boolean isStopTimeRelative() { return relativeStopTime > 0; }


    /**
     * Nothing is scheduled at load: the engine schedules the activation of
     * the loaded rule.
     */
    public void load()
    {
    }


    /** Cancels the pending deactivation. */
    public void unload()
    {
        unscheduleDeactivation();
    }


    /**
     * Activates the rule now if it starts active.
     */
    public void scheduleActivation() throws EngineNodeException
    {
        if (startTime.active)
            rule.activate();
    }


    /**
     * After activation: makes the engine's timer deactivate the rule once
     * the relative stop time has passed.
     */
    public synchronized void scheduleDeactivation()
    {
        if (isStopTimeRelative())
        {
            pendingDeactivation = new Deactivation();
            rule.getScope().getEngine().getTimer()
                .addWakeUp(relativeStopTime, pendingDeactivation, null);
        }
    }


    /** Cancels the pending deactivation, if any. */
    public synchronized void unscheduleDeactivation()
    {
        if (pendingDeactivation != null)
        {
            rule.getScope().getEngine().getTimer()
                .removeWakeUp(pendingDeactivation);
            pendingDeactivation = null;
        }
    }


    public String toString()
    {
        return new StringBuffer(getClass().getName())
            .append("[startActive=").append(startTime.active)
            .append(", activationEventTypes=")
            .append(Formatting.toString(activationEventTypes))
            .append(", deactivationEventTypes=")
            .append(Formatting.toString(deactivationEventTypes))
            .append(", relativeStopTime=").append(relativeStopTime)
            .append("]").toString();
    }


    /**
     * Whether a rule starts active or inactive when it is loaded.
     */
    public static final class Start implements Serializable
    {
        public static final Start ACTIVE_WHEN_LOADED = new Start(true);
        public static final Start INACTIVE_WHEN_LOADED = new Start(false);

        final boolean active;

        private Start(boolean active) { this.active = active; }
    }


    /**
     * Deactivates the rule when it is still the pending deactivation.
     */
    private class Deactivation implements IWakeUp
    {
        public void wakeUp(Object customData) throws EngineException
        {
            synchronized (ActivationInterval.this)
            {
                if (this != pendingDeactivation)
                    return;
                pendingDeactivation = null;
            }
            rule.deactivate();
        }
    }
}

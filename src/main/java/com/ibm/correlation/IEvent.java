package com.ibm.correlation;

/**
 * An event processed by the rules. Events are supplied by the caller.
 */
public interface IEvent
{
    /** The wildcard event type: rules configured with it take every type. */
    String NO_TYPE = "";

    /**
     * @return the type of the event, or <code>null</code> if it has none.
     */
    String getType();

    /**
     * @param name the name of the attribute
     * @return the value of the attribute, or <code>null</code> if the event
     *         does not have it.
     */
    Object getAttribute(String name);
}

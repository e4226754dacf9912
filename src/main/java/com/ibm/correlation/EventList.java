package com.ibm.correlation;

import java.util.ArrayList;

/**
 * The events a rule has matched, oldest first.
 */
public class EventList extends ArrayList
{
    /**
     * Creates an empty event list.
     * @param context the context of the rule owning the list
     * @param initialSize the initial capacity of the list
     */
    public EventList(ACTContext context, int initialSize)
    {
        super(initialSize);
    }


    /**
     * Removes the events from index <code>from</code>, inclusive, to index
     * <code>to</code>, exclusive.
     */
    public void removeEvents(int from, int to)
    {
        removeRange(from, to);
    }
}

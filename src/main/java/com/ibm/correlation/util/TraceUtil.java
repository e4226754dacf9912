package com.ibm.correlation.util;

import com.ibm.correlation.IEvent;

/**
 * Short descriptions of objects for traces.
 */
public final class TraceUtil
{
    private TraceUtil() {}


    /**
     * @return the class name and identity hash code of the object, or "null"
     */
    public static String toID(Object o)
    {
        if (o == null)
            return "null";

        return o.getClass().getName() + "@"
            + Integer.toHexString(System.identityHashCode(o));
    }


    /** @return the ID of the event and its type, or "null" */
    public static String toString(IEvent event)
    {
        if (event == null)
            return "null";

        return toID(event) + "[type=" + event.getType() + "]";
    }
}

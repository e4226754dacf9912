package com.ibm.correlation.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Formats maps, collections, arrays and messages for traces and
 * <code>toString</code> methods.
 */
public final class Formatting
{
    private Formatting() {}


    /** @return the map as "{key=value, ...}", or "null" */
    public static String formatMap(Map map)
    {
        return String.valueOf(map);
    }


    /** @return the collection as "[element, ...]", or "null" */
    public static String formatCollection(Collection collection)
    {
        return String.valueOf(collection);
    }


    /** @return the array as "[element, ...]", or "null" */
    public static String formatArray(Object[] array)
    {
        return (array == null ? "null" : Arrays.asList(array).toString());
    }


    /** @see #formatArray(Object[]) */
    public static String toString(Object[] array)
    {
        return formatArray(array);
    }


    /**
     * @return the pattern formatted with the arguments by
     *         <code>java.text.MessageFormat</code>
     */
    public static String message(String pattern, Object[] args)
    {
        return MessageFormat.format(pattern, args);
    }
}

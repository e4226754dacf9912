package com.ibm.correlation.log;

import java.util.logging.Level;

/**
 * Levels of trace messages: MIN, MID and MAX detail, written at the
 * <code>java.util.logging</code> levels FINE, FINER and FINEST.
 */
public final class TraceLevel
{
    public static final TraceLevel MIN = new TraceLevel(Level.FINE);
    public static final TraceLevel MID = new TraceLevel(Level.FINER);
    public static final TraceLevel MAX = new TraceLevel(Level.FINEST);

    /** The <code>java.util.logging</code> level. */
    final Level level;

    private TraceLevel(Level level) { this.level = level; }
}

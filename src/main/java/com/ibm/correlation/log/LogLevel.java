package com.ibm.correlation.log;

import java.util.logging.Level;

/**
 * Levels of log messages, written at the <code>java.util.logging</code>
 * levels INFO and SEVERE.
 */
public final class LogLevel
{
    public static final LogLevel INFO = new LogLevel(Level.INFO);
    public static final LogLevel ERROR = new LogLevel(Level.SEVERE);

    /** The <code>java.util.logging</code> level. */
    final Level level;

    private LogLevel(Level level) { this.level = level; }
}

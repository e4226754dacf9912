package com.ibm.correlation.log;

/**
 * A logger of one category, writing log and trace messages.
 */
public interface ILogger
{
    /** @return whether messages of the trace level are written */
    boolean isTraceable(TraceLevel level);

    /** Writes a log message. */
    void log(LogLevel level, String className, String methodName, String msg);

    /** Writes a trace message. */
    void trace(TraceLevel level, String className, String methodName,
               String msg);

    /** Traces the entry into a method. */
    void entry(TraceLevel level, String className, String methodName);

    void entry(TraceLevel level, String className, String methodName,
               Object param);

    void entry(TraceLevel level, String className, String methodName,
               Object param1, Object param2);

    void entry(TraceLevel level, String className, String methodName,
               Object[] params);

    /** Traces the exit from a method. */
    void exit(TraceLevel level, String className, String methodName);

    void exit(TraceLevel level, String className, String methodName,
              Object result);

    /** Traces an exception with its stack trace. */
    void exception(TraceLevel level, String className, String methodName,
                   Throwable t);

    /**
     * Logs the message of an exception at the log level, and traces the
     * exception with its stack trace at the trace level.
     */
    void exception(LogLevel logLevel, TraceLevel traceLevel, String className,
                   String methodName, Throwable t);
}

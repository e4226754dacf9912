/*
 * Adapts the correlation ILogger calls to the java.util.logging Logger of the same name, passing
 * the caller's class and method names through logp so each record carries them. Entry, exit and
 * exception traces are written with the fixed markers ENTRY, RETURN and THROW. The shorter entry
 * overloads wrap their arguments in an array and delegate to the array form.
 */
package com.ibm.correlation.log;

import com.ibm.correlation.util.Formatting;

import java.util.logging.Logger;

/**
 * An <code>ILogger</code> over the <code>java.util.logging</code> logger of
 * the same name.
 */
class JavaLogger implements ILogger
{
    private final Logger logger;


    JavaLogger(String name)
    {
        // Logger.getLogger returns the one shared logger for the name, so a level set on that name
        // elsewhere decides what isTraceable reports.
        logger = Logger.getLogger(name);
    }


    public boolean isTraceable(TraceLevel level)
    {
        return logger.isLoggable(level.level);
    }


    public void log(LogLevel level, String className, String methodName,
                    String msg)
    {
        logger.logp(level.level, className, methodName, msg);
    }


    public void trace(TraceLevel level, String className, String methodName,
                      String msg)
    {
        logger.logp(level.level, className, methodName, msg);
    }


    public void entry(TraceLevel level, String className, String methodName)
    {
        logger.logp(level.level, className, methodName, "ENTRY");
    }


    public void entry(TraceLevel level, String className, String methodName,
                      Object param)
    {
        // One parameter becomes a one-element array, so a trace reads "ENTRY [x]" like the other
        // entry overloads.
        entry(level, className, methodName, new Object[] { param });
    }


    public void entry(TraceLevel level, String className, String methodName,
                      Object param1, Object param2)
    {
        entry(level, className, methodName, new Object[] { param1, param2 });
    }


    public void entry(TraceLevel level, String className, String methodName,
                      Object[] params)
    {
        // The level check keeps formatArray from building a string that logp would then discard.
        if (logger.isLoggable(level.level))
            logger.logp(level.level, className, methodName,
                "ENTRY " + Formatting.formatArray(params));
    }


    public void exit(TraceLevel level, String className, String methodName)
    {
        logger.logp(level.level, className, methodName, "RETURN");
    }


    public void exit(TraceLevel level, String className, String methodName,
                     Object result)
    {
        // "{0}" is a MessageFormat placeholder that the handler's formatter fills with the result,
        // so the string is only built when the record is formatted.
        logger.logp(level.level, className, methodName, "RETURN {0}", result);
    }


    public void exception(TraceLevel level, String className,
                          String methodName, Throwable t)
    {
        // Passing t as the thrown value attaches its stack trace to the record.
        logger.logp(level.level, className, methodName, "THROW", t);
    }


    public void exception(LogLevel logLevel, TraceLevel traceLevel,
                          String className, String methodName, Throwable t)
    {
        // String.valueOf gives only the exception's class and message, or "null" for a null t; the
        // full stack trace is written by the trace-level call that follows.
        logger.logp(logLevel.level, className, methodName, String.valueOf(t));
        exception(traceLevel, className, methodName, t);
    }
}

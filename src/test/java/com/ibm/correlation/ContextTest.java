/*
 * Checks that an ACTContext starts the engine's java.util.logging loggers and announces itself
 * with LOGGING_INIT. It also checks that the context hands out one ILogger per category, whose
 * level follows the java.util.logging logger of that name, and that it refuses a null LogManager.
 */
package com.ibm.correlation;

import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogManager;
import com.ibm.correlation.log.TraceLevel;

import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import static com.ibm.correlation.Support.message;
import static org.junit.Assert.*;

/** Context and logging. */
public class ContextTest
{
    @Test
    public void contextCreatesTheEngineLoggersAndHandsOutOnePerCategory() throws Exception
    {
        final List<String> published = new Vector<>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record) { published.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // The handler sits on the parent category, so records of child loggers reach it through
        // parent handlers.
        Logger root = Logger.getLogger("com.ibm.correlation");
        root.addHandler(handler);
        try
        {
            ACTContext context = new ACTContext(new LogManager(null));

            assertEquals(message("LOGGING_INIT", "<unknown>"), published.get(0));
            assertNotNull(java.util.logging.LogManager.getLogManager()
                .getLogger("com.ibm.correlation.engine.Engine"));

            ILogger logger = context.getLogger("test.category");
            assertSame(logger, context.getLogger("test.category"));

            // FINER lets MID trace through (MID maps to FINER) but not MAX, which maps to FINEST.
            Logger.getLogger("test.category").setLevel(Level.FINER);
            assertTrue(logger.isTraceable(TraceLevel.MID));
            assertFalse(logger.isTraceable(TraceLevel.MAX));
        }
        finally
        {
            // The handler is removed so it collects nothing in later tests that share the global
            // logger.
            root.removeHandler(handler);
        }
    }

    @Test
    public void contextWithoutLogManagerIsRefused()
    {
        try
        {
            new ACTContext(null);
            fail();
        }
        catch (ACTException e)
        {
            // The refusal names the root category "com.ibm.correlation" in its LOGGER_FAILURE
            // message.
            assertEquals(message("LOGGER_FAILURE", "com.ibm.correlation"), e.getMessage());
        }
    }
}

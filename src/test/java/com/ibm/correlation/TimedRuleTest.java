/*
 * Exercises how an EventCountThreshold rule behaves when its time interval ends, using Recorder
 * expressions that log each callback and a logging Handler that captures engine and rule log
 * records. Tests that touch logging attach the shared handler to a named java.util.logging logger
 * and detach it in a finally block, because Logger.getLogger hands every caller the same logger
 * and a left-over handler would feed later tests. Asynchronous outcomes are awaited by polling a
 * list, either through await or a bounded sleep loop, before exact list assertions are made.
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.rules.EventCountThreshold;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import static com.ibm.correlation.Support.*;
import static org.junit.Assert.*;

/** Timed rules. */
public class TimedRuleTest
{
    /** "LEVEL message" of each SEVERE record and of each record of a wake-up or its timer. */
    private final List<String> logged = new Vector<>();

    /**
     * Keeps every SEVERE record plus any record whose source method is wakeUp, formatted as level
     * then message; everything else is dropped, so the asserted lists stay short and exact.
     */
    private final Handler handler = new Handler()
    {
        public void publish(LogRecord record)
        {
            if (record.getLevel() == Level.SEVERE
                || "wakeUp".equals(record.getSourceMethodName()))
                logged.add(record.getLevel() + " " + record.getMessage());
        }
        public void flush() {}
        public void close() {}
    };

    @Test
    public void timeoutRunsOnTimeOutAndCompletesThePattern() throws Exception
    {
        ACTContext context = context();
        Recorder expressions = new Recorder();
        // A 300 ms interval with a threshold of two events, so a single event cannot complete the
        // pattern and the timer has to fire.
        EventCountThreshold rule = new EventCountThreshold(context, "r", null, 300, 2, false);
        rule.setExpressions(expressions);
        Engine engine = engine(context, "b", rule);
        // Clears whatever callbacks the engine setup logged, so only the events below are
        // asserted.
        expressions.log.clear();

        engine.sendEvent(new Event("A", "id", "1"));
        // Event 1 is alone when the interval ends, so OnTimeOut receives [1] and the pattern
        // starts over, letting events 2 and 3 form a fresh pair that fires OnDetection [2, 3].
        await(expressions.log, "OnTimeOut [1]");
        engine.sendEvent(new Event("A", "id", "2"));
        engine.sendEvent(new Event("A", "id", "3"));

        assertEquals(Arrays.asList("OnTimeOut [1]", "OnDetection [2, 3]"), expressions.log);
    }

    @Test
    public void runUntilDeactivatedRunsOnTimeOutWhenDeactivatedOnceStarted() throws Exception
    {
        ACTContext context = context();
        Recorder expressions = new Recorder();
        Engine engine = engine(context, "b", rule(context, "r", expressions, 5, false));
        expressions.log.clear();

        // Deactivating and then re-activating produces the OnDeactivation and OnActivation
        // entries, so the rule is freshly started before any event arrives.
        engine.deactivate("b.r");
        engine.activate("b.r");
        engine.sendEvent(new Event("A", "id", "1"));
        engine.sendEvent(new Event("A", "id", "2"));
        // Deactivating while events 1 and 2 are held in a started pattern makes the rule call
        // OnTimeOut with both before OnDeactivation, as the expected list shows.
        engine.deactivate("b.r");

        assertEquals(Arrays.asList("OnDeactivation", "OnActivation", "OnTimeOut [1, 2]",
            "OnDeactivation"), expressions.log);
    }

    @Test
    public void failingTimeoutIsLogged() throws Exception
    {
        Logger engineLogger = Logger.getLogger("com.ibm.correlation.engine.Engine");
        engineLogger.addHandler(handler);
        try
        {
            ACTContext context = context();
            EventCountThreshold rule = new EventCountThreshold(context, "r", null, 50, 2, false);
            rule.setExpressions(new Recorder()
            {
                public void executeOnTimeOut(ACTLibrary lib, EventList events)
                    throws ExpressionException
                {
                    // The timeout expression always fails, so the only record expected is the
                    // SEVERE one the engine writes for this exception.
                    throw new ExpressionException("b.r", "UNEXPECTED_EXPRESSION_FAILURE",
                        "OnTimeOut", 1, null);
                }
            });
            engine(context, "b", rule).sendEvent(new Event("A"));
            // Polls up to 500 times at 10 ms for the first record, then waits 50 ms more so that
            // any second record would also show up in the exact assertion below.
            for (int i = 0; i < 500 && logged.isEmpty(); i++)
                Thread.sleep(10);
            Thread.sleep(50);
        }
        finally
        {
            engineLogger.removeHandler(handler);
        }
        assertEquals(Arrays.asList("SEVERE " + ExpressionException.class.getName() + ": "
            + message("UNEXPECTED_EXPRESSION_FAILURE", "b.r", "OnTimeOut", 1)), logged);
    }

    @Test
    public void lateWakeUpLeavesOnlyItsTrace() throws Exception
    {
        Logger engineLogger = Logger.getLogger("com.ibm.correlation.engine.Engine");
        Logger rulesLogger = Logger.getLogger("com.ibm.correlation.rules");
        engineLogger.addHandler(handler);
        rulesLogger.addHandler(handler);
        // FINE lets the rules' wakeUp trace records reach the handler; setLevel(null) in the
        // finally block puts the logger back to inheriting its parent's level.
        rulesLogger.setLevel(Level.FINE);
        try
        {
            ACTContext context = context();
            Recorder expressions = new Recorder()
            {
                public boolean evaluatePredicate(ACTLibrary lib, EventList events, IEvent event)
                    throws InterruptedException
                {
                    // The second event holds the rule until the timer has fired.
                    for (int i = 0; i < 500 && events.size() == 1 && logged.isEmpty(); i++)
                        Thread.sleep(10);
                    return true;
                }
            };
            // With a 100 ms interval the timer fires while event 2 is held in the predicate, yet
            // the assertions expect the pair to be detected and the wake-up to be reported as
            // late.
            EventCountThreshold rule = new EventCountThreshold(context, "r", null, 100, 2, false);
            rule.setExpressions(expressions);
            Engine engine = engine(context, "b", rule);
            expressions.log.clear();
            engine.sendEvent(new Event("A", "id", "1"));
            engine.sendEvent(new Event("A", "id", "2"));
            // Waits for the wake-up's closing FINE RETURN record.
            await(logged, "FINE RETURN");

            assertEquals(Arrays.asList("OnDetection [1, 2]"), expressions.log);
            // subList(1, ...) skips the first captured record, the one that released the
            // predicate, and checks that what follows is only the late-wake-up notice and the
            // return trace.
            assertEquals(Arrays.asList("FINE Received a late or bogus wakeUp", "FINE RETURN"),
                logged.subList(1, logged.size()));
        }
        finally
        {
            rulesLogger.setLevel(null);
            rulesLogger.removeHandler(handler);
            engineLogger.removeHandler(handler);
        }
    }

    @Test
    public void timeIntervalBelowOneMillisecondIsRefused() throws Exception
    {
        try
        {
            // A zero interval must be rejected at construction, before any engine exists, with the
            // BAD_TIME_INTERVAL message.
            new EventCountThreshold(context(), "r", null, 0, 1, false);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals(message("BAD_TIME_INTERVAL"), e.getMessage());
        }
    }
}

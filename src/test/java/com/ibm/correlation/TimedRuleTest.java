package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.rules.EventCountThreshold;
import com.ibm.correlation.rules.WakeableSMRule;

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

/** Job 7: timed rules. */
public class TimedRuleTest
{
    @Test
    public void timeoutRunsOnTimeOutAndCompletesThePattern() throws Exception
    {
        ACTContext context = context();
        Recorder expressions = new Recorder();
        EventCountThreshold rule = new EventCountThreshold(context, "r", null, 300, 2, false);
        rule.setExpressions(expressions);
        Engine engine = engine(context, "b", rule);
        expressions.log.clear();

        engine.sendEvent(new Event("A", "id", "1"));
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
        EventCountThreshold rule = new EventCountThreshold(context, "r", null,
            WakeableSMRule.RUN_UNTIL_DEACTIVATED, 5, false);
        rule.setExpressions(expressions);
        Engine engine = engine(context, "b", rule);
        expressions.log.clear();

        engine.deactivate("b.r");
        engine.activate("b.r");
        engine.sendEvent(new Event("A", "id", "1"));
        engine.sendEvent(new Event("A", "id", "2"));
        engine.deactivate("b.r");

        assertEquals(Arrays.asList("OnDeactivation", "OnActivation", "OnTimeOut [1, 2]",
            "OnDeactivation"), expressions.log);
    }

    @Test
    public void failingTimeoutIsLogged() throws Exception
    {
        final List<String> logged = new Vector<>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                if (record.getLevel() == Level.SEVERE)
                    logged.add(record.getMessage());
            }
            public void flush() {}
            public void close() {}
        };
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
                    throw new ExpressionException("b.r", "UNEXPECTED_EXPRESSION_FAILURE",
                        "OnTimeOut", 1, null);
                }
            });
            engine(context, "b", rule).sendEvent(new Event("A"));
            for (int i = 0; i < 500 && logged.isEmpty(); i++)
                Thread.sleep(10);
            Thread.sleep(50);
        }
        finally
        {
            engineLogger.removeHandler(handler);
        }
        assertEquals(Arrays.asList(ExpressionException.class.getName() + ": "
            + message("UNEXPECTED_EXPRESSION_FAILURE", "b.r", "OnTimeOut", 1)), logged);
    }

    @Test
    public void timeIntervalBelowOneMillisecondIsRefused() throws Exception
    {
        try
        {
            new EventCountThreshold(context(), "r", null, 0, 1, false);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals(message("BAD_TIME_INTERVAL"), e.getMessage());
        }
    }
}

/*
 * Checks the event-count threshold rules. A plain threshold detects once the required number of
 * matching events has arrived. A sliding window drops events older than its interval and times out
 * once it holds no events. Timings rely on Thread.sleep and await, so the counts are sensitive to
 * scheduling delays.
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.rules.EventCountThreshold;
import com.ibm.correlation.rules.SlidingWindowEventCountThreshold;
import com.ibm.correlation.rules.WakeableSMRule;

import java.util.Arrays;

import org.junit.Test;

import static com.ibm.correlation.Support.*;
import static org.junit.Assert.*;

/** Event count thresholds. */
public class ThresholdTest
{
    @Test
    public void thresholdthMatchingEventIsDetected() throws Exception
    {
        ACTContext context = context();
        Recorder expressions = new Recorder();
        // Interval 60000, threshold 3, and events are taken directly, not only when forwarded.
        EventCountThreshold rule = new EventCountThreshold(context, "r", null, 60000, 3, false);
        rule.setExpressions(expressions);
        Engine engine = engine(context, "b", rule);
        expressions.log.clear();

        engine.sendEvent(new Event("A", "id", "1"));
        engine.sendEvent(new Event("A", "id", "2", "skip", "yes"));
        engine.sendEvent(new Event("A", "id", "3"));
        engine.sendEvent(new Event("A", "id", "4"));
        engine.sendEvent(new Event("A", "id", "5"));

        // 1 counts, 2 fails the predicate, and 3 and 4 make the third match, so [1, 3, 4] is
        // detected; 5 starts a new count that never reaches 3.
        assertEquals(Arrays.asList("OnDetection [1, 3, 4]"), expressions.log);
    }

    @Test
    public void slidingWindowDropsEventsThatLeftTheWindow() throws Exception
    {
        ACTContext context = context();
        Recorder expressions = new Recorder();
        // A window of 1000 with a threshold of 3.
        SlidingWindowEventCountThreshold rule =
            new SlidingWindowEventCountThreshold(context, "r", null, 1000, 3);
        rule.setExpressions(expressions);
        Engine engine = engine(context, "b", rule);
        expressions.log.clear();

        engine.sendEvent(new Event("A", "id", "1"));
        // About 1200 passes between events 1 and 3, which is more than the 1000 window, so event 1
        // is dropped; 2, 3 and 4 then reach 3 and give [2, 3, 4].
        Thread.sleep(600);
        engine.sendEvent(new Event("A", "id", "2"));
        Thread.sleep(600);
        engine.sendEvent(new Event("A", "id", "3"));
        engine.sendEvent(new Event("A", "id", "4"));

        assertEquals(Arrays.asList("OnDetection [2, 3, 4]"), expressions.log);
    }

    @Test
    public void slidingWindowTimesOutWhenNoEventIsLeft() throws Exception
    {
        ACTContext context = context();
        Recorder expressions = new Recorder();
        // A window of 200 with a threshold of 2: event 1 alone leaves the window, so OnTimeOut
        // runs with an empty list; 2 and 3 then detect.
        SlidingWindowEventCountThreshold rule =
            new SlidingWindowEventCountThreshold(context, "r", null, 200, 2);
        rule.setExpressions(expressions);
        Engine engine = engine(context, "b", rule);
        expressions.log.clear();

        engine.sendEvent(new Event("A", "id", "1"));
        await(expressions.log, "OnTimeOut []");
        engine.sendEvent(new Event("A", "id", "2"));
        engine.sendEvent(new Event("A", "id", "3"));

        assertEquals(Arrays.asList("OnTimeOut []", "OnDetection [2, 3]"), expressions.log);
    }

    @Test
    public void slidingWindowNeedsATimeInterval() throws Exception
    {
        try
        {
            // RUN_UNTIL_DEACTIVATED is refused as a window and gives
            // THRESHOLD_NOT_A_SLIDING_WINDOW.
            new SlidingWindowEventCountThreshold(context(), "r", null,
                WakeableSMRule.RUN_UNTIL_DEACTIVATED, 2);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals(message("THRESHOLD_NOT_A_SLIDING_WINDOW"), e.getMessage());
        }
    }
}

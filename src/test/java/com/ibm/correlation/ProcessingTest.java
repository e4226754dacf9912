/*
 * Checks how events reach a rule. The rule's event types, its activation and deactivation event
 * types and its predicate together decide which responses run. getEventTypedProcessors maps each
 * event type to a processor that does the right mix of activating, processing and deactivating.
 * Forwarding between rules is covered too: rules that take only forwarded events, and detection of
 * a rule forwarding to itself.
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.ActivationInterval;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.rules.EventCountThreshold;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static com.ibm.correlation.Support.*;
import static org.junit.Assert.*;

/** Event processing. */
public class ProcessingTest
{
    @Test
    public void predicateThenOnDetectionForRoutedEventTypes() throws Exception
    {
        ACTContext context = context();
        Recorder expressions = new Recorder();
        EventCountThreshold rule = rule(context, "r", expressions);
        // Only type A is processed for detection.
        rule.setEventTypes(new String[] { "A" });
        ActivationInterval interval = rule.getActivationInterval();
        interval.setStartTime(ActivationInterval.Start.INACTIVE_WHEN_LOADED);
        interval.setActivationEventTypes(new String[] { "Start" });
        interval.setDeactivationEventTypes(new String[] { "Stop" });
        Engine engine = engine(context, "b", rule);
        // Clears the load-time entries so only responses to the events below remain.
        expressions.log.clear();

        // Trace: 1 comes while the rule is inactive, so nothing runs. Start activates the rule. 2
        // fails the predicate. 3 is type B and not routed. 4 is detected at threshold 1. Stop
        // deactivates. 5 comes while inactive.
        engine.sendEvent(new Event("A", "id", "1"));
        engine.sendEvent(new Event("Start"));
        engine.sendEvent(new Event("A", "id", "2", "skip", "yes"));
        engine.sendEvent(new Event("B", "id", "3"));
        engine.sendEvent(new Event("A", "id", "4"));
        engine.sendEvent(new Event("Stop"));
        engine.sendEvent(new Event("A", "id", "5"));

        assertEquals(Arrays.asList("OnActivation", "OnDetection [4]", "OnDeactivation"),
            expressions.log);
    }

    @Test
    public void processorForEachMixOfEventActivationAndDeactivationTypes() throws Exception
    {
        ACTContext context = context();
        // The rule is never added to an engine; the map is built from its type sets alone.
        EventCountThreshold rule = rule(context, "r", new Recorder());
        rule.setEventTypes(new String[] { "A", "B", "C", "F" });
        rule.getActivationInterval().setActivationEventTypes(new String[] { "B", "C", "E", "G" });
        rule.getActivationInterval().setDeactivationEventTypes(new String[] { "C", "D", "F", "G" });
        // One entry per type: A is only a rule type, so it maps to the rule itself. B, C, E, F, G
        // and D each get a processor named after their mix of roles. That makes 7 distinct types
        // in total.
        Map processors = rule.getEventTypedProcessors();

        assertSame(rule, processors.get("A"));
        assertEquals("ActivateProcessProcessor", processors.get("B").getClass().getSimpleName());
        assertEquals("ActivateProcessDeactivateProcessor",
            processors.get("C").getClass().getSimpleName());
        assertEquals("ProcessDeactivateProcessor", processors.get("F").getClass().getSimpleName());
        assertEquals("ActivateProcessor", processors.get("E").getClass().getSimpleName());
        assertEquals("ActivateDeactivateProcessor", processors.get("G").getClass().getSimpleName());
        assertEquals("DeactivateProcessor", processors.get("D").getClass().getSimpleName());
        assertEquals(7, processors.size());

        // The wildcard type takes the activation types in; a wildcard activation set takes the
        // rule's types in.
        EventCountThreshold all = rule(context, "all", new Recorder());
        all.getActivationInterval().setActivationEventTypes(new String[] { "S" });
        processors = all.getEventTypedProcessors();
        // The rule has no event types set, so it processes the wildcard itself, while S both
        // activates and processes.
        assertSame(all, processors.get(IEvent.NO_TYPE));
        assertEquals("ActivateProcessProcessor", processors.get("S").getClass().getSimpleName());

        // The activation set here is the wildcard, so the rule's own type A gets
        // activate-and-process, and the wildcard key gets activate only.
        EventCountThreshold anyActivates = rule(context, "any", new Recorder());
        anyActivates.setEventTypes(new String[] { "A" });
        anyActivates.getActivationInterval().setActivationEventTypes(
            new String[] { IEvent.NO_TYPE });
        processors = anyActivates.getEventTypedProcessors();
        assertEquals("ActivateProcessProcessor", processors.get("A").getClass().getSimpleName());
        assertEquals("ActivateProcessor",
            processors.get(IEvent.NO_TYPE).getClass().getSimpleName());
    }

    @Test
    public void forwardsOnlyRuleTakesForwardedEvents() throws Exception
    {
        ACTContext context = context();
        Recorder forwarding = new Recorder()
        {
            public void executeOnDetection(ACTLibrary lib, EventList events, IEvent event)
                throws Exception
            {
                // Each detection forwards the detected event to the target rule by path.
                lib.forward("b.target", event);
            }
        };
        Recorder target = new Recorder();
        // The target has threshold 1 and processes forwarded events only, so the directly sent A
        // reaches it just once, through the forward.
        Engine engine = engine(context, "b", rule(context, "source", forwarding),
            rule(context, "target", target, 1, true));
        // Clears the target's load-time entries.
        target.log.clear();

        engine.sendEvent(new Event("A", "id", "1"));

        assertEquals(Collections.singletonList("OnDetection [1]"), target.log);
    }

    @Test
    public void recursionIsReportedOnceAndForwardOnCompletionStillRuns() throws Exception
    {
        ACTContext context = context();
        Recorder recursive = new Recorder()
        {
            public void executeOnDetection(ACTLibrary lib, EventList events, IEvent event)
                throws Exception
            {
                super.executeOnDetection(lib, events, event);
                // Forwarding to the rule's own path is reported as recursion, but the
                // forwardOnCompletion to the target after it still runs.
                lib.forward("b.self", event);
                lib.forwardOnCompletion("b.target", event);
            }
        };
        Recorder target = new Recorder();
        Engine engine = engine(context, "b", rule(context, "self", recursive),
            rule(context, "target", target, 1, true));
        recursive.log.clear();
        target.log.clear();

        try
        {
            engine.sendEvent(new Event("A", "id", "1"));
            fail();
        }
        catch (EngineCollectionException e)
        {
            // A single collected exception is expected, and the self-forward does not run the
            // rule's detection a second time.
            assertEquals(1, e.getContributingExceptions().size());
            assertEquals(message("RULE_RECURSION_DETECTED", "b.self"),
                ((Throwable) e.getContributingExceptions().get(0)).getMessage());
        }
        assertEquals(Collections.singletonList("OnDetection [1]"), recursive.log);
        assertEquals(Collections.singletonList("OnDetection [1]"), target.log);
    }
}

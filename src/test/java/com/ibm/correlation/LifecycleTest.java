/*
 * Follows a rule through load, activation, deactivation and unload, using the Recorder log to
 * check the order of the responses. It also checks the activation interval settings: a rule that
 * stays inactive until activated, and a rule that stops itself after a relative stop time. It
 * checks how failures in responses are reported: deactivation wraps one failure, and unload
 * collects several failures while still unloading the rule.
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.Support.Variable;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.ActivationInterval;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.rules.EventCountThreshold;

import java.util.Arrays;

import org.junit.Test;

import static com.ibm.correlation.Support.*;
import static org.junit.Assert.*;

/** Rule lifecycle in an engine. */
public class LifecycleTest
{
    @Test
    public void loadActivateDeactivateUnload() throws Exception
    {
        ACTContext context = context();
        Recorder expressions = new Recorder()
        {
            // Runs before OnLoad, so OnLoad sees limit 3 instead of the declared 0.
            public void initializeUserVariables(ACTLibrary lib) throws Exception
            {
                lib.setIntVariable("limit", 3);
                log.add("Init");
            }

            public void executeOnLoad(ACTLibrary lib, EventList events) throws Exception
            {
                log.add("OnLoad " + lib.getIntVariable("act_eventCount") + " "
                    + lib.getIntVariable("limit"));
            }
        };
        EventCountThreshold rule = rule(context, "r", expressions);
        // The variable is declared before engine(...) loads the rule, because setting an
        // undeclared name throws ItemNotFoundException.
        rule.addVariable(new Variable("limit", new Integer(0)));
        Engine engine = engine(context, "b", rule);
        assertTrue(rule.isLoaded() && rule.isActive());

        engine.deactivate("b.r");
        assertFalse(rule.isActive());
        // unload returns true in this case.
        assertTrue(rule.unload());
        assertFalse(rule.isLoaded());

        // Expected order: Init, then OnLoad with count 0 and limit 3, then OnActivation at load.
        // Engine deactivation gives OnDeactivation. Unload gives Init again before OnUnload, and
        // no second OnDeactivation.
        assertEquals(Arrays.asList("Init", "OnLoad 0 3", "OnActivation", "OnDeactivation",
            "Init", "OnUnload"), expressions.log);
    }

    @Test
    public void activationAtLoadOrLaterAndRelativeStopTime() throws Exception
    {
        ACTContext context = context();
        Recorder later = new Recorder();
        EventCountThreshold inactive = rule(context, "later", later);
        // The rule is loaded without OnActivation and stays inactive until engine.activate.
        inactive.getActivationInterval().setStartTime(
            ActivationInterval.Start.INACTIVE_WHEN_LOADED);
        Recorder stopping = new Recorder();
        EventCountThreshold stopped = rule(context, "stopped", stopping);
        // A relative stop time of 50 makes the rule deactivate itself; await polls for up to five
        // seconds for the resulting OnDeactivation.
        stopped.getActivationInterval().setRelativeStopTime(50);
        Engine engine = engine(context, "b", inactive, stopped);

        assertFalse(inactive.isActive());
        engine.activate("b.later");
        assertTrue(inactive.isActive());
        // OnActivation comes only after the explicit activate, never at load.
        assertEquals(Arrays.asList("OnLoad", "OnActivation"), later.log);

        await(stopping.log, "OnDeactivation");
        assertFalse(stopped.isActive());
        // Deactivation by stop time leaves the rule loaded.
        assertTrue(stopped.isLoaded());
    }

    @Test
    public void deactivateAndUnloadCollectErrors() throws Exception
    {
        ACTContext context = context();
        // Both responses throw, so the deactivation and unload paths each meet a failure.
        Recorder failing = new Recorder()
        {
            public void executeOnDeactivation(ACTLibrary lib, EventList events, IEvent event)
            {
                throw new IllegalStateException("OnDeactivation");
            }

            public void executeOnUnload(ACTLibrary lib, EventList events)
            {
                throw new IllegalStateException("OnUnload");
            }
        };
        EventCountThreshold rule = rule(context, "r", failing);
        Engine engine = engine(context, "b", rule);

        // The failure is wrapped in an ExpressionException whose message names the rule, the
        // expression "b.r/OnDeactivation" and -1.
        try
        {
            engine.deactivate("b.r");
            fail();
        }
        catch (ExpressionException e)
        {
            assertEquals(message("UNEXPECTED_EXPRESSION_FAILURE", "b.r", "b.r/OnDeactivation",
                new Integer(-1)), e.getMessage());
        }
        // The rule still ends inactive even though OnDeactivation failed.
        assertFalse(rule.isActive());

        // Reactivating first means unload meets an active rule; the test expects two collected
        // exceptions, as many as there are throwing responses.
        engine.activate("b.r");
        try
        {
            rule.unload();
            fail();
        }
        catch (EngineCollectionException e)
        {
            assertEquals(message("ERRORS_UNLOADING_RULE", "b.r"), e.getMessage());
            assertEquals(2, e.getContributingExceptions().size());
        }
        // The rule ends unloaded even though unload threw.
        assertFalse(rule.isLoaded());
    }
}

/*
 * Exercises the library that rules pass to their expressions: typed variables, built-in variables,
 * the rule's path, the engine's external context, trace logging, leaving a block or the whole rule
 * set, and activating other nodes by path. Most tests capture the library through Keeper, whose
 * OnLoad stores it when engine(...) adds the block. The library can therefore be read only after
 * the engine is built. Errors are checked by comparing exception messages with catalog texts built
 * by message(...).
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.Support.Variable;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.ActivationInterval;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.engine.ExecutionData;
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

/** The action library. */
public class LibraryTest
{
    /** Keeps the library the rule's responses get. */
    static class Keeper extends Recorder
    {
        /**
         * Stays null until the rule is loaded; it then holds the library that was passed to this
         * rule's OnLoad.
         */
        ACTLibrary lib;

        /**
         * Replaces Recorder's OnLoad, so a Keeper never logs "OnLoad".
         */
        public void executeOnLoad(ACTLibrary lib, EventList events) { this.lib = lib; }
    }

    @Test
    public void variablesPathExternalContextAndTrace() throws Exception
    {
        ACTContext context = context();
        Keeper keeper = new Keeper();
        EventCountThreshold rule = rule(context, "r", keeper);
        // The variable starts as null and reports Object as its type; the test stores seven
        // different value types in it, one after another.
        rule.addVariable(new Variable("v", null));
        Engine engine = engine(context, "b", rule);
        // Read only after engine(...), because adding the block is what runs OnLoad and sets the
        // field.
        ACTLibrary lib = keeper.lib;

        lib.setBooleanVariable("v", true);
        assertTrue(lib.getBooleanVariable("v"));
        lib.setShortVariable("v", (short) 2);
        assertEquals(2, lib.getShortVariable("v"));
        lib.setIntVariable("v", 3);
        assertEquals(3, lib.getIntVariable("v"));
        lib.setLongVariable("v", 4L);
        assertEquals(4L, lib.getLongVariable("v"));
        lib.setFloatVariable("v", 5.5f);
        // A delta of 0 demands exact equality, which works because 5.5 and 6.5 are exact in binary
        // floating point.
        assertEquals(5.5f, lib.getFloatVariable("v"), 0);
        lib.setDoubleVariable("v", 6.5);
        assertEquals(6.5, lib.getDoubleVariable("v"), 0);
        lib.setStringVariable("v", "seven");
        assertEquals("seven", lib.getStringVariable("v"));

        // The path joins the block and rule names with a dot: block "b" and rule "r" give "b.r".
        assertEquals("b.r", lib.getPath());
        // A value put into the engine's external context is read back through the rule's library.
        engine.setExternalContext("key", "value");
        assertEquals("value", lib.getExternalContext("key"));

        // A Vector is used because its add is synchronized.
        final List<String> traces = new Vector<>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record) { traces.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // Trace output is expected on this logger, so FINER is set to let the message pass the
        // logger's level check.
        Logger ruleWriter = Logger.getLogger("com.ibm.correlation.rulewriter");
        ruleWriter.addHandler(handler);
        ruleWriter.setLevel(Level.FINER);
        try
        {
            lib.trace("hello");
        }
        finally
        {
            // Resetting the level to null makes the logger inherit its parent's level again, and
            // removing the handler stops other tests' traces from landing in this list.
            ruleWriter.setLevel(null);
            ruleWriter.removeHandler(handler);
        }
        // Exactly one record is expected, and its message is the traced text unchanged.
        assertEquals(Arrays.asList("hello"), traces);
    }

    @Test
    public void internalAndUnknownVariables() throws Exception
    {
        ACTContext context = context();
        Keeper keeper = new Keeper();
        engine(context, "b", rule(context, "r", keeper));
        ACTLibrary lib = keeper.lib;

        // The built-in act_nodeName equals the rule's path, and act_eventCount is 0 because no
        // event has been sent yet.
        assertEquals("b.r", lib.getStringVariable("act_nodeName"));
        assertEquals(0, lib.getIntVariable("act_eventCount"));
        // Built-in variables are read-only: each setter fails with IllegalAccessException and the
        // UNMODIFIABLE_VARIABLE text.
        try
        {
            lib.setStringVariable("act_nodeName", "x");
            fail();
        }
        catch (IllegalAccessException e)
        {
            assertEquals(message("UNMODIFIABLE_VARIABLE", "act_nodeName"), e.getMessage());
        }
        try
        {
            lib.setIntVariable("act_eventCount", 1);
            fail();
        }
        catch (IllegalAccessException e)
        {
            assertEquals(message("UNMODIFIABLE_VARIABLE", "act_eventCount"), e.getMessage());
        }
        // An undeclared name fails with ItemNotFoundException on both get and set.
        try
        {
            lib.getIntVariable("missing");
            fail();
        }
        catch (ItemNotFoundException e)
        {
            assertEquals(message("NO_SUCH_VARIABLE", "missing"), e.getMessage());
        }
        try
        {
            lib.setIntVariable("missing", 1);
            fail();
        }
        catch (ItemNotFoundException e)
        {
            assertEquals(message("NO_SUCH_VARIABLE", "missing"), e.getMessage());
        }
    }

    @Test
    public void exitRuleBlockAndExitRuleSet() throws Exception
    {
        ACTContext context = context();
        final List<String> order = new Vector<>();
        // One instance serves all three rules. It logs the path before it checks the "exit"
        // attribute, so the rule that exits still appears in the order.
        Recorder exiting = new Recorder()
        {
            public void executeOnDetection(ACTLibrary lib, EventList events, IEvent event)
            {
                order.add(lib.getPath());
                if ("block".equals(event.getAttribute("exit")))
                    lib.exitRuleBlock();
                else if ("set".equals(event.getAttribute("exit")))
                    lib.exitRuleSet();
            }
        };
        Engine engine = engine(context, "first", rule(context, "r1", exiting),
            rule(context, "r2", exiting));
        // The second block is added after the first, and the expected order shows blocks run in
        // the order they were added, with rules in their order inside each block.
        engine.addRuleBlock(block("second", rule(context, "r3", exiting)));

        engine.sendEvent(new Event("A"));
        // With no "exit" attribute, every rule of both blocks runs.
        assertEquals(Arrays.asList("first.r1", "first.r2", "second.r3"), order);
        order.clear();
        engine.sendEvent(new Event("A", "exit", "block"));
        // exitRuleBlock in r1 skips r2, the rest of "first", but "second" still runs r3.
        assertEquals(Arrays.asList("first.r1", "second.r3"), order);
        order.clear();
        engine.sendEvent(new Event("A", "exit", "set"));
        // exitRuleSet in r1 stops all remaining rules in every block.
        assertEquals(Arrays.asList("first.r1"), order);
    }

    @Test
    public void activateAndDeactivateAnotherNodeButNotItself() throws Exception
    {
        ACTContext context = context();
        Keeper keeper = new Keeper();
        EventCountThreshold other = rule(context, "other", new Recorder());
        // The rule is loaded inactive, so the activate call below has a visible effect.
        other.getActivationInterval().setStartTime(ActivationInterval.Start.INACTIVE_WHEN_LOADED);
        Engine engine = engine(context, "b", rule(context, "self", keeper), other);
        ACTLibrary lib = keeper.lib;

        // Nodes are named by the path "block.rule".
        lib.activate("b.other");
        assertTrue(other.isActive());
        lib.deactivate("b.other");
        assertFalse(other.isActive());

        // A rule cannot activate or deactivate itself through its own library; each direction has
        // its own message.
        try
        {
            lib.activate("b.self");
            fail();
        }
        catch (EngineNodeException e)
        {
            assertEquals(message("RULE_SELF_ACTIVATION", "b.self"), e.getMessage());
        }
        try
        {
            lib.deactivate("b.self");
            fail();
        }
        catch (EngineNodeException e)
        {
            assertEquals(message("RULE_SELF_DEACTIVATION", "b.self"), e.getMessage());
        }
        try
        {
            // An unknown path gives NO_SUCH_NODE, both from the library and from the engine's
            // forwardEvent.
            lib.activate("b.unknown");
            fail();
        }
        catch (EngineNodeException e)
        {
            assertEquals(message("NO_SUCH_NODE", "b.unknown"), e.getMessage());
        }
        try
        {
            engine.forwardEvent("b.unknown", new Event("A"), new ExecutionData());
            fail();
        }
        catch (EngineNodeException e)
        {
            assertEquals(message("NO_SUCH_NODE", "b.unknown"), e.getMessage());
        }
    }
}

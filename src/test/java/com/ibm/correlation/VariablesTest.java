/*
 * Checks how rule variables are declared and resolved: a name may be added once per rule, lookups
 * go from the rule to its block, and a CloneManager gives each clone its own copy of the
 * prototype's variables. Each test builds the context and rules through the static Support
 * helpers, then reads results through expression callbacks or an ACTLibrary held by a
 * LibraryTest.Keeper.
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.Support.Variable;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.engine.RuleBlock;
import com.ibm.correlation.rules.CloneManager;
import com.ibm.correlation.rules.EventCountThreshold;

import java.util.Arrays;

import org.junit.Test;

import static com.ibm.correlation.Support.*;
import static org.junit.Assert.*;

/** Rule variables and scope. */
public class VariablesTest
{
    @Test
    public void duplicateVariableIsRefused() throws Exception
    {
        EventCountThreshold rule = rule(context(), "r", new Recorder());
        rule.addVariable(new Variable("x", "1"));
        try
        {
            // The same name with a different value still counts as a duplicate, so the check is by
            // name, and the error names both the rule and the variable.
            rule.addVariable(new Variable("x", "2"));
            fail();
        }
        catch (EngineException e)
        {
            assertEquals(message("DUPLICATE_VARIABLE", "r", "x"), e.getMessage());
        }
    }

    @Test
    public void lookupFallsThroughToTheBlock() throws Exception
    {
        ACTContext context = context();
        LibraryTest.Keeper first = new LibraryTest.Keeper();
        LibraryTest.Keeper second = new LibraryTest.Keeper();
        // Only this rule defines hidden, so it shadows the block's hidden for this rule alone,
        // while the second rule, lacking it, reads the block's.
        EventCountThreshold rule = rule(context, "first", first);
        rule.addVariable(new Variable("hidden", "rule"));
        RuleBlock block = block("b", rule, rule(context, "second", second));
        block.addVariable(new Variable("shared", "block"));
        block.addVariable(new Variable("hidden", "block"));
        new Engine(context).addRuleBlock(block);

        assertEquals("rule", first.lib.getStringVariable("hidden"));
        assertEquals("block", second.lib.getStringVariable("hidden"));
        // shared lives only on the block, so a write through the first rule's library is seen by
        // the second rule, since both resolve to the one block variable.
        first.lib.setStringVariable("shared", "changed");
        assertEquals("changed", second.lib.getStringVariable("shared"));
        // The scope listing merges rule and block names and also holds act_eventCount, which
        // neither the test nor the block declares.
        assertTrue(rule.getScope().getAllVariablesInScope().keySet().containsAll(
            Arrays.asList("hidden", "shared", "act_eventCount")));
    }

    @Test
    public void clonesGetCopiesOfUserVariables() throws Exception
    {
        ACTContext context = context();
        Recorder counting = new Recorder()
        {
            public boolean evaluatePredicate(ACTLibrary lib, EventList events, IEvent event)
                throws Exception
            {
                // Increments seen through the library, so the count belongs to whichever clone is
                // evaluating the event.
                lib.setIntVariable("seen", lib.getIntVariable("seen") + 1);
                log.add(event.getAttribute("host") + " " + lib.getIntVariable("seen"));
                return true;
            }
        };
        EventCountThreshold prototype = rule(context, "r", counting, 3, false);
        Variable seen = new Variable("seen", new Integer(0));
        prototype.addVariable(seen);
        // Clones are split by the host attribute, one per distinct value.
        CloneManager manager = new CloneManager(context, prototype,
            new CloneManager.AttributeHandling[] { new CloneManager.AttributeName("host") },
            CloneManager.IGNORE_EVENT);
        manager.setExpressions(counting);
        Engine engine = engine(context, "b", manager);
        counting.log.clear();

        engine.sendEvent(new Event("A", "host", "a"));
        engine.sendEvent(new Event("A", "host", "b"));
        engine.sendEvent(new Event("A", "host", "a"));

        // Host a's clone reaches 2 on its second event while b's clone starts again from 0 and
        // reaches 1, showing separate copies; the prototype's own Variable still holds 0
        // afterwards.
        assertEquals(Arrays.asList("a 1", "b 1", "a 2"), counting.log);
        assertEquals(new Integer(0), seen.value);
    }
}

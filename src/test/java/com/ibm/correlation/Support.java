package com.ibm.correlation;

import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.engine.RuleBlock;
import com.ibm.correlation.log.LogManager;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.rules.AbstractRule;
import com.ibm.correlation.rules.EventCountThreshold;
import com.ibm.correlation.rules.RuleExpressions;
import com.ibm.correlation.rules.WakeableSMRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertTrue;

/**
 * The caller's part shared by the tests: events, variables and rule
 * expressions that record the responses.
 */
public final class Support
{
    private Support() {}

    public static ACTContext context() throws ACTException
    {
        return new ACTContext(new LogManager(null));
    }

    /** Adds a block of the rules to a new engine. */
    public static Engine engine(ACTContext context, String blockName, AbstractRule... rules)
        throws EngineException
    {
        Engine engine = new Engine(context);
        engine.addRuleBlock(block(blockName, rules));
        return engine;
    }

    /** A rule that runs until deactivated and detects the threshold-th matching event. */
    public static EventCountThreshold rule(ACTContext context, String name, Recorder expressions,
                                           int threshold, boolean processForwardsOnly)
        throws Exception
    {
        EventCountThreshold rule = new EventCountThreshold(context, name, null,
            WakeableSMRule.RUN_UNTIL_DEACTIVATED, threshold, processForwardsOnly);
        rule.setExpressions(expressions);
        return rule;
    }

    /** A rule acting on every matching event. */
    public static EventCountThreshold rule(ACTContext context, String name, Recorder expressions)
        throws Exception
    {
        return rule(context, name, expressions, 1, false);
    }

    public static RuleBlock block(String name, AbstractRule... rules)
    {
        RuleBlock block = new RuleBlock(name);
        for (AbstractRule rule : rules)
            block.addRule(rule);
        return block;
    }

    /** The text of a message of the catalog. */
    public static String message(String key, Object... params)
    {
        return Catalog.MESSAGES.getMessage(key, params);
    }

    /** Waits up to five seconds for the log to hold the entry. */
    public static void await(List<String> log, String entry) throws InterruptedException
    {
        for (int i = 0; i < 500 && !log.contains(entry); i++)
            Thread.sleep(10);
        assertTrue(log + " lacks " + entry, log.contains(entry));
    }

    /** An event with a type and attribute name/value pairs. */
    public static class Event implements IEvent
    {
        private final String type;
        private final Map<String, Object> attributes = new HashMap<>();

        public Event(String type, Object... nameValues)
        {
            this.type = type;
            for (int i = 0; i < nameValues.length; i += 2)
                attributes.put((String) nameValues[i], nameValues[i + 1]);
        }

        public String getType() { return type; }

        public Object getAttribute(String name) { return attributes.get(name); }
    }

    public static class Variable implements IVariable
    {
        private final String name;
        public Object value;

        public Variable(String name, Object value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }

        public Object getValue() { return value; }

        public Class getType() { return Object.class; }

        public IVariable setValue(Object value)
        {
            this.value = value;
            return this;
        }

        public Object clone() throws CloneNotSupportedException { return super.clone(); }
    }

    /**
     * Expressions whose predicate holds for events without a "skip" attribute and whose
     * responses are recorded in the log, with the "id" attributes of the rule's events.
     */
    public static class Recorder extends RuleExpressions
    {
        public final List<String> log = new Vector<>();

        public boolean evaluatePredicate(ACTLibrary lib, EventList events, IEvent event)
            throws Exception
        {
            return event.getAttribute("skip") == null;
        }

        public void executeOnDetection(ACTLibrary lib, EventList events, IEvent event)
            throws Exception
        {
            log.add("OnDetection " + ids(events));
        }

        public void executeOnActivation(ACTLibrary lib, EventList events, IEvent event)
            throws Exception
        {
            log.add("OnActivation");
        }

        public void executeOnDeactivation(ACTLibrary lib, EventList events, IEvent event)
            throws Exception
        {
            log.add("OnDeactivation");
        }

        public void executeOnLoad(ACTLibrary lib, EventList events) throws Exception
        {
            log.add("OnLoad");
        }

        public void executeOnUnload(ACTLibrary lib, EventList events) throws Exception
        {
            log.add("OnUnload");
        }

        public void executeOnTimeOut(ACTLibrary lib, EventList events)
            throws ExpressionException
        {
            log.add("OnTimeOut " + ids(events));
        }

        /** @return the "id" attributes of the events, as "[1, 2]" */
        public static String ids(EventList events)
        {
            List<Object> ids = new ArrayList<>();
            for (Iterator i = events.iterator(); i.hasNext(); )
                ids.add(((IEvent) i.next()).getAttribute("id"));
            return ids.toString();
        }
    }
}

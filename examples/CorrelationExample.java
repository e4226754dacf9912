/*
 * Wires a failed-login detector into an engine and sends it a fixed run of events. main builds a
 * context and engine, then a sliding-window count threshold on "LoginFailed" events. It wraps the
 * threshold in a clone manager keyed on the "host" attribute, attaches ReportDetection, and
 * registers the result in rule block "security". Event supplies the type and host these read.
 */
import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EventList;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.engine.RuleBlock;
import com.ibm.correlation.log.LogManager;
import com.ibm.correlation.rules.CloneManager;
import com.ibm.correlation.rules.RuleExpressions;
import com.ibm.correlation.rules.SlidingWindowEventCountThreshold;

import java.util.HashMap;
import java.util.Map;

/**
 * Detects three failed logins from one host within a minute: a sliding-window
 * event count threshold, cloned per host by a clone manager.
 */
public class CorrelationExample
{
    /** The caller's event: a type and attributes. */
    static class Event implements IEvent
    {
        private final String type;
        private final Map<String, Object> attributes = new HashMap<>();

        Event(String type, String host)
        {
            this.type = type;
            // The "host" key must match the attribute name given to the clone manager and the one
            // ReportDetection reads.
            attributes.put("host", host);
        }

        public String getType() { return type; }

        public Object getAttribute(String name) { return attributes.get(name); }
    }

    /** The rule's expressions: OnDetection reports the host and the count. */
    static class ReportDetection extends RuleExpressions
    {
        public void executeOnDetection(ACTLibrary lib, EventList events, IEvent event)
        {
            System.out.println("Detected " + events.size() + " failed logins from host "
                + event.getAttribute("host") + " in rule " + lib.getPath());
        }
    }

    public static void main(String[] args) throws Exception
    {
        ACTContext context = new ACTContext(new LogManager(null));
        Engine engine = new Engine(context);

        SlidingWindowEventCountThreshold threshold = new SlidingWindowEventCountThreshold(
            context, "failedLogins", "Three failed logins from one host in a minute", 60000, 3);
        threshold.setEventTypes(new String[] { "LoginFailed" });

        CloneManager perHost = new CloneManager(context, threshold,
            new CloneManager.AttributeHandling[] { new CloneManager.AttributeName("host") },
            CloneManager.IGNORE_EVENT);
        perHost.setExpressions(new ReportDetection());

        RuleBlock block = new RuleBlock("security");
        block.addRule(perHost);
        // Engine.addRuleBlock registers and loads only the rules already in the block, so addRule
        // must come first.
        engine.addRuleBlock(block);

        // Alpha fails at the first, third and sixth events and beta at the second, fifth and
        // seventh, three each, while gamma fails once.
        String[] hosts = { "alpha", "beta", "alpha", "gamma", "beta", "alpha", "beta" };
        for (int i = 0; i < hosts.length; i++)
        {
            System.out.println("LoginFailed from " + hosts[i]);
            // sendEvent collects the rules' failures and throws them after every rule has run, so
            // a failure ends this loop through main.
            engine.sendEvent(new Event("LoginFailed", hosts[i]));
        }
    }
}

/*
 * Tests how CloneManager splits the events of an EventCountThreshold prototype into one clone per
 * grouping key. Each test builds a manager, runs it in an engine from Support and compares the
 * responses that a Recorder logs. Keys are taken from an attribute name, an alias or a computed
 * value, and the tests also cover missing attributes, activation per key, reuse of clones and
 * deactivation of the whole manager. The prototype field is set inside manager(), so keyed() must
 * call it before configuring the prototype's activation interval.
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.ActivationInterval;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.rules.CloneManager;
import com.ibm.correlation.rules.EventCountThreshold;
import com.ibm.correlation.rules.WakeableSMRule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static com.ibm.correlation.Support.*;
import static org.junit.Assert.*;

/** Clones per grouping key. */
public class CloneManagerTest
{
    private ACTContext context;
    private EventCountThreshold prototype;
    /** The time interval of the prototype. */
    private long interval = 60000;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets a fresh context, so no logger or rule state carries over between tests.
        context = context();
    }

    /** A manager named "m" over a rule detecting the threshold-th "Login" event of a key. */
    private CloneManager manager(Recorder expressions, int threshold,
                                 CloneManager.AttributeHandling handling, int missing)
        throws Exception
    {
        // The interval field is read here, so a test that sets RUN_UNTIL_DEACTIVATED must do so
        // before calling manager or keyed.
        prototype = new EventCountThreshold(context, "m", null, interval, threshold, false);
        prototype.setEventTypes(new String[] { "Login", "Ping" });
        // One handling gives a one-part key; missing selects what happens to an event that lacks
        // the key attribute.
        CloneManager manager = new CloneManager(context, prototype,
            new CloneManager.AttributeHandling[] { handling }, missing);
        manager.setExpressions(expressions);
        return manager;
    }

    @Test
    public void groupsByAttributeNameAliasAndComputedValue() throws Exception
    {
        Recorder byName = new Recorder();
        // Threshold 2 keyed by host: events 1 and 3 share host "a" and reach the threshold, while
        // host "b" holds a single event and stays silent.
        Engine engine = engine(context, "b", manager(byName, 2,
            new CloneManager.AttributeName("host"), CloneManager.IGNORE_EVENT));
        engine.sendEvent(new Event("Login", "host", "a", "id", "1"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "2"));
        engine.sendEvent(new Event("Login", "host", "a", "id", "3"));
        // OnLoad and OnActivation are expected once only, although two keys were seen.
        assertEquals(Arrays.asList("OnLoad", "OnActivation", "OnDetection [1, 3]"), byName.log);

        Recorder byAlias = new Recorder();
        CloneManager.AttributeAlias alias = new CloneManager.AttributeAlias("node");
        alias.addAttributeName("Login", "host");
        alias.addAttributeName("Ping", "source");
        engine = engine(context, "b", manager(byAlias, 2, alias, CloneManager.IGNORE_EVENT));
        // Clearing drops the load and activation entries, so only the detections are compared.
        byAlias.log.clear();
        engine.sendEvent(new Event("Login", "host", "a", "id", "1"));
        // The alias reads host from Login and source from Ping, so this Ping's source "a" joins
        // event 1's key and its host "b" plays no part.
        engine.sendEvent(new Event("Ping", "host", "b", "source", "a", "id", "2"));
        assertEquals(Arrays.asList("OnDetection [1, 2]"), byAlias.log);

        Recorder computed = new Recorder()
        {
            public Object executeObjectExpression(int id, ACTLibrary lib, IEvent event)
            {
                // Key 7 followed by the lower-cased host: "A" and "a" both give "7a", so events 1
                // and 3 fall into one clone.
                return id + ((String) event.getAttribute("host")).toLowerCase();
            }
        };
        engine = engine(context, "b", manager(computed, 2, new CloneManager.ComputedValue(7),
            CloneManager.IGNORE_EVENT));
        computed.log.clear();
        engine.sendEvent(new Event("Login", "host", "A", "id", "1"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "2"));
        engine.sendEvent(new Event("Login", "host", "a", "id", "3"));
        assertEquals(Arrays.asList("OnDetection [1, 3]"), computed.log);
    }

    @Test
    public void missingAttributesIgnoreTheEventOrAreSubstituted() throws Exception
    {
        Recorder ignoring = new Recorder();
        Engine engine = engine(context, "b", manager(ignoring, 2,
            new CloneManager.AttributeName("host"), CloneManager.IGNORE_EVENT));
        ignoring.log.clear();
        // Neither event has a host attribute, so with IGNORE_EVENT neither is processed and the
        // log stays empty.
        engine.sendEvent(new Event("Login", "id", "1"));
        engine.sendEvent(new Event("Login", "id", "2"));
        assertEquals(Arrays.asList(), ignoring.log);

        Recorder substituting = new Recorder();
        engine = engine(context, "b", manager(substituting, 2,
            new CloneManager.AttributeName("host"), CloneManager.SUBSTITUTE_VALUE));
        substituting.log.clear();
        // With SUBSTITUTE_VALUE both events share the same substituted key and reach the threshold
        // of 2 together.
        engine.sendEvent(new Event("Login", "id", "1"));
        engine.sendEvent(new Event("Login", "id", "2"));
        assertEquals(Arrays.asList("OnDetection [1, 2]"), substituting.log);

        assertEquals(CloneManager.IGNORE_EVENT,
            CloneManager.convertMissingAttributeHandling("ignoreEvent"));
        assertEquals(CloneManager.SUBSTITUTE_VALUE,
            CloneManager.convertMissingAttributeHandling("ignoreAttribute"));
        // Any name other than "ignoreEvent" or "ignoreAttribute" is expected to be refused with
        // INVALID_MISSING_ATTRIBUTE_VALUE.
        try
        {
            CloneManager.convertMissingAttributeHandling("ignore");
            fail();
        }
        catch (EngineException e)
        {
            assertEquals(message("INVALID_MISSING_ATTRIBUTE_VALUE", "ignore"), e.getMessage());
        }
    }

    /** A manager whose prototype's key activation and deactivation types are KeyOn, KeyOff. */
    private CloneManager keyed(Recorder expressions) throws Exception
    {
        CloneManager manager = manager(expressions, 3, new CloneManager.AttributeName("host"),
            CloneManager.IGNORE_EVENT);
        // KeyOn and KeyOff are set on the prototype, so every clone inherits them as the types
        // that activate and deactivate its key.
        prototype.getActivationInterval().setActivationEventTypes(new String[] { "KeyOn" });
        prototype.getActivationInterval().setDeactivationEventTypes(new String[] { "KeyOff" });
        return manager;
    }

    @Test
    public void keyActivationProcessesOnlyActivatedKeys() throws Exception
    {
        // Without a timer the only OnTimeOut entries can come from KeyOff ending a pattern.
        interval = WakeableSMRule.RUN_UNTIL_DEACTIVATED;
        Recorder expressions = new Recorder();
        CloneManager manager = keyed(expressions);
        // The manager starts inactive, so event 0, sent before any KeyOn, is expected to produce
        // nothing.
        manager.getActivationInterval().setStartTime(ActivationInterval.Start.INACTIVE_WHEN_LOADED);
        Engine engine = engine(context, "b", manager);
        expressions.log.clear();

        engine.sendEvent(new Event("Login", "host", "a", "id", "0"));
        engine.sendEvent(new Event("KeyOn", "host", "a"));
        assertTrue(manager.isActive());
        engine.sendEvent(new Event("Login", "host", "a", "id", "1"));
        // Host "b" never received KeyOn, so event 2 is expected to be ignored.
        engine.sendEvent(new Event("Login", "host", "b", "id", "2"));
        // KeyOff ends key "a" with one event below the threshold of 3, giving "OnTimeOut [1]";
        // event 3 after it is ignored.
        engine.sendEvent(new Event("KeyOff", "host", "a"));
        engine.sendEvent(new Event("Login", "host", "a", "id", "3"));
        engine.sendEvent(new Event("KeyOn", "host", "a"));
        engine.sendEvent(new Event("Login", "host", "a", "id", "4"));
        engine.sendEvent(new Event("Login", "host", "a", "id", "5"));
        // Events 4 and 5 are still below 3 when KeyOff arrives, giving "OnTimeOut [4, 5]".
        engine.sendEvent(new Event("KeyOff", "host", "a"));

        assertEquals(Arrays.asList("OnActivation", "OnTimeOut [1]", "OnTimeOut [4, 5]"),
            expressions.log);
    }

    @Test
    public void keyDeactivationExcludesTheKeyUntilItIsActivated() throws Exception
    {
        Recorder expressions = new Recorder();
        Engine engine = engine(context, "b", keyed(expressions));
        expressions.log.clear();

        // With keyed(), KeyOff for "b" is sent before KeyOn; events 1 to 3 are expected to be
        // dropped, and only 4 to 6, sent after KeyOn, reach the threshold of 3.
        engine.sendEvent(new Event("KeyOff", "host", "b"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "1"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "2"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "3"));
        engine.sendEvent(new Event("KeyOn", "host", "b"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "4"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "5"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "6"));

        assertEquals(Arrays.asList("OnDetection [4, 5, 6]"), expressions.log);
    }

    @Test
    public void cloneThatProcessedNothingIsReusedForItsKey() throws Exception
    {
        // The library handed to each predicate evaluation marks which clone evaluated it; a Vector
        // is used because the list is filled from the engine's calls.
        final List<Object> libraries = new Vector<>();
        Recorder expressions = new Recorder()
        {
            public boolean evaluatePredicate(ACTLibrary lib, EventList events, IEvent event)
                throws Exception
            {
                libraries.add(lib);
                return super.evaluatePredicate(lib, events, event);
            }
        };
        Engine engine = engine(context, "b", manager(expressions, 3,
            new CloneManager.AttributeName("host"), CloneManager.IGNORE_EVENT));

        engine.sendEvent(new Event("Login", "host", "a", "skip", "yes"));
        engine.sendEvent(new Event("Login", "host", "a", "skip", "yes"));
        engine.sendEvent(new Event("Login", "host", "b", "skip", "yes"));
        engine.sendEvent(new Event("Login", "host", "a", "skip", "yes"));

        // The two first host-"a" events are expected in one library, host "b" in another, and the
        // fourth event, sent after "b", in a library other than the first.
        assertSame(libraries.get(0), libraries.get(1));
        assertNotSame(libraries.get(0), libraries.get(2));
        assertNotSame(libraries.get(0), libraries.get(3));

        // The parked clone detects and ends; the key's next events get a working clone.
        expressions.log.clear();
        // At threshold 3, events 1 to 3 detect and complete one pattern, and events 4 to 6 need a
        // new clone for the same key.
        for (int id = 1; id <= 6; id++)
            engine.sendEvent(new Event("Login", "host", "a", "id", "" + id));
        assertEquals(Arrays.asList("OnDetection [1, 2, 3]", "OnDetection [4, 5, 6]"),
            expressions.log);
    }

    @Test
    public void deactivatingTheManagerDeactivatesItsClones() throws Exception
    {
        // With no timer, pending patterns end only when the manager is deactivated.
        interval = WakeableSMRule.RUN_UNTIL_DEACTIVATED;
        Recorder expressions = new Recorder();
        Engine engine = engine(context, "b", manager(expressions, 3,
            new CloneManager.AttributeName("host"), CloneManager.IGNORE_EVENT));
        expressions.log.clear();
        engine.sendEvent(new Event("Login", "host", "a", "id", "1"));
        engine.sendEvent(new Event("Login", "host", "b", "id", "2"));

        // Both clones time out, in no set order, so the first two entries are compared as a set;
        // the manager's OnDeactivation follows them.
        engine.deactivate("b.m");
        assertEquals(new HashSet<>(Arrays.asList("OnTimeOut [1]", "OnTimeOut [2]")),
            new HashSet<>(expressions.log.subList(0, 2)));
        assertEquals(Arrays.asList("OnDeactivation"), expressions.log.subList(2, 3));

        engine.activate("b.m");
        expressions.log.clear();
        // Events 3 to 5 reach the threshold of 3; event 6 is left pending and is expected to time
        // out at the next deactivation.
        for (int id = 3; id <= 6; id++)
            engine.sendEvent(new Event("Login", "host", "a", "id", "" + id));
        engine.deactivate("b.m");
        assertEquals(Arrays.asList("OnDetection [3, 4, 5]", "OnTimeOut [6]", "OnDeactivation"),
            expressions.log);
    }
}

/*
 * Checks that when several rules fail on one event, the engine gathers the failures into one
 * EngineCollectionException. Its message is taken from the first failure, and its printed stack
 * trace indents every contributing failure by one tab.
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.Support.Recorder;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.rules.EventCountThreshold;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

import static com.ibm.correlation.Support.*;
import static org.junit.Assert.*;

/** Error reporting. */
public class ErrorReportingTest
{
    @Test
    public void failuresOfRulesAreCollectedAndPrintedIndented() throws Exception
    {
        ACTContext context = context();
        Recorder failing = new Recorder()
        {
            public void executeOnDetection(ACTLibrary lib, EventList events, IEvent event)
            {
                // The library path becomes the cause message, so the printed trace shows which
                // rule failed.
                throw new IllegalStateException(lib.getPath());
            }
        };
        EventCountThreshold first = rule(context, "first", failing);
        EventCountThreshold second = rule(context, "second", failing);

        EngineCollectionException collected = null;
        try
        {
            // One event reaches both rules, and each of them fails in OnDetection.
            engine(context, "b", first, second).sendEvent(new Event("A"));
        }
        catch (EngineCollectionException e)
        {
            collected = e;
        }

        // The location is the rule name, a slash and the response name, as ResponseInfo builds it;
        // -1 is passed as the message's third parameter.
        String firstFailure = message("UNEXPECTED_EXPRESSION_FAILURE", "b.first",
            "b.first/OnDetection", new Integer(-1));
        assertEquals(message("ENGINE_PROCESSING_ERROR", firstFailure), collected.getMessage());
        assertEquals(2, collected.getContributingExceptions().size());

        StringWriter out = new StringWriter();
        collected.printStackTrace(new PrintWriter(out));
        // "\R" matches any line break, so the check does not depend on the platform's line
        // separator.
        String[] lines = out.toString().split("\\R");
        assertEquals(EngineCollectionException.class.getName() + ": " + collected.getMessage(),
            lines[0]);
        // The first blank line ends the exception's own trace; the contributing failures start on
        // the line after it.
        int contributing = Arrays.asList(lines).indexOf("") + 1;
        assertEquals("\t" + ExpressionException.class.getName() + ": " + firstFailure,
            lines[contributing]);
        for (int i = contributing; i < lines.length; i++)
            assertTrue(lines[i], lines[i].startsWith("\t"));
        assertTrue(out.toString().contains("\tCaused by: java.lang.IllegalStateException: b.second"));
    }
}

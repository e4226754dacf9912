/*
 * Compiles an expressions class at run time and loads it through ExpressionClassLoader, then runs
 * a sliding-window rule that uses it. The rule's block is serialized with ACTObjectOutputStream
 * and read back with ACTObjectInputStream into a new engine. The test checks that the restored
 * rule still detects through the dynamic class, and that a plain ObjectInputStream refuses the
 * same bytes.
 */
package com.ibm.correlation;

import com.ibm.correlation.Support.Event;
import com.ibm.correlation.engine.Engine;
import com.ibm.correlation.engine.RuleBlock;
import com.ibm.correlation.rules.RuleExpressions;
import com.ibm.correlation.rules.SlidingWindowEventCountThreshold;
import com.ibm.correlation.util.ExpressionClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.tools.ToolProvider;

import org.junit.Test;

import static com.ibm.correlation.Support.*;
import static org.junit.Assert.*;

/** Persistence of rule blocks with dynamic expression classes. */
public class PersistenceTest
{
    /**
     * The fully qualified class name; the compiled class file is located from it by turning dots
     * into path separators.
     */
    private static final String NAME =
        ExpressionClassLoader.DYNAMIC_EXPRESSIONS_PACKAGE_PREFIX + "Reporting";

    /** Compiles expressions reporting detections to the "log" external context. */
    private static Class compileExpressions() throws Exception
    {
        // A temporary directory holds both the source file and the compiler output.
        File dir = Files.createTempDirectory("expressions").toFile();
        File source = new File(dir, "Reporting.java");
        FileWriter writer = new FileWriter(source);
        // The declared package has to match NAME, because the class file is looked up below by
        // NAME's path.
        writer.write("package " + ExpressionClassLoader.DYNAMIC_EXPRESSIONS_PACKAGE + ";\n"
            + "import com.ibm.correlation.*;\n"
            + "import com.ibm.correlation.engine.ACTLibrary;\n"
            + "public class Reporting extends com.ibm.correlation.rules.RuleExpressions {\n"
            + "  public void executeOnDetection(ACTLibrary lib, EventList events, IEvent event) {\n"
            + "    ((java.util.List) lib.getExternalContext(\"log\")).add(\"OnDetection \" + events.size());\n"
            + "  }\n"
            + "}\n");
        writer.close();
        // The classpath given to javac is the location RuleExpressions was loaded from, so the
        // generated source can resolve the library's types.
        String classes = new File(RuleExpressions.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI()).getPath();
        // The compiler returns 0 on success; null streams make it use the standard input, output
        // and error.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-classpath", classes, "-d", dir.getPath(), source.getPath()));
        byte[] bytes = Files.readAllBytes(
            new File(dir, NAME.replace('.', File.separatorChar) + ".class").toPath());
        // The class is defined from its bytes through ExpressionClassLoader rather than from the
        // temporary directory.
        return ExpressionClassLoader.loadClass(NAME, bytes);
    }

    @Test
    public void ruleBlockIsWrittenAndReadWithItsExpressionsClass() throws Exception
    {
        ACTContext context = context();
        SlidingWindowEventCountThreshold rule =
            new SlidingWindowEventCountThreshold(context, "r", null, 60000, 2);
        rule.setExpressions((RuleExpressions) compileExpressions().newInstance());
        Engine engine = engine(context, "b", rule);
        // The event sent here goes into the rule's window before the block is written.
        engine.setExternalContext("log", new Vector());
        engine.sendEvent(new Event("A"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ACTObjectOutputStream out = new ACTObjectOutputStream(context, bytes);
        // The whole RuleBlock, the rule's parent, is written, not just the rule.
        out.writeObject(rule.getParent());
        out.close();

        // A fresh context is used for reading.
        ObjectInputStream in = new ACTObjectInputStream(context(),
            new ByteArrayInputStream(bytes.toByteArray()));
        RuleBlock restored = (RuleBlock) in.readObject();
        Engine restoredEngine = new Engine(context);
        restoredEngine.addRuleBlock(restored);
        List log = new Vector();
        // A new list is set on the restored engine, and the compiled class writes its detections
        // there.
        restoredEngine.setExternalContext("log", log);
        restoredEngine.sendEvent(new Event("A"));
        restoredEngine.sendEvent(new Event("A"));

        // Of the two events sent after restoring, exactly one detection of two events is expected,
        // as written by the compiled class.
        assertEquals(Arrays.asList("OnDetection 2"), log);

        try
        {
            // A plain ObjectInputStream rejects the same bytes with the
            // INVALID_OBJECT_INPUT_STREAM message.
            new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            fail();
        }
        catch (InvalidObjectException e)
        {
            assertEquals(message("INVALID_OBJECT_INPUT_STREAM"), e.getMessage());
        }
    }
}

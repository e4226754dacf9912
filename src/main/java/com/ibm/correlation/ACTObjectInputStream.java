package com.ibm.correlation;

import com.ibm.correlation.util.ExpressionClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * Extends <code>ObjectInputStream</code>, for reading objects and primitives
 * from an <code>InputStream</code>. Requires an <code>ACTContext</code> to
 * read from a stream.
 */
public class ACTObjectInputStream extends ObjectInputStream
{
    /** Copyright Notice */
    private static final String COPYRIGHT =
        "\nLicensed Materials - Property of IBM\n" +
        "(C)Copyright IBM Corporation 2006.\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights - " +
        "Use, duplication\n" +
        "or disclosure restricted by GSA ADP Schedule " +
        "Contract with IBM Corp.\n";

    // FIELDS ---------------------------------------------------------------

    /** The <code>ACTContext</code> in which this
     *  <code>ACTObjectInputStream</code> operates. */
    private final ACTContext mCtx;




    // CONSTRUCTORS ---------------------------------------------------------

    /**
     * Creates an ACTObjectInputStream that reads from the
     * specified InputStream.
     *
     * @param ctx the ACTContext
     * @param is the InputStream
     *
     * @throws StreamCorruptedException if the stream is corrupted
     * @throws IOException if an I/O error occurs while reading stream
     * @throws NullPointerException if <code>ctx</code> is <code>null</code>
     */
    public ACTObjectInputStream(ACTContext ctx, InputStream is)
        throws StreamCorruptedException, IOException
    {
        super(is);

        if (ctx == null)
            throw new NullPointerException();

        mCtx = ctx;
    }

    // ACCESSORS ------------------------------------------------------------

    /** Returns the <code>ACTContext</code> in which this
     *  <code>ACTObjectInputStream</code> operates.
     *
     *  @return the <code>ACTContext</code> in which this
     *          <code>ACTObjectInputStream</code> operates */
    public final ACTContext getContext() { return mCtx; }

    // MUTATORS -------------------------------------------------------------

    /**
     * Overrides <code>resolveClass(java.io.ObjectStreamClass)</code> to read in
     * byte code of dynamic classes and register the classes with the
     * <code>ExpressionClassLoader</code>.
     * <p>
     * The byte code is expected to have been written by
     * <code>ACTObjectOutputStream.annotateClass</code>.
     *
     * @param desc an instance of class ObjectStreamClass
     * @return a Class object corresponding to desc
     * @throws IOException - Any of the usual Input/Output exceptions.
     * @throws ClassNotFoundException - If class of a serialized object cannot be found.
     * @throws NullPointerException if <code>desc</code> is <code>null</code>.
     */
    protected Class resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException
    {
        String name = desc.getName();

        return name.startsWith(
            "com.ibm.correlation.expressions.java.dynamic.")
                ? ExpressionClassLoader.loadClass(name, (byte [])readObject())
                : super.resolveClass(desc);
    }
}

package com.ibm.correlation;

import com.ibm.correlation.util.ExpressionClassLoader;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Extends <code>ObjectOutputStream</code>, for writing objects and primitives
 * to an <code>OutputStream</code>. Requires an <code>ACTContext</code> to
 * construct a stream.
 */
public class ACTObjectOutputStream extends ObjectOutputStream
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
     *  <code>ACTObjectOutputstream</code> operates. */
    private final ACTContext mCtx;




    // CONSTRUCTORS ---------------------------------------------------------

    /**
     * Creates an ACTObjectOutputStream that writes to the specified OutputStream.
     *
     * @param ctx the ACTContext
     * @param os the OutputStream
     *
     * @throws IOException
     * @throws NullPointerException if <code>ctx</code> is <code>null</code>
     */
    public ACTObjectOutputStream(ACTContext ctx, OutputStream os)
        throws IOException
    {
        super(os);

        if (ctx == null)
            throw new NullPointerException();

        mCtx = ctx;
    }

    // ACCESSORS ------------------------------------------------------------

    /** Returns the <code>ACTContext</code> in which this
     *  <code>ACTObjectOutputStream</code> operates.
     *
     *  @return the <code>ACTContext</code> in which this
     *          <code>ACTObjectOutputStream</code> operates */
    public final ACTContext getContext() { return mCtx; }

    // MUTATORS -------------------------------------------------------------

    /**
     * Overrides <code>annotateClass(java.lang.Class)</code> to write out byte
     * code of dynamic classes registered with the
     * <code>ExpressionClassLoader</code>.
     *
     * @param clazz to annotate
     */
    protected void annotateClass(Class clazz) throws IOException
    {
        byte [] b = ExpressionClassLoader.getClassByteCode(clazz);

        if (b != null)
            writeObject(b);
        else
            super.annotateClass(clazz);
    }
}

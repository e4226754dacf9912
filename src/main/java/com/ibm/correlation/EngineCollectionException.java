package com.ibm.correlation;

import com.ibm.correlation.log.util.MessageCatalog;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Exception thrown when one or more exceptions must be thrown out of the
 * <code>Engine</code> from a collection of contributing exceptions. These
 * exceptions are generally thrown from an execution level of the <code>Engine
 * </code> that is outside of the execution of communicating nodes (<code>Rule
 * </code>s).
 */
public class EngineCollectionException extends EngineException
{
    /**
     * The constant description
     */
    private static final String COPYRIGHT =
          "\nLicensed Materials - Property of IBM\n"
        + "(C)Copyright IBM Corporation 2006.\n"
        + "All Rights Reserved\n"
        + "US Government Users Restricted Rights - "
        + "Use, duplication\n"
        + "or disclosure restricted by GSA ADP Schedule "
        + "Contract with IBM Corp.\n";

    /**
     * The list of contributing exceptions.
     */
    private List contributingExceptions = new ArrayList();


    // CONSTRUCTORS --------------------------------------------------------

    /**
     * Creates an <code>EngineCollectionException</code> using the given error
     * message.
     *
     * @param error Error message indicating nature of the exception
     */
    public EngineCollectionException(String error)
    {
        this(error, NO_PARAMS);
    }


    /**
     * Creates an <code>EngineCollectionException</code> based on an originating
     * exception.
     *
     * @param error Error message indicating the nature of the exception
     * @param chained Originating exception
     */
    public EngineCollectionException(String error, Throwable chained)
    {
        this(error, NO_PARAMS);

        this.contributingExceptions.add(chained);
    }


    /**
     * Constructor used by extending classes to pass on properties to the
     * parent constructor if necessary
     * @param error Error message indicating the nature of the exception
     * @param params Array of parameters to trace
     */
    public EngineCollectionException(String error, Object[] params)
    {
        super(error, DEFAULT_CATALOG, params);
    }


    /**
     * Constructor used by extending classes to pass on properties to the
     * parent constructor if necessary
     * @param error Error message indicating the nature of the exception
     * @param params Array of parameters to trace
     * @param chained Originating exception
     */
    public EngineCollectionException(String error, Object[] params,
                            Throwable chained)
    {
        super(error, DEFAULT_CATALOG, params);

        this.contributingExceptions.add(chained);
    }


    /**
     * Constructor used by extending classes to pass on properties to the
     * parent constructor if necessary
     * @param error Error message indicating the nature of the exception
     * @param catalog Catalog argument; the default catalog is used
     * @param params Array of parameters to trace
     * @param chained Originating exception
     */
    public EngineCollectionException(String error, MessageCatalog catalog,
                               Object[] params, Throwable chained)
    {
        super(error, DEFAULT_CATALOG, params);

        this.contributingExceptions.add(chained);
    }


    // ACCESSORS ------------------------------------------------------------

    /**
     * Accessor for the list of contributing exceptions that are collected by
     * this exception.
     * @return List containing the exceptions that help make up this collection
     */
    public List getContributingExceptions()
    {
        return this.contributingExceptions;
    }


    // MUTATORS -------------------------------------------------------------

    /**
     * Adds a new exception to the list of exceptions collected by this
     * Collection Exception.
     * @param contributingException Exception that caused the error generating
     * this collection
     */
    public void addContributingException(Throwable contributingException)
    {
        this.contributingExceptions.add(contributingException);
    }


    public void printStackTrace(PrintStream ps)
    {
        synchronized (ps)
            {printStackTraceImpl(new PrintWriter(ps));}
    }


    public void printStackTrace(PrintWriter pw)
    {
        synchronized (pw)
            {printStackTraceImpl(pw);}
    }


    private void printStackTraceImpl(PrintWriter pw)
    {
        int count = contributingExceptions.size();

        IndentWriter iw = new IndentWriter(pw);

        super.printStackTrace(pw);
        pw.println();

        // print each contributing exception, indented
        for (int i = 0; i < count; i++)
        {
            Throwable t = (Throwable) contributingExceptions.get(i);

            if (t != null)
                t.printStackTrace(iw);
        }

        iw.flush();
    }



    /**
     * Writer that indents each line of a stack trace with a tab.
     *
     */
    private static class IndentWriter extends PrintWriter
    {
        private static final String COPYRIGHT =
            "\n\n(C) Copyright IBM Corp. 2006.\n\n";

        private boolean indent = true;


        public IndentWriter(PrintWriter pw) { super(pw); }


        public void println() { ((PrintWriter)out).println(); indent = true; }


        public void write(char[] buf, int off, int len)
            { if (indent) indent(); super.write(buf, off, len);}

        public void write(int c)
            { if (indent) indent(); super.write(c); }

        public void write(String s, int off, int len)
            { if (indent) indent(); super.write(s, off, len); }


        private void indent() {indent = false; super.write('\t');}
    }
}

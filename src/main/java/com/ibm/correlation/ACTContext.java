package com.ibm.correlation;

import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.LogManager;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;

import java.util.Properties;

/**
 * Encapsulates the context in which a correlation application script runs.
 * Provides access to the <code>LogManager</code> and helper methods for
 * obtaining <code>ILogger</code>s.
 */
public class ACTContext {

    /**
     * Copyright string
     */
    private static final String COPYRIGHT =
        "\nLicensed Materials - Property of IBM\n" +
        "(C)Copyright IBM Corporation 2006.\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights - " +
        "Use, duplication\n" +
        "or disclosure restricted by GSA ADP Schedule " +
        "Contract with IBM Corp.\n";


    /**
     * Class name from which to get other class-specific data
     */
    private static final String CLASSNAME =
        ((ACTContext.actContextClass == null)
            ? (
                ACTContext.actContextClass =
                    classForName("com.ibm.correlation.ACTContext"))
            : ACTContext.actContextClass).getName();

    /**
     * List of logger names used by internal ACT code.
     */
    private static final String [] LOGGERS =
        {
        /*  0 */    "com.ibm.correlation",
        /*  1 */    "com.ibm.correlation.engine",
        /*  2 */    "com.ibm.correlation.engine.Engine",
        /*  3 */    "com.ibm.correlation.engine.util",
        /*  4 */    "com.ibm.correlation.engine.util.scheduler",
        /*  5 */    "com.ibm.correlation.events.cbe",
        /*  6 */    "com.ibm.correlation.expressions",
        /*  7 */    "com.ibm.correlation.expressions.java",
        /*  8 */    "com.ibm.correlation.ruleparser",
        /*  9 */    "com.ibm.correlation.ruleparser.xml",
        /* 10 */    "com.ibm.correlation.rules"
        };


    //  FIELDS ---------------------------------------------------------------

    /**
     * The <code>LogManager</code> in whose context a script is run.
     */
    private final LogManager mLogMgr;

    /** Cached class object used to compute {@link #CLASSNAME}. */
    static Class actContextClass;


    // CONSTRUCTORS --------------------------------------------------------

    /**
     * Public constructor
     * @param logMgr the <code>LogManager</code> for the application
     * @throws ACTException if required loggers cannot be created
     */
    public ACTContext(LogManager logMgr) throws ACTException
    {
        mLogMgr =  logMgr;

        String spec =
            getClass().getPackage().getSpecificationVersion();

        if (spec == null) spec = "<unknown>";

        ILogger logger = null;

        String loggerName = LOGGERS[0];

        try
        {
            logger = mLogMgr.getLogger(loggerName);

            logger.log(LogLevel.INFO, CLASSNAME, "ctor",
                Catalog.getMessage("LOGGING_INIT", spec));

            logger.trace(TraceLevel.MIN, CLASSNAME, "ctor",
                "Tracing initialized for ACT v" + spec);

            if (logger.isTraceable(TraceLevel.MAX))
            {
                String clazz = mLogMgr.getProperty(LogManager.LOGMGR_TYPE);

                logger.trace(TraceLevel.MAX, CLASSNAME, "ctor",
                    clazz + " configured.");
            }

            for (int i = 1; i < LOGGERS.length; i++)
                mLogMgr.getLogger(loggerName = LOGGERS[i]);
        }
        catch (Exception e)
        {
            String error = Catalog.getMessage("LOGGER_FAILURE", loggerName);

            if (logger != null)
            {
                logger.log(LogLevel.ERROR, CLASSNAME, "ctor", error);
                logger.exception(TraceLevel.MIN, CLASSNAME, "ctor", e);
            }

            throw new ACTException(error, e);
        }
    }

    //  ACCESSORS ------------------------------------------------------------

    /**
     * Returns the {@link ILogger} for the specified log category name, using
     * the default properties of the {@link LogManager}.
     *
     * @param category the name of the category to which the {@link ILogger} will
     *                 be attached
     * @return the {@link ILogger} tied to the category
     * @see #getLogger(String, Properties)
     */
    public final ILogger getLogger(String category)
        throws IllegalArgumentException
    {
        return getLogger(category, null);
    }


    /**
     * Returns the {@link ILogger} for the given <code>LOGGER_NAME</code>,
     * overriding the properties established by the {@link LogManager}.
     * Calls
     * <code>com.ibm.correlation.log.LogManager.getLogger(String, Properties)</code>.
     *
     * @param LOGGER_NAME the <code>LOGGER_NAME</code>
     * @param props the {@link Properties} to override the
     *              <code>LogManager</code> defaults for the {@link ILogger}
     * @return the <code>ILogger</code> associated with the
     *         <code>LOGGER_NAME</code>
     * @see #getLogger(String)
     */
    public final ILogger getLogger(String LOGGER_NAME, Properties props)
        throws IllegalStateException
    {
        return mLogMgr.getLogger(LOGGER_NAME, props);
    }


    /**
     * Returns the <code>LogManager</code>.
     * @return the <code>LogManager</code>
     */
    public final LogManager getLogManager() { return mLogMgr; }


    /**
     * Returns a class representing the class with the specified name. Returns
     * the class instance from the {@link Class#forName(String)} method.
     *
     * @param name the name of the class to be found and returned
     * @return a class representing the class with the specified name
     */
    static Class classForName(String name)
    {
        try { return Class.forName(name);}

        // class will be found, since we're running within it!
        catch (ClassNotFoundException cnfe)
            { throw new NoClassDefFoundError(cnfe.getMessage()); }
    }
}

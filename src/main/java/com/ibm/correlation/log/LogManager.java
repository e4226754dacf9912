package com.ibm.correlation.log;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Hands out the <code>ILogger</code>s of the correlation runtime, one per
 * category name, over <code>java.util.logging</code>.
 */
public class LogManager
{
    /** The property naming the logging implementation. */
    public static final String LOGMGR_TYPE = "com.ibm.correlation.log.type";

    /** The properties of this manager. */
    private final Properties props = new Properties();

    /** The loggers handed out, by name. */
    private final Map loggers = new HashMap();


    /**
     * Creates a <code>LogManager</code>.
     * @param props the properties of the manager, or <code>null</code>
     */
    public LogManager(Properties props)
    {
        if (props != null)
            this.props.putAll(props);

        if (getProperty(LOGMGR_TYPE) == null)
            this.props.setProperty(LOGMGR_TYPE, JavaLogger.class.getName());
    }


    /**
     * @param name the name of the property
     * @return the value of the property, or <code>null</code>
     */
    public String getProperty(String name)
    {
        return props.getProperty(name);
    }


    /**
     * @param name the category name
     * @return the logger of the category
     */
    public ILogger getLogger(String name)
    {
        return getLogger(name, null);
    }


    /**
     * Returns the logger of a category, creating it on first use. Levels and
     * handlers are configured through <code>java.util.logging</code>, so no
     * property of <code>overrides</code> applies to the logger.
     * @param name the category name
     * @param overrides properties overriding this manager's, or
     *                  <code>null</code>
     * @return the logger of the category
     */
    public synchronized ILogger getLogger(String name, Properties overrides)
    {
        ILogger logger = (ILogger) loggers.get(name);

        if (logger == null)
        {
            logger = new JavaLogger(name);
            loggers.put(name, logger);
        }

        return logger;
    }
}

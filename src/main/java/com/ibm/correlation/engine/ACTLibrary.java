package com.ibm.correlation.engine;

import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IACTLibrary;
import com.ibm.correlation.IActionLibrary;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IExitableActionLibrary;
import com.ibm.correlation.IScope;
import com.ibm.correlation.IVariable;
import com.ibm.correlation.ItemNotFoundException;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogManager;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.util.Formatting;
import com.ibm.correlation.util.TraceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the standard ACT library, providing actions available to rules.
 */
public class ACTLibrary implements IACTLibrary, IActionLibrary,
        IExitableActionLibrary
{
    /**
     * Description string
     */
    private static final String COPYRIGHT =
        "\nLicensed Materials - Property of IBM\n"
        + "(C)Copyright IBM Corporation 2006.\n"
        + "All Rights Reserved\n"
        + "US Government Users Restricted Rights - "
        + "Use, duplication\n"
        + "or disclosure restricted by GSA ADP Schedule "
        + "Contract with IBM Corp.\n";

    /** The constant class name. */
    private static final String CLASSNAME =
        ((ACTLibrary.actLibraryClass == null)
            ? (
                ACTLibrary.actLibraryClass =
                    classForName("com.ibm.correlation.engine.ACTLibrary"))
            : ACTLibrary.actLibraryClass).getName();

    /** The package name for internal logging. */
    private static final String PACKAGENAME =
        ((ACTLibrary.actLibraryClass == null)
            ? (
                ACTLibrary.actLibraryClass =
                    classForName("com.ibm.correlation.engine.ACTLibrary"))
            : ACTLibrary.actLibraryClass).getPackage().getName();

    /** The category for ACT internal messages. */
    public static final String ACT_INTERNAL = "ACT_Internal";

    /** The category for ACTrace messages. */
    public static final String ACT_RULE_WRITER = "ACT_Rule_Writer";

    /** Location string value for library messages. */
    private static final String ACT_LIBRARY = "Library:    ";

    protected ILogger logger;
    protected ILogger traceLogger;

    /** The <code>IScope</code> used by this <code>ACTLibrary</code>. */
    private IScope scope;

    /** The {@link ExecutionData} per-execution {@link Rule} data. */
    private ExecutionData data;

    /** The <code>Engine</code> in which this library is used. */
    private IEngineInternal engine;

    /** Library-internal variables */
    private Map variables;

    static Class actLibraryClass;


    /**
     * Constructor takes the scope as reference to the current
     * execution scope where rule blocks and internal variables are managed.
     * @param scope The scope of the Rule instance being executed.
     */
    public ACTLibrary(IScope scope)
    {
        this(scope, null);
    }


    /**
     * Constructor takes the scope as reference to the current
     * execution scope where rule blocks and internal variables are managed.
     * @param scope The scope of the Rule instance being executed.
     * @param data {@link ExecutionData} per-execution data
     */
    public ACTLibrary(IScope scope, ExecutionData data)
    {
        this.scope = scope;
        this.data = data;
        this.engine = scope.getEngine();

        this.variables = new HashMap();

        LogManager mgr = engine.getContext().getLogManager();

        logger = mgr.getLogger(PACKAGENAME);
        traceLogger = mgr.getLogger("com.ibm.correlation.rulewriter");
    }



    /**
     * Assigns the per-execution {@link ExecutionData} to this ACTLibrary.
     *
     * @param data per-execution {@link ExecutionData}.
     * @see IACTLibrary#initialize(com.ibm.correlation.engine.ExecutionData)
     */
    public void initialize(ExecutionData data) { this.data = data; }



    // Writes a rule writer trace message at the current location
    public void trace(String message)
    {
        if (traceLogger.isTraceable(TraceLevel.MID))
        {
            traceLogger.trace(
                TraceLevel.MID, ACT_RULE_WRITER,
                    (String) variables.get("act_location"), message);
        }
    }



    /**
     * Returns the value of a <code>Rule</code> variable.
     * @param name The name of the variable to get.
     * @return The <code>Object</code> value of the variable,
     *         or <code>null</code> if the value has not been assigned.
     * @throws ItemNotFoundException if the variable is not defined in the
     * current scope.
     * @see ACTLibrary#setVariable(String, Object)
     */
    // API for the external rules to use to access local variables
    public Object getVariable(String name) throws ItemNotFoundException
    {
        logger.entry(TraceLevel.MID, CLASSNAME, "getVariable", name);

        Object value = variables.get(name);
        if (value == null)
        {
            IVariable var = scope.getVariableInScope(name);

            if (var == null)
                throw new ItemNotFoundException("NO_SUCH_VARIABLE", 56, name);

            value = var.getValue();
        }

        if (logger.isTraceable(TraceLevel.MID))
            logger.exit(TraceLevel.MID, CLASSNAME, "getVariable",
                TraceUtil.toID(value));

        return value;
    }



    /**
     * Sets the value of an existing <code>Rule</code> variable.
     * @param name The name of the variable to set.
     * @param value The value to assign to the variable.
     * @throws ItemNotFoundException if the variable is not defined in the
     * current scope.
     * @throws IllegalAccessException if the variable is an internal variable.
     * @see ACTLibrary#getVariable(String)
     */
    // API for the external rules to use to access local variables
    public void setVariable(String name, Object value)
        throws ItemNotFoundException, IllegalAccessException
    {
        if (logger.isTraceable(TraceLevel.MID))
            logger.entry(TraceLevel.MID, CLASSNAME, "setVariable",
                name, TraceUtil.toID(value));

        if (variables.containsKey(name))
        {
            throw new IllegalAccessException(Catalog.getMessage(
                "UNMODIFIABLE_VARIABLE", name));
        }

        IVariable var = scope.getVariableInScope(name);

        if (var == null)
            throw new ItemNotFoundException("NO_SUCH_VARIABLE", 56, name);

        var.setValue(value);

        logger.exit(TraceLevel.MID, CLASSNAME, "setVariable");
    }



    /**
     * Creates an internal variable in "scope" with the supplied value.
     * @param name The name of the variable to create.
     * @param value The initial value of the internal variable.
     */
    public void setInternalVariable(String name, Object value)
    {
        logger.entry(TraceLevel.MID, CLASSNAME, "setInternalVariable",
            name, value);

        variables.put(name, value);

        logger.exit(TraceLevel.MID, CLASSNAME, "setInternalVariable");
    }



    /**
     * Returns the {@link ILogger} for the specified category name from the
     * engine's context.
     *
     * @param categoryName name of the ILogger category to get.
     * @return <code>ILogger</code> The logger for the specified category.
     */
    public ILogger getLogger(String categoryName)
    {
        return engine.getContext().getLogger(categoryName);
    }



    /**
     *
     * @param name
     * @return
     * @throws ItemNotFoundException
     * @see IACTLibrary#getBooleanVariable(String)
     */
    public boolean getBooleanVariable(String name)
        throws ItemNotFoundException
    {
        return ((Boolean) getVariable(name)).booleanValue();
    }



    /**
     *
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws ItemNotFoundException
     * @see IACTLibrary#setBooleanVariable(String, boolean)
     */
    public void setBooleanVariable(String name, boolean value)
        throws ItemNotFoundException, IllegalAccessException
    {
        setVariable(name, new Boolean(value));
    }



    /**
     *
     * @param name
     * @return
     * @throws ItemNotFoundException
     * @see IACTLibrary#getShortVariable(String)
     */
    public short getShortVariable(String name)
        throws ItemNotFoundException
    {
        return ((Short) getVariable(name)).shortValue();
    }



    /**
     *
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws ItemNotFoundException
     * @see IACTLibrary#setShortVariable(String, short)
     */
    public void setShortVariable(String name, short value)
        throws ItemNotFoundException, IllegalAccessException
    {
        setVariable(name, new Short(value));
    }



    /**
     *
     * @param name
     * @return
     * @throws ItemNotFoundException
     * @see IACTLibrary#getIntVariable(String)
     */
    public int getIntVariable(String name) throws ItemNotFoundException
    {
        return ((Integer) getVariable(name)).intValue();
    }



    /**
     *
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws ItemNotFoundException
     * @see IACTLibrary#setIntVariable(String, int)
     */
    public void setIntVariable(String name, int value)
        throws ItemNotFoundException, IllegalAccessException
    {
        setVariable(name, new Integer(value));
    }



    /**
     *
     * @param name
     * @return
     * @throws ItemNotFoundException
     * @see IACTLibrary#getLongVariable(String)
     */
    public long getLongVariable(String name) throws ItemNotFoundException
    {
        return ((Long) getVariable(name)).longValue();
    }



    /**
     *
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws ItemNotFoundException
     * @see IACTLibrary#setLongVariable(String, long)
     */
    public void setLongVariable(String name, long value)
        throws ItemNotFoundException, IllegalAccessException
    {
        setVariable(name, new Long(value));
    }



    /**
     *
     * @param name
     * @return
     * @throws ItemNotFoundException
     * @see IACTLibrary#getFloatVariable(String)
     */
    public float getFloatVariable(String name)
        throws ItemNotFoundException
    {
        return ((Float) getVariable(name)).floatValue();
    }



    /**
     *
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws ItemNotFoundException
     * @see IACTLibrary#setFloatVariable(String, float)
     */
    public void setFloatVariable(String name, float value)
        throws ItemNotFoundException, IllegalAccessException
    {
        setVariable(name, new Float(value));
    }



    /**
     *
     * @param name
     * @return
     * @throws ItemNotFoundException
     * @see IACTLibrary#getDoubleVariable(String)
     */
    public double getDoubleVariable(String name)
        throws ItemNotFoundException
    {
        return ((Double) getVariable(name)).doubleValue();
    }



    /**
     *
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws ItemNotFoundException
     * @see IACTLibrary#setDoubleVariable(String, double)
     */
    public void setDoubleVariable(String name, double value)
        throws ItemNotFoundException, IllegalAccessException
    {
        setVariable(name, new Double(value));
    }



    /**
     *
     * @param name
     * @return
     * @throws ItemNotFoundException
     * @see IACTLibrary#getStringVariable(String)
     */
    public String getStringVariable(String name) throws ItemNotFoundException
    {
        return (String)getVariable(name);
    }



    /**
     *
     * @param name
     * @param value
     * @throws IllegalAccessException
     * @throws ItemNotFoundException
     * @see IACTLibrary#setStringVariable(String, String)
     */
    public void setStringVariable(String name, String value)
        throws ItemNotFoundException, IllegalAccessException
    {
        setVariable(name, value);
    }



    /**
     * Exits Ruleset processing for the current <code>IEvent</code> created in the Calling <code>Rule</code>.
     * @see IExitableActionLibrary
     **/
    public void exitRuleSet()
    {
        logger.entry(TraceLevel.MIN, CLASSNAME, "exitRuleSet");

        data.setExitCmd(ExecutionData.EXIT_RULESET);

        logger.exit(TraceLevel.MIN, CLASSNAME, "exitRuleSet");
    }



    /**
     * Exits Rule block processing for the calling <code>Rule</code>.
     * @see IExitableActionLibrary
     **/
    public void exitRuleBlock()
    {
        logger.entry(TraceLevel.MIN, CLASSNAME, "exitRuleBlock");

        data.setExitCmd(ExecutionData.EXIT_RULEBLOCK);

        logger.exit(TraceLevel.MIN, CLASSNAME, "exitRuleBlock");
    }



    /**
     * Forwards an event to a specific target engine node.
     * @param targetNodeName ID of the node to receive the forwarded event.
     * @param event Command for the <code>Rule</code> to execute.
     * @throws EngineNodeException if the target node is invalid.
     * @see IActionLibrary#forward(String, IEvent)
     */
    public void forward(String targetNodeName, IEvent event)
        throws EngineNodeException, EngineException,
        EngineCollectionException
    {
        if (logger.isTraceable(TraceLevel.MIN))
        {
            logger.entry(TraceLevel.MIN, CLASSNAME, "forward",
                targetNodeName, TraceUtil.toString(event));
        }

        ExecutionData localData = new ExecutionData(data);

        engine.forwardEvent(targetNodeName, event, localData);

        // Add the collection exception to this list if it's the first one
        if (data.getCollectionException() == null)
            data.setCollectionException(localData.getCollectionException());

        logger.exit(TraceLevel.MIN, CLASSNAME, "forward");
    }



    /**
     * Forwards an event to a specific target engine node when the execution of
     * the rule completes successfully.
     * @see IActionLibrary#forwardOnCompletion(String, IEvent)
     */
    public void forwardOnCompletion(String targetNodeName, IEvent event)
    {
        if (logger.isTraceable(TraceLevel.MIN))
        {
            logger.entry(TraceLevel.MIN, CLASSNAME, "forwardOnCompletion",
                targetNodeName, TraceUtil.toString(event));
        }

        // command type 0: deferred forward
        data.addDeferredCmd(
            new DeferredCommand(0,
                targetNodeName,
                event));

        logger.exit(TraceLevel.MIN, CLASSNAME, "forwardOnCompletion");
    }






    /**
     * Starts execution of a specific target engine node.
     * @param targetNodeName ID of the node to start.
     * @throws EngineException.
     * @see IActionLibrary#activate(String)
     */
    public void activate(String targetNodeName) throws EngineException
    {
        String ourName = (String) variables.get("act_nodeName");

        if (ourName.equals(targetNodeName))
        {
            throw new EngineNodeException(targetNodeName,
                "RULE_SELF_ACTIVATION",
                new Object[] {targetNodeName});
        }

        engine.activate(targetNodeName);
    }



    /**
     * Stops execution of a specific target engine node.
     * @param targetNodeName ID of the node to stop.
     * @throws EngineException.
     * @see IActionLibrary#deactivate(String)
     */
    public void deactivate(String targetNodeName) throws EngineException
    {
        String ourName = (String) variables.get("act_nodeName");

        if (ourName.equals(targetNodeName))
        {
            throw new EngineNodeException(targetNodeName,
                "RULE_SELF_DEACTIVATION",
                new Object[] {targetNodeName});
        }

        engine.deactivate(targetNodeName);
    }



    /**
     * Retrieves external context.
     * @param key the object by which the external context will be found.
     * @return the external context provided by the engine for the key.
     */
    public Object getExternalContext(Object key)
    {
        logger.entry(TraceLevel.MID, CLASSNAME, "getExternalContext", key);

        Object context = engine.getExternalContext(key);

        if (traceLogger.isTraceable(TraceLevel.MAX))
        {
            traceLogger.trace(TraceLevel.MAX, ACT_INTERNAL, ACT_LIBRARY,
                "Requested External Context for key " + key + " and received " +
                context);
        }

        logger.exit(TraceLevel.MID, CLASSNAME, "getExternalContext", context);

        return context;
    }

    /** @return the ACT path for the scope of this <code>ACTLibrary</code> */
    public String getPath() { return scope.getPath(); }


    public String toString()
    {
        return new StringBuffer(getClass().getName())
            .append("[scope=")
            .append(scope)
            .append(", internal variables=")
            .append(Formatting.formatMap(variables))
            .append("]").toString();
    }



    /**
     * Returns a class representing the class with the specified name.
     * @param name the name of the class to be found and returned
     * @return a class representing the class with the specified name
     */
    static Class classForName(String name)
    {
        try { return Class.forName(name);}
        catch (ClassNotFoundException cnfe)
            { throw new NoClassDefFoundError(cnfe.getMessage()); }
    }
}

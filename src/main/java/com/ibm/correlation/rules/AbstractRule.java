package com.ibm.correlation.rules;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.ACTException;
import com.ibm.correlation.ACTObjectInputStream;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.EventList;
import com.ibm.correlation.ExpressionException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IEventProcessor;
import com.ibm.correlation.IRule;
import com.ibm.correlation.IScope;
import com.ibm.correlation.IVariable;
import com.ibm.correlation.engine.ACTLibrary;
import com.ibm.correlation.engine.ActivationInterval;
import com.ibm.correlation.engine.DeferredCommand;
import com.ibm.correlation.engine.ExecutionData;
import com.ibm.correlation.engine.IEngineInternal;
import com.ibm.correlation.engine.RuleBlock;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;
import com.ibm.correlation.util.Formatting;
import com.ibm.correlation.util.TraceUtil;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * An abstract rule node implementation that relies on scheduled activation
 * intervals and uses a {@link com.ibm.correlation.engine.RuleBlock} instance as
 * its parent in the hierarchy of engine nodes.
 * </p>
 * 
 * <p>
 * Concrete classes can define specific rule processing implementations.
 * </p>
 */
public abstract class AbstractRule
		implements
			IRule
{
	private static final String COPYRIGHT =
	"\nLicensed Materials - Property of Example Corp\n" +
	"(C)Copyright Example Corporation 2006.\n" +
	"All Rights Reserved\n" +
	"US Government Users Restricted Rights - Use, duplication\n" +
	"or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";//$NON-NLS-1$

    private static final long serialVersionUID = -7830604793231109557L;
    
    /** Engine context of this rule. */
    private transient ACTContext context;
    
    /** Package logger. */
    protected transient ILogger logger = null;

    /** Rule writer trace logger. */
    protected transient ILogger traceLogger = null;

    /** Class name used for logging/trace. */
    private static final String CLASSNAME = (AbstractRule.abstractRuleClass == null ? (AbstractRule.abstractRuleClass = classForName("com.ibm.correlation.rules.AbstractRule")) : AbstractRule.abstractRuleClass).getName();
    
    private static final String PACKAGENAME = (AbstractRule.abstractRuleClass == null ? (AbstractRule.abstractRuleClass = classForName("com.ibm.correlation.rules.AbstractRule")) : AbstractRule.abstractRuleClass).getPackage().getName();

    /** Prefix for ACT keywords/variables. */
    private static final String ACTPREFIX = "act_";
    
    /** Length of the {@link #ACTPREFIX}. */
    private static final int ACTPREFIX_LEN = ACTPREFIX.length();

    /** Standard trace prefix. */
    protected static final String ACT_RULE = "Rule:       ";

    /** Rule name. */
    protected String name;

    /** Rule name qualified by the parent's node name. */
    private String nodeName;

    /** Rule comment. Defaults to an empty string. */
    private String comment;

    /** Event types supported by this rule. */
    public static final String[] NO_EVENT_TYPES = new String[0];
    public static final String[] ALL_EVENT_TYPES = new String[] { IEvent.NO_TYPE };
    protected String[] eventTypes;

    /** Map of IEventProcessor indexed by event type. */
    protected transient Map eventProcessors = null;
    
    /** Parent rule block. */
    private RuleBlock parent;

    /** Default comment. */
    public static final String NoComment = "";

    /** Rule load state variable. */
    private transient boolean isLoaded;

    /** Rule activation state variable. */
    protected transient boolean isActive;
    
    /** Boolean indicating if rule is to process only forwarded events. */
    private final boolean processForwardsOnly;

    public static final boolean ACTInternalEventsOnlyDefault = false;

    /** Variables defined at rule scope. */
    private transient RuleScope scope;

    /** ACT Library instance. */
    protected transient ACTLibrary actlib = null;
    
    /** Rule expressions. */
    protected RuleExpressions expressions;

    /** Activation intervals schedule and time info. */
    private ActivationInterval activationInterval;

    /** Default initial size of the event list associated with a rule. */
    public static final int DEFAULT_INITIAL_EVENTLIST_SIZE = 1;

    /** List of events that match predicate. */
    private transient EventList eventList = null;

    /** Cached class objects. */
    static Class abstractRuleClass;

    /**
     * Class objects are cached lazily in these fields. abstractRuleClass has no initializer, so
     * the value stored while CLASSNAME is initialized is kept for PACKAGENAME.
     */
    static Class integerClass;

    /**
     * Creates a rule with the given name and comment.
     */
    protected AbstractRule(final ACTContext context, final String name, final String comment, final boolean processForwardsOnly)
    throws Exception
    {
        // Loggers are obtained before validation so that the entry trace can be written even for a
        // rejected name.
        logger = context.getLogger(PACKAGENAME);
        traceLogger = context.getLogger("com.ibm.correlation.rulewriter");
    	
        if (logger.isTraceable(TraceLevel.MIN))
            logger.entry(TraceLevel.MIN, CLASSNAME, "ctor", new Object[] { name, comment, Boolean.toString(processForwardsOnly) });

        // The name must be non-null, non-empty and free of '.'. nodeName starts equal to it and is
        // qualified only when a parent is set.
        if ((name == null) || (name.length() < 1) || (name.indexOf('.') >= 0))
            throw new IllegalArgumentException(Catalog.getMessage("BAD_NODE_NAME"));
        
        this.context = context;
    	
        this.name = name;
        nodeName = name;
        setComment(comment); // Handles null values.

		// New rules accept every event type until setEventTypes narrows them.
		eventTypes = ALL_EVENT_TYPES;
        
        this.processForwardsOnly = processForwardsOnly;

        scope = new RuleScope(new HashMap());
        actlib = null;
        activationInterval = new ActivationInterval(this);

        logger.exit(TraceLevel.MIN, CLASSNAME, "ctor");
    }

    public void setExpressions(final RuleExpressions expressions)
    {
    	if (expressions == null)
    		throw new IllegalArgumentException();
    	
    	this.expressions = expressions;
    }
    
    public String getName() {
		return name;
	}

	public final String getNodeName() {
		return nodeName;
	}

	/**
     * Creates the event list used by this rule to keep track of events
     * matched during rule processing.
     */
    protected EventList createEventList()
    {
    	return new EventList(context, getDefaultEventListSize());
    }

	public int getDefaultEventListSize()
	{
		return DEFAULT_INITIAL_EVENTLIST_SIZE;
	}

	/**
     * Gets the number of events that currently have predicates that match.
     */
    protected int getNrMatchedEvents()
    {
        // Returns 0 while no event list exists, which is before load and after unload.
        return (eventList == null ? 0 : eventList.size());
    }

	public void setEventTypes(final String[] eventTypes) {
		// A null array means all types and an empty array means none. A non-empty array is stored
		// as given.
		if (eventTypes == null)
			this.eventTypes = ALL_EVENT_TYPES;
		else if (eventTypes.length < 1)
			this.eventTypes = NO_EVENT_TYPES;
		else
			this.eventTypes = eventTypes;
		
		// Drops the cached type-to-processor map so getEventTypedProcessors rebuilds it from the
		// new types. Anything that already holds the old map keeps using it.
		eventProcessors = null; // Force recreation of map at next getEventTypedProcessors.
	}

	public Map getEventTypedProcessors()
	{
        logger.entry(TraceLevel.MIN, CLASSNAME, "getEventTypedProcessors");
		
		// The map is built lazily and reused until setEventTypes clears it. Each processor kind is
		// created at most once and shared by all types mapped to it.
		if (eventProcessors == null)
		{
			eventProcessors = new HashMap();

			// Sets are copied from the configured arrays so the merging and the remove() calls
			// below never change eventTypes or the activation interval's arrays.
			final HashSet types = new HashSet(Arrays.asList(eventTypes));
			final HashSet activationTypes = new HashSet(Arrays.asList(activationInterval.getActivationEventTypes()));
			final HashSet deactivationTypes = new HashSet(Arrays.asList(activationInterval.getDeactivationEventTypes()));

			if (logger.isTraceable(TraceLevel.MAX)) {
	            logger.trace(TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", "Configured EventTypes = " + types);
				logger.trace(TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", "Configured ActivationEventTypes = " + activationTypes);
				logger.trace(TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", "Configured DeactivationEventTypes = " + deactivationTypes);
			}
			
			// IEvent.NO_TYPE acts as a wildcard. A rule that takes all types must also receive the
			// activation and deactivation types, or those events would never reach the processors
			// that activate or deactivate it. NO_TYPE stays in the set and gets its own entry.
			if (types.contains(IEvent.NO_TYPE)) // Add all defined types from AI services.
			{
				types.addAll(activationTypes);
				types.addAll(deactivationTypes);
			}
			
			// A wildcard activation set is widened to every type this rule handles, so each of
			// those types can also activate the rule.
			if (activationTypes.contains(IEvent.NO_TYPE)) // Add all other defined types.
			{
				activationTypes.addAll(types);
				activationTypes.addAll(deactivationTypes);
			}

			if (deactivationTypes.contains(IEvent.NO_TYPE)) // Add all other defined types.
			{
				deactivationTypes.addAll(types);
				deactivationTypes.addAll(activationTypes);
			}

			if (logger.isTraceable(TraceLevel.MAX)) {
				logger.trace(TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", "Working EventTypes = " + types);
				logger.trace(TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", "Working ActivationEventTypes = " + activationTypes);
				logger.trace(TraceLevel.MAX, CLASSNAME, "getEventTypedProcessors", "Working DeactivationEventTypes = " + deactivationTypes);
			}

			// IEventProcessor objects are shared by all event types.
			ActivateProcessor activateProcessor = null;
			ActivateProcessProcessor activateProcessProcessor = null;
			ActivateProcessDeactivateProcessor activateProcessDeactivateProcessor = null;
			ActivateDeactivateProcessor activateDeactivateProcessor = null;
			ProcessDeactivateProcessor processDeactivateProcessor = null;
			DeactivateProcessor deactivateProcessor = null;

			// Each type is mapped to exactly one processor. remove() takes the type out of the
			// activation and deactivation sets, so the later loops see only types not in
			// eventTypes. Example: eventTypes {A,B}, activation {B,C}, deactivation {C} gives A to
			// this rule, B to ActivateProcessProcessor and C to ActivateDeactivateProcessor.
			for (Iterator itr = types.iterator(); itr.hasNext(); ) // Configured EventTypes.
			{
				final String type = (String)itr.next();
				if (activationTypes.remove(type))
				{
					if (deactivationTypes.remove(type))
					{
						if (activateProcessDeactivateProcessor == null)
							activateProcessDeactivateProcessor = new ActivateProcessDeactivateProcessor();
						eventProcessors.put(type, activateProcessDeactivateProcessor);
					}
					else {
						if (activateProcessProcessor == null)
							activateProcessProcessor = new ActivateProcessProcessor();
						eventProcessors.put(type, activateProcessProcessor);
					}
				}
				else if (deactivationTypes.remove(type))
				{
					if (processDeactivateProcessor == null)
						processDeactivateProcessor = new ProcessDeactivateProcessor();
					eventProcessors.put(type, processDeactivateProcessor);
				}
				else
					eventProcessors.put(type, this);
			}

			// These types are not in eventTypes, so their processors never run the rule's own
			// predicate processing.
			for (Iterator itr = activationTypes.iterator(); itr.hasNext(); ) // Remaining ActivationEventTypes.
			{
				final String type = (String)itr.next();

				if (deactivationTypes.remove(type))
				{
					if (activateDeactivateProcessor == null)
						activateDeactivateProcessor = new ActivateDeactivateProcessor();
					eventProcessors.put(type, activateDeactivateProcessor);
				}
				else {
					if (activateProcessor == null)
						activateProcessor = new ActivateProcessor();
					eventProcessors.put(type, activateProcessor);
				}
			}

			for (Iterator itr = deactivationTypes.iterator(); itr.hasNext(); ) // Remaining DeactivationEventTypes.
			{
				final String type = (String)itr.next();

				if (deactivateProcessor == null)
					deactivateProcessor = new DeactivateProcessor();
				eventProcessors.put(type, deactivateProcessor);
			}

		}

		if (logger.isTraceable(TraceLevel.MIN))
			logger.exit(TraceLevel.MIN, CLASSNAME, "getEventTypedProcessors",
																	Formatting.formatMap(eventProcessors));
		return eventProcessors;
	}

	public String getComment() {
		return comment;
	}
    
	public void setComment(final String comment)
	{
		this.comment = (comment == null ? "" : comment);
	}
	
    public RuleBlock getParent() {
        return parent;
    }

	public void setParent(final RuleBlock parent)
	{
		this.parent = parent;
		// nodeName is recomputed here. Setting the parent after load leaves the "act_nodeName"
		// value set at load unchanged.
		nodeName = (parent == null ? getName() : parent.qualifyNodeName(getName()));
	}

	/**
     * Gets the {@link #isLoaded}.
     * @see #load()
     * @see #unload()
     */
    public final boolean isLoaded()
    {
    	return isLoaded;
    }
    
    /**
     * Gets the {@link #isActive}.
     * @see #load()
     * @see #unload()
     * @see #activate()
     * @see #deactivate()
     */
    public final boolean isActive()
    {
    	return isActive;
    }
    
    public final IScope getScope() {
		return scope;
	}

	public ACTContext getContext() {
		return context;
	}

	public final ActivationInterval getActivationInterval()
    {
    	return activationInterval;
    }

	/**
     * Gets the {@link #eventList}.
     */
    protected final EventList getEventList()
    {
        return eventList;
    }

    public boolean processEvent(final IEvent event, final ExecutionData data)
    throws EngineException
    {
        if (logger.isTraceable(TraceLevel.MIN))
        	if (logger.isTraceable(TraceLevel.MID))
        		logger.entry(TraceLevel.MID, CLASSNAME, "processEvent", new Object[] { TraceUtil.toID(this), nodeName, TraceUtil.toID(event), data });
        	else
        		logger.entry(TraceLevel.MIN, CLASSNAME, "processEvent", nodeName, TraceUtil.toID(event));

        boolean processed = false;
        boolean visiting = false;

        try {
    		// The rule monitor covers the state check, the visited marking and the pattern
    		// processing. Deferred commands run after the lock is released.
    		synchronized(this) {
            	// If processForwardsOnly then only process forwarded internal events.
        		if (isActive() && (!getProcessForwardsOnly() || data.isInternalEvent()))
        		{
        			// A rule already on the visited list of this ExecutionData is being re-entered
        			// within the same processing chain, so the event is rejected instead of
        			// looping.
        			if (data.hasVisitedRule(this))
        				throw new EngineNodeException(nodeName, "RULE_RECURSION_DETECTED", new Object[] { nodeName });
        			
        			data.addVisitedRule(this);
        			visiting = true;

        			actlib.initialize(data); // Inform actlib of current data object.
        			
        			if (traceLogger.isTraceable(TraceLevel.MAX))
        				traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_RULE, nodeName + " received event " + TraceUtil.toID(event));
        			processed = patternProcessEvent(event, data);
        		}
    		}
    		
            // Deferred forwards run only when the pattern processing reported true. Otherwise any
            // queued commands stay in data for the caller.
            if (processed)
            	processDeferredCommands(data);
        } catch (EngineException e) {
            logger.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "processEvent", e);
            throw e;
        } catch (Exception e) {
            EngineNodeException e2 = new EngineNodeException(nodeName, "UNEXPECTED_PROCESS_EVENT_ERROR", new Object[] { nodeName }, e);
            logger.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "processEvent", e2);
            throw e2;
        } finally {
        	// processDeferredCommands may already have removed this rule, so removal is guarded.
        	// It runs on every path, including exceptions, so a failed event never leaves the rule
        	// marked as visited. Only the mark this call set is removed: a rejected recursive call
        	// leaves the mark of the call it re-entered.
        	if (visiting && data.hasVisitedRule(this))
        		data.removeVisitedRule(this);
        }

       	logger.exit(TraceLevel.MIN, CLASSNAME, "processEvent", processed);
        return processed;
    }
    
    /**
     * Determine if the specified event matches to the criteria of this rule.
     * The <code>data</code> parameter is the mechanism used to communicate
     * with the engine.
     * 
     * Note: the caller synchronizes on this rule.
     * 
     * @see #processEvent(IEvent,ExecutionData)
     */
    public abstract boolean patternProcessEvent(final IEvent event, final ExecutionData data)
    throws Exception;
    
    public final Object clone()
    throws CloneNotSupportedException
    {
    	logger.entry(TraceLevel.MIN, CLASSNAME, "clone", nodeName);

		AbstractRule clone = (AbstractRule)super.clone();
		clone.cloneImpl();

		logger.exit(TraceLevel.MIN, CLASSNAME, "clone");
		return clone;
    }
    
    /**
     * Called by this.clone() to clean up data that should not be shared between
     * the clone and the original, and to make copies of shared mutable
     * items.
     */
    protected void cloneImpl()
    throws CloneNotSupportedException
    {
    	// The clone starts unloaded and inactive with its own processor map, scope, interval and
    	// no event list, so it shares no runtime state with the original.
    	eventProcessors = null;
    	isLoaded = false;
    	isActive = false;
    	
    	final Map map = new HashMap();
    	final Map variables = scope.getVariables();
    	for (Iterator itr = variables.keySet().iterator(); itr.hasNext(); )
    	{
    		// Keys starting with "act_", in any case, are skipped. Built-in variables throw from
    		// clone(), and ACTEventCount is tied to the original rule instance. load() creates
    		// fresh ones for the clone.
    		final String key = itr.next().toString();
    			// Skip built-in/automatic variables - create these fresh when rule loaded.
    		if (!key.regionMatches( true, 0, ACTPREFIX, 0, ACTPREFIX_LEN)) // ACT internal item.
    			map.put(key, ((IVariable)variables.get(key)).clone());
    	}
    	scope = new RuleScope(map);

    	actlib = null;
    	activationInterval = activationInterval.copy(this);
    	eventList = null;
    }

    /**
     * Schedules the activation of the rule unless it is already active.
     * 
     * @see ActivationInterval#scheduleActivation
     * @see #load
     */
    public synchronized void scheduleActivation()
    throws EngineNodeException
    {
        // Scheduling is skipped for an active rule.
        if (!isActive()) // If active, this should be a no-op.
            activationInterval.scheduleActivation();
    }

	public final boolean activate()
	throws EngineNodeException
	{
		return activate(null);
	}

    /**
     * Activates the rule if it is loaded and not yet active. Calls
     * {@link #triggerOnActivationActions(IEvent)} to perform rule-specific
     * activation logic, then schedules the deactivation time.
     * 
     * @see #triggerOnActivationActions(IEvent)
     */
    public boolean activate(final IEvent activationEvent)
    throws EngineNodeException
    {
        if (logger.isTraceable(TraceLevel.MIN))
            logger.entry(TraceLevel.MIN, CLASSNAME, "activate", nodeName, TraceUtil.toID(activationEvent));

        boolean didActivate;
        
        synchronized(this)
        {
        	// Activation needs a loaded rule. A second call on an active rule returns false and
        	// runs no response.
        	didActivate = isLoaded() && !isActive();
        	if (didActivate)
        	{
            	// The OnActivation response runs before isActive is set. If it throws, the rule
            	// stays inactive and no deactivation is scheduled.
            	triggerOnActivationActions(activationEvent);
    			isActive = true;
    			activationInterval.scheduleDeactivation();
    		}
        	else if (logger.isTraceable(TraceLevel.MID))
        		logger.trace(TraceLevel.MID, CLASSNAME, "activate", nodeName + " has already been activated.");
        }
        
        logger.exit(TraceLevel.MIN, CLASSNAME, "activate", didActivate);
        return didActivate;
    }

	public final boolean deactivate()
	throws EngineNodeException
	{
		return deactivate(null);
	}

    /**
     * Deactivates the rule if it is loaded and active. Calls
     * {@link #triggerOnDeactivationActions(IEvent)} to perform rule-specific
     * deactivation logic, resets the rule and unschedules the deactivation.
     * 
     * @see #triggerOnDeactivationActions(IEvent)
     */
    public boolean deactivate(final IEvent deactivationEvent)
    throws EngineNodeException
    {
        if (logger.isTraceable(TraceLevel.MIN))
            logger.entry(TraceLevel.MIN, CLASSNAME, "deactivate", nodeName, TraceUtil.toID(deactivationEvent));

        boolean didDeactivate;

        synchronized(this)
    	{
        	didDeactivate = isLoaded() && isActive();
        	if (didDeactivate)
        	{
                // Cleared first, so the rule is inactive even if the response, reset or
                // unscheduling below throws.
                isActive = false;
                
                // Accumulate any errors from the following operations so they are not lost.
                final ArrayList errors = new ArrayList(3);
                
                // Each step has its own try, so a failure in the response still lets reset and the
                // unscheduling run.
                try
                {
                	triggerOnDeactivationActions(deactivationEvent);
                }
                catch (EngineNodeException enn) {
                	logException(CLASSNAME, "deactivate", enn);
                	errors.add(enn);
                }
                catch (Exception e) {
                	EngineNodeException enn = new EngineNodeException(nodeName, "EXCEPTION_ONDEACTIVATION", new Object[] { nodeName }, e);
                    logException(CLASSNAME, "deactivate", enn);
                    errors.add(enn);
                }

				try
                {
					reset();
                }
				catch (EngineNodeException enn) {
                	logException(CLASSNAME, "deactivate", enn);
                	errors.add(enn);
                }
                catch (Exception e) {
                	EngineNodeException enn = new EngineNodeException(nodeName, "EXCEPTION_RESETTING_RULE", new Object[] { nodeName }, e);
                    logException(CLASSNAME, "deactivate", enn);
                    errors.add(enn);
                }

				try {
					activationInterval.unscheduleDeactivation();
				}
				catch (Exception e) {
                	EngineNodeException enn = new EngineNodeException(nodeName, "EXCEPTION_UNSCHEDULING_AI", new Object[] { nodeName }, e);
                    logException(CLASSNAME, "deactivate", enn);
                    errors.add(enn);
				}
                
                // A single failure is rethrown unchanged. Several are wrapped in an
                // EngineCollectionException carried by an EngineNodeException, so callers still
                // see one EngineNodeException.
                int i = errors.size();
                if (i > 0)
                	if (i == 1) // Only one.
                		throw (EngineNodeException)errors.get(0); // Rethrow the encountered exception.
                	else {
            			// Rethrow collection of encountered exceptions.
                		EngineCollectionException ece = new EngineCollectionException("ERRORS_DEACTIVATING_RULE");
                		for (int j = 0; j < i; j++)
                			ece.addContributingException((Throwable)errors.get(j));
                		throw new EngineNodeException(nodeName, "EXCEPTION_DEACTIVATING_RULE", new Object[] { nodeName }, ece);
                	}
        	}
        	else if (logger.isTraceable(TraceLevel.MID))
        		logger.trace(TraceLevel.MID, CLASSNAME, "deactivate", nodeName + " has already been deactivated.");
    	}
        
        logger.exit(TraceLevel.MIN, CLASSNAME, "deactivate", didDeactivate);
        return didDeactivate;
    }

    /**
     * Initializes the event list, library, built-in variables and activation
     * interval of the rule, then calls
     * {@link #triggerVariableInitialization()} and
     * {@link #triggerOnLoadActions()}.
     * 
     * @see #triggerVariableInitialization()
     */
    public boolean load()
    throws EngineNodeException
    {
    	logger.entry(TraceLevel.MIN, CLASSNAME, "load", nodeName);

    	boolean didLoad;
    	
    	synchronized(this)
    	{
    		// Loading is idempotent. A loaded rule returns false and keeps its event list, library
    		// and variables.
    		didLoad = !isLoaded();
    		if (didLoad)
    		{
    	        // Create the EventList instance for this rule.
    	        eventList = createEventList();
    			
    			// The library is bound to this rule's scope. Built-in variables go into that scope
    			// next, so user variable initializers can refer to them.
    			actlib = new ACTLibrary(scope);

    			// Make automatic/built-in variables available before user
    			// variables are initialized.
    			scope.getVariables().putAll(buildBuiltInVariables());

    			// ACT Internal Variables.
    			actlib.setInternalVariable("act_nodeName", nodeName);

    			activationInterval.load();
    			triggerVariableInitialization();
    			triggerOnLoadActions();
    			
    			// Set only after every step has succeeded. If any step throws, the rule stays
    			// unloaded, though the event list and library created above remain assigned.
    			isLoaded = true;
    		}
    		else if (logger.isTraceable(TraceLevel.MID))
    			logger.trace(TraceLevel.MID, CLASSNAME, "load", nodeName + " has already been loaded.");
    	}
    	
    	logger.exit(TraceLevel.MIN, CLASSNAME, "load", didLoad);
        return didLoad;
    }

    /**
     * Unloads the rule. If the rule is still active, its deactivation
     * response is run and it is reset first. Then
     * {@link #triggerOnUnloadActions()} is called and the activation interval
     * is unloaded.
     * 
     * @see #triggerOnUnloadActions()
     */
    public boolean unload()
    throws EngineNodeException, EngineCollectionException
    {
    	logger.entry(TraceLevel.MIN, CLASSNAME, "unload", nodeName);

    	boolean didUnload;
    	
    	synchronized(this)
    	{
    		didUnload = isLoaded();
    		if (didUnload)
    		{
    			final boolean wasActive = isActive();
    			// Both flags are cleared before any response runs. A reentrant unload or
    			// deactivate then finds the rule unloaded or inactive and returns false without
    			// repeating this teardown.
    			isActive = false;
    			isLoaded = false; 
    			
    			// Accumulate any errors from the following operations so they are not lost. Single should be thrown, multiple EngineCollectionException.
                final ArrayList errors = new ArrayList(3);

        		// The OnDeactivation response and reset run only for a rule that was active. An
        		// inactive rule goes straight to OnUnload.
        		if(wasActive) {
            		logger.trace(TraceLevel.MID, CLASSNAME, "unload", "Rule needs to be deactivated.");
                    try  {
    			        triggerOnDeactivationActions(null);
                    }
                    catch (EngineNodeException enn) {
                    	logException(CLASSNAME, "unload", enn);
                    	errors.add(enn);
                    }
                    catch (Throwable t) {
                    	EngineNodeException enn = new EngineNodeException(nodeName, "EXCEPTION_ONDEACTIVATION_ONUNLOAD", new Object[] { nodeName }, t);
                        logException(CLASSNAME, "unload", enn);
                        errors.add(enn);
                    }
        			
    				try
                    {
    					reset();
                    }
    				catch (EngineNodeException enn) {
                    	logException(CLASSNAME, "unload", enn);
                    	errors.add(enn);
                    }
                    catch (Throwable t) {
                    	EngineNodeException enn = new EngineNodeException(nodeName, "EXCEPTION_RESET_UNLOADING_RULE", new Object[] { nodeName }, t);
                        logException(CLASSNAME, "unload", enn);
                        errors.add(enn);
                    }
        		}
    			
                // OnUnload and the activation interval unload are always attempted, even when the
                // deactivation steps failed. Their errors are collected as well.
                try
                {
        			triggerOnUnloadActions();
                }
                catch (EngineNodeException enn) {
                	logException(CLASSNAME, "unload", enn);
                	errors.add(enn);
                }
                catch (Throwable t) {
                	EngineNodeException enn = new EngineNodeException(nodeName, "EXCEPTION_UNLOADING_RULE", new Object[] { nodeName }, t);
                    logException(CLASSNAME, "unload", enn);
                    errors.add(enn);
                }
    			
				try {
    		        activationInterval.unload();
				}
				catch (Throwable t) {
                	EngineNodeException enn = new EngineNodeException(nodeName, "UNEXPECTED_AI_UNLOAD_ERROR", new Object[] { nodeName }, t);
                    logException(CLASSNAME, "unload", enn);
                    errors.add(enn);
				}

        		// Release anything held by these objects.
		        eventList = null;
		        actlib = null;

		        // A single failure is rethrown unchanged. Several are thrown as an
		        // EngineCollectionException itself, whereas deactivate wraps its collection in an
		        // EngineNodeException.
		        int i = errors.size();
                if (i > 0)
                	if (i == 1) // Only one.
                		throw (EngineNodeException)errors.get(0); // Rethrow the encountered exception.
                	else {
                		// Rethrow collection of encountered exceptions.
                		EngineCollectionException ece = new EngineCollectionException("ERRORS_UNLOADING_RULE", new Object[] { nodeName });
                		for (int j = 0; j < i; j++)
                			ece.addContributingException((Throwable)errors.get(j));
                		throw ece;
                	}
    		}
    		else if (logger.isTraceable(TraceLevel.MID))
    			logger.trace(TraceLevel.MID, CLASSNAME, "unload", nodeName + " has already been unloaded.");
    	}
    	
    	logger.exit(TraceLevel.MIN, CLASSNAME, "unload", didUnload);
        return didUnload;
    }

    protected boolean evaluatePredicates(final IEvent event)
    throws Exception
    {
        if (traceLogger.isTraceable(TraceLevel.MAX))
            traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_RULE, nodeName + " evaluating predicate for event " + TraceUtil.toID(event));

        boolean eventMatched = expressions.evaluatePredicate(actlib, eventList, event);
        
        if (traceLogger.isTraceable(TraceLevel.MAX))
            traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_RULE, nodeName + " predicate evaluated to " + eventMatched + " for event " + TraceUtil.toID(event));

        return eventMatched;
    }
    
	/**
     * Executes the rule's OnDetection response. Throws ExpressionException.
     */
    protected void triggerOnDetectionActions(final IEvent event)
    throws Exception
    {
        logger.entry(TraceLevel.MID, CLASSNAME, "triggerOnDetectionActions", nodeName);

        try
        {
            if (traceLogger.isTraceable(TraceLevel.MAX))
                traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_RULE, nodeName + " entering OnDetection response because of event " + TraceUtil.toID(event));

            expressions.executeOnDetection(actlib, eventList, event);
        } catch (ExpressionException ex) {
            logException(CLASSNAME, "triggerOnDetectionActions", ex);
            throw ex;
        } catch (Exception e) {
            String location = ResponseInfo.ON_DETECTION.asLocation(nodeName);
            ExpressionException ex = new ExpressionException(nodeName, "UNEXPECTED_EXPRESSION_FAILURE", location, -1, e);
            logException(CLASSNAME, "triggerOnDetectionActions", ex);
            throw ex;
        }

        logger.exit(TraceLevel.MID, CLASSNAME, "triggerOnDetectionActions");
        return;
    }
    
    /**
     * Executes the rule's OnActivation response.
     */
    protected void triggerOnActivationActions(final IEvent event)
    throws EngineNodeException
    {
    	try {
            if (traceLogger.isTraceable(TraceLevel.MAX)) {
                String msg = nodeName + " entering OnActivation response";
                if (event != null)
                    msg += " because of event " +  TraceUtil.toID(event);
                traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_RULE, msg);
            }

            expressions.executeOnActivation(actlib, eventList, event);
        } catch (ExpressionException ex) {
        	logException(CLASSNAME, "triggerOnActivationActions", ex);
            throw ex;
        } catch (Exception e) {
            String location = ResponseInfo.ON_ACTIVATION.asLocation(nodeName);
            ExpressionException ex = new ExpressionException(nodeName, "UNEXPECTED_EXPRESSION_FAILURE", location, -1, e);
            logException(CLASSNAME, "triggerOnActivationActions", ex);
            throw ex;
        }
    }

    /**
     * Executes the rule's OnDeactivation response. 
     * 
     * @see #triggerOnUnloadActions()
     */
    protected void triggerOnDeactivationActions(final IEvent event)
    throws EngineNodeException
    {
        try {
            if (traceLogger.isTraceable(TraceLevel.MAX)) {
                String msg = nodeName + " entering OnDectivation response";
                if (event != null)
                    msg += " because of event " +  TraceUtil.toID(event);
                traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_RULE, msg);
            }

            expressions.executeOnDeactivation(actlib, eventList, event);
        } catch (ExpressionException ex) {
        	logException(CLASSNAME, "triggerOnDeactivationActions", ex);
            throw ex;
        } catch (Exception e) {
            String location = ResponseInfo.ON_DEACTIVATION.asLocation(nodeName);
            ExpressionException ex = new ExpressionException(nodeName, "UNEXPECTED_EXPRESSION_FAILURE", location, -1, e);
            logException(CLASSNAME, "triggerOnDeactivationActions", ex);
            throw ex;
        }
    }

    /**
     * Initializes user-defined variables. Called when the rule is loaded and
     * when it is reset.
     * 
     * @see #load()
     * @see #reset()
     */
    protected void triggerVariableInitialization()
    throws EngineNodeException
    {
        try {
        	expressions.initializeUserVariables(actlib);
        } catch (ExpressionException ex) {
            logException(CLASSNAME, "triggerVariableInitialization", ex);
            throw ex;
        } catch (Exception e) {
            EngineNodeException ex = new EngineNodeException(nodeName, "EXCEPTION_REINITIALIZING_VARS", new Object[] { nodeName }, e);
            logException(CLASSNAME, "triggerVariableInitialization", ex);
            throw ex;
        }
    }

    /**
     * Executes the rule's OnLoad response.
     * 
     * @see #triggerOnDetectionActions(IEvent)
     * @see #triggerOnActivationActions(IEvent)
     * @see #triggerOnDeactivationActions(IEvent)
     * @see #triggerOnUnloadActions()
     */
    protected void triggerOnLoadActions()
    throws EngineNodeException
    {
    	try {
            if (traceLogger.isTraceable(TraceLevel.MAX))
                traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_RULE, nodeName + " entering OnLoad response");

            expressions.executeOnLoad(actlib, null);
        } catch (ExpressionException ex) {
            logException(CLASSNAME, "triggerOnLoadActions", ex);
            throw ex;
        } catch (Exception e) {
            String location = ResponseInfo.ON_LOAD.asLocation(nodeName);
            ExpressionException ex = new ExpressionException(nodeName, "UNEXPECTED_EXPRESSION_FAILURE", location, -1, e);
            logException(CLASSNAME, "triggerOnLoadActions", ex);
            throw ex;
        }
    }

    /**
     * Executes the rule's OnUnload response. It may be called when the rule
     * is not active.
     * 
     * Note: the caller synchronizes on this rule.
     * 
     * @see #triggerOnDetectionActions(IEvent)
     * @see #triggerOnActivationActions(IEvent)
     * @see #triggerOnDeactivationActions(IEvent)
     * @see #triggerOnLoadActions()
     */
    protected void triggerOnUnloadActions()
    throws EngineException
    {
        try {
            if (traceLogger.isTraceable(TraceLevel.MAX))
                traceLogger.trace(TraceLevel.MAX, "ACT_Internal", ACT_RULE, nodeName + " entering OnUnload response");

            expressions.executeOnUnload(actlib, null);
        } catch (ExpressionException ex) {
        	logException(CLASSNAME, "triggerOnUnloadActions", ex);
            throw ex;
        } catch (Throwable e) {
            String location = ResponseInfo.ON_UNLOAD.asLocation(nodeName);
            ExpressionException ex = new ExpressionException(nodeName, "UNEXPECTED_EXPRESSION_FAILURE", location, -1, e);
            logException(CLASSNAME, "triggerOnUnloadActions", ex);
            throw ex;
        }
    }

	public boolean getProcessForwardsOnly()	{
		return processForwardsOnly;
	}

	protected void processDeferredCommands(final ExecutionData data)
	throws EngineException
	{
		logger.entry(TraceLevel.MID, CLASSNAME, "processDeferredCommands", data);
		
		// Unmarks this rule before forwarding, so an event forwarded back to this rule is
		// processed instead of being taken for recursion.
		data.removeVisitedRule(this);

		final List deferredCmds = data.getDeferredCmds();
		IEngineInternal engine = scope.getEngine();
		try
		{
			// size() is read on every pass, so commands appended to this list while forwarding are
			// also run in this loop.
			for (int i=0; i < deferredCmds.size(); i++)
			{
				final DeferredCommand cmd = (DeferredCommand)deferredCmds.get(i);

				switch(cmd.getOperation())
				{
				// Forward <event> to the rule named <nodeName>.
				case 0:
					// Each forward gets its own ExecutionData derived from data, so the forwarding
					// chain has separate per-call state.
					ExecutionData newData = new ExecutionData(data);
					try {
						engine.forwardEvent(cmd.getNodeName(), cmd.getEvent(), newData);
					} catch (EngineNodeException ene) {
						logException(CLASSNAME, "processDeferredCommands", ene);
						// The failure is reported under the plain rule name, not the qualified
						// nodeName.
						throw new EngineNodeException(name, "DEFERRED_FORWARD_FAILURE", new Object[] { name }, ene);
					}
					// Only the first collection exception is kept. A later forward never
					// overwrites one that is already recorded.
					if (data.getCollectionException() == null)
						data.setCollectionException(newData.getCollectionException());
					break;

				default:
					// Operation 0 (forward) is the only command handled. Any other value fails the
					// whole batch.
					throw new EngineException("UNRECOGNIZED_DEFERRED_COMMAND", new Object[] { new Integer(cmd.getOperation()) } );
				}
			}
		} finally {
			// The list is cleared even when a command fails, so commands left after the failure
			// are dropped, not run later.
			deferredCmds.clear();
		}
		
		logger.exit(TraceLevel.MID, CLASSNAME, "processDeferredCommands");
	}

	/**
	 * <p>Resets the rule: clears the matched events and reinitializes the user
	 * variables. If that fails, the rule is unloaded.</p>
	 */
	protected void reset()
	throws EngineException
	{
		logger.entry(TraceLevel.MID, CLASSNAME, "reset");

		// Reset does nothing on an unloaded rule.
		if (isLoaded())
		{
			try
			{
		        EventList collection = getEventList();
		        if (collection != null)
		            collection.clear();
	
				triggerVariableInitialization();
			}
	    	catch (Exception e)
	    	{
	    		logException(CLASSNAME, "reset", e);

				// If clearing or reinitializing fails, the rule is unloaded, so it does not keep
				// running with half-reset state. reset then always throws.
				logger.log(LogLevel.INFO, CLASSNAME, "reset", Catalog.getMessage("MARKING_RULE_UNLOADED", nodeName));
				try {
					unload();
				} catch (Exception e2) {
					logException(CLASSNAME, "reset", e2);
					// Primary exception is top of chain; the unload failure is added as contributing.
					EngineCollectionException ece = new EngineCollectionException("RULE_RESET_FAILED", e);
					ece.addContributingException(e2);
					throw ece;
				}
				throw new EngineException("RULE_RESET_FAILED", e);
			}
		}

		logger.exit(TraceLevel.MID, CLASSNAME, "reset");
	}

	/**
	 * <p>
	 * Displays rule attributes in a brief, user-oriented format.
	 * </p>	  	
	 */
    public String toString()
    {
    	StringBuffer r = new StringBuffer(getClass().getName()).append("[")
        .append("nodeName=").append(nodeName)
        .append(", comment=").append(comment)
        .append(", eventTypes=").append(Formatting.toString(eventTypes))
        .append(", activationInterval=").append(activationInterval)
		.append(", expressions=").append(expressions);
        
       	// Only the load and activation state is read under the rule monitor. The descriptive
       	// fields above are read without it.
       	synchronized(this)
        {
        	r.append(", isLoaded=").append(isLoaded)
        	 .append(", isActive=").append(isActive);
        	
            if (eventList != null)
            	r.append(", matchedEvents=").append(getNrMatchedEvents());
            
            // Shows the scope while unloaded and the library once loaded.
            if (actlib == null)
            	r.append(", scope=").append(scope);
            else
            	r.append(", actlib=").append(actlib);
        }
       	
       	r.append("]");

       	return r.toString();
    }

    /**
     * Adds a variable to this rule's scope.
     * 
     * @throws EngineException
     *             if variable has already been defined in this rule's scope.
     */
    public void addVariable(final IVariable var)
    throws EngineException
    {
        logger.entry(TraceLevel.MIN, CLASSNAME, "addVariable", var);
        
        final Map variables = scope.getVariables();
        final String name = var.getName();
        // Names are unique within this rule's scope. A variable with the same name as one in a
        // parent scope is allowed and hides it.
        if (variables.containsKey(name)) // Must not override.
        	throw new EngineException("DUPLICATE_VARIABLE", new Object[] { nodeName, name });

        variables.put(name, var);

        logger.exit(TraceLevel.MIN, CLASSNAME, "addVariable");
    }

    /**
     * Builds a Map of ACT automatic/built-in variables.
     */
    protected Map buildBuiltInVariables()
    {
        final Map map = new HashMap();
        map.put("act_eventCount", new ACTEventCount());
        return map;
    }

    /**
     * Activates the rule instance if it is not already active and if the
     * specified event activates it.
     * 
     * @return true if event activated the rule, otherwise false.
     * 
     * @see #processEvent(IEvent,ExecutionData)
     */
    protected boolean activateOnEvent(final IEvent event)
    throws EngineNodeException
    {
        if (logger.isTraceable(TraceLevel.MIN))
            logger.entry(TraceLevel.MIN, CLASSNAME, "activateOnEvent", nodeName, TraceUtil.toID(event));
        
        // The cheap state check comes first, so the activation predicate is only evaluated for an
        // inactive rule. activate() checks again under the lock.
        boolean activated = !isActive() && eventActivates(event) && activate(event);

        logger.exit(TraceLevel.MIN, CLASSNAME, "activateOnEvent", activated);
        return activated;
    }

    /**
     * Determines if the specified event activates the rule instance by
     * evaluating the activation predicate.
     * 
     * @return true if event activates the rule, otherwise false.
     * 
     * @throws ExpressionException
     *             if activation predicate evaluation fails.
     */
    protected boolean eventActivates(final IEvent event)
    throws ExpressionException
    {
        if (logger.isTraceable(TraceLevel.MID))
            logger.entry(TraceLevel.MID, CLASSNAME, "eventActivates", nodeName, TraceUtil.toID(event));

        boolean activates = expressions.evaluateActivationPredicate(actlib, eventList, event);

        logger.exit(TraceLevel.MID, CLASSNAME, "eventActivates", activates);
        return activates;
    }

    /**
     * Deactivates the rule instance if it is active and if the specified event
     * deactivates it.
     * 
     * @return true if event deactivated the rule, otherwise false.
     * 
     * @see #processEvent(IEvent,ExecutionData)
     */
    protected boolean deactivateOnEvent(final IEvent event)
    throws EngineNodeException
    {
        if (logger.isTraceable(TraceLevel.MIN))
            logger.entry(TraceLevel.MIN, CLASSNAME, "deactivateOnEvent", nodeName, TraceUtil.toID(event));
        
        // The deactivation predicate is only evaluated while the rule is active. deactivate()
        // checks again under the lock.
        boolean deactivated = isActive() && eventDeactivates(event) && deactivate(event);
        
        logger.exit(TraceLevel.MIN, CLASSNAME, "deactivateOnEvent", deactivated);
        return deactivated;
    }

    /**
     * Determines if the specified event deactivates the rule instance by
     * evaluating the deactivation predicate.
     * 
     * @return true if event deactivates the rule, otherwise false.
     * 
     * @throws ExpressionException
     *             if deactivation predicate evaluation fails.
     */
    protected boolean eventDeactivates(final IEvent event)
    throws ExpressionException
    {
        if (logger.isTraceable(TraceLevel.MID))
            logger.entry(TraceLevel.MID, CLASSNAME, "eventDeactivates", nodeName, TraceUtil.toID(event));

        boolean deactivates = expressions.evaluateDeactivationPredicate(actlib, eventList, event);

        logger.exit(TraceLevel.MID, CLASSNAME, "eventDeactivates", deactivates);
        return deactivates;
    }

	/**
	 * Standard exception logging support for subclass use.
	 */
	protected void logException(final String className, final String methodName, final ACTException e)
	{
		// Calls whose argument has the static type ACTException pick this overload and log at
		// ERROR level.
		logger.exception(LogLevel.ERROR, TraceLevel.MIN, className, methodName, e);
		traceLogger.exception(TraceLevel.MID, "ACT_Internal", ACT_RULE, e);
	}
	
	/**
	 * Standard exception logging support for exception-handling blocks for
	 * unexpected exceptions.
	 */
	protected void logException(String className, String methodName, Throwable t)
	{
		logger.exception(TraceLevel.MIN, className, methodName, t);
		traceLogger.exception(TraceLevel.MID, "ACT_Internal", ACT_RULE, t);
	}

	/**
	 * @see java.io.Serializable
	 */
	private void writeObject(final ObjectOutputStream oos)
    throws IOException
    {
        logger.entry(TraceLevel.MID, CLASSNAME, "writeObject");

		oos.defaultWriteObject();

		// Filters a copy, so serializing never removes built-in variables from the live scope.
		final Map map = new HashMap(scope.getVariables());
		for (Iterator itr = map.keySet().iterator(); itr.hasNext(); )
			if (itr.next().toString().regionMatches(true, 0, ACTPREFIX, 0, ACTPREFIX_LEN))
				itr.remove();	// Skip built-in/automatic variables - create these fresh when rule loaded.

		oos.writeObject(map);

		logger.exit(TraceLevel.MID, CLASSNAME, "writeObject");
    }
    
	/**
	 * @see java.io.Serializable
	 */
	private void readObject(final ObjectInputStream ois)
    throws IOException, ClassNotFoundException
    {
		// context is transient and comes only from ACTObjectInputStream, so any other stream is
		// rejected before anything is read.
		if (!(ois instanceof ACTObjectInputStream))
			throw new InvalidObjectException(Catalog.getMessage("INVALID_OBJECT_INPUT_STREAM"));
		
		context = ((ACTObjectInputStream)ois).getContext();

	    // Loggers are restored before defaultReadObject so the entry trace below can be written.
	    logger = context.getLogger(PACKAGENAME);
	    traceLogger = context.getLogger("com.ibm.correlation.rulewriter");

		logger.entry(TraceLevel.MID, CLASSNAME, "readObject");

		ois.defaultReadObject();

		Map map = (Map)ois.readObject();
		// Only user variables are restored. Transient state comes back unloaded, inactive, with no
		// event list or library, and built-ins are added again by load().
		scope = new RuleScope(map);

		logger.exit(TraceLevel.MID, CLASSNAME, "readObject");
    }
	
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
    /**
     * Activates, evaluates the predicate expression and possibly
     * deactivates the rule as a single transition.
     *
     * @see #getEventTypedProcessors()
     */
    protected class ActivateProcessDeactivateProcessor extends ActivateDeactivateProcessor
    {
        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";

		protected ActivateProcessDeactivateProcessor()
		{
			super();
		}

		public boolean processEvent(final IEvent event, final ExecutionData data)
		throws EngineException
		{
			// The rule monitor is held across all three steps, so no other thread can change the
			// rule's state between them. The nested processEvent reacquires the same monitor,
			// which Java allows.
			synchronized(AbstractRule.this) // Make activation-processing-deactivation atomic.
			{
				activateOnEvent(event);
				// Activation comes first, so an event that activates the rule is also matched
				// against the predicate. Deactivation comes last, so an event that deactivates the
				// rule is still processed before the reset.
				final boolean incidentDetected = AbstractRule.this.processEvent(event, data);
				deactivateOnEvent(event);
				return incidentDetected;
			}
		}
    }

	/**
     * Activates or deactivates the rule in response to an event.
     *
     * @see #getEventTypedProcessors()
     */
    protected class ActivateDeactivateProcessor extends ActivateProcessor
    {
        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";

		protected ActivateDeactivateProcessor()
		{
			super();
		}

		public boolean processEvent(final IEvent event, final ExecutionData data)
		throws EngineException
		{
			synchronized(AbstractRule.this) // Make activation-deactivation atomic.
			{
				activateOnEvent(event);
				deactivateOnEvent(event);
				// This processor never runs the rule's predicate, so it always reports no
				// detection.
				return false;
			}
		}
    }

    /**
     * Evaluates the predicate expression and possibly deactivates the rule.
     *
     * @see #getEventTypedProcessors()
     */
    protected class ProcessDeactivateProcessor extends ActivateProcessor
    {
        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";

		protected ProcessDeactivateProcessor()
		{
			super();
		}

		public boolean processEvent(final IEvent event, final ExecutionData data)
		throws EngineException
		{
			synchronized(AbstractRule.this) // Make processing-deactivation atomic.
			{
				final boolean b = AbstractRule.this.processEvent(event, data);
				// Deactivation follows processing, so the deactivating event can still be matched
				// before the rule resets.
				deactivateOnEvent(event);
				return b;
			}
		}
    }
    
    protected class DeactivateProcessor extends ActivateProcessor
    {
        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";

		protected DeactivateProcessor()
		{
			super();
		}

		public boolean processEvent(final IEvent event, final ExecutionData data)
		throws EngineException
		{
			synchronized(AbstractRule.this)
			{
				deactivateOnEvent(event);
				return false;
			}
		}
    }
    
    /**
     * Possibly activates the rule and then evaluates the predicate expression.
     * 
     * @see #getEventTypedProcessors()
     */
    protected class ActivateProcessProcessor extends ActivateProcessor
    {
        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";

		protected ActivateProcessProcessor()
		{
			super();
		}

		public boolean processEvent(final IEvent event, final ExecutionData data)
		throws EngineException
		{
			synchronized(AbstractRule.this) // Make activation-processing atomic.
			{
				activateOnEvent(event);
				return AbstractRule.this.processEvent(event, data);
			}
		}
    }

	/**
     * The simplest implementation of the {@link IEventProcessor} interface; all it does is
     * activate the rule in response to the receipt of an event.
     *
     * @see #getEventTypedProcessors()
     */
    protected class ActivateProcessor implements IEventProcessor
    {
        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";
        
		public boolean processEvent(final IEvent event, final ExecutionData data)
	    throws EngineException
		{
			synchronized(AbstractRule.this)
			{
				activateOnEvent(event);
				return false;
			}
		}

        public String toString()
        {
        	return (new StringBuffer(getClass().getName())).append("[name=").append(nodeName).append("]").toString();
        }	
    }
    
    /**
     * Scope holding the variables defined for the rule. Lookups not satisfied
     * here are delegated to the parent rule block's scope.
     */
    protected final class RuleScope implements IScope
    {
        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";
        
		/** Automatic and explicitly defined variables. */
		final Map variables;

		public RuleScope(final Map variables)
		{
			this.variables = variables;
		}

		/**
		 * Gets the parent scope.
		 */
		private IScope getParentScope()
		{
			// Requires a parent. Any lookup that reaches the parent throws NullPointerException
			// before setParent has supplied a RuleBlock.
			return getParent().getScope();
		}

		/**
		 * Gets the map of every variable in this scope, including all parent
		 * scopes.
		 * 
		 * @see com.ibm.correlation.IScope#getAllVariablesInScope()
		 */
		public Map getAllVariablesInScope()
		{
			// Local variables are added last, so a local variable hides a parent one of the same
			// name.
			final Map r = getParentScope().getAllVariablesInScope();
			// Add all of the local definitions (that override
			// any definition in a parent scope).
			r.putAll(variables);
			return r;
		}

		/**
		 * Gets a variable in this scope, or from any parent scope.
		 * 
		 * @see com.ibm.correlation.IScope#getVariableInScope(String)
		 */
		public IVariable getVariableInScope(final String varname)
		{
			// Only a missing or null local entry falls through to the parent scope.
			IVariable var = (IVariable)variables.get(varname);
			// If not defined here, check parent scope.
			if (var == null)
				var = getParentScope().getVariableInScope(varname);
			return var;
		}

		/**
		 * Gets the node path, which is the fully-qualified name of the rule.
		 * 
		 * @see com.ibm.correlation.IScope#getPath()
		 */
		public String getPath()
		{
			return getNodeName();
		}

		/**
		 * Gets the engine from the parent scope.
		 * 
		 * @see com.ibm.correlation.IScope#getEngine()
		 */
		public IEngineInternal getEngine()
		{
			return getParentScope().getEngine();
		}

	    /**
	     * Turns this instance into a string.
	     * @see java.lang.Object#toString()
	     */
	    public String toString()
	    {
	    	return (new StringBuffer(getClass().getName())).append("@").append(getPath())
			.append("[")
	        .append("variables=").append(Formatting.formatMap(variables))
			.append("]")
			.toString();
	    }

		/**
		 * Gets the map of variables defined at this scope.
		 */
		Map getVariables()
		{
			// Returns the live map. Callers such as load and addVariable change the scope through
			// it.
			return variables;
		}
    }
    
    
    /**
     * Superclass of ACT automatic/built-in variables.
     * Abstract because any built-in variable must
     * define its own getType() and getValue() methods.
     */
    protected abstract static class BuiltInVariable implements IVariable
    {
        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";
        
		/** Variable name. */
		final String name;

		protected BuiltInVariable(final String name)
		{
			if (name == null)
				throw new NullPointerException();
			
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
		
		public IVariable setValue(final Object value)
		throws IllegalAccessException
		{
			// Built-in variables are read-only. Any assignment fails.
			throw new IllegalAccessException(Catalog.getMessage("UNMODIFIABLE_VARIABLE", name));
		}

		public Object clone()
		throws CloneNotSupportedException
		{
			// Built-in variables cannot be cloned. cloneImpl and writeObject skip them by their
			// "act_" prefix.
			throw new CloneNotSupportedException(getClass().getName());
		}

		public String toString()
		{
			return new StringBuffer(getClass().getName()).append("(name=").append(getName()).append("/value=").append(getValue()).append("/type=").append(getType()).append(")").toString();
		}
	}
    
    
    /**
     * Represents the count of matched events stored in the event list.
     */
    protected final class ACTEventCount extends BuiltInVariable {

        private static final String COPYRIGHT =
        "\n\n(C) Copyright Example Corp. 2006.\n\n";
        
		public ACTEventCount()
		{
			super(ACTPREFIX + "eventCount");
		}

		public Class getType()
		{
			return (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass);
		}

		public Object getValue()
		{
			// Computed on each read from the current event list. The value is 0 while no event
			// list exists, that is, before load and after unload.
			return new Integer(getNrMatchedEvents());
		}
    }
}

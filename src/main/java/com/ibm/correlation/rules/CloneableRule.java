package com.ibm.correlation.rules;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.ExpressionException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.util.TraceUtil;

/**
 * Rule base class for rules that can be cloned, one clone per grouping key.
 * <p>
 * A <code>CloneableRule</code> uses a <code>CloneManager</code> to create
 * clones of itself. Clones do not run the OnActivation, OnDeactivation, OnLoad and
 * OnUnload actions, evaluate the keyed activation and deactivation predicates, and
 * are unloaded instead of deactivated.
 */
public abstract class CloneableRule extends AbstractRule
{

private static final long       serialVersionUID = 2824713722929453542L;
private static final String 	COPYRIGHT = 
		"\nLicensed Materials - Property of Example Corp\n" +
		"(C)Copyright Example Corporation 2006.\n" +
		"All Rights Reserved\n" +
		"US Government Users Restricted Rights - Use, duplication\n" +
		"or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";
	
/**
 * The class object is resolved once and cached in cloneableRuleClass. A missing class surfaces as
 * NoClassDefFoundError. cloneableRuleClass has no initializer, so the value assigned here is not
 * reset to null later during static initialization.
 */
private static final String 	CLASSNAME = (CloneableRule.cloneableRuleClass == null ?
		cloneableRuleClass = classForName("com.ibm.correlation.rules.CloneableRule") :
		CloneableRule.cloneableRuleClass).getName();

/**
 * The clone manager of this rule; <code>null</code> unless this rule is a clone.
 */
private transient CloneManager cloneMgr = null;
	
/**
 * A flag indicating whether completing the pattern unloads the rule (true) or
 * resets it (false).
 */
protected transient boolean completePatternUnloads = false;

protected CloneableRule(ACTContext context, String name, String description, boolean processForwardsOnly) throws Exception
{
	super(context, name, description, processForwardsOnly);
}


/**
 * A rule is a clone exactly when it has a clone manager. Only createClone sets cloneMgr, and
 * because the field is transient it does not survive serialization.
 */
public final boolean isClone()
{
	return (cloneMgr != null);
}

public String getName()
{
	// A clone reports its manager's name, because its own name field holds the grouping key (see
	// getCloneID).
	return isClone() ? cloneMgr.getName() : super.getName();
}



/**
 * Returns the group-by-key under which this rule is grouped. This method will
 * return the key as a <code>String</code>.
 *
 * @return the key as String
 * @throws UnsupportedOperationException if this rule is not a clone
 */
public String getCloneID()
{
	if (!isClone())
	{
		throw new UnsupportedOperationException();
	}

	// In a clone, name was overwritten with the grouping key by createClone.
	return name;
}

/**
 * Creates a clone of this rule for the given grouping key, managed by the given
 * clone manager, and loads it.
 * 
 * @param keyAsStr Grouping key of the clone
 * @param mgr clone manager of the clone
 * @param isActive the active state of the clone; an active clone is unloaded when
 * its pattern completes
 * @throws EngineNodeException if the rule could not be cloned or the clone could not be loaded.
 */
public CloneableRule createClone(String keyAsStr, CloneManager mgr, boolean isActive) throws EngineNodeException
{
	if (logger.isTraceable(TraceLevel.MAX))
		logger.entry(TraceLevel.MAX, CLASSNAME, "createClone", new Object[] {
				   keyAsStr, mgr.getNodeName(), Boolean.toString(isActive) });
	else
		logger.entry(TraceLevel.MID, CLASSNAME, "createClone", keyAsStr, Boolean.toString(isActive));

	CloneableRule clone;
	try
	{
		clone = (CloneableRule) clone();
	}
	catch (CloneNotSupportedException e)
	{
		throw new EngineNodeException(getNodeName(), "CLONING_ERROR", new Object[]
				{ getNodeName() }, e);
	}
	// All three fields are set before load(), so isClone() and completePatternUnloads already hold
	// while the clone loads.
	clone.name = keyAsStr;
	clone.cloneMgr = mgr;
	// A clone unloads on completion when it is active or its activation stop time is not relative.
	// Otherwise it resets. For example, an inactive clone with a relative stop time is reset and
	// reused.
	clone.completePatternUnloads = isActive || !clone.getActivationInterval().isStopTimeRelative();
	clone.load();
	// The active state is assigned directly after load(), not through an activation.
	clone.isActive = isActive;
	if(logger.isTraceable(TraceLevel.MAX))
		logger.exit(TraceLevel.MAX, CLASSNAME, "createClone", clone);
	else
		logger.exit(TraceLevel.MID, CLASSNAME, "createClone");

	return clone;
}

/**
 * Deactivates the rule. A clone is unloaded instead, which also asks its clone
 * manager to destroy it.
 * @return the result of <code>unload()</code> for clones, otherwise the result of
 * 			<code>super.deactivate(event)</code>
 * @throws EngineNodeException if an error occurs while deactivating or unloading the rule.
 */
public boolean deactivate(IEvent event) throws EngineNodeException 
{
	if (logger.isTraceable(TraceLevel.MIN))
		logger.entry(TraceLevel.MIN, CLASSNAME, "deactivate", getNodeName(), TraceUtil.toID(event));

	boolean result;
	if (isClone())
	{
		try
		{
			// Deactivating a clone unloads it. The clone manager's EngineCollectionException is
			// wrapped so that callers only see EngineNodeException.
			result = unload();
		}
		catch (EngineCollectionException e)
		{
			throw new EngineNodeException(getNodeName(), "EXCEPTION_DEACTIVATING_CLONE", new Object[] { getNodeName() }, e);
		}
	}
	else
		result = super.deactivate(event);
	logger.exit(TraceLevel.MIN, CLASSNAME, "deactivate", result);
	return result;
}


public boolean unload() throws EngineNodeException, EngineCollectionException
{
	
	logger.entry(TraceLevel.MIN, CLASSNAME, "unload", getNodeName());
	if (isClone())
	{
		// The manager destroys the clone before the rule's own unload runs.
		cloneMgr.destroyClone(this);
	}

	boolean result = super.unload();
	logger.exit(TraceLevel.MIN, CLASSNAME, "unload", result);
	return result;
}


/**
 * The pattern has completed (the rule has reached closure). If
 * <code>completePatternUnloads</code> is set, the rule is unloaded; otherwise
 * <code>reset()</code> is called.
 */
protected final void completePattern() throws EngineException {

	logger.entry(TraceLevel.MID, CLASSNAME, "completePattern");
	// The flag is set only in createClone, so a rule that is not a clone always resets here.
	if (completePatternUnloads)
	{
		unload();
	}
	else
	{
		reset();
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "completePattern");
}

public String toString()
{
	String ret = super.toString();
	if (isClone())
	{
		StringBuffer retBuf = new StringBuffer(ret);
		// This relies on super.toString() ending with "]". That bracket is dropped, the clone
		// fields are appended, and the bracket is re-added.
		retBuf.setLength(retBuf.length() - 1);
		retBuf.append(", groupingKey=").append(getCloneID()).append(", completePatternUnloads=")
			.append(completePatternUnloads).append("]");
		ret = retBuf.toString();
	}

	return ret;
}

/**
 * Overridden to prevent any OnActivation actions to be executed
 * for rule clones.
 */
protected void triggerOnActivationActions(IEvent data) throws EngineNodeException
{
	logger.entry(TraceLevel.MID, CLASSNAME, "triggerOnActivationActions");
	if (!isClone())
	{
		super.triggerOnActivationActions(data);
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "triggerOnActivationActions");
}


/**
 * Overridden to prevent any OnDeactivation actions to be executed
 * for rule clones.
 */
protected void triggerOnDeactivationActions(IEvent data) throws EngineNodeException
{
	logger.entry(TraceLevel.MID, CLASSNAME, "triggerOnDeactivationActions");
	if (!isClone())
	{
		super.triggerOnDeactivationActions(data);
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "triggerOnDeactivationActions");
}


/**
 * Overridden to prevent any OnLoad actions to be executed
 * for rule clones.
 */
protected void triggerOnLoadActions() throws EngineNodeException
{
	logger.entry(TraceLevel.MID, CLASSNAME, "triggerOnLoadActions");
	if (!isClone())
	{
		super.triggerOnLoadActions();
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "triggerOnLoadActions");
}

/**
 * Overridden to prevent any OnUnload actions to be executed
 * for rule clones.
 */
protected void triggerOnUnloadActions() throws EngineException
{
	logger.entry(TraceLevel.MID, CLASSNAME, "triggerOnUnloadActions");
	if (!isClone())
	{
		super.triggerOnUnloadActions();
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "triggerOnUnloadActions");
}

//AbstractRule overrides:
/**
 * For clones, the keyed activation predicate is evaluated.
 */
protected boolean eventActivates(IEvent event) throws ExpressionException
{
	if (logger.isTraceable(TraceLevel.MID))
		logger.entry(TraceLevel.MID, CLASSNAME, "eventActivates", getNodeName(), TraceUtil.toID(event));
	boolean result;
	if (isClone())
	{
		// Clones evaluate the keyed predicates instead of the plain ones. eventDeactivates below
		// follows the same rule.
		result = expressions.evaluateKeyedActivationPredicate(actlib, this.getEventList(), event);
	}
	else
	{
		result = expressions.evaluateActivationPredicate(actlib, this.getEventList(), event);
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "eventActivates", result);
	return result;
}

/**
 * For clones, the keyed deactivation predicate is evaluated.
 */
protected boolean eventDeactivates(IEvent event) throws ExpressionException
{
	if (logger.isTraceable(TraceLevel.MID))
		logger.entry(TraceLevel.MID, CLASSNAME, "eventDeactivates", getNodeName(), TraceUtil.toID(event));
	boolean result;
	if (isClone())
	{
		result = expressions.evaluateKeyedDeactivationPredicate(actlib, this.getEventList(), event);
	}
	else
	{
		result = expressions.evaluateDeactivationPredicate(actlib, this.getEventList(), event);
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "eventDeactivates", result);
	return result;
}

/**
 * Cache filled while CLASSNAME is initialized.
 */
static Class cloneableRuleClass;
static Class classForName(String name)
{
	try		{ return Class.forName(name); }
	catch(ClassNotFoundException e)	{ throw new java.lang.NoClassDefFoundError(e.getMessage()); }
}

}

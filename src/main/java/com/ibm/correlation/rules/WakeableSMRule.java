package com.ibm.correlation.rules;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.ExpressionException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.ITimer;
import com.ibm.correlation.IWakeUp;
import com.ibm.correlation.engine.ExecutionData;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;

/**
 * An <code>SMRule</code> with a timer. It shows these characteristics:
 * 
 * <ul><li>The timer is set for the time interval, unless the rule runs until deactivated
 * <li>If a <code>timeout</code> is reached, will execute its OnTimeOut responses, then
 * complete the pattern
 * <li>If the rule runs until deactivated, OnTimeOut responses are executed on deactivation
 * once the pattern has started
 * </ul>
 */
public abstract class WakeableSMRule extends SMRule
{
	

	private static final long serialVersionUID = 3813756652920305863L;
	
private static final String 		COPYRIGHT = 
		"\nLicensed Materials - Property of Example Corp\n" +
		"(C)Copyright Example Corporation 2006.\n" +
		"All Rights Reserved\n" +
		"US Government Users Restricted Rights - Use, duplication\n" +
		"or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";
		

/**
 * The class object is resolved once and cached in wakeableSMRuleClass.
 */
private static final String 	CLASSNAME = (WakeableSMRule.wakeableSMRuleClass == null ?
		wakeableSMRuleClass = classForName("com.ibm.correlation.rules.WakeableSMRule") :
		WakeableSMRule.wakeableSMRuleClass).getName();

/**
 * Trace name used for the inner WakeUp class.
 */
private static final String 	WAKEUP_CLASSNAME = CLASSNAME + "$WakeUp";


/**
 * The time interval (in milliseconds) after which the rule times out, or
 * RUN_UNTIL_DEACTIVATED.
 */
private long timeInterval;

/**
 * A field to store the object waking up the rule.
 */
private transient WakeUp wakeUp = null;

/**
 * A constant that can be used when creating a rule if no total time interval should
 * be used. Then, the rule will never time out and will execute OnTimeOut
 * when it is deactivated, if the pattern has started.
 */
public static final int RUN_UNTIL_DEACTIVATED = Integer.MIN_VALUE;

/**
 * The string shown instead of the time interval when RUN_UNTIL_DEACTIVATED is used. 
 */
public static final String RUN_UNTIL_DEACTIVATED_STRING = "runUntilDeactivated";

/**
 * Creates a <code>WakeableRule</code> with the given name and given timer.
 * 
 * @param context the context of the rule
 * @param name Rule name
 * @param description Rule description 
 * @param timeInterval Time (in ms) after which the rule times out. If this is set to
 * 			RUN_UNTIL_DEACTIVATED, then the rule will not set an expiration time.
 * @param processForwardsOnly whether the rule takes forwarded events only
 */
protected WakeableSMRule(ACTContext context, String name, String description, long timeInterval, boolean processForwardsOnly) throws Exception
{
	super(context, name, description, processForwardsOnly);
	// Intervals below 1 ms are rejected, including 0 and negative values. The only exception is
	// the RUN_UNTIL_DEACTIVATED sentinel.
	if (timeInterval < 1 && timeInterval != RUN_UNTIL_DEACTIVATED)
		throw new IllegalArgumentException(Catalog.getMessage("BAD_TIME_INTERVAL"));
	this.timeInterval = timeInterval;
}


/**
 * Returns this rule's time interval.
 * 
 * @return the time interval (in milliseconds) of this rule.
 */
public long getTimeInterval() {
	
	// return the time interval
	return timeInterval;
}

/**
 * Loads the rule. An engine timer is required.
 */
public boolean load() throws EngineNodeException {
	
	String nodeName = getNodeName();
	logger.entry(TraceLevel.MIN, CLASSNAME, "load", nodeName);
	//if there is no timer, run away
	if (getTimer() == null)
	{
		throw new EngineNodeException(nodeName, "NO_ENGINE_TIMER", new Object[] {nodeName});
	}
	else
	{
		boolean result = super.load();
		logger.exit(TraceLevel.MIN, CLASSNAME, "load", result);
		return result;
	}
}

/**
 * Starts the rule's timer for the time interval, unless the rule runs until deactivated.
 */
protected void startTimer() {
	
	// log method entry
	logger.entry(TraceLevel.MID, CLASSNAME, "startTimer");
	//timer is set only if we're not running until deactivated
	if (timeInterval != RUN_UNTIL_DEACTIVATED)
	{
		this.startTimerAt(timeInterval);
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "startTimer");
}

protected void startTimerAt (long interval)
{
	logger.entry(TraceLevel.MID, CLASSNAME, "startTimerAt");
	// Each start registers a fresh WakeUp. Only the one stored in wakeUp acts when it fires. An
	// earlier wake-up that is still registered is not removed here, and it is ignored as late when
	// it fires.
	WakeUp w = new WakeUp();
	getTimer().addWakeUp(interval, w, null);
	this.wakeUp = w;
	logger.exit(TraceLevel.MID, CLASSNAME, "startTimerAt");
}

/**
 * Cancels the pending wake-up of the rule's timer, if any.
 */
protected void endTimer() {
	
	logger.entry(TraceLevel.MID, CLASSNAME, "endTimer");
	if (wakeUp != null)
	{
		// The field is cleared before removal, so a wake-up that still fires is treated as late.
		WakeUp wakefromSleep = this.wakeUp;
		this.wakeUp = null;
		this.getTimer().removeWakeUp(wakefromSleep);
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "endTimer");
}


/**
 * Returns the timer of the engine of this rule's scope.
 */
protected final ITimer getTimer()
{
	return getScope().getEngine().getTimer();
}




/**
 * Fire OnTimeOut actions.
 * 
 * @throws ExpressionException 
 */
	
protected void triggerOnTimeOutActions() throws ExpressionException {
	
	logger.entry(TraceLevel.MID, CLASSNAME, "triggerOnTimeOutActions");

	if (traceLogger.isTraceable(TraceLevel.MAX))
		traceLogger.trace(TraceLevel.MAX, "ACT_Internal", "Rule:       ", getNodeName() + " entering OnTimeOut/OnTimeEnded response");

	expressions.executeOnTimeOut(actlib, this.getEventList());
	logger.exit(TraceLevel.MID, CLASSNAME, "triggerOnTimeOutActions");
}

/**
 * The rule is being deactivated. If the rule runs until deactivated and its pattern
 * has started, the OnTimeOut responses are fired first.
 * 
 * @throws EngineNodeException 
 */
protected void triggerOnDeactivationActions(IEvent data) throws EngineNodeException {
	logger.entry(TraceLevel.MID, CLASSNAME, "triggerOnDeactivationActions");
	// No timer is ever set for RUN_UNTIL_DEACTIVATED. OnTimeOut fires here instead, before the
	// deactivation responses, and only if at least one event was matched.
	if (timeInterval == RUN_UNTIL_DEACTIVATED && this.patternStarted())
	{
		//fire timeout responses, as no timer was set
		this.triggerOnTimeOutActions();
	}

	super.triggerOnDeactivationActions(data);
	
	logger.exit(TraceLevel.MID, CLASSNAME, "triggerOnDeactivationActions");
}

/**
 * Returns whether the pattern has started.
 * 
 * @return true if one or more events have been matched for the current rule
 */
protected boolean patternStarted()
{
	return (this.getNrMatchedEvents() > 0);
}

/**
 * The timer has expired. Performs the OnTimeOut responses and then
 * <code>completePattern</code>. Exceptions of both are logged and rethrown,
 * combined into one when both fail.
 * @throws EngineException
 */
protected void timeout() throws EngineException {
	
	logger.entry(TraceLevel.MIN, CLASSNAME, "timeout");
	// completePattern always runs, even when OnTimeOut failed. A single failure is rethrown as is,
	// and two failures are combined into one EngineCollectionException.
	EngineException caught = null;
	try
	{
		this.triggerOnTimeOutActions();
	}
	catch (EngineNodeException exOnTimeOut)
	{
		logger.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "timeout", exOnTimeOut);
		traceLogger.exception(TraceLevel.MID, "ACT_Internal", "Rule:       ", exOnTimeOut);
		caught = exOnTimeOut;
	}
	try
	{
		this.completePattern();
	}
	catch (EngineException exComplete)
	{
		logger.exception(LogLevel.ERROR, TraceLevel.MIN, CLASSNAME, "timeout", exComplete);
		traceLogger.exception(TraceLevel.MID, "ACT_Internal", "Rule:       ", exComplete);
		if (caught == null)
		{
			caught = exComplete;
		}
		else
		{
			EngineCollectionException collectionCreated = new EngineCollectionException("TIMEOUT_FAILED",
					new Object[] {getNodeName()});
			collectionCreated.addContributingException(caught);
			collectionCreated.addContributingException(exComplete);
			caught = collectionCreated;
		}
	}
	if (caught != null)
		throw caught;
	logger.exit(TraceLevel.MIN, CLASSNAME, "timeout");
}

/**
 * Stops the rule's timer and resets the rule.
 */
protected void reset() throws EngineException {
	
	logger.entry(TraceLevel.MID, CLASSNAME, "reset");
	
	//stop the timer
	this.endTimer();
	super.reset();

	logger.exit(TraceLevel.MID, CLASSNAME, "reset");
	
}
	

public synchronized String toString()
{
	StringBuffer retBuffer = new StringBuffer(super.toString());
	// This relies on super.toString() ending with "]".
	retBuffer.setLength(retBuffer.length() - 1); //drop the closing "]"
	retBuffer.append(", timeInterval=");
	if (timeInterval == RUN_UNTIL_DEACTIVATED)
	{
		retBuffer.append(RUN_UNTIL_DEACTIVATED_STRING);
	}
	else
	{
		retBuffer.append(timeInterval);
		// Only a timed rule can have a pending wake-up.
		retBuffer.append(", wakeupPending=").append(wakeUp != null);
	}
	retBuffer.append("]");
	return retBuffer.toString();
}


protected void cloneImpl() throws CloneNotSupportedException
{
	super.cloneImpl();
	// A clone must not share the original's pending wake-up.
	this.wakeUp = null;
}

static Class wakeableSMRuleClass;
static Class classForName(String name)
{
	try		{ return Class.forName(name); }
	catch(ClassNotFoundException e)	{ throw new java.lang.NoClassDefFoundError(e.getMessage()); }
}

	/**
	 * Wake-up registered with the engine timer; times out this rule when it is
	 * still the rule's current wake-up.
	 */
	private class WakeUp implements IWakeUp
	{
		public final void wakeUp(Object customData) throws EngineException {
			
			// log method entry
			logger.entry(TraceLevel.MIN, WAKEUP_CLASSNAME, "wakeUp", getNodeName());
			
			ExecutionData execData = null;
			try
			{
				synchronized(WakeableSMRule.this)
				{
					// Only the current wake-up acts. Cancelled or superseded ones fall through to
					// the late-wake-up trace.
					if (this == wakeUp)
					{
						// The field is cleared before timeout(), so a timer restarted inside
						// timeout(), as the sliding window does, is kept.
						wakeUp = null;
						//rule might have got de-activated while a timer is pending, check first
						if (isActive())
						{
							execData = new ExecutionData();
							execData.addVisitedRule(WakeableSMRule.this);
							actlib.initialize(execData);
							
							//call timeout
							timeout();
						}
						else
						{
							// log a trace
							logger.trace(TraceLevel.MIN, WAKEUP_CLASSNAME, "wakeUp", "Rule was deactivated between timer pop and wakeUp() call.");
						}
					}
					else
					{
						logger.trace(TraceLevel.MIN, WAKEUP_CLASSNAME, "wakeUp", "Received a late or bogus wakeUp");
					}
				}
				// Deferred commands run outside the rule's lock, and only when timeout() ran.
				if (execData != null)
					processDeferredCommands(execData);
			}
			finally
			{
				// A collection exception recorded in execData is thrown from this finally block,
				// replacing any exception already propagating from the try.
				if (execData != null)
				{
					if (execData.hasVisitedRule(WakeableSMRule.this))
						execData.removeVisitedRule(WakeableSMRule.this);
					if (execData.getCollectionException() != null)
					{
						throw execData.getCollectionException();
					}
				}
			}
			// log method exit
			logger.exit(TraceLevel.MIN, WAKEUP_CLASSNAME, "wakeUp");
		}
		
		public String toString()
		{
			return (new StringBuffer(WAKEUP_CLASSNAME).append("@")
				.append(Integer.toHexString(this.hashCode()))
				.append("[name=").append(getNodeName()).append("]")).toString();
		}
	}
}

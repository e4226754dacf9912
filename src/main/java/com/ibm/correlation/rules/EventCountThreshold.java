package com.ibm.correlation.rules;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.engine.ExecutionData;
import com.ibm.correlation.log.TraceLevel;

/**
 * A rule that detects a threshold number of matching events within its time
 * interval. The first matching event starts the timer; the threshold-th runs
 * the OnDetection response and completes the pattern. A timeout before the
 * threshold runs the OnTimeOut response and completes the pattern.
 */
public class EventCountThreshold extends WakeableSMRule
{
private static final long serialVersionUID = 4180137165323049461L;

private static final String CLASSNAME = (EventCountThreshold.eventCountThresholdClass == null ?
		eventCountThresholdClass = classForName("com.ibm.correlation.rules.EventCountThreshold") :
		EventCountThreshold.eventCountThresholdClass).getName();

/**
 * The number of matching events that makes a detection.
 */
private int threshold;

/**
 * Creates an <code>EventCountThreshold</code> rule.
 * 
 * @param context the context of the rule
 * @param name Rule name
 * @param description Rule description
 * @param timeInterval Time (in ms) after the first matching event at which the rule times
 * 			out, or RUN_UNTIL_DEACTIVATED
 * @param threshold the number of matching events which must be matched
 * @param processForwardsOnly whether the rule takes forwarded events only
 */
public EventCountThreshold(ACTContext context, String name, String description,
		long timeInterval, int threshold, boolean processForwardsOnly) throws Exception
{
	super(context, name, description, timeInterval, processForwardsOnly);
	this.threshold = threshold;
}

public int getThreshold()
{
	return threshold;
}

/**
 * Records a matching event in the event list.
 * 
 * @return the 1-based index of the event in the list
 */
protected int matchedEvent(IEvent e)
{
	getEventList().add(e);
	return getNrMatchedEvents();
}

/**
 * Records the event if the predicate holds: the first one starts the timer, the threshold-th
 * runs OnDetection and completes the pattern.
 * 
 * @return whether the event matched
 */
public boolean patternProcessEvent(IEvent event, ExecutionData data) throws Exception
{
	logger.entry(TraceLevel.MID, CLASSNAME, "patternProcessEvent", getNodeName());
	boolean matched = evaluatePredicates(event);
	if (matched)
	{
		int index = matchedEvent(event);
		if (index >= threshold)
		{
			triggerOnDetectionActions(event);
			// The detected events are done with, so a clone that completePattern unloads does
			// not take them for a started pattern and run OnTimeOut.
			getEventList().clear();
			completePattern();
		}
		else if (index == 1)
		{
			startTimer();
		}
	}
	logger.exit(TraceLevel.MID, CLASSNAME, "patternProcessEvent", matched);
	return matched;
}

static Class eventCountThresholdClass;
static Class classForName(String name)
{
	try		{ return Class.forName(name); }
	catch(ClassNotFoundException e)	{ throw new java.lang.NoClassDefFoundError(e.getMessage()); }
}

}

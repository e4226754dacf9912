package com.ibm.correlation.rules;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EventList;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.messages.Catalog;

/**
 * <code>EventCountThreshold</code> rule which uses a sliding time window: matched events
 * are removed from the window when they are older than the time interval, and the
 * timer is restarted for the oldest remaining event.
 * 
 * @see EventCountThreshold
 */

public class SlidingWindowEventCountThreshold extends EventCountThreshold
{
private static final long serialVersionUID = -6240756020835226916L;

private static final String COPYRIGHT = 
		"\nLicensed Materials - Property of Example Corp\n" +
		"(C)Copyright Example Corporation 2006.\n" +
		"All Rights Reserved\n" +
		"US Government Users Restricted Rights - Use, duplication\n" +
		"or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";

/**
 * The class object is resolved once and cached in slidingWindowClass, the same pattern
 * CloneableRule uses.
 */
private static final String CLASSNAME = (SlidingWindowEventCountThreshold.slidingWindowClass == null ?
		slidingWindowClass = classForName("com.ibm.correlation.rules.SlidingWindowEventCountThreshold") :
		SlidingWindowEventCountThreshold.slidingWindowClass).getName();

/**
 * An array of the reception times of currently contained events.
 * The array has as many elements as the threshold and each reception time
 * is saved in the event's matched index. It is serialized, because
 * deserialization runs no field initializer.
 */
private long [] receptionTime = new long[getThreshold()];

/**
 * Creates a <code>SlidingWindowEventCountThreshold</code> rule with the given name and given
 * threshold that takes all events, not only forwarded ones.
 * 
 * @param context the context of the rule
 * @param name Rule name
 * @param description Rule description
 * @param timeInterval Time interval (in milliseconds) of the sliding window.
 * @param threshold Integer representing the number of events which must be matched. 
 */
public SlidingWindowEventCountThreshold(ACTContext context, String name, String description,
		long timeInterval, int threshold) throws Exception
{
	this(context,name, description, timeInterval, threshold, false);
}

/**
 * Creates a <code>SlidingWindowEventCountThreshold</code> rule with the given name,
 * given threshold and forwarding setting.
 * 
 * @param context the context of the rule
 * @param name Rule name
 * @param description Rule description
 * @param timeInterval Time interval (in milliseconds) of the sliding window; must not be
 * 			RUN_UNTIL_DEACTIVATED.
 * @param threshold Integer representing the number of events which must be matched. 
 * @param processForwardsOnly whether the rule takes forwarded events only
 */
public SlidingWindowEventCountThreshold(ACTContext context, String name, String description,
		long timeInterval, int threshold, boolean processForwardsOnly) throws Exception
{
	// Field initializers, including receptionTime sized by getThreshold(), run only after this
	// call returns, so the threshold must already be set by then.
	super(context, name, description, timeInterval, threshold, processForwardsOnly);
	// A sliding window needs a finite interval. The super constructor has already rejected every
	// other interval below 1.
	if (timeInterval == WakeableSMRule.RUN_UNTIL_DEACTIVATED)
		throw new IllegalArgumentException(Catalog.getMessage("THRESHOLD_NOT_A_SLIDING_WINDOW"));
}


protected int matchedEvent(IEvent e)
{
	// The reception time is taken before the event is recorded by the super class.
	long updateTime = System.currentTimeMillis();
	logger.entry(TraceLevel.MID, CLASSNAME, "matchedEvent");
	int index = super.matchedEvent(e);
	// The index is 1-based, so the third matched event is stored in receptionTime[2].
	this.receptionTime[index - 1] = updateTime;
	logger.exit(TraceLevel.MID, CLASSNAME, "matchedEvent", index);
	return index;
}


/**
 * The timer has waked up. Events that have left the time window are removed. If none
 * remain, the rule times out; otherwise the timer is restarted for the oldest remaining event.
 */
protected void timeout() throws EngineException
{
	logger.entry(TraceLevel.MIN, CLASSNAME, "timeout");
	long currentTime = System.currentTimeMillis();
	long interval = getTimeInterval();
	EventList list = getEventList();
	int total = list.size();
	long newInterval = 0;
	//this will test items from 0 to total selecting the first one that is still inside the timing window
	//if none is, then current will be total
	do
	{
		//first, see if we have any elements in the list to process:
		long timeLimit = currentTime - interval;
		int current = 0;
		long date = 0;
		// Times are kept oldest first, so the scan stops at the first event still inside the
		// window. An event received exactly at timeLimit counts as expired.
		while (current < total &&
				 (date = this.receptionTime[current]) <= timeLimit)
			++current;
		if (current == total)
		{
			//out of items, time out
			logger.trace(TraceLevel.MAX, CLASSNAME, "timeout", "No more events, timing out." );
			list.clear();
			// This runs the OnTimeOut responses and completes the pattern. Setting newInterval to
			// 1 then ends the loop.
			super.timeout();
			//and let's get out while we're on top
			newInterval = 1;
		}
		else
		{
			// The expired events are dropped and their times shifted so that slot 0 stays the
			// oldest. For example, with total 5 and current 2, slots 2..4 move to 0..2 and total
			// becomes 3.
			list.removeEvents(0, current);
			total -= current;
			System.arraycopy(receptionTime, current, receptionTime, 0, total);
			currentTime = System.currentTimeMillis();
			// This is the time until the oldest remaining event leaves the window. With date 1000,
			// interval 500 and now 1300, the result is 200 ms. A value of 0 or less means the
			// event left during removal, so the scan repeats with the refreshed currentTime.
			newInterval = date + interval - currentTime;
			if (newInterval > 0)
			{
				if (logger.isTraceable(TraceLevel.MAX))
					logger.trace(TraceLevel.MAX, CLASSNAME, "timeout", "Sliding window with interval: " + newInterval);
				//wake up again when the oldest remaining event leaves the window
				this.startTimerAt(newInterval);
			}
			else
			{
				//repeat
				if (logger.isTraceable(TraceLevel.MAX))
					logger.trace(TraceLevel.MAX, CLASSNAME, "timeout", "Timed out while removing the events.");
			}
		}
	}
	while (newInterval < 1); //repeats if the oldest remaining event left the window in the meantime
	
	logger.exit(TraceLevel.MIN, CLASSNAME, "timeout");
}

protected void cloneImpl() throws CloneNotSupportedException
{
	super.cloneImpl();
	// A clone gets its own reception-time array instead of sharing the original's.
	this.receptionTime = new long[getThreshold()];
}

static Class slidingWindowClass;
static Class classForName(String name)
{
	try		{ return Class.forName(name); }
	catch(ClassNotFoundException e)	{ throw new java.lang.NoClassDefFoundError(e.getMessage()); }
}

}

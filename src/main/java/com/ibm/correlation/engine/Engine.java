package com.ibm.correlation.engine;

import com.ibm.correlation.ACTContext;
import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.EngineNodeException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.IEventProcessor;
import com.ibm.correlation.ITimer;
import com.ibm.correlation.IWakeUp;
import com.ibm.correlation.log.ILogger;
import com.ibm.correlation.log.LogLevel;
import com.ibm.correlation.log.TraceLevel;
import com.ibm.correlation.rules.AbstractRule;
import com.ibm.correlation.util.TraceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The engine that runs rule blocks: it loads and activates their rules,
 * hands each event to the rules in order, forwards events between rules and
 * wakes up timed rules.
 */
public class Engine implements IEngineInternal
{
    /** The constant class name. */
    private static final String CLASSNAME = Engine.class.getName();

    /** The context of the engine. */
    private final ACTContext context;

    private final ILogger logger;

    /** The rule blocks, in the order they were added. */
    private final List ruleBlocks = new ArrayList();

    /** The rules, by qualified node name. */
    private final Map rules = new HashMap();

    /** External context for the rules, by key. */
    private final Map externalContext = new HashMap();

    /** The timer of the engine. */
    private final EngineTimer timer = new EngineTimer();


    /**
     * @param context the context of the engine
     */
    public Engine(ACTContext context)
    {
        this.context = context;
        logger = context.getLogger(CLASSNAME);
    }


    public ACTContext getContext() { return context; }


    /**
     * Adds a rule block: registers each of its rules under its node name,
     * loads it and schedules its activation.
     * @throws EngineNodeException if a rule cannot be loaded or activated
     */
    public synchronized void addRuleBlock(RuleBlock block)
        throws EngineNodeException
    {
        logger.entry(TraceLevel.MIN, CLASSNAME, "addRuleBlock", block);

        block.setEngine(this);
        ruleBlocks.add(block);

        for (Iterator i = block.getRules().iterator(); i.hasNext(); )
        {
            AbstractRule rule = (AbstractRule) i.next();
            rules.put(rule.getNodeName(), rule);
            rule.load();
            rule.scheduleActivation();
        }

        logger.exit(TraceLevel.MIN, CLASSNAME, "addRuleBlock");
    }


    /**
     * Hands an event to each rule, blocks in the order added and rules in
     * block order. A rule's failure does not stop the next rule.
     * @throws EngineCollectionException collecting the rules' failures
     */
    public void sendEvent(IEvent event) throws EngineCollectionException
    {
        if (logger.isTraceable(TraceLevel.MIN))
            logger.entry(TraceLevel.MIN, CLASSNAME, "sendEvent",
                TraceUtil.toString(event));

        ExecutionData data = new ExecutionData();
        Object[] blocks;
        synchronized (this) { blocks = ruleBlocks.toArray(); }

        for (int b = 0; b < blocks.length
            && data.getExitCmd() != ExecutionData.EXIT_RULESET; b++)
        {
            List blockRules = ((RuleBlock) blocks[b]).getRules();

            for (int r = 0; r < blockRules.size()
                && data.getExitCmd() == ExecutionData.EXIT_NORMAL; r++)
                process((AbstractRule) blockRules.get(r), event, data);

            if (data.getExitCmd() == ExecutionData.EXIT_RULEBLOCK)
                data.setExitCmd(ExecutionData.EXIT_NORMAL);
        }

        logger.exit(TraceLevel.MIN, CLASSNAME, "sendEvent");

        if (data.getCollectionException() != null)
            throw data.getCollectionException();
    }


    public void forwardEvent(String nodeName, IEvent event,
                             ExecutionData data) throws EngineException
    {
        if (logger.isTraceable(TraceLevel.MIN))
            logger.entry(TraceLevel.MIN, CLASSNAME, "forwardEvent", nodeName,
                TraceUtil.toString(event));

        process(getRule(nodeName), event, data);

        logger.exit(TraceLevel.MIN, CLASSNAME, "forwardEvent");
    }


    public void activate(String nodeName) throws EngineException
    {
        getRule(nodeName).activate();
    }


    public void deactivate(String nodeName) throws EngineException
    {
        getRule(nodeName).deactivate();
    }


    public synchronized Object getExternalContext(Object key)
    {
        return externalContext.get(key);
    }


    /**
     * Stores external context for the rules of this engine.
     * @param key the key under which the rules find the value
     * @param value the value
     */
    public synchronized void setExternalContext(Object key, Object value)
    {
        externalContext.put(key, value);
    }


    public ITimer getTimer() { return timer; }


    /**
     * Hands the event to the rule's processor for its type, else to the
     * processor for <code>IEvent.NO_TYPE</code>; a rule without either takes
     * no part. The rule's failure is collected in <code>data</code>.
     */
    private void process(AbstractRule rule, IEvent event, ExecutionData data)
    {
        Map processors = rule.getEventTypedProcessors();
        IEventProcessor processor =
            (IEventProcessor) processors.get(event.getType());

        if (processor == null)
            processor = (IEventProcessor) processors.get(IEvent.NO_TYPE);

        if (processor != null)
        {
            try
            {
                processor.processEvent(event, data);
            }
            catch (EngineException e)
            {
                data.addException(e);
            }
        }
    }


    /**
     * @return the rule of the node name
     * @throws EngineNodeException if there is no such rule
     */
    private synchronized AbstractRule getRule(String nodeName)
        throws EngineNodeException
    {
        AbstractRule rule = (AbstractRule) rules.get(nodeName);

        if (rule == null)
            throw new EngineNodeException(nodeName, "NO_SUCH_NODE");

        return rule;
    }


    /**
     * An <code>ITimer</code> on a daemon <code>java.util.Timer</code>.
     */
    private class EngineTimer implements ITimer
    {
        private final Timer timer = new Timer(true);

        /** The pending tasks, by wake-up. */
        private final Map tasks = new HashMap();

        public synchronized void addWakeUp(long intervalMillis,
            final IWakeUp wakeUp, final Object customData)
        {
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    synchronized (EngineTimer.this)
                    {
                        if (tasks.get(wakeUp) == this)
                            tasks.remove(wakeUp);
                    }
                    try
                    {
                        wakeUp.wakeUp(customData);
                    }
                    catch (Exception e)
                    {
                        logger.exception(LogLevel.ERROR, TraceLevel.MIN,
                            CLASSNAME, "wakeUp", e);
                    }
                }
            };
            tasks.put(wakeUp, task);
            timer.schedule(task, intervalMillis);
        }

        public synchronized void removeWakeUp(IWakeUp wakeUp)
        {
            TimerTask task = (TimerTask) tasks.remove(wakeUp);

            if (task != null)
                task.cancel();
        }
    }
}

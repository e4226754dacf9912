package com.ibm.correlation.engine;

import com.ibm.correlation.EngineCollectionException;
import com.ibm.correlation.EngineException;
import com.ibm.correlation.rules.AbstractRule;
import com.ibm.correlation.util.Formatting;
import com.ibm.correlation.util.TraceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Maintains data each rule collects about its event execution during an ACT
 * Engine execution cycle: the exit command, deferred commands, the set of
 * visited rules and the collected exceptions.
 * <p>
 * Instances created for internal (forwarded) events share the visited rules
 * and the collection exception of their parent, but keep their own list of
 * deferred commands.
 */
public class ExecutionData
{
    private static final String COPYRIGHT =
        "\nLicensed Materials - Property of IBM\n" +
        "(C)Copyright IBM Corporation 2006.\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights - " +
        "Use, duplication\nor disclosure restricted by GSA ADP Schedule "
        + "Contract with IBM Corp.\n";

    /** Exit command to continue Rule execution inside a Callback Action. */
    public static final int EXIT_NORMAL    = 0;

    /** Exit command to exit Rule block execution inside a Callback Action. */
    public static final int EXIT_RULEBLOCK = 1;

    /** Exit command to exit Ruleset instance execution inside a Callback
     *  Action. */
    public static final int EXIT_RULESET   = 2;



    /** The flag to indicate that the <code>IEvent</code> to be processed was
     *  forwarded internally by a <code>Rule</code>. */
    private boolean internalEvent_;


    // Data we capture during engine processing of the Rule and store here.

    /**
     * <code>int</code> indicating whether or not to exit Ruleset processing.
     */
    private int exitCmd_;

    /**
     * <code>ArrayList</code> containing the deferred commands collected
     *  while processing a single event.
     */
    private ArrayList deferredCmds_;

    /** HashSet to capture which Rules were already seen */
    private HashSet visitedRules_;

    /**
     * Exception collection that is propagated upward from contributing
     * exceptions thrown by subordinate or contributing <code>Rule</code>s.
     */
    private EngineCollectionException ece_;



    /**
     * Default constructor create the Collections that will contain our
     * execution data.
     */
    public ExecutionData()
    {
        internalEvent_ = false;
        exitCmd_       = EXIT_NORMAL;
        ece_           = null;

        deferredCmds_  = new ArrayList();
        visitedRules_  = new HashSet();
    }



    /**
     * Custom constructor to use when creating an <code>ExecutionData</code> for
     * an internal (forwarded) <code>Rule</code> call.
     * @param parentData ExecutionData parent data instance to pass Collections
     * between parent and child.
     */
    public ExecutionData(ExecutionData parentData)
    {
        internalEvent_ = true;
        exitCmd_       = EXIT_NORMAL;
        ece_           = parentData.ece_;

        // Here we create our own list of deferred commands.
        deferredCmds_  = new ArrayList();
        // The visited rules are shared with the parent.
        visitedRules_  = parentData.visitedRules_;
    }


    /** Returns the internal event status for this
     * <code>ExecutionData</code> instance.
     * @return <code>true</code> if this instance was created for an internally
     * forwarded event, otherwise <code>false</code>. */
    public boolean isInternalEvent() { return internalEvent_; }



    /** Sets the internal event status for this
     * <code>ExecutionData</code> instance. */
    public void setInternalEvent(boolean internalEvent)
        { internalEvent_ = internalEvent; }



    /**
     * Returns the value of the exitCmd_ variable.
     *
     * @return Value assigned to exitCmd_.
     */
    public int getExitCmd() { return exitCmd_; }



    /**
     * Assigns a value to the exitCmd_ variable.
     * @param newExitCmd value to which to set exitCmd_.
     * @throws IllegalArgumentException if the command is not in the range of
     *                                  ExecutionData.EXIT_NORMAL,
     *                                  ExecutionData.EXIT_RULEBLOCK, and
     *                                  ExecutionData.EXIT_RULESET.
     */
    public void setExitCmd(int newExitCmd)
        throws IllegalArgumentException
    {
        if ((newExitCmd < EXIT_NORMAL) || (newExitCmd > EXIT_RULESET))
            throw new IllegalArgumentException();

        exitCmd_ = newExitCmd;
    }



    /**
     * Adds <code>DeferredCommand</code> to the exit <code>List</code> thus far
     * collected.
     * @param deferredCmd DeferredCommand to add. If this is <code>null</code>
     * the command adds nothing.
     */
    public void addDeferredCmd(DeferredCommand deferredCmd)
    {
        if (deferredCmd != null)
            deferredCmds_.add(deferredCmd);
    }



    /**
     * @return The <code>List</code> of <code>DeferredCommand</code>s collected
     * during this execution iteration.
     */
    public List getDeferredCmds() { return deferredCmds_; }



    /**
     * Adds the specified <code>AbstractRule</code> to the <code>HashSet</code>
     * of those <code>Rule</code>s visited during this invocation.
     * @param visited <code>AbstractRule</code> that was just executed.
     * @throws IllegalArgumentException if <code>visited</code> is <code>
     * null</code>
     * @throws EngineException if the <code>Rule</code> is already in the
     * <code>Set</code>.
     */
    public void addVisitedRule(AbstractRule visited)
        throws IllegalArgumentException, EngineException
    {
        if (visited == null)
            throw new IllegalArgumentException();
        else if (visitedRules_.contains(visited))
            throw new EngineException("ENGINE_INTERNAL_ERROR");

        visitedRules_.add(visited);
    }



    /**
     * Checks to see whether or not <code>AbstractRule</code> <code>toCheck
     * </code> has been visited.
     * @param toCheck <code>AbstractRule</code> to check for as having been
     * visited at this execution level.
     * @return <code>true</code> iff the <code>Rule</code> was visited,
     * otherwise <code>false</code>.
     * @throws IllegalArgumentException if <code>toCheck</code> is <code>
     * null</code>
     */
    public boolean hasVisitedRule(AbstractRule toCheck)
        throws IllegalArgumentException
    {
        if (toCheck == null)
            throw new IllegalArgumentException();

        return visitedRules_.contains(toCheck);
    }



    /**
     * Removes the specified <code>AbstractRule</code> from the <code>HashSet
     * </code> of those <code>Rule</code>s visited during this invocation.
     * @param visited <code>AbstractRule</code> that already exists in the <code>Set
     * </code>.
     * @throws IllegalArgumentException if <code>visited</code> is <code>null</code>
     * @throws EngineException if <code>visited</code> is not in the <code>Set</code>
     */
    public void removeVisitedRule(AbstractRule visited)
        throws IllegalArgumentException, EngineException
    {
        if (visited == null)
            throw new IllegalArgumentException();
        else if (!visitedRules_.contains(visited))
            throw new EngineException("ENGINE_INTERNAL_ERROR");

        visitedRules_.remove(visited);
    }



    /**
     * Adds the specified <code>EngineException</code> to the
     * <code>EngineCollectionException</code> being collected for throwing up to
     * the parent <code>Rule</code>. If this is the first <code>
     * EngineException</code> thrown, instantiate the collection and add the
     * exception as its first item.
     * @param e <code>EngineException</code> to be added to the collection.
     */
    public void addException(EngineException e)
    {
        if (e != null)
        {
            if (ece_ == null)
            {
                Object[] params = {e.getMessage()};
                ece_ = new EngineCollectionException("ENGINE_PROCESSING_ERROR",
                    params);
            }
            ece_.addContributingException(e);
        }
    }



    /**
     * Simple get method to retrieve the EngineCollectionException.
     * @return the EngineCollectionException.
     */
    public EngineCollectionException getCollectionException()
        { return ece_; }



    /**
     * Simple set method to set the EngineCollectionException.
     */
    public void setCollectionException(EngineCollectionException ece)
        { ece_ = ece; }



    /**
     * Formats the HashSet of <code>AbstractRule</code>s to output.
     * <p>
     * Note that we do not synchronize since our synchronized caller resolves
     * that issue.
     * @return formatted String containing the details of our HashSet.
     */
    private String formattedVisitList()
    {
        if (visitedRules_ == null)
            return "<null>";

        if (visitedRules_.isEmpty())
            return "<empty>";

        StringBuffer buff = new StringBuffer();

        // Format and return the string.
        // From the HashSet
        Iterator i = visitedRules_.iterator();

        buff.append("{#=");
        buff.append(visitedRules_.size());

        while (i.hasNext())
        {
            AbstractRule rule = (AbstractRule) i.next();

            buff.append(",");
            buff.append('"');
            buff.append(rule.getNodeName());
            buff.append('"');
        }

        buff.append("}");

        return buff.toString();
    }



    /**
     * Formats our output into a string.
     * @return A formatted string containing the details of our object's fields.
     */
    public synchronized String toString()
    {
        return new StringBuffer(TraceUtil.toID(this))
            .append("[internalEvent=")
            .append(internalEvent_)
            .append(", exitCmd=")
            .append(exitCmd_)
            .append(", visitedRules=[")
            .append(formattedVisitList())
            .append("], deferredCmds=")
            .append(Formatting.formatCollection(deferredCmds_))
            .append(", EngineCollectionException=")
            .append(ece_)
            .append("]").toString();
    }
}

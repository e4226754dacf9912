package com.ibm.correlation.rules;

import com.ibm.correlation.EventList;
import com.ibm.correlation.ExpressionException;
import com.ibm.correlation.IEvent;
import com.ibm.correlation.engine.ACTLibrary;

import java.io.Serializable;

/**
 * The compiled expressions of a rule: its predicates, responses, variable
 * initialization and computed values. Callers subclass it; this base class
 * is a rule without expressions, whose predicates hold, whose responses do
 * nothing and which computes no value.
 */
public class RuleExpressions implements Serializable
{
    /** @return whether the event matches the rule */
    public boolean evaluatePredicate(ACTLibrary lib, EventList events,
                                     IEvent event) throws Exception
    {
        return true;
    }

    /** @return whether the event activates the rule */
    public boolean evaluateActivationPredicate(ACTLibrary lib,
        EventList events, IEvent event) throws ExpressionException
    {
        return true;
    }

    /** @return whether the event deactivates the rule */
    public boolean evaluateDeactivationPredicate(ACTLibrary lib,
        EventList events, IEvent event) throws ExpressionException
    {
        return true;
    }

    /** @return whether the event activates the grouping key of a clone */
    public boolean evaluateKeyedActivationPredicate(ACTLibrary lib,
        EventList events, IEvent event) throws ExpressionException
    {
        return true;
    }

    /** @return whether the event deactivates the grouping key of a clone */
    public boolean evaluateKeyedDeactivationPredicate(ACTLibrary lib,
        EventList events, IEvent event) throws ExpressionException
    {
        return true;
    }

    /** The OnDetection response. */
    public void executeOnDetection(ACTLibrary lib, EventList events,
                                   IEvent event) throws Exception
    {
    }

    /** The OnActivation response; the event is null without one. */
    public void executeOnActivation(ACTLibrary lib, EventList events,
                                    IEvent event) throws Exception
    {
    }

    /** The OnDeactivation response; the event is null without one. */
    public void executeOnDeactivation(ACTLibrary lib, EventList events,
                                      IEvent event) throws Exception
    {
    }

    /** The OnLoad response. */
    public void executeOnLoad(ACTLibrary lib, EventList events)
        throws Exception
    {
    }

    /** The OnUnload response. */
    public void executeOnUnload(ACTLibrary lib, EventList events)
        throws Exception
    {
    }

    /** The OnTimeOut response. */
    public void executeOnTimeOut(ACTLibrary lib, EventList events)
        throws ExpressionException
    {
    }

    /** Initializes the user variables of the rule. */
    public void initializeUserVariables(ACTLibrary lib) throws Exception
    {
    }

    /**
     * @param id the ID of the computed value
     * @return the value computed from the event, or <code>null</code>
     */
    public Object executeObjectExpression(int id, ACTLibrary lib,
                                          IEvent event) throws Exception
    {
        return null;
    }
}

package com.ibm.correlation.rules;

import com.ibm.correlation.ACTContext;

/**
 * A rule that matches a pattern of events, as a state machine.
 */
public abstract class SMRule extends CloneableRule
{
    /**
     * @param processForwardsOnly whether the rule takes forwarded events only
     */
    protected SMRule(ACTContext context, String name, String description,
                     boolean processForwardsOnly) throws Exception
    {
        super(context, name, description, processForwardsOnly);
    }
}

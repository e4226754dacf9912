package com.ibm.correlation;

/**
 * Actions that end the processing of the current event early.
 */
public interface IExitableActionLibrary
{
    /** Skips the remaining rules of the event. */
    void exitRuleSet();

    /** Skips the remaining rules of the current rule block. */
    void exitRuleBlock();
}

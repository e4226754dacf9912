package com.ibm.correlation;

import com.ibm.correlation.engine.ExecutionData;

/**
 * The library through which rule expressions read and write the variables
 * of their scope.
 */
public interface IACTLibrary
{
    /**
     * Assigns the per-execution data of the event being processed.
     * @param data the per-execution data
     */
    void initialize(ExecutionData data);

    // Typed access to the variables in scope. A getter throws
    // ItemNotFoundException for an undefined variable; a setter also throws
    // IllegalAccessException for a variable that cannot be changed.

    boolean getBooleanVariable(String name) throws ItemNotFoundException;

    void setBooleanVariable(String name, boolean value)
        throws ItemNotFoundException, IllegalAccessException;

    short getShortVariable(String name) throws ItemNotFoundException;

    void setShortVariable(String name, short value)
        throws ItemNotFoundException, IllegalAccessException;

    int getIntVariable(String name) throws ItemNotFoundException;

    void setIntVariable(String name, int value)
        throws ItemNotFoundException, IllegalAccessException;

    long getLongVariable(String name) throws ItemNotFoundException;

    void setLongVariable(String name, long value)
        throws ItemNotFoundException, IllegalAccessException;

    float getFloatVariable(String name) throws ItemNotFoundException;

    void setFloatVariable(String name, float value)
        throws ItemNotFoundException, IllegalAccessException;

    double getDoubleVariable(String name) throws ItemNotFoundException;

    void setDoubleVariable(String name, double value)
        throws ItemNotFoundException, IllegalAccessException;

    String getStringVariable(String name) throws ItemNotFoundException;

    void setStringVariable(String name, String value)
        throws ItemNotFoundException, IllegalAccessException;
}

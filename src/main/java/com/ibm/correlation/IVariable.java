package com.ibm.correlation;

import java.io.Serializable;

/**
 * A named variable of a scope.
 */
public interface IVariable extends Cloneable, Serializable
{
    /** @return the name of the variable */
    String getName();

    /** @return the value of the variable */
    Object getValue();

    /** @return the type of the value */
    Class getType();

    /**
     * Sets the value of the variable.
     * @param value the new value
     * @return this variable
     * @throws IllegalAccessException if the variable cannot be changed
     */
    IVariable setValue(Object value) throws IllegalAccessException;

    /**
     * @return a copy of the variable
     * @throws CloneNotSupportedException if the variable cannot be copied
     */
    Object clone() throws CloneNotSupportedException;
}

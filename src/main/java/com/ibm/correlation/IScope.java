package com.ibm.correlation;

import com.ibm.correlation.engine.IEngineInternal;

import java.util.Map;

/**
 * A scope of variables. Lookups not satisfied by a scope fall through to its
 * parent scope.
 */
public interface IScope
{
    /**
     * @return a new map of every variable name to its <code>IVariable</code>
     *         in this scope and its parents
     */
    Map getAllVariablesInScope();

    /**
     * @param name the name of the variable
     * @return the variable, or <code>null</code> if it is not defined
     */
    IVariable getVariableInScope(String name);

    /** @return the path of the scope, the qualified name of its node */
    String getPath();

    /** @return the engine the scope belongs to */
    IEngineInternal getEngine();
}

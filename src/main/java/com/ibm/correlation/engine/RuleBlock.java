package com.ibm.correlation.engine;

import com.ibm.correlation.IScope;
import com.ibm.correlation.IVariable;
import com.ibm.correlation.rules.AbstractRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named, ordered block of rules, and the scope of the variables they
 * share.
 */
public class RuleBlock implements Serializable
{
    /** The name of the block. */
    private final String name;

    /** The rules, in the order they were added. */
    private final List rules = new ArrayList();

    /** The variables shared by the rules, by name. */
    private final Map variables = new HashMap();

    /** The scope every rule scope falls through to. */
    private final IScope scope = new BlockScope();

    /** The engine the block was added to. */
    private transient IEngineInternal engine;


    /**
     * @param name the name of the block
     */
    public RuleBlock(String name)
    {
        this.name = name;
    }


    /**
     * @param name the name of a rule of this block
     * @return the qualified name of the rule, "block.rule"
     */
    public String qualifyNodeName(String name)
    {
        return this.name + "." + name;
    }


    /** @return the scope of the block */
    public IScope getScope()
    {
        return scope;
    }


    /**
     * Adds a rule after the rules already added, and makes this block its
     * parent.
     */
    public void addRule(AbstractRule rule)
    {
        rule.setParent(this);
        rules.add(rule);
    }


    /**
     * Adds a variable shared by the rules of the block.
     */
    public void addVariable(IVariable var)
    {
        variables.put(var.getName(), var);
    }


    /** @return the rules of the block, in order */
    List getRules()
    {
        return rules;
    }


    /** Sets the engine the block was added to. */
    void setEngine(IEngineInternal engine)
    {
        this.engine = engine;
    }


    /**
     * The scope of the block: its variables, its name as path and its engine.
     */
    private class BlockScope implements IScope, Serializable
    {
        public Map getAllVariablesInScope()
        {
            return new HashMap(variables);
        }

        public IVariable getVariableInScope(String name)
        {
            return (IVariable) variables.get(name);
        }

        public String getPath()
        {
            return name;
        }

        public IEngineInternal getEngine()
        {
            return engine;
        }
    }
}

/*
 * Tracks nesting state while a rulebase loads, using one stack of entities and one of scope
 * identifiers. Each item is pushed on entry and popped on exit, and the current methods peek at
 * the top. Peeking or popping an empty stack gives null instead of failing.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.util.HaleyStack;

public final class LoaderContext
{
    private final HaleyStack entityStack;
    private final HaleyStack scopeStack;

    private final Rulebase rulebase;

    /**
     * Package-private, so contexts are created only from code in this package.
     */
    LoaderContext(Rulebase rulebase)
    {
        this.entityStack = new HaleyStack(5);
        this.scopeStack = new HaleyStack(5);
        this.rulebase=rulebase;
    }

    public Rulebase getRulebase()
    {
        return rulebase;
    }

    public void pushEntity(Entity entity)
    {
        entityStack.push(entity);
    }

    public Entity currentEntity()
    {
        if (entityStack.isEmpty())
            return null;
        return (Entity) entityStack.peek();
    }

    public Entity popEntity()
    {
        if (entityStack.isEmpty())
            return null;
        return (Entity) entityStack.pop();
    }

    public void pushScopeId(String scopeId)
    {
        // Uniqueness is checked against the whole stack, not just the top. This means a scope
        // cannot be opened again while it is still open further down.
        if(scopeStack.contains(scopeId)) throw new IllegalArgumentException("Scope identifier " + scopeId + " already exists in this context");
        scopeStack.push(scopeId);
    }

    public String currentScopeId()
    {
        if (scopeStack.isEmpty())
            return null;
        return (String) scopeStack.peek();
    }

    public boolean containsEntity(Entity entity)
    {
        return entityStack.contains(entity);
    }

    public boolean containsScopeId(String scopeId)
    {
        return scopeStack.contains(scopeId);
    }

    public String popScopeId()
    {
        if (scopeStack.isEmpty())
            return null;
        return (String) scopeStack.pop();
    }

}

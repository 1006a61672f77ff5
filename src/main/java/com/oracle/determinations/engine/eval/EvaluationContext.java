package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;

/**
 * A local evaluation context, used within a scope reference expression to indicate an alternate
 * scope instance when evaluating a sub-expression.
 *
 * <b>Note:</b> This class is immutable and thread-safe.
 */
public final class EvaluationContext
{
    private final EntityInstance m_ScopedInstance;
    private final EvaluationContext m_Parent;
    private final String m_ScopeId;

    /**
     * Creates a new local evaluation context.
     *
     * @param parent the parent context
     * @param scopeId the scope id of the scoped instance
     * @param scopedInstance the scoped instance
     */
    public EvaluationContext(EvaluationContext parent, String scopeId, EntityInstance scopedInstance)
    {
        m_Parent = parent;
        m_ScopeId = scopeId;
        m_ScopedInstance = scopedInstance;
    }

    /**
     * Returns the current scope instance with the specified scope name.
     *
     * @param scopeId the scope id
     * @return the scope instance associated with the scope id
     *
     * @throws IllegalStateException if no entity instance scope with the specified name exists
     */
    EntityInstance getScopeInstance(String scopeId)
    {
        // The global scope id is resolved before the chain is searched, so it works even when no
        // context declares it. The session comes from this context's scoped instance, which
        // therefore must not be null.
        if (Rulebase.isGlobalScopeId(scopeId))
            return m_ScopedInstance.getSession().getGlobalEntityInstance();
        // The innermost context is checked first, so a scope id reused in a nested context hides
        // the outer one.
        if (m_ScopeId.equals(scopeId))
            return m_ScopedInstance;
        else if (m_Parent != null)
            return m_Parent.getScopeInstance(scopeId);
        else
            throw new IllegalStateException("Scope id " + scopeId + " does not exist in declared scope");
    }

    /**
     * Returns <tt>true</tt> if the specified scope id is in scope, <tt>false</tt> otherwise.
     *
     * @param scopeId the scope id
     *
     * @return <tt>true</tt> if the specified scope id is in scope, <tt>false</tt> otherwise
     */
    boolean containsScope(String scopeId)
    {
        // Agrees with getScopeInstance: every id that gives true here resolves there without
        // throwing.
        return m_ScopeId.equals(scopeId) || Rulebase.isGlobalScopeId(scopeId) ||
               (m_Parent != null && m_Parent.containsScope(scopeId));
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Prints the whole parent chain recursively, ending in "null" at the root context.
        return "[Context " + m_ScopeId + ' ' + m_Parent + ']';
    }
}

/*
 * A boolean premise that tests whether a relationship links the instance being evaluated with an
 * instance taken from a named scope of the evaluation context. The scopeIsSource flag decides
 * which of the two is the relationship's source and which is its target. backwardChain uses the
 * same direction to report how the relationship can be established. Inferred relationships are
 * chained from the source. A static relationship can instead be chained from the target's only
 * source.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.io.Serializable;
import java.util.List;

public final class PremiseExistsInScope implements Expression, Serializable {
    private final String m_ScopeRef;
    /**
     * When true, the scope instance is the source and the evaluated instance is the target; when
     * false, the two roles are reversed.
     */
    private final boolean m_ScopeIsSource;
    private final RelationshipRef m_RelationshipRef;

    private static final long serialVersionUID = -457654312700540586L;

    /**
     * A null relationship reference or scope reference throws NullPointerException, so both fields
     * are always set.
     */
    public PremiseExistsInScope(RelationshipRef relationshipRef, String scopeRef, boolean scopeIsSource) {
        if (relationshipRef == null) {
            throw new NullPointerException("Relationship cannot be null");
        }

        if (scopeRef == null) {
            throw new NullPointerException("Given scope reference cannot be null");
        }

        m_RelationshipRef = relationshipRef;
        m_ScopeRef = scopeRef;
        m_ScopeIsSource = scopeIsSource;
    }

    @Override
    public Object evaluate(EvaluationContext evalContext,
                           EntityInstance instance) {
        EntityInstance source;
        EntityInstance target;

        // Determine the direction of the relationship, and get the seed and search domain appropriately.
        if (m_ScopeIsSource) {
            source = evalContext.getScopeInstance(m_ScopeRef);
            target = instance;
        } else {
            source = instance;
            target = evalContext.getScopeInstance(m_ScopeRef);
        }

        // The result comes straight from isTarget on the resolved pair of instances, which matches
        // the BOOLEAN type that getValueType reports.
        return m_RelationshipRef.getRelationship().isTarget(source, target);
    }

    @Override
    public byte getValueType() {
        return AttributeType.BOOLEAN;
    }

    @Override
    public void acceptChildren(ExpressionVisitor visitor,
                               Object arg) {
        // The relationship is visited inside a scope, and each enter call is matched by a leave
        // call in reverse order, so visitors see balanced nesting.
        visitor.enterScope(arg);
        visitor.enterRelationship(m_RelationshipRef.getRelationship(), true, arg);
        visitor.leaveRelationship(m_RelationshipRef.getRelationship(), arg);
        visitor.leaveScope(arg);
    }

    @Override
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter,
        Relevance expressionRelevance) {
        // Backward chain the relationship, with the evaluation of the expression as the reason
        Relationship relationship = m_RelationshipRef.getRelationship();

        EntityInstance source;
        EntityInstance target;
        // Determine the direction of the relationship, and get the seed and search domain appropriately.
        if (m_ScopeIsSource) {
            source = evalContext.getScopeInstance(m_ScopeRef);
            target = instance;
        } else {
            source = instance;
            target = evalContext.getScopeInstance(m_ScopeRef);
        }

        // The silent and invisible flags depend on the instance that is chained, so they are
        // computed for the source first and recomputed if another instance is chosen.
        boolean silent = m_RelationshipRef.isSilent(evalContext, source);
        boolean invisible = m_RelationshipRef.isInvisible(evalContext, source);

        if (relationship.isInferred()) {
            relationship.backwardChainInternal(source, reporter, silent, invisible, expressionRelevance, null);
        } else {
            // For static relationships, if the value is known, the relationship is not known for the source
            // and the target has a single source, then backward chain to that single source.
            Object eval = evaluate(evalContext, instance);

            // By default the chain starts from the source.
            EntityInstance backwardChainInstance = source;
            // Example: the premise has a value, the relationship is not known for the source, and
            // getAllSources(target) returns exactly one instance. The chain then starts from that
            // single source. With zero or two or more sources, it stays on the source.
            if (eval != null && !relationship.isKnown(source)) {
              if (relationship.isSingleSource()) {
                List<EntityInstance> sources = relationship.getAllSources(target);

                if (sources.size() == 1) {
                  backwardChainInstance = sources.get(0);
                  invisible = m_RelationshipRef.isInvisible(evalContext, backwardChainInstance);
                  silent = m_RelationshipRef.isSilent(evalContext, backwardChainInstance);
                }
              }
            }

            // The final null is passed for the same parameter in both the inferred and the static
            // cases.
            relationship.backwardChainInternal(backwardChainInstance, reporter, silent, invisible, expressionRelevance,
                                               null);
        }
    }

    @Override
    public String toString() {
        // The label printed here is ExistsInExpression, not the class name.
        return "ExistsInExpression { scopeRef = " + m_ScopeRef + " ; relationship = " +
               m_RelationshipRef + " }";
    }
}

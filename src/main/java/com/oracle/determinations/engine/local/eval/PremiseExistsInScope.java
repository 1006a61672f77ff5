package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.local.BackwardChainReporter;
import com.oracle.determinations.engine.local.LocalEntityInstance;
import com.oracle.determinations.engine.local.LocalRelationship;

import java.io.Serializable;
import java.util.List;

/**
 * True when the scope instance and the evaluated instance are linked by the relationship.
 * m_ScopeIsSource decides which of the two plays the source.
 */
public final class PremiseExistsInScope implements Expression, Serializable {

	private final String m_ScopeRef;

	private final boolean m_ScopeIsSource;

	private final RelationshipRef m_RelationshipRef;

	public PremiseExistsInScope(RelationshipRef relationshipRef, String scopeRef, boolean scopeIsSource) {
		if (relationshipRef == null)
			throw new NullPointerException("Relationship cannot be null");

		if (scopeRef == null)
			throw new NullPointerException("Given scope reference cannot be null");

		m_RelationshipRef = relationshipRef;
		m_ScopeRef = scopeRef;
		m_ScopeIsSource = scopeIsSource;
	}

	@Override
	public Object evaluate(EvaluationContext evalContext, LocalEntityInstance instance) {
		LocalEntityInstance source;
		LocalEntityInstance target;
		if (m_ScopeIsSource) {
			source = evalContext.getScopeInstance(m_ScopeRef);
			target = instance;
		} else {
			source = instance;
			target = evalContext.getScopeInstance(m_ScopeRef);
		}
		// The result may be null. backwardChain treats a non-null result as known.
		Object result = m_RelationshipRef.getRelationship().isTarget(source, target);
		return result;
	}

	@Override
	public byte getValueType() {
		return 1;
	}

	@Override
	public short getFeatures() {
		return 4;
	}

	@Override
	public void acceptChildren(ExpressionVisitor visitor, Object arg) {
		// leaveRelationship is called only when enterRelationship returns true.
		if (visitor.enterRelationship(m_RelationshipRef.getRelationship(), true, arg))
			visitor.leaveRelationship(m_RelationshipRef.getRelationship(), arg);
	}

	@Override
	public void backwardChain(EvaluationContext evalContext, LocalEntityInstance instance, BackwardChainReporter reporter,
			Relevance expressionRelevance) {
		LocalRelationship relationship = m_RelationshipRef.getRelationship();
		//
		// Need to figure out which direction we're coming from (standard or
		// reversed relationship direction)
		//

		LocalEntityInstance source; // Of relationship
		LocalEntityInstance target; // Of relationship
		if (m_ScopeIsSource) {
			source = evalContext.getScopeInstance(m_ScopeRef);
			target = instance;
		} else {
			source = instance;
			target = evalContext.getScopeInstance(m_ScopeRef);
		}

		// Get visibility and silence from the entity instance to
		// which we're chaining (source instance)
		boolean silent = m_RelationshipRef.isSilent(evalContext, source);
		boolean invisible = m_RelationshipRef.isInvisible(evalContext, source);

		if (relationship.isInferred()) {
			//
			// We can just chain backwards on this to derive the value we need
			//
			relationship.backwardChain(source, reporter, silent, invisible, expressionRelevance);
		} else {
			// This relationship is not directly inferred.
			Object eval = this.evaluate(evalContext, instance);
			LocalEntityInstance backwardChainInstance = source;

			// When the result is known but the link from this source is not, and the relationship
			// allows a single source, chain from the target's actual source instead. The instance
			// is switched only when there is exactly one such source. With zero or several
			// sources, the original source stays.
			if (eval != null && (!relationship.isKnown(source)) && relationship.isSingleSource()) {
				//
				// The result is known but the relationship from the source is
				// not, so chain to the single existing source of the target
				// instead.
				//
				List sources = relationship.getAllSources(target);

				if (sources.size() == 1) {
					LocalEntityInstance otherSource = (LocalEntityInstance) sources.get(0);
					//
					// Compute visibility and silence for that source instead
					//
					invisible = m_RelationshipRef.isInvisible(evalContext, otherSource);
					silent = m_RelationshipRef.isSilent(evalContext, otherSource);

					backwardChainInstance = otherSource;
				}

			}

			// Reverse inference is used only for a relationship that is not user set and is in the
			// reverse direction. Every other case marks the relationship instance directly.
			if (!relationship.isUserSet(backwardChainInstance) && (!relationship.isPrimaryDirection())) {
				//
				// This relationship is not user set and is the reverse
				// direction, so backward chain through the reverse inference.
				//
				relationship.backwardChainReverseInferred(backwardChainInstance, reporter, silent, invisible, expressionRelevance);
			} else {
				//
				// No other way to compute this, so mark the relationship
				// instance itself
				//
				reporter.markRelationshipInstance(backwardChainInstance, relationship, null, invisible, expressionRelevance);
			}
		}
	}

	@Override
	public String toString() {
		return "ExistsInExpression { scopeRef = " + m_ScopeRef + " ; relationship = " + m_RelationshipRef + " }";
	}

	private static final long serialVersionUID = -457654312700540586L;

}

/*
 * Sets a relationship on each instance of its source entity to the collection that an entity
 * expression evaluates to. The session processes that relationship's dirty state once per batch.
 * The constructor rejects an expression whose target entity is not the relationship's target
 * entity. Backward chaining for the relationship goes through the expression, while attribute
 * backward chaining throws.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EntityExpression;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

final class RelationshipValueRule extends AbstractRule
{
	private Relationship		m_Relationship	= null;
	private EntityExpression	m_ValueExpr		= null;

	private String				m_ScopeId;

	public RelationshipValueRule(Relationship rel, EntityExpression valueExpr)
	{
		super(rel.getSourceEntity());

		// The target entities are compared by reference; a mismatch throws an exception that names
		// both entities.
		if (valueExpr.getTargetEntity() != rel.getTargetEntity())
		{
			throw new IllegalArgumentException(MessageFormat.format("Incompatible value for {0}.  Cannot use {1} as a {2}", rel.getName(), valueExpr.getTargetEntity().getDescription(), rel.getTargetEntity().getDescription()));
		}

		m_Relationship = rel;
		m_ValueExpr = valueExpr;
	}

	/**
	 * Used in every EvaluationContext this rule builds; null until this is called.
	 */
	public void setScopeId(String scopeId)
	{
		m_ScopeId = scopeId;
	}

	@Override
	public List<Object> getProvedObjects()
	{
		return Arrays.asList(new Object[] { m_Relationship });
	}

	@Override
	public void think(Session session, List<EntityInstance> instances)
	{
		super.think(session, instances);

		// Runs once after the base class has handled the whole list, not once per instance.
		session.processDirtyRelationship(m_Relationship);

	}

	@Override
	protected void think(EntityInstance instance)
	{

		EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);

		EntityInstanceCollection value = m_ValueExpr.evaluate(ctx, instance);

		// The value is assigned without comparing it to the current one.
		instance.setRelationship(m_Relationship, value);
	}

	@Override
	public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		throw new IllegalArgumentException("This rule does not prove any attributes");
	}

	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg)
	{
		// The expression's relationship path is entered and then left, so the visitor sees a
		// balanced pair.
		m_ValueExpr.enterRelationship(visitor, arg);
		m_ValueExpr.leaveRelationship(visitor, arg);
	}

	@Override
	public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		// Only the relationship this rule proves is accepted, compared by reference.
		if (relationship != m_Relationship)
			throw new IllegalArgumentException("this rule does not prove this relationship");

		EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
		m_ValueExpr.backwardChain(ctx, instance, reporter, ruleRelevance);
	}

	@Override
	public String toString()
	{
		return "RelationshipValueRule { relationship = " + m_Relationship.toString() + " ; value = " + m_ValueExpr.toString() + " }";
	}

}

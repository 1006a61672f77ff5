/*
 * Infers the child instances of an entity from an external handler, one parent instance at a time.
 * For each parent, the rule evaluates its query parameter expressions and asks the session's
 * external entity handler for a list of identity strings. Existing children whose identifying
 * attribute matches an identity are kept, new children are created for the other identities, and
 * children that were not returned are deleted. The containing relationship is then set to the
 * resulting ordered list. The batch think afterwards flags the entity as collected and processes
 * dirty entities and relationships.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExternalEntityInstanceRule extends AbstractRule
{
	
	/**
	 * The child entity whose instances this rule creates and deletes; the base class is given its
	 * parent entity, and parent instances are passed to think.
	 */
	private final Entity  m_InstantiatedEntity;
	private final Expression[] m_Parameters;
	/**
	 * Passed into every EvaluationContext this rule builds; stays null until setScopeId is called.
	 */
	private String m_ScopeId;
	/**
	 * The relationship from parent to child instances, taken from the entity's containing
	 * relationship; think sets it on each parent.
	 */
	private Relationship m_Relationship;
	
	/**
	 * Throws IllegalArgumentException unless the entity has an identifying attribute of type TEXT,
	 * because handler identities are strings matched against that attribute's values.
	 */
	public ExternalEntityInstanceRule(Entity instantiatedEntity, Expression[] queryParameters)
	{
		super(instantiatedEntity.getParentEntity());
		
		m_InstantiatedEntity = instantiatedEntity;
		m_Relationship = m_InstantiatedEntity.getContainingRelationship();
		
		// value type 2 is text
		if (m_InstantiatedEntity.getIdentifyingAttribute() == null || m_InstantiatedEntity.getIdentifyingAttribute().getValueType() != AttributeType.TEXT)
			throw new IllegalArgumentException("Externally inferred instances must have an identifying attribute of type text: " + m_InstantiatedEntity);
		
		m_Parameters = queryParameters;
	}
	
	@Override
	public List<Object> getProvedObjects()
	{
		// Both the entity and its containing relationship are reported as proved by this rule.
		return Arrays.asList(new Object[] { m_InstantiatedEntity, m_Relationship });
	}

	public void setScopeId(String scopeId)
	{
		m_ScopeId = scopeId;
	}
	
	@Override
	public void think(Session session, List<EntityInstance> instances)
	{
		// The collected flag and the dirty processing run only after the base class has handled
		// the whole list of instances.
		super.think(session, instances);
		
		session.updateEntityCollected(m_InstantiatedEntity);
		
		session.processDirtyEntitiesAndRelationships();
	}
	
	
	@Override
	protected void think(EntityInstance parentInstance)
	{
		// The parameters are evaluated before the handler check, so they are evaluated even when
		// no handler is set.
		EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, parentInstance);
		Object[] paramValues = new Object[m_Parameters.length];
		for (int i = 0; i < m_Parameters.length; i++)
		{
			paramValues[i] = m_Parameters[i].evaluate(ctx, parentInstance);
		}
		
		Session session = parentInstance.getSession();

		// Without a handler, the existing children and the relationship value are left as they
		// are.
		if (session.getExternalEntityHandler() == null)
			return; // No handler, nothing to infer
		
		ExternalEntitySet result = session.getExternalEntityHandler().getExternalInstances(parentInstance, m_InstantiatedEntity.getName(), paramValues);

		String[] definingAttrVals = result.getIdentifyingAttrVals();

		// Existing children are indexed by their identity so that a returned identity reuses its
		// instance; if two children share a value, the later one in iteration order wins.
		Map<Object, EntityInstance> existingInstances = new HashMap<Object, EntityInstance>();
		Attribute identAttr = m_InstantiatedEntity.getIdentifyingAttribute();
		for (EntityInstance existingInst : parentInstance.getChildren(m_InstantiatedEntity))
		{
			Object value = identAttr.getValue(existingInst);
			existingInstances.put(value, existingInst);
		}
		
		Set<EntityInstance> newInstances = new HashSet<EntityInstance>();
		
		List<EntityInstance> orderedInstances = new ArrayList<EntityInstance>();
		
		// A null array keeps no instances, so every existing child is deleted below and the
		// relationship becomes an empty list.
		if (definingAttrVals != null)
		{
			for (String identity : definingAttrVals)
			{
				if (identity == null)
				{
					throw new IllegalArgumentException("unknown and uncertain are illegal identity values for entity instances");
				}
				else
				{
					EntityInstance instance = existingInstances.get(identity);
					if( instance == null ){
						instance = session.createEntityInstanceInternal(m_InstantiatedEntity, parentInstance);
						instance.getEntity().getIdentifyingAttribute().inferValue(instance, identity);
					}
					
					// A repeated identity maps to the same instance; the set drops the repeat
					// while the list keeps first-seen order, so identities [a, b, a] give the list
					// [a, b].
					if( newInstances.add(instance) )
						orderedInstances.add(instance);
				}
			}
		}

		// Children are re-read after the creations; the created instances are in newInstances, so
		// only the stale ones are deleted.
		for (EntityInstance oldInstance : parentInstance.getChildren(m_InstantiatedEntity))
		{
			// Instances no longer returned by the handler are deleted immediately.
			if (!newInstances.contains(oldInstance))
				session.deleteEntityInstanceInternal(oldInstance);
		}
		
		session.markEntitiesToPopulate(newInstances);
		
		// Keeps the handler's order and the completeness the handler reports.
		EntityInstanceList newRelationshipValue = new EntityInstanceList(orderedInstances, result.getCompleteness());
		
		// The relationship is replaced only when the new list is not equivalent to the current
		// value.
		if (!newRelationshipValue.isEquivalent(parentInstance.getRelationshipValue(m_Relationship)))
		{
			parentInstance.setRelationship(m_Relationship, newRelationshipValue);
		}
	
	}

	@Override
	public void backwardChainRelationship(EntityInstance instance, Relationship relationship,
			BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		
	}

	@Override
	public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		// Backward chaining reaches only the parameter expressions, in the same scope that think
		// uses.
		EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
		for (int i = 0; i < m_Parameters.length; i++)
		{
			m_Parameters[i].backwardChain(ctx, instance, reporter, ruleRelevance);
		}
	}
	
	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg)
	{
		for (int i = 0; i < m_Parameters.length; i++)
			visitor.visitExpression(m_Parameters[i], arg);
	}
	
}

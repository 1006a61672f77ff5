/*
 * Infers the reverse side of a non-containment relationship from the forward values that every
 * source instance holds. A single think pass gathers, for each target instance, which sources
 * point at it. It then stores an EntityInstanceSet on that target, which is complete only when all
 * sources are known and complete, or when a single-source relationship has a source.
 * shouldInferReverseRelationship picks the relationships that get this rule. Backward chaining
 * walks the forward relationship of each possible source.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.RelationshipTarget;
import com.oracle.determinations.engine.eval.Relevance;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RelationshipReverseRule extends AbstractRule
{

	private Relationship		m_ReverseRelationship	= null;

	/**
	 * Only primary-direction, non-containment relationships qualify, and only when they are proved
	 * by an AssociativeEntityInstanceRule or are not inferred at all; an inferred relationship
	 * proved by any other rule gives false.
	 */
	static boolean shouldInferReverseRelationship(Relationship rel)
	{
		//
		// Only need to do on forward relationships.
		//
		if (!rel.isPrimaryDirection())
			return false;

		//
		// Containment relationships are not handled by this rule.
		//
		if (rel.isContainmentRelationship())
			return false;

		if (rel.getProvingRule() instanceof AssociativeEntityInstanceRule)
			return true;
		
		//
		// Other inferred relationships are not reversed by this rule.
		//
		if( rel.isInferred() )
			return false;
		
		//
		// Reverse relationships are inferred from all simple explicit relationships.
		//
		return true;
	}

	public RelationshipReverseRule(Relationship revRel)
	{
		// The rule is bound to the global entity because one pass computes the reverse values of
		// all target instances.
		super(revRel.getSourceEntity().getRulebase().getGlobalEntity());
		m_ReverseRelationship = revRel;
	}

	@Override
	public List<Object> getProvedObjects()
	{
		return Arrays.asList(new Object[] { m_ReverseRelationship });
	}

	@Override
	protected void think(EntityInstance instance)
	{
		Session session = instance.getSession();

		// The forward relationship, whose values on the source instances are read below.
		Relationship fwdRel = m_ReverseRelationship.getSymmetricRelationship();

		// Starts as whether the source entity is collected; any source whose value is missing or
		// not definitely complete clears it.
		boolean sourceAllKnown = session.isEntityCollected(fwdRel.getSourceEntity());
		// Arrays are indexed by instance identifier and sized as the maximum id plus one, so every
		// identifier fits; a target's source array is allocated only when a source first points at
		// it, so a target with no source keeps null.
		byte[][] sourcesForTarget = new byte[session.getMaximumEntityInstanceId(fwdRel.getTargetEntity()) + 1][];
		boolean hasSource[] = new boolean[session.getMaximumEntityInstanceId(fwdRel.getTargetEntity()) + 1];

		for (EntityInstance sourceInst : session.getEntityInstances(fwdRel.getSourceEntity()))
		{
			EntityInstanceCollection relInst = sourceInst.getRelationshipValue(fwdRel);

			// be careful not to declare complete unless all source instances
			// are complete!
			if (relInst == null || relInst.isComplete() != Boolean.TRUE)
				sourceAllKnown = false;

			if (relInst != null)
			{
				for (EntityInstance targetInst : relInst.trueTargets())
				{
					byte[] sources = sourcesForTarget[targetInst.getIdentifier()];

					if (sources == null)
						sourcesForTarget[targetInst.getIdentifier()] = sources = new byte[session.getMaximumEntityInstanceId(fwdRel.getSourceEntity()) + 1];

					sources[sourceInst.getIdentifier()] = EntityInstanceSet.isTargetToEnum(Boolean.TRUE);

					// A single-source relationship throws as soon as a second source reaches the
					// same target.
					if (fwdRel.isSingleSource() && hasSource[targetInst.getIdentifier()])
						throw new IllegalArgumentException(MessageFormat.format("Multiple entity instances are targetting entity instance ''{1}'' via the single-source relationship ''{0}''", fwdRel.getText(), targetInst.getDescription()));

					hasSource[targetInst.getIdentifier()] = true;
				}
			}
		}

		for (EntityInstance targetInst : session.getEntityInstances(fwdRel.getTargetEntity()))
		{
			byte[] sources = sourcesForTarget[targetInst.getIdentifier()];
			// Completeness is TRUE when every source is known and complete, and null (unknown)
			// otherwise; a single-source target that has a source is complete anyway, since no
			// other source may point at it.
			Object isComplete = (sourceAllKnown ? Boolean.TRUE : null);

			if (fwdRel.isSingleSource() && hasSource[targetInst.getIdentifier()])
				isComplete = Boolean.TRUE;

			EntityInstanceSet relInst = new EntityInstanceSet(session, fwdRel.getSourceEntity(), sources, isComplete);

			// The relationship is written only when the new set is not equivalent to the stored
			// one.
			if (!relInst.isEquivalent(targetInst.getRelationshipValue(m_ReverseRelationship)))
			{
				targetInst.setRelationship(m_ReverseRelationship, relInst);
			}
		}

		// Dirty processing runs once, after every target has been updated.
		session.processDirtyRelationship(m_ReverseRelationship);
	}

	@Override
	public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		throw new IllegalStateException("This rule does not prove any attribute");
	}

	@Override
	public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		if (relationship != m_ReverseRelationship)
			throw new IllegalArgumentException("This relationship is not proved via this rule");

		// now for each relationship inst, work out which other instances they
		// are related to.
		List<EntityInstance> sources;
		// A reverse relationship that is single-target, known and has exactly one target chains
		// only that known source; otherwise every possible source is collected.
		if (m_ReverseRelationship.isSingleTarget() && m_ReverseRelationship.isKnown(instance) && m_ReverseRelationship.getAllTargets(instance).size() == 1)
		{
			sources = m_ReverseRelationship.getKnownTargets(instance);
		}
		else
		{
			// Collect every instance that could be pointing into this
			// entity instance.
			sources = new ArrayList<EntityInstance>();
			List<RelationshipTarget> possibleTargets = m_ReverseRelationship.getPossibleTargets(instance, false);
			int possibleTargetsSize = possibleTargets.size();
			for (int i = 0; i < possibleTargetsSize; i++)
			{
				RelationshipTarget oRelTarget = possibleTargets.get(i);
				sources.add(oRelTarget.instance);
			}
		}

		m_ReverseRelationship.getTargetEntity().backwardChainContainment(instance.getSession(), reporter, ruleRelevance);

		// now for each source, chain their forward relationship.
		Relationship forwardRel = m_ReverseRelationship.getSymmetricRelationship();
		for (EntityInstance source : sources)
		{
			// The silent and invisible defaults are taken per source for the forward backward
			// chaining.
			boolean isSilent = forwardRel.isSilentByDefault(source);
			boolean isInvisible = forwardRel.isInvisibleByDefault(source);
			
			forwardRel.backwardChainInternal(source, reporter, isSilent, isInvisible, ruleRelevance, null);
		}
	}

	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg)
	{
		// enumerate the path up to the root entity as well as the
		// forward relationship.

		ArrayList<Relationship> relationships = new ArrayList<Relationship>();
		// Enters the forward relationship, then each containing relationship from the reverse
		// target entity up to the global entity; they are left in reverse order so that the enter
		// and leave calls nest.
		relationships.add(m_ReverseRelationship.getSymmetricRelationship());

		Entity entity = m_ReverseRelationship.getTargetEntity();
		while (!entity.isGlobal())
		{
			relationships.add(entity.getContainingRelationship());
			entity = entity.getParentEntity();
		}

		for (int i = 0; i < relationships.size(); i++)
			visitor.enterRelationship(relationships.get(i), true, arg);

		for (int i = relationships.size() - 1; i >= 0; i--)
			visitor.leaveRelationship(relationships.get(i), arg);
	}

}

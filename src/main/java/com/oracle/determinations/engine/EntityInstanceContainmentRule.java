/*
 * Infers which instances of an entity exist under each parent instance from reference
 * relationships that point at them, and proves both the parent's containment of those instances
 * and the reverse of each reference. Each registered reference is stored as a chain of
 * relationships that leads from the parent entity down through containments to the reference
 * itself. The session-wide think first deletes inferred instances that no reference targets, then
 * calls the base rule's think, then updates collected instances and processes dirty state. The
 * per-instance think rebuilds each inferred child's reverse-reference sources and the parent's
 * containment completeness from the chains. Backward chaining and expression visiting walk the
 * same chains from parent to reference.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.RelationshipTarget;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/* package */ final class EntityInstanceContainmentRule
      extends AbstractRule
{
   /**
    * The entity whose instances are inferred; the rule itself is built on this entity's parent,
    * which goes to the base constructor.
    */
   private final Entity m_InferredEntity;

   // each inferred relationship describes a chain of relationships
   // which rely on the inferred instances for their source
   private List<List<Relationship>> m_InferredInstanceRelationships;

   public EntityInstanceContainmentRule(Entity inferredEntity)
   {
      super(inferredEntity.getParentEntity());

      m_InferredEntity = inferredEntity;
      m_InferredInstanceRelationships = new ArrayList<List<Relationship>>();
   }

   /**
    * Accepts a forward relationship that targets the inferred entity and records the chain from
    * the inferred entity's parent down to it. Each pass prepends the current relationship and then
    * climbs to the containing relationship of its source, until a source equals the parent. The
    * chain therefore runs parent-first with the given reference last: a reference from B, where B
    * is contained in A and A in the parent, gives [parent→A, A→B, reference]. A global source
    * reached first means the reference lies outside the parent's subtree, so it is rejected and
    * nothing is stored.
    */
   public void addInferredInstanceRelationship(Relationship relationship)
   {
      if (relationship.getTargetEntity() != m_InferredEntity) {
         throw new IllegalArgumentException("relationship does not target instances of correct type");
      }
      if (!relationship.isPrimaryDirection()) {
         throw new IllegalArgumentException("relationship must be in the forward direction");
      }

      Relationship currentRelationship = relationship;
      List<Relationship> relationshipChain = new ArrayList<Relationship>();
      while (true) {
         relationshipChain.add(0, currentRelationship);

         if (currentRelationship.getSourceEntity() == m_InferredEntity.getParentEntity()) {
            m_InferredInstanceRelationships.add(relationshipChain);
            break;
         }
         if (currentRelationship.getSourceEntity().isGlobal()) {
            throw new IllegalArgumentException("relationship does not share a parent with the inferred entity");
         }

         currentRelationship = currentRelationship.getSourceEntity().getContainingRelationship();
      }
   }

   /**
    * Proves the inferred entity's containing relationship, plus the reverse of the last
    * relationship of every chain, which is each registered reference; the returned list is
    * unmodifiable.
    */
   @Override
   public List<Object> getProvedObjects()
   {
      List<Object> provedObjects = new ArrayList<Object>();

      provedObjects.add(m_InferredEntity.getContainingRelationship());

      for (int i = 0; i < m_InferredInstanceRelationships.size(); i++) {
         List<Relationship> inferredRelationshipChain = m_InferredInstanceRelationships.get(i);
         Relationship inferredRelationship = inferredRelationshipChain.get(inferredRelationshipChain.size() - 1);

         provedObjects.add(inferredRelationship.getSymmetricRelationship());
      }

      return Collections.unmodifiableList(provedObjects);
   }

   @Override
   public void think(Session session, List<EntityInstance> instances)
   {
      // Indexed by instance identifier, so the array is sized one past the largest identifier of
      // the inferred entity in this session.
      boolean[] supportedInstances
            = new boolean[session.getMaximumEntityInstanceId(m_InferredEntity) + 1];

      // find supported entity instances
      for (List<Relationship> inferredRelationshipChain : m_InferredInstanceRelationships) {
         Relationship inferredRel
               = inferredRelationshipChain.get(inferredRelationshipChain.size() - 1);

         // Any true target of a registered reference, from any source instance, counts as
         // supported; an instance that no chain reaches is deleted below.
         for (EntityInstance sourceInst : session.getEntityInstances(inferredRel.getSourceEntity())) {
            for (EntityInstance target : inferredRel.iterateTrueTargets(sourceInst)) {
               supportedInstances[target.getIdentifier()] = true;
            }
         }
      }

      // remove unsupported instances
      List<EntityInstance> unsupportedInstances = new ArrayList<EntityInstance>();
      // Unsupported instances are gathered first and deleted in a separate loop, which keeps
      // deletion out of the iteration over the session's instances.
      for (EntityInstance inferredInst : session.getEntityInstances(m_InferredEntity)) {
         if (!supportedInstances[inferredInst.getIdentifier()]) {
            unsupportedInstances.add(inferredInst);
         }
      }
      for (int i = 0; i < unsupportedInstances.size(); i++) {
         // may cause inferred relationship symmetric (and thus other derived rels) to be dirty
         session.deleteEntityInstanceInternal(unsupportedInstances.get(i));
      }
      // Frees the identifiers of the deleted instances once all deletions are done.
      session.reclaimEntityInstanceIds(m_InferredEntity);

      // Runs after pruning, so instances deleted above are already gone when the base rule's think
      // runs.
      super.think(session, instances);

      // the thinks may have caused new instances of this entity to
      // have been created (some of which may be contradictions)
      // so we need to hook them onto their reference targets.
      // furthermore, these instances may be set complete which
      // may affect the completeness of the reference relationships
      session.updateEntityCollected(m_InferredEntity);

      // may cause new inferred instances to be deleted & may cause
      // incomplete instances to become complete
      session.processDirtyEntitiesAndRelationships();
   }

   /**
    * Rebuilds, for one parent instance, the reverse-reference value of each inferred child and the
    * parent's containment completeness for the inferred entity. For every chain it gathers the
    * reference's possible sources below this instance and records, for each target, which sources
    * reference it as true. It writes a new reverse value only when that value differs from the
    * stored one. Containment is marked complete only if, in every chain, all sources are known and
    * were reached through complete containments.
    */
   @Override
   protected void think(EntityInstance instance)
   {
      Session session = instance.getSession();

      List<EntityInstance> inferredInstances = instance.getChildren(m_InferredEntity);

      boolean isAllComplete = true;
      for (List<Relationship> inferredRelationshipChain : m_InferredInstanceRelationships) {
         List<EntityInstance> sourceInstances =
               getPossibleSources(instance, inferredRelationshipChain);

         // For each target identifier, a byte array indexed by source identifier that holds the
         // isTarget encoding. Rows are allocated only for targets that receive a source, so a
         // target with no source passes a null row below.
         byte[][] sourcesForTarget
               = new byte[session.getMaximumEntityInstanceId(m_InferredEntity) + 1][];
         boolean[] hasSource
               = new boolean[session.getMaximumEntityInstanceId(m_InferredEntity) + 1];

         // Completeness of this chain's reverse values: TRUE unless a null marker or an unknown
         // reference value is met, after which it becomes null (unknown).
         Object isRelationshipChainComplete = Boolean.TRUE;
         Relationship inferredRelationship
               = inferredRelationshipChain.get(inferredRelationshipChain.size() - 1);
         Relationship inferredRevRelationship
               = inferredRelationship.getSymmetricRelationship();

         // update sources
         for (EntityInstance sourceInst : sourceInstances) {
            // a null entry marks that further unknown sources may exist
            if (sourceInst == null ||
                !inferredRelationship.isKnown(sourceInst)) {
               // if any unknown relationships exist, then the inferred
               // relationship cannot be marked as complete
               isAllComplete = false;
               isRelationshipChainComplete = null;

               // The null marker has no targets to record, so it is skipped after completeness has
               // been cleared.
               if (sourceInst == null) {
                  continue;
               }
            }

            for (EntityInstance targetInst : inferredRelationship.iterateTrueTargets(sourceInst)) {
               byte[] sources = sourcesForTarget[targetInst.getIdentifier()];
               if (sources == null) {
                  sourcesForTarget[targetInst.getIdentifier()] = sources =
                        new byte[session.getMaximumEntityInstanceId(
                              inferredRelationship.getSourceEntity()) + 1];
               }
               sources[sourceInst.getIdentifier()]
                     = EntityInstanceSet.isTargetToEnum(Boolean.TRUE);
               hasSource[targetInst.getIdentifier()] = true;
            }
         }

         // set sources on inferred instances
         for (EntityInstance inferredInstance : inferredInstances) {
            byte[] sources = sourcesForTarget[inferredInstance.getIdentifier()];
            Object isComplete = isRelationshipChainComplete;

            // For a single-source reference, one true source is enough to mark the reverse value
            // complete, whatever the chain's completeness is.
            if (inferredRelationship.isSingleSource() &&
                hasSource[inferredInstance.getIdentifier()]) {
               isComplete = Boolean.TRUE;
            }

            EntityInstanceSet relInst =
                  new EntityInstanceSet(session,
                                        inferredRevRelationship.getTargetEntity(),
                                        sources,
                                        isComplete);

            // always compare the new instance with the old one
            if (!relInst.isEquivalent(inferredInstance.getRelationshipValue(inferredRevRelationship))) {
               inferredInstance.setRelationship(inferredRevRelationship, relInst);
            }
         }
      }

      // set containment completeness
      instance.markContainmentCompleteInternal(isAllComplete, m_InferredEntity);
   }

   /**
    * Walks the chain's containment steps from the given instance, collecting true targets level by
    * level, and stops at the reference; the instances reached are the reference's possible
    * sources. A trailing null is added when any containment value on the way is missing or not
    * complete, which tells the caller more sources may exist. For example, with chain [parent→A,
    * reference] and A children a1 and a2, the result is [a1, a2], or [a1, a2, null] if that
    * containment is incomplete.
    */
   private List<EntityInstance> getPossibleSources(EntityInstance instance,
                                                   List<Relationship> inferredRelationshipChain)
   {
      boolean complete = true;

      List<EntityInstance> instances = new ArrayList<EntityInstance>();
      instances.add(instance);

      for (Relationship relationship : inferredRelationshipChain) {
         if (relationship.isContainmentRelationship()) {
            List<EntityInstance> nextInstances = new ArrayList<EntityInstance>(instances.size() * 3);
            for (EntityInstance currentInstance : instances) {
               EntityInstanceCollection relInstance = currentInstance.getRelationshipValue(relationship);

               // This rule proves the inferred entity's own containment, so that containment's
               // completeness does not count against the sources being complete.
               boolean isTargetContainment = (relationship == m_InferredEntity.getContainingRelationship());
               Object isComplete = (relInstance != null ? relInstance.isComplete() : null);

               if (!isTargetContainment && isComplete != Boolean.TRUE) {
                  complete = false;
               }

               if (relInstance != null) {
                  for (EntityInstance relTarget : relInstance.trueTargets()) {
                     nextInstances.add(relTarget);
                  }
               }
            }
            instances = nextInstances;
         }
         else if (relationship.getTargetEntity() != m_InferredEntity) {
            // Only the reference to the inferred entity may be a non-containment step; any other
            // reference is rejected, and the valid one ends the walk below.
            throw new IllegalStateException("Reference relationship must be last in the inferred relationship chain");
         }
         else {
            break;
         }
      }

      if (!complete) {
         instances.add(null);
      }

      return instances;
   }

   /**
    * Always throws, since this rule proves relationships and never an attribute.
    */
   @Override
   public void backwardChain(EntityInstance instance, BackwardChainReporter reporter,
                                    Relevance ruleRelevance)
   {
      throw new IllegalStateException("This rule does not prove any attribute");
   }

   /**
    * For the inferred entity's containing relationship, backward chains through every registered
    * chain. For any other relationship, the work goes to the proving rule of its reverse, which
    * must be an EntityInstanceRule, or an IllegalArgumentException is thrown.
    */
   @Override
   public void backwardChainRelationship(EntityInstance instance,
                                         Relationship relationship,
                                         BackwardChainReporter reporter,
                                         Relevance ruleRelevance)
   {
      if (relationship == m_InferredEntity.getContainingRelationship()) {
         for (List<Relationship> chain : m_InferredInstanceRelationships) {
            backwardChainInferredInstanceChain(instance, chain, reporter, ruleRelevance);
         }
      }
      else {
         AbstractRule referenceRelProvingRule =
               relationship.getSymmetricRelationship().getProvingRule();
         if (!(referenceRelProvingRule instanceof EntityInstanceRule)) {
            throw new IllegalArgumentException("This rule does not prove this relationship");
         }

         referenceRelProvingRule.backwardChainRelationship(instance, relationship, reporter, ruleRelevance);
      }
   }

   /**
    * Breadth-first walk along the chain: at each step it backward chains the relationship from
    * every current instance, then moves on to the union of their possible targets. The sets remove
    * duplicates, so an instance reached by two paths is handled once per step.
    */
   private void backwardChainInferredInstanceChain(EntityInstance instance,
                                                   List<Relationship> chain,
                                                   BackwardChainReporter reporter,
                                                   Relevance ruleRelevance)
   {
      Set<EntityInstance> instances = new HashSet<EntityInstance>();
      instances.add(instance);

      for (Relationship rel : chain) {
         for (EntityInstance source : instances) {
            rel.backwardChainInternal(source, reporter, false, false, ruleRelevance, null);
         }

         Set<EntityInstance> nextInstances = new HashSet<EntityInstance>();
         for (EntityInstance source : instances) {
            for (RelationshipTarget target : rel.getPossibleTargets(source,false)) {
               nextInstances.add(target.instance);
            }
         }

         instances = nextInstances;
      }
   }

   /**
    * Enters each chain's relationships from parent to reference and leaves them in reverse, so the
    * visits nest: a chain [r0, r1] gives enter r0, enter r1, leave r1, leave r0.
    */
   @Override
   public void visitExpressions(ExpressionVisitor visitor, Object arg)
   {
      for (List<Relationship> inferredRelationshipChain : m_InferredInstanceRelationships) {
         int i;
         for (i = 0; i < inferredRelationshipChain.size(); i++) {
            Relationship relationship = inferredRelationshipChain.get(i);
            visitor.enterRelationship(relationship, false, arg);
         }
         while (i > 0) {
            i--;
            Relationship relationship = inferredRelationshipChain.get(i);
            visitor.leaveRelationship(relationship, arg);
         }
      }
   }
}

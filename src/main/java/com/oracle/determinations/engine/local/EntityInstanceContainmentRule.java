/*
 * A rule attached to the parent entity of an inferred entity. It keeps the inferred instances, and
 * the completeness of their relationships, in step with chains of relationships that lead from the
 * parent to the inferred entity. Chains must be registered through addInferredInstanceRelationship
 * before use. For each parent instance, think deletes inferred children that no chain still
 * reaches and marks each chain's reverse relationship on the survivors as complete or unknown. It
 * marks the containment relationship complete only when every chain was complete. The
 * backward-chain methods and visitExpressions walk the same chains.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.local.eval.ExpressionVisitor;
import com.oracle.determinations.engine.local.eval.Relevance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This rule derives the satisfaction and completeness of an inferred entity from
 * the existence of downstream related instances.
 *
 *
 */
public final class EntityInstanceContainmentRule extends AbstractRule
{
    private final LocalEntity    m_InferredEntity;
    /**
     * Each element is a List of LocalRelationship running from the parent entity down to the
     * inferred entity, first hop first; the last hop targets m_InferredEntity.
     */
    private List                 m_InferredInstanceRelationships = new ArrayList ();
    
    
    public EntityInstanceContainmentRule (LocalEntity inferredEntity)
    {
        super ((LocalEntity) inferredEntity.getParentEntity ());
        m_InferredEntity = inferredEntity;
    }
    
    
    public void addInferredInstanceRelationship (LocalRelationship relationship)
    {
        if (relationship.getTargetEntity () != m_InferredEntity)
            throw new IllegalArgumentException ("relationship does not target "
                    + "instances of correct type");
        LocalRelationship currentRelationship = relationship;
        List    relationshipChain      = new ArrayList ();
        
        // Walks back up through containing relationships, prepending each one, until a source is
        // the inferred entity's parent. For example, R2 from B to the inferred entity, where B's
        // containing relationship R1 has the parent as its source, gives the chain [R1, R2]. If a
        // global source is reached first, it throws and nothing is stored.
        while (true)
        {
            relationshipChain.add (0, currentRelationship);
            if (currentRelationship.getSourceEntity () == m_InferredEntity.getParentEntity ())
            {
                m_InferredInstanceRelationships.add (relationshipChain);
                return;
            }
            else if (currentRelationship.getSourceEntity ().isGlobal ())
                throw new IllegalArgumentException ("relationship does not share a parent "
                        + "with the inferred entity");
            currentRelationship = (LocalRelationship) currentRelationship.getSourceEntity ().getContainingRelationship ();
        }
    }
    
    
    public List getProvedObjects ()
    {
        List provedObjects = new ArrayList ();
        
        // The list holds the containment relationship first, then the reverse of each chain's
        // final hop, which is the relationship think sets completeness on.
        provedObjects.add (m_InferredEntity.getContainingRelationship ());
        for (int i = 0; i < m_InferredInstanceRelationships.size (); i++)
        {
            List            inferredRelationshipChain   = (List) m_InferredInstanceRelationships.get (i);
            LocalRelationship   inferredRelationship        = (LocalRelationship) inferredRelationshipChain.get (
                    inferredRelationshipChain.size () - 1);
            
            inferredRelationship = (LocalRelationship) inferredRelationship.getSymmetricRelationship ();
            provedObjects.add (inferredRelationship);
        }
        return (Collections.unmodifiableList (provedObjects));
    }
    
    
    public void think (LocalSession session, List instances)
    {
        // Runs the per-instance think through the base class, then calls updateEntityCollected for
        // the inferred entity once for the whole batch.
        super.think (session, instances);
        session.updateEntityCollected (m_InferredEntity);
    }
    
    
    protected void think (LocalEntityInstance instance)
    {
        LocalSession           session   = instance.getLocalSession ();
        RelationshipRegistry   reg       = session.getRelationships ();
        List                   instances;
        List                   deletions = new ArrayList ();
        
        // first, we check to see if each of the instances we previously inferred
        // is still supported, i.e. still has a target over the reverse of one of
        // the inferred relationships. We worry about completeness in the next phase.
        
        instances = instance.getChildren (m_InferredEntity);
        // An inferred child survives if it reaches at least one target over the reverse of any
        // chain's final hop. With no chains registered, every child is deleted.
        for (int i = 0; i < instances.size (); i++)
        {
            LocalEntityInstance instance1 = (LocalEntityInstance) instances.get (i);
            boolean                 valid     = false;
            
            for (int j = 0; j < m_InferredInstanceRelationships.size (); j++)
            {
                List            inferredRelationshipChain   = (List) m_InferredInstanceRelationships.get (j);
                LocalRelationship   inferredRelationship        = (LocalRelationship) inferredRelationshipChain.get (
                        inferredRelationshipChain.size () - 1);
                
                inferredRelationship = (LocalRelationship) inferredRelationship.getSymmetricRelationship ();
                if (reg.getTargets (inferredRelationship, instance1).size () > 0)
                {
                    valid = true;
                    break;
                }
            }
            if (!valid)
                deletions.add (instance1);
        }
        // Deletions wait until the scan ends, so every child is judged against the same state. The
        // children are then read again so the next phase sees only the survivors.
        for (int i = 0; i < deletions.size (); i++)
        {
            LocalEntityInstance instance1 = (LocalEntityInstance) deletions.get (i);
            
            session.deleteEntityInstanceInternal (instance1);
        }
        instances = instance.getChildren (m_InferredEntity);
        
        // Next, we check for completeness.  Previously we have destroyed instances
        // which are not supported, so those that remain are valid.  The overall completeness
        // is the and of the completeness of each relationship chain.  If any relationship
        // along a chain is not complete, the containment relationship instance set is not complete.
        
        Object   isAllComplete = Boolean.TRUE;
        
        // Completeness values are Boolean.TRUE or null, where null means not known. isAllComplete
        // is never set to FALSE and stays TRUE when no chains are registered.
        for (int i = 0; i < m_InferredInstanceRelationships.size (); i++)
        {
            List            inferredRelationshipChain   = (List) m_InferredInstanceRelationships.get (i);
            LocalRelationship   inferredRelationship        = (LocalRelationship) inferredRelationshipChain.get (
                    inferredRelationshipChain.size () - 1);
            Object              isComplete      = Boolean.TRUE;
            
            // walk the chain from this instance towards the inferred entity
            
            Set allInstances = new HashSet ();
            
            // Breadth-first walk: the frontier starts at the parent instance and, hop by hop,
            // becomes the set of targets of the current hop. Every frontier instance must have
            // that hop marked complete. For chain [R1, R2], if R1 from the parent is complete with
            // targets b1 and b2 but R2 is not complete for b2, both this chain and the overall
            // result become null.
            allInstances.add (instance);
            for (int j = 0; j < inferredRelationshipChain.size (); j++)
            {
                LocalRelationship relationship = (LocalRelationship) inferredRelationshipChain.get (j);
                Set                  newAllInstances = new HashSet ();
                
                for (Iterator k = allInstances.iterator (); k.hasNext (); )
                {
                    LocalEntityInstance instance1 = (LocalEntityInstance) k.next ();
                    
                    if (reg.isComplete (relationship, instance1) != Boolean.TRUE)
                    {
                        isComplete = null;
                        isAllComplete = null;
                        break;
                    }
                    for (Iterator l = reg.getTargets (relationship, instance1).iterator (); l.hasNext (); )
                    {
                        RelationshipTarget target = (RelationshipTarget) l.next ();
                        
                        newAllInstances.add (target.instance);
                    }
                }
                // The inner break left only the iterator loop; this check ends the walk over hops
                // once the chain is known to be incomplete.
                if (isComplete == null)
                    break;
                allInstances = newAllInstances;
            }
            inferredRelationship = (LocalRelationship) inferredRelationship.getSymmetricRelationship ();
            // The chain's result is set on the reverse of its final hop for every surviving
            // inferred child, and that relationship is then passed to processDirtyRelationship.
            for (int j = 0; j < instances.size (); j++)
            {
                LocalEntityInstance instance1 = (LocalEntityInstance) instances.get (j);
                reg.setComplete (inferredRelationship, instance1, isComplete);
            }
            reg.processDirtyRelationship(inferredRelationship);
        }
        
        // Last, the containment relationship of the top-level entity to these
        // instances is complete only if every chain was complete.
        
        LocalRelationship containmentRelationship = (LocalRelationship) m_InferredEntity.getContainingRelationship ();
        
        // TRUE only if no chain reached an incomplete hop; otherwise the parent's containment
        // relationship is left unknown.
        reg.setComplete (containmentRelationship, instance, isAllComplete);
        reg.processDirtyRelationship(containmentRelationship);
        
    }
    
    
    public void backwardChain (
            LocalEntityInstance    instance,
            BackwardChainReporter   reporter,
            Relevance               ruleRelevance)
    {
        // This rule proves relationships only, never attributes, so backward chaining an attribute
        // through it always throws.
        throw (new IllegalStateException ("This rule does not prove any attribute"));
    }


    public void backwardChainRelationship (
            LocalEntityInstance    instance,
            LocalRelationship      relationship,
            BackwardChainReporter  reporter,
            Relevance              relevance)
    {
        // For the containment relationship, every registered chain is backward chained in turn, in
        // the order the chains were added.
        if (relationship == m_InferredEntity.getContainingRelationship ())
        {
            instance.getLocalSession ().getRelationships ();
            List                      chain;
            
            for (Iterator i = m_InferredInstanceRelationships.iterator (); i.hasNext (); )
            {
                chain = (List) i.next ();
                backwardChainInferredInstanceChain (instance, chain, reporter, relevance);
            }
        }
        else
        {
            // the only other relationships we can prove are the symmetric inverses of the
            // relationships of which we are the target of.
            
            LocalRelationship symmetricRelationship = (LocalRelationship) relationship.getSymmetricRelationship ();
            
            // Any other relationship is handed to the rule that proves its reverse, provided that
            // rule is an EntityInstanceRule. The original relationship, not its reverse, is passed
            // on.
            AbstractRule   objectCreationRule = symmetricRelationship.getProvingRule ();
            
            if (objectCreationRule instanceof EntityInstanceRule)
                objectCreationRule.backwardChainRelationship (instance, relationship, reporter, relevance);
            else
                throw (new IllegalArgumentException ("This rule does not prove this relationship"));
        }
    }

    // backward chains each relationship of the chain from every instance reached so far

    private void backwardChainInferredInstanceChain (
            LocalEntityInstance    instance,
            List                   chain,
            BackwardChainReporter  reporter,
            Relevance              relevance)
    {
        LocalSession               session   = instance.getLocalSession ();
        RelationshipRegistry      reg       = session.getRelationships ();
        Set        targetInstances  = new HashSet ();
        
        // The frontier starts at the parent instance. Each hop is backward chained from every
        // frontier instance, and then the frontier moves to all instances the hop could possibly
        // reach, so later hops start from possible targets rather than known ones.
        targetInstances.add (instance);
        for (Iterator relationshipIter = chain.iterator (); relationshipIter.hasNext (); )
        {
            LocalRelationship   relationship = (LocalRelationship) relationshipIter.next ();
            
            for (Iterator instanceIter = targetInstances.iterator (); instanceIter.hasNext (); )
            {
                LocalEntityInstance ei = (LocalEntityInstance) instanceIter.next ();
                
                relationship.backwardChain (ei, reporter, false, false, relevance);
            }
            targetInstances = reg.getAllPossibleTargetInstances (relationship, targetInstances);
        }
    }
    
    
    public void visitExpressions (ExpressionVisitor visitor, Object arg)
    {
        // The relationships of each chain are entered front to back until the visitor declines
        // one, and then only the entered ones are left, in reverse order. If enterRelationship
        // refuses the third of four, j is 2 at the break, so the first two are left, second before
        // first.
        for (Iterator i = m_InferredInstanceRelationships.iterator (); i.hasNext (); )
        {
            List inferredRelationshipChain = (List) i.next ();
            int j;
            
            for (j = 0; j < inferredRelationshipChain.size (); j++)
            {
                LocalRelationship rel = (LocalRelationship) inferredRelationshipChain.get (j);
                
                if (!visitor.enterRelationship (rel, false, arg))
                    break;
            }
            for (j--; j >= 0; j--)
                visitor.leaveRelationship ((LocalRelationship) inferredRelationshipChain.get (j), arg);
        }
    }
}

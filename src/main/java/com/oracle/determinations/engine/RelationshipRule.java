/*
 * Concludes a relationship between two entities by evaluating a boolean condition for each pair of
 * a source instance and a target instance. In think, every pair is evaluated in a nested
 * evaluation context (source scope as parent, target scope as child). Each result is stored in the
 * session's RelationshipRegistry, and completeness is derived for both the relationship and its
 * symmetric reverse. The registry values are then copied onto the instances before dirty
 * processing runs. Backward chaining enters through backwardChainRelationship or
 * backwardChainRelationshipItem, which pick a direction and chain the condition with the same
 * nested contexts. setCondition must be called before think or any chaining, because both
 * dereference the condition.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.RelationshipTarget;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final public class RelationshipRule extends AbstractRule
{
    /**
     * Null until setCondition runs; visitExpressions tolerates that, but think and backward
     * chaining call the condition directly.
     */
    private Expression                     m_Condition;
    private final Relationship            m_Relationship;
    /**
     * Symmetric counterpart of m_Relationship, fetched once at construction; think writes
     * completeness and instance values for it as well as for the forward direction.
     */
    private final Relationship            m_ReverseRelationship;

    /**
     * Scope ids name the source and target instances inside the condition's contexts. Either may
     * stay null if its setter is never called: in think a null source id gives no source context,
     * and a null target id reuses the source context for every target.
     */
    private String sourceScopeId;
    private String targetScopeId;

    private static final long serialVersionUID = 6468741533371271712L;

    public RelationshipRule( Relationship relationship )
    {
        // The rule belongs to the global entity of the source entity's rulebase, not to the source
        // entity itself.
        super(relationship.getSourceEntity().getRulebase().getGlobalEntity() );

        m_Relationship        = relationship;
        m_ReverseRelationship = relationship.getSymmetricRelationship();
    }

    public Relationship getRelationship()
    {
        return m_Relationship;
    }

    @Override
    public List getProvedObjects()
    {
        // Both directions count as proved because think fills in the relationship and its reverse
        // in one pass.
        return Arrays.asList(new Object[] { m_Relationship, m_ReverseRelationship });
    }

    public String getSourceScopeId()
    {
        return sourceScopeId;
    }

    public String getTargetScopeId()
    {
        return targetScopeId;
    }

    public void setSourceScopeId(String sourceScopeId)
    {
        // Empty ids are rejected here, so a scope id is either unset (null) or non-empty.
        if (sourceScopeId.length() == 0)
            throw new IllegalArgumentException("Source scope id must be non-empty");
        this.sourceScopeId = sourceScopeId;
    }

    public void setTargetScopeId(String targetScopeId)
    {
       if (targetScopeId.length() == 0)
           throw new IllegalArgumentException("Target scope id must be non-empty");
       this.targetScopeId = targetScopeId;
    }

    protected Relationship getConcludingRelationship()
    {
        return m_Relationship;
    }

    @Override
    public void backwardChain( EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance )
    {
        // This rule only concludes relationships, so the attribute-style entry point always
        // throws; chaining goes through backwardChainRelationship.
        throw new IllegalArgumentException( "" );
    }

    @Override
    public void backwardChainRelationship( EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance )
    {
        Session session = instance.getSession();

        // A non-primary relationship means instance sits on the reverse side, which is the forward
        // target. In each branch, containment is chained for the entity at the other end from
        // instance, whose instances are looped over next; then the condition is chained with the
        // matching reverse flag.
        if (!relationship.isPrimaryDirection())
        {
            m_Relationship.getSourceEntity().backwardChainContainment( session, reporter, ruleRelevance );

            backwardChainInternal( instance, reporter, ruleRelevance, true );
        }
        else
        {
            m_Relationship.getTargetEntity().backwardChainContainment( session, reporter, ruleRelevance );

            backwardChainInternal( instance, reporter, ruleRelevance, false );
        }
    }

    public void backwardChainRelationshipItem( EntityInstance instance, EntityInstance target, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance )
    {
        Session session = instance.getSession();

        // Same direction choice as backwardChainRelationship, but for one given pair, so no
        // containment is chained and no candidates are looped over.
        if (!relationship.isPrimaryDirection())
        {
            backwardChainInternalItem( instance, target, reporter, ruleRelevance, true );
        }
        else
        {
            backwardChainInternalItem( instance, target, reporter, ruleRelevance, false );
        }
    }

    /**
     * Chains the condition for every pair that involves instance. With reverse true, instance
     * fills the target scope and each candidate (a forward source instance) fills the source
     * scope. With reverse false, instance fills the source scope and each candidate fills the
     * target scope.
     */
    private void backwardChainInternal( EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance, boolean reverse )
    {
        if (reverse)
        {
            // Reverse direction

            if (instance.getEntity() != m_ReverseRelationship.getSourceEntity())
                throw new IllegalArgumentException( "Entity instance does not match expected entity" );

            // Every instance of the other entity is a candidate when the flags are ALL or
            // ALL_WITH_RELEVANCE, or while the relationship is still unknown for instance. Only a
            // known relationship under narrower flags, such as RELEVANT, restricts the loop to
            // recorded targets.
            if (reporter.getFlags() == BackwardChainFlags.ALL ||
                reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE ||
                !m_ReverseRelationship.isKnown( instance ))
            {
                for (Iterator it = m_ReverseRelationship.getTargetEntity().getEntityInstances( instance.getSession() ).iterator(); it.hasNext();)
                {
                    EntityInstance source = (EntityInstance)it.next();

                    // The candidate is the parent context and instance the child, giving the same
                    // nesting that think uses for this pair.
                    EvaluationContext sourceCtx = new EvaluationContext( null, sourceScopeId, source );
                    EvaluationContext targetCtx = new EvaluationContext( sourceCtx, targetScopeId, instance );
                    // The condition is chained against instance, because in this direction
                    // instance is the target-side member of the pair.
                    m_Condition.backwardChain( targetCtx, instance, reporter, ruleRelevance );
                }
            }
            else
            {
                if (m_ReverseRelationship.isKnown( instance ))
                {
                    List revTargets = m_ReverseRelationship.getAllTargets( instance );
                    int size = revTargets.size();
                    // If the known relationship has no targets, the instances known not to be
                    // targets are chained instead, so an empty result is still traced. For
                    // example, if every candidate was evaluated false, getAllTargets gives size 0
                    // and the known-not list is used.
                    if (size == 0)
                    {
                        revTargets = m_ReverseRelationship.getKnownNotTargets( instance );
                        size = revTargets.size();
                    }

                    for (int i = 0; i < size; i++)
                    {
                        EntityInstance source = (EntityInstance)revTargets.get( i );

                        EvaluationContext sourceCtx = new EvaluationContext( null, sourceScopeId, source );
                        EvaluationContext targetCtx = new EvaluationContext( sourceCtx, targetScopeId, instance );
                        m_Condition.backwardChain( targetCtx, instance, reporter, ruleRelevance );
                    }
                }
            }
        }
        else
        {
            if (instance.getEntity() != m_Relationship.getSourceEntity())
                throw new IllegalArgumentException( "Entity instance does not match expected entity" );

            // Going forward, the source context depends only on instance, so one context is built
            // and shared as the parent of every target context below.
            EvaluationContext sourceCtx = new EvaluationContext( null, sourceScopeId, instance );

            if (reporter.getFlags() == BackwardChainFlags.ALL ||
                reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE ||
                !m_Relationship.isKnown( instance ))
            {
                for (Iterator it = m_Relationship.getTargetEntity().getEntityInstances( instance.getSession() ).iterator(); it.hasNext();)
                {
                    EntityInstance target = (EntityInstance)it.next();

                    EvaluationContext targetCtx = new EvaluationContext( sourceCtx, targetScopeId, target );
                    // Here each target, not instance, is the instance the condition is chained
                    // against.
                    m_Condition.backwardChain( targetCtx, target, reporter, ruleRelevance );
                }
            }
            else
            {
                if (m_Relationship.isKnown( instance ))
                {
                    List targets = m_Relationship.getAllTargets( instance );
                    int size = targets.size();
                    if (size == 0)
                    {
                        targets = m_Relationship.getKnownNotTargets( instance );
                        size = targets.size();
                    }

                    for (int i = 0; i < size; i++)
                    {
                        EntityInstance target = (EntityInstance)targets.get( i );

                        EvaluationContext targetCtx = new EvaluationContext( sourceCtx, targetScopeId, target );
                        m_Condition.backwardChain( targetCtx, target, reporter, ruleRelevance );
                    }
                }
            }
        }
    }

    /**
     * Chains the condition for one pair, with the same scope assignment as backwardChainInternal.
     * In reverse, target fills the source scope and instance fills the target scope.
     */
    private void backwardChainInternalItem( EntityInstance instance, EntityInstance target, BackwardChainReporter reporter, Relevance ruleRelevance, boolean reverse )
    {
        if (reverse)
        {
            // Reverse direction

            if (instance.getEntity() != m_ReverseRelationship.getSourceEntity())
                throw new IllegalArgumentException( "Entity instance does not match expected entity" );

            EvaluationContext sourceCtx = new EvaluationContext( null, sourceScopeId, target );
            EvaluationContext targetCtx = new EvaluationContext( sourceCtx, targetScopeId, instance );
            m_Condition.backwardChain( targetCtx, instance, reporter, ruleRelevance );
        }
        else
        {
            if (instance.getEntity() != m_Relationship.getSourceEntity())
                throw new IllegalArgumentException( "Entity instance does not match expected entity" );

            EvaluationContext sourceCtx = new EvaluationContext( null, sourceScopeId, instance );
            EvaluationContext targetCtx = new EvaluationContext( sourceCtx, targetScopeId, target );
            m_Condition.backwardChain( targetCtx, target, reporter, ruleRelevance );
        }
    }

    @Override
    public void visitExpressions( ExpressionVisitor visitor, Object arg )
    {
        // Containment of both entities is visited even when no condition is set yet.
        if (m_Condition != null)
            visitor.visitExpression( m_Condition, arg );

        ExpressionUtils.visitContainment( visitor, m_Relationship.getSourceEntity(), arg );
        ExpressionUtils.visitContainment( visitor, m_Relationship.getTargetEntity(), arg );
    }

    public Expression getCondition()
    {
        return m_Condition;
    }

    public void setCondition( Expression condition )
    {
        // value type 1 is boolean
        if (condition.getValueType() != AttributeType.BOOLEAN)
            throw new IllegalArgumentException( "Relationship rule expression must return a boolean value" );

        // Only boolean-valued conditions reach this line, so a rejected condition leaves any
        // earlier condition in place.
        m_Condition = condition;
    }

    @Override
    public void think( Session session, List instances )
    {
        // First we explore all the relationship possibilities

        RelationshipRegistry reg = session.getRelationships();

        // These sets collect targets that evaluated unknown or uncertain for at least one source;
        // the second loop uses them to derive reverse completeness per target.
        Set unknownTargets = new HashSet();
        Set uncertainTargets = new HashSet();

        for (Iterator si = m_Relationship.getSourceEntity().getEntityInstances( session ).iterator(); si.hasNext();)
        {
            EntityInstance source = (EntityInstance)si.next();

            // Null when no source scope id was set.
            EvaluationContext sourceCtx = sourceScopeId==null? null : new EvaluationContext( null, sourceScopeId, source );

            // Per-source completeness starts as TRUE only if the target entity is collected,
            // otherwise null (unknown). Any unknown result drops it to null for good, and an
            // uncertain result lowers TRUE to Uncertain. For example, with the target collected,
            // results TRUE, Uncertain, FALSE give Uncertain; a null anywhere gives null.
            Object completeness = session.isEntityCollected( m_Relationship.getTargetEntity() ) ? Boolean.TRUE : null;

            for (Iterator ti = m_Relationship.getTargetEntity().getEntityInstances( session ).iterator(); ti.hasNext();)
            {
                EntityInstance target = (EntityInstance)ti.next();

                // User may optionally omit the target scope id. In this case,
                // a context is the same as source context
                EvaluationContext targetCtx = targetScopeId==null ? sourceCtx : new EvaluationContext( sourceCtx, targetScopeId, target );

                Object result = m_Condition.evaluate( targetCtx, target );

                if (result == null)
                {
                    // Target is unknown, always explicitly remove
                    reg.removeTarget( m_Relationship, source, target );
                    unknownTargets.add(target);
                    // Once null, completeness stays null: the uncertain branch only lowers TRUE,
                    // so later pairs cannot raise it back.
                    completeness = null;
                }
                else
                {
                    // FALSE results are stored as well as TRUE and Uncertain; only unknown results
                    // are removed.
                    reg.setTarget( m_Relationship, source, target, result );

                    // Identity comparison against the shared Uncertain instance.
                    if (result == com.oracle.determinations.engine.Uncertain.INSTANCE)
                    {
                        uncertainTargets.add(target);
                        if (completeness == Boolean.TRUE)
                            completeness = com.oracle.determinations.engine.Uncertain.INSTANCE;
                    }
                }
            }

            // Set source completeness
            reg.setComplete( m_Relationship, source, completeness );
        }

        // Set the target completeness
        for (Iterator ti = m_Relationship.getTargetEntity().getEntityInstances( session ).iterator(); ti.hasNext();)
        {
            EntityInstance target = (EntityInstance)ti.next();

            // Unknown takes precedence over uncertain. A target unknown for one source and
            // uncertain for another gets null, and an uncollected source entity gives null for
            // every target.
            Object completeness;

            // Note, if target is unknown, always provide unknown

            if (!session.isEntityCollected( m_Relationship.getSourceEntity() )
             || unknownTargets.contains(target))
                completeness = null;

            else if (uncertainTargets.contains(target))
                completeness = com.oracle.determinations.engine.Uncertain.INSTANCE;

            else
                completeness = Boolean.TRUE;

            // Stored under the reverse relationship and keyed by target, which is the reverse
            // direction's source.
            reg.setComplete( m_ReverseRelationship, target, completeness );
        }

        // The session reads relationship values from the instances, so the results are copied there
        publishToInstances( session, reg, m_Relationship );
        publishToInstances( session, reg, m_ReverseRelationship );

        // Propogate the ripples to relating attributes thru index->rule dependencies
        reg.processDirtyRelationship( m_Relationship );
        reg.processDirtyRelationship( m_ReverseRelationship );
    }

    /**
     * Per-instance thinking does nothing; all evaluation happens in the session-wide think, which
     * covers every source and target instance together.
     */
    @Override
    protected void think( EntityInstance instance )
    {
    }

    /**
     * Sets each source instance's value of the relationship from the registry's targets and
     * completeness, where it differs from the value the instance holds.
     */
    private static void publishToInstances( Session session, RelationshipRegistry reg, Relationship rel )
    {
        Entity target = rel.getTargetEntity();
        for (EntityInstance source : session.getEntityInstances( rel.getSourceEntity() ))
        {
            // Slots are indexed by instance identifier and sized to the largest target id plus
            // one. Slots for instances without a registry entry keep the array default of 0.
            // Example: a largest id of 4 gives 5 slots, and a target with id 2 writes slot 2.
            byte[] targets = new byte[session.getMaximumEntityInstanceId( target ) + 1];
            for (RelationshipTarget t : reg.getTargets( rel, source ))
            {
                targets[t.instance.getIdentifier()] = EntityInstanceSet.isTargetToEnum( t.isTarget );
            }
            EntityInstanceSet value = new EntityInstanceSet( session, target, targets, reg.isComplete( rel, source ) );
            // The instance is updated only when the rebuilt value differs from the one it already
            // holds.
            if (!value.isEquivalent( source.getRelationshipValue( rel ) ))
            {
                source.setRelationship( rel, value );
            }
        }
    }

    private boolean verifyTargetCollected( EntityInstance source, boolean reverse )
    {
        Entity targetEntity;
        if (reverse)
        {
            targetEntity = m_ReverseRelationship.getTargetEntity();
            if (targetEntity.isGlobal())
                return true;

            if (source.getSession().isEntityCollected(targetEntity))
                return true;
        }
        else
        {
            targetEntity = m_Relationship.getTargetEntity();
            if (targetEntity.isGlobal())
                return true;

            if (source.getSession().isEntityCollected(targetEntity))
                return true;
        }

        return false;
    }

    @Override
    public String toString()
    {
        return "RelationshipRule { " +
               "Entity = " + m_Entity + " ; " +
               "relationship = " + m_Relationship + " ; " +
               "reverseRelationship = " + m_ReverseRelationship + " ; " +
               "condition = " + m_Condition + " }";
    }
}

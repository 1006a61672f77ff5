package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.eval.Relevance;
import com.oracle.determinations.engine.local.eval.SliceEvaluator;
import com.oracle.determinations.engine.local.temporal.ChangePointDate;
import com.oracle.determinations.engine.local.temporal.TemporalEvaluation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the instances related to each entity instance.
 */
final class RelationshipRegistry
    implements Serializable
{
    /**
     * Storage for the information about relationships. Each instance of the containing class
     * is associated with a specific session
     */
    private static final class EntityInstanceRelationships
        implements Serializable
    {
        /**
         * An array indexed by relationship. Each member is a list of
         * RelationshipTarget objects indicating those entity instances
         * which are related to the containing entity instance.
         */
        public List[] m_Targets;

        /**
         * An array indexed by relationship. Each member is the completeness state of the
         * relationship for this entity instance.
         */
        public Object[] m_Completeness;
        
        /**
         * An array indexed by relationship. Each member is a flag indicating whether the value of
         * the relationship for this entity instance has been set by a user.
         */
        public boolean[] m_UserSet;

        /**
         * An array indexed by relationship. Each member is a flag indicating whether the relationship
         * is dirty for this entity instance.
         */
        public boolean[] m_Dirty;

        public EntityInstanceRelationships(Entity entity)
        {
            // All four arrays share one index space, the relationship's slot within this entity.
            m_Targets = new List[entity.getRelationshipCount()];
            m_Completeness = new Object[entity.getRelationshipCount()];
            m_UserSet = new boolean[entity.getRelationshipCount()];
            m_Dirty = new boolean[entity.getRelationshipCount()];
        }
    }
    
    private static final long serialVersionUID = -3688500785180895790L;

    // If this flag is true then the completeness of the reverse relationship is also taken into account
    // when determining whether an instance is a target
    private static final boolean ENABLE_REVERSE_CHECK = true;
    
    // The session for which the registry keeps track of instance relationships
    protected LocalSession m_Session;
    
    // A map from entity instances to the instances related to those entity instances
    private Map m_Registry;
    
    // A flag per relationship, indicating those relationships which have been dirty since the last time they
    // were checked.
    private boolean[] m_DirtyRelationships;
    
    // A flag per relationship, indicating those relationships whose reverse completeness must be
    // recalculated.
    private boolean[] m_RelationshipsForCompletion;

    // Creates a new registry for the given session
    protected RelationshipRegistry(LocalSession session)
    {
        m_Session = session;
        m_Registry = new HashMap();
        // Global arrays are indexed by getSlot across the whole rulebase. The per-instance arrays
        // are indexed by getSlotInEntity.
        m_DirtyRelationships = new boolean[session.getRulebase().getRelationshipCount()];
        m_RelationshipsForCompletion = new boolean[session.getRulebase().getRelationshipCount()];
    }

    private EntityInstanceRelationships getEntityInstanceInfo(LocalEntityInstance entityInstance)
    {
        // Every read path goes through here, so merely querying an instance adds an entry for it.
        // The map therefore holds every instance ever asked about, not just related ones.
        EntityInstanceRelationships relationships = (EntityInstanceRelationships)m_Registry.get(entityInstance);
        if (relationships == null)
        {
            relationships = new EntityInstanceRelationships(entityInstance.getEntity());
            m_Registry.put(entityInstance, relationships);
        }
        return relationships;
    }
    
    // The targets of one side of a relationship are stored in a list ordered by instance identifier, using a binary
    // search to speed access.  findTarget finds the index of the insertion point for the specified entity instance
    // within the given list.  If the specified instance is already present in the list then findTarget returns the
    // index of that instance.
    private int findTarget(List targets, LocalEntityInstance entityInstance)
    {
        int min = 0;
        int max = targets.size();
        while (min < max)
        {
            // Requires the list to be sorted by ascending identifier and matches by reference, not
            // by identifier. For identifiers [2, 5, 9] and a search for 7: centre 1 (5) moves min
            // to 2, centre 2 (9) moves max to 2, so 7 would be inserted at index 2. An instance
            // sharing an identifier with a different entry is steered to the right.
            int centre = (min + max) / 2;
            RelationshipTarget target = (RelationshipTarget)targets.get(centre);
            if (target.instance == entityInstance)
                return centre;
            if (entityInstance.getIdentifier() < target.instance.getIdentifier())
                max = centre;
            else
                min = centre + 1;
        }
        return min;
    }
    
    private RelationshipTarget findTarget
        (EntityInstanceRelationships
        relationships,
        LocalRelationship relationship,
        LocalEntityInstance targetInstance)
    {
        List targets = relationships.m_Targets[relationship.getSlotInEntity()];
        if (targets == null)
            return null;

        int position = findTarget(targets, targetInstance);
        // The position may equal the size when the instance sorts after every entry.
        if (position >= targets.size())
            return null;
        
        RelationshipTarget target = (RelationshipTarget)targets.get(position);
        if (target.instance != targetInstance)
            return null;
        
        return target;
    }
    
    // Updates the target relationship for one side of a relationship.
    private void setTargetOneWay(LocalRelationship rel, LocalEntityInstance sourceInstance,
                                 LocalEntityInstance targetInstance, Object isTarget)
    {
        EntityInstanceRelationships relationships = getEntityInstanceInfo(sourceInstance);
        
        // The targets of one side of a relationship are stored in a list ordered by instance identifier, using a binary
        // search to speed access.  findTarget finds the index of the insertion point for the specified entity instance
        // within the list.  If the specified instance is already present in the list then findTarget returns the index
        // of that instance.

        List targets = relationships.m_Targets[rel.getSlotInEntity()];
        // Lists are created lazily, so a null slot means no targets have ever been registered.
        if (targets == null)
        {
            targets = new ArrayList();
            relationships.m_Targets[rel.getSlotInEntity()] = targets;
        }
        
        int position = findTarget(targets, targetInstance);
        // Track whether anything genuinely changed.  Setting value to something that it already has results in no change
        boolean changed = false;
        if (position < targets.size() && ((RelationshipTarget)targets.get(position)).instance == targetInstance)
        {
            RelationshipTarget existing = (RelationshipTarget)targets.get(position);
            // This is a reference comparison, so an equal value held in a different object still
            // counts as a change and dirties the relationship.
            if (existing.isTarget != isTarget)
            {
                // The entry is replaced rather than modified, so lists previously handed out by
                // getPossibleTargets keep the old value.
                targets.set(position, new RelationshipTarget(targetInstance, isTarget));
                changed = true;
            }
        }
        else
        {
            // If the targetInstance is not currently in the list, insert it
            targets.add(position, new RelationshipTarget(targetInstance, isTarget));
            changed = true;
        }
        // If a change occurred then mark the relationship dirty and inform the Engine that something has occurred
        if (changed) {
            relationships.m_Dirty[rel.getSlotInEntity()] = true;
            m_DirtyRelationships[rel.getSlot()] = true;
            // The session is told only on a real change, so unchanged writes do not trigger
            // re-evaluation.
            m_Session.hintRelationshipChanged();
        }
    }
    
    // Removes a target from one side of a relationship.
    private void removeTargetOneWay(LocalRelationship rel, LocalEntityInstance sourceInstance,
                                    LocalEntityInstance targetInstance)
    {
        EntityInstanceRelationships relationships = getEntityInstanceInfo(sourceInstance);
        
        // The targets of one side of a relationship are stored in a list ordered by instance identifier, using a binary
        // search to speed access.  findTarget finds the index of the insertion point for the specified entity instance
        // within the list.  If the specified instance is already present in the list then findTarget returns the index
        // of that instance.

        List targets = relationships.m_Targets[rel.getSlotInEntity()];
        if (targets == null)
            return;
        int position = findTarget(targets, targetInstance);
        if (position < targets.size() && ((RelationshipTarget)targets.get(position)).instance == targetInstance)
        {
            targets.remove(position);
            relationships.m_Dirty[rel.getSlotInEntity()] = true;
            m_DirtyRelationships[rel.getSlot()] = true;
            m_Session.hintRelationshipChanged();
        }
    }
    
    // Determines whether targetInstance is a target of rel for sourceInstance.  If checkReverse is true then
    // the completeness of the reverse relationship for targetInstance is also taken into account.
    private Object isTarget(LocalRelationship rel, LocalEntityInstance sourceInstance,
                            LocalEntityInstance targetInstance, boolean checkReverse)
    {
        EntityInstanceRelationships
            relationships = getEntityInstanceInfo(sourceInstance);
        
        // For a target relationship we must combine three pieces of information:
        // 1. Is the target a known target for the relationship?
        // 2. Are targets known to be complete for this entity instance + rel pair?
        // 3. Are targets known to be complete for the reverse relationship of the target entity instance?
        RelationshipTarget target = findTarget(relationships, rel, targetInstance);
        // Unknown (null) when the instance has no registered entry.
        Object registeredValue = target == null ? null : target.isTarget;

        // Checking for completeness is easy and uses data in the source entity instance:
        Object forwardCompleteness = relationships.m_Completeness[rel.getSlotInEntity()];
        
        Object reverseCompleteness;
        // If checkReverse is true then we also take into account the completeness of the
        // reverse direction of this relationship for the target instance.
        if (checkReverse && ENABLE_REVERSE_CHECK)
        {
            // The symmetric relationship is evaluated from the target's side, so its slot indexes
            // the target's arrays.
            reverseCompleteness = isComplete((LocalRelationship)rel.getSymmetricRelationship(), targetInstance);
        }
        else
        {
            reverseCompleteness = null;
        }

        // Combine the registeredValue, forwardCompleteness, and reverseCompleteness to determine whether
        // targetInstance is a target of rel
        return TemporalEvaluation.evaluateWithSlices
            (new Object[]
            { registeredValue, forwardCompleteness, reverseCompleteness },
            IsTargetEvaluator.INSTANCE);
    }
    
    /**
     * Implements the combination function for three values implying whether the given
     * instance is a target of the relationship.
     */
    private static class IsTargetEvaluator
        implements SliceEvaluator
    {
        public static final IsTargetEvaluator INSTANCE = new IsTargetEvaluator();
        
        /**
         * Combines the registered value, the forward completeness and the reverse completeness
         * of a target to a single temporal result.
         *
         * A registered boolean or uncertain value is returned as is.  Otherwise, if either
         * completeness is true then false is returned, else unknown is returned.
         */
        public Object evaluateSlice(LocalEntityInstance instance, ChangePointDate startDate,
                                    ChangePointDate endDate, Object[] params, Relevance[] relevance)
        {
            // If the forward relationship indicates that this is a target then return that
            if ((params[0] instanceof Boolean) || params[0] == Uncertain.INSTANCE)
                return params[0];

            // If the forward or reverse relationship is complete then false is returned because the
            // forward relationship indicated that this was not a target of the relationship.
            if ((params[1] == Boolean.TRUE) || (params[2] == Boolean.TRUE))
                return Boolean.FALSE;

            // Otherwise unknown is returned.
            return null;
        }
    }
    
    /**
     * Removes any current targets for the relationship rel of the specified source instance.
     */
    public void clearTargets
        (LocalRelationship rel, LocalEntityInstance source)
    {
        EntityInstanceRelationships relationships = getEntityInstanceInfo(source);

        LocalRelationship symmetricRelationship = (LocalRelationship)rel.getSymmetricRelationship();

        List targetsList = relationships.m_Targets[rel.getSlotInEntity()];
        if (targetsList != null && targetsList.size() > 0)
        {
            for (Iterator oldTargetIter = targetsList.iterator(); oldTargetIter.hasNext();)
            {
                RelationshipTarget oldTarget = (RelationshipTarget)oldTargetIter.next();
                // The back-reference on each old target is removed before this list is cleared,
                // because the loop needs the list to find them.
                removeTargetOneWay(symmetricRelationship, oldTarget.instance, source);
            }
            targetsList.clear();
            relationships.m_Dirty[rel.getSlotInEntity()] = true;
            m_DirtyRelationships[rel.getSlot()] = true;
        }
    }
    
    /**
     * Updates the target relationship.  Because hypothetical entity instances cannot
     * be involved in a relationship an IllegalArgumentException is thrown if either
     * this or the target entity instances are hypothetical.
     */
    public void setTarget
        (LocalRelationship rel,
         LocalEntityInstance sourceInstance,
         LocalEntityInstance targetInstance,
         Object isTarget)
    {
        if (sourceInstance.isHypothetical() || targetInstance.isHypothetical())
            throw new IllegalArgumentException("hypothetical entity instances cannot participate in a relationship");

        setTargetOneWay(rel, sourceInstance, targetInstance, isTarget);
        // Both sides receive the same value, so the relationship stays symmetric. A hypothetical
        // instance is rejected before either side changes.
        setTargetOneWay((LocalRelationship)rel.getSymmetricRelationship(), targetInstance, sourceInstance, isTarget);
    }
    
    /**
     * Removes the relationship, wherein the two entity instances are related together by rel.
     */
    public void removeTarget
        (LocalRelationship rel,
         LocalEntityInstance sourceInstance,
         LocalEntityInstance targetInstance)
    {
        // Removing from both sides keeps the pair symmetric. Each side is a no-op if the entry is
        // missing.
        removeTargetOneWay(rel, sourceInstance, targetInstance);
        removeTargetOneWay((LocalRelationship)rel.getSymmetricRelationship(), targetInstance, sourceInstance);
    }
    
    /**
     * Sets the given completeness within a relationship for the entity instance.
     * Returns true if the completeness changed.
     */
    public boolean setComplete
        (LocalRelationship rel,
         LocalEntityInstance source,
         Object isComplete)
    {
        // Identity checks: FALSE and any other object are rejected. Completeness is TRUE, unknown
        // (null) or uncertain only.
        if (isComplete != Boolean.TRUE && isComplete != null &&
            isComplete != Uncertain.INSTANCE)
            throw new IllegalArgumentException("completeness can only be true, unknown or uncertain");
        
        EntityInstanceRelationships relationships = getEntityInstanceInfo(source);
        // Unchanged values return early without dirtying. The comparison is by reference.
        if (relationships.m_Completeness[rel.getSlotInEntity()] == isComplete)
            return false;

        relationships.m_Completeness[rel.getSlotInEntity()] = isComplete;
        relationships.m_Dirty[rel.getSlotInEntity()] = true;
        m_DirtyRelationships[rel.getSlot()] = true;
        
        return true;
    }
    
    /**
     * Returns TRUE, FALSE, uncertain or null depending on whether targetInstance is a member of
     * instance's relationship collection, for the relationship rel.
     */
    public Object isTarget
        (LocalRelationship rel,
         LocalEntityInstance sourceInstance,
         LocalEntityInstance targetInstance)
    {
        return isTarget(rel, sourceInstance, targetInstance, true);
    }
    
    /**
     * Returns true if the given entity instance's member of the relationship
     * rel has been set by the user.
     */
    public boolean isUserSet
        (LocalRelationship rel,
         LocalEntityInstance source)
    {
        EntityInstanceRelationships relationships = getEntityInstanceInfo(source);
        return relationships.m_UserSet[rel.getSlotInEntity()];
    }

    /**
     * Returns the completeness of the set of entity instances related by the relationship rel.
     * rel should always be the relationship associated with source's entity.
     */
    public Object isComplete
        (LocalRelationship rel,
         LocalEntityInstance source)
    {
        EntityInstanceRelationships relationships = getEntityInstanceInfo(source);
        return relationships.m_Completeness[rel.getSlotInEntity()];
    }

    /**
     * Returns an unmodifiable list of the registered targets of rel for source.
     */
    public List getTargets
        (LocalRelationship rel, LocalEntityInstance source)
    {
        // Guards the slot lookup, since getSlotInEntity is only meaningful for the source entity's
        // own arrays.
        if (source.getEntity() != rel.getSourceEntity())
            throw new IllegalArgumentException("Internal error: Wrong entity for relationship");
        
        EntityInstanceRelationships relationships = getEntityInstanceInfo(source);
        List targets = relationships.m_Targets[rel.getSlotInEntity()];
        if (targets == null)
            return Collections.EMPTY_LIST;
        // A read-only view of the internal list, so later changes to the registry show through it.
        return Collections.unmodifiableList(targets);
    }
    
    /**
     * Returns the possible targets of a relationship for the given source instance,
     * both registered and derived from the completeness of the relationship.
     *
     * @param rel The relationship for which targets are sought
     * @param source The source instance of rel.
     * @param includeNotTargets true if all possible targets should be returned.
     *   false if targets known to be false should be left out
     */
    protected List getPossibleTargets(LocalRelationship rel, LocalEntityInstance source, boolean includeNotTargets)
    {
        EntityInstanceRelationships relationships = getEntityInstanceInfo(source);

        List result = new ArrayList();
        List registeredTargets = getTargets(rel, source);
        
        // We start by including in the results any targets which are registered in the relationship
        for (int i = 0; i < registeredTargets.size(); i++)
        {
            RelationshipTarget target = (RelationshipTarget)registeredTargets.get(i);
            // Registered targets come first, in identifier order. Known not-targets are dropped
            // unless requested.
            if (!Boolean.FALSE.equals(target.isTarget) || includeNotTargets)
                result.add(target);
        }

        Object isForwardComplete = relationships.m_Completeness[rel.getSlotInEntity()];
        // Forward completeness TRUE means no unregistered or hypothetical instance can be a
        // target. When not-targets are wanted, processing continues so that they are listed as
        // FALSE.
        if (Boolean.TRUE.equals(isForwardComplete) && !includeNotTargets)
            return result;

        // For containment relationships in the primary direction the unregistered instances of the target
        // entity are not considered
        if (!rel.isContainmentRelationship() || !rel.isPrimaryDirection())
        {
            int registeredIndex = 0;
            // Consider all instances of the target entity which were not registered.
            List allInstances = rel.getTargetEntity().getEntityInstances(m_Session);
            LocalRelationship revRel = (LocalRelationship)rel.getSymmetricRelationship();
            for (int allInstanceIndex = 0; allInstanceIndex < allInstances.size(); allInstanceIndex++)
            {
                LocalEntityInstance targetInst = (LocalEntityInstance)allInstances.get(allInstanceIndex);
                // Skip the instance if it is already registered.  It was added to the results above
                if (registeredIndex < registeredTargets.size() &&
                    ((RelationshipTarget)registeredTargets.get(registeredIndex)).instance == targetInst)
                {
                    ++registeredIndex;
                }
                else
                {
                    // Otherwise identify if it should be added to the results or not.
                    // If either the forward or reverse relationship is complete then it is not a target.
                    Object isRevComplete = isComplete(revRel, targetInst);
                    // If either completeness is unknown the result is unknown; if both are uncertain or mixed
                    // with uncertain the result is uncertain.
                    Object isTarget = TemporalEvaluation.evaluateWithSlices
                        (new Object[] { isForwardComplete, isRevComplete }, PossibleTargetEvaluator.INSTANCE);

                    // A reference comparison against the FALSE constant: a temporal result that is
                    // false in only some periods is still included.
                    if (isTarget != Boolean.FALSE || includeNotTargets)
                        result.add(new RelationshipTarget(targetInst, isTarget));
                }
            }
        }
        
        // With forward completeness TRUE, the hypothetical instance is never listed, even when
        // not-targets are requested.
        if (!Boolean.TRUE.equals(isForwardComplete))
        {
            Object isHypotheticalTarget;
            // For containment relationships in the primary direction the hypothetical instance is a target
            // unless the relationship is complete; otherwise it is not a target once the target entity is collected.
            if (rel.isContainmentRelationship() && rel.isPrimaryDirection())
            {
                // Example: forward completeness unknown gives unknown, and uncertain gives
                // uncertain. Slices where completeness is TRUE give FALSE.
                isHypotheticalTarget =
                    TemporalEvaluation.evaluateWithSlices(new Object[] { isForwardComplete }, NotEvaluator.INSTANCE);
            }
            else
            {
                // Once the target entity is collected, no further instance can appear, so the
                // hypothetical instance is not a target. Before that it is unknown.
                isHypotheticalTarget = m_Session.isEntityCollected(rel.getTargetEntity()) ? Boolean.FALSE : null;
            }

            if (!Boolean.FALSE.equals(isHypotheticalTarget))
            {
                LocalEntityInstance hypotheticalInst = (LocalEntityInstance)m_Session.getHypotheticalEntityInstance(rel.getTargetEntity());
                // The hypothetical instance is always appended last, after all real instances.
                result.add(new RelationshipTarget(hypotheticalInst, isHypotheticalTarget));
            }
        }

        return result;
    }

    /**
     * Returns the set of instances which are possible targets of the relationship for any member of
     * sources.
     */
    protected Set getAllPossibleTargetInstances(LocalRelationship relationship, Set sources)
    {

        // Obtain the set of entities related to the relationship
        Set targets = new HashSet();
        for (Iterator sourceIter = sources.iterator(); sourceIter.hasNext();)
        {
            LocalEntityInstance source = (LocalEntityInstance)sourceIter.next();
            // For each possible target of the relationship from source, add it to the result
            for (Iterator targetIter = getPossibleTargets(relationship, source, false).iterator(); targetIter.hasNext();)
            {
                RelationshipTarget target = (RelationshipTarget)targetIter.next();
                // Only instances are collected, so the same instance reached from several sources
                // appears once.
                targets.add(target.instance);
            }
        }
        return targets;
    }
    
    /**
     * Implements the behaviour for identifying whether an unregistered instance is a possible
     * target of a relationship, given the forward and reverse completeness.
     *
     * If either completeness is TRUE then FALSE is returned.
     * If either completeness is unknown then unknown is returned.
     * Otherwise, if either completeness is uncertain then uncertain is returned;
     * any other value is illegal.
     */
    private static final class PossibleTargetEvaluator
        implements SliceEvaluator
    {
        public static final PossibleTargetEvaluator INSTANCE = new PossibleTargetEvaluator();
    
        public Object evaluateSlice(LocalEntityInstance instance, ChangePointDate startDate,
                                    ChangePointDate endDate, Object[] params, Relevance[] relevance)
        {
            // Example: (TRUE, null) gives FALSE, (null, uncertain) gives unknown, and (uncertain,
            // uncertain) gives uncertain. FALSE is only rejected when both values are non-null.
            if (Boolean.TRUE.equals(params[0]) || Boolean.TRUE.equals(params[1]))
                return Boolean.FALSE;
            
            if (params[0] != null && params[1] != null)
            {
                if (params[0] == Uncertain.INSTANCE || params[1] == Uncertain.INSTANCE)
                    return Uncertain.INSTANCE;
                
                throw new IllegalArgumentException("illegal value found for completeness of a relationship");
            }
            return null;
        }
    }
    
    /**
     * Negates boolean values and passes any other value through unchanged.
     */
    private static final class NotEvaluator
        implements SliceEvaluator
    {
        public static final NotEvaluator INSTANCE = new NotEvaluator();
            
        public Object evaluateSlice(LocalEntityInstance instance, ChangePointDate startDate,
                                    ChangePointDate endDate, Object[] params, Relevance[] relevance)
        {
            // Unknown and uncertain pass through, so negating an undecided completeness stays
            // undecided.
            if (params[0] instanceof Boolean)
                return !(Boolean)params[0];
            return params[0];
        }
    }

    /**
     * For relationships marked for completion or dirty, recalculates the completeness of the
     * reverse relationship for instances which were not set by the user.  The reverse is complete
     * if the source entity is collected and every source instance was set by the user as complete.
     * 
     * For single source relationships, the reverse is also complete if a single true target is
     * registered; more than one true target is an error.
     */
    public void completeReverseRelationships()
    {
        // Iterate over all relationships
        for (Iterator relIter = m_Session.getRulebase().getRelationships().iterator(); relIter.hasNext();)
        {
            LocalRelationship rel = (LocalRelationship)relIter.next();
            
            // Ignore inferred relationships and the secondary direction of containment relationships
            boolean allowAutoCompletion = true;
            // Inferred relationships and the secondary containment direction never have their
            // reverse completeness derived here.
            if (rel.isInferred() || (rel.isContainmentRelationship() && !rel.isPrimaryDirection()))
                allowAutoCompletion = false;
            
            // For each relationship which has been marked for completion or is dirty, recalculate the
            // completeness of the reverse relationship
            if (allowAutoCompletion && (m_RelationshipsForCompletion[rel.getSlot()] || m_DirtyRelationships[rel.getSlot()]))
            {
                LocalRelationship revRel = (LocalRelationship)rel.getSymmetricRelationship();
                    
                // Only the completion flag is cleared here. The dirty flag is left for
                // processDirtyRelationship, which needs it to dirty the affected rules.
                m_RelationshipsForCompletion[rel.getSlot()] = false;
                boolean sourceAllKnown = m_Session.isEntityCollected(rel.getSourceEntity());

                // This is treated as a false unless ALL entity instances have been set
                if (sourceAllKnown)
                {
                    for (Iterator sourceIter = rel.getSourceEntity().getEntityInstances(m_Session).iterator(); sourceIter.hasNext();)
                    {
                        LocalEntityInstance sourceInst = (LocalEntityInstance)sourceIter.next();
                        // Every source instance must be both user set and TRUE complete. One
                        // instance that is only automatically complete makes the reverse unknown
                        // for all targets.
                        if (!isUserSet(rel, sourceInst) || !Boolean.TRUE.equals(isComplete(rel, sourceInst)))
                            sourceAllKnown = false;
                    }
                }
                    
                for (Iterator targetIter = rel.getTargetEntity().getEntityInstances(m_Session).iterator(); targetIter.hasNext();)
                {
                    LocalEntityInstance targetInst = (LocalEntityInstance)targetIter.next();
                    // Don't touch it if it was set by the user
                    if (isUserSet(revRel, targetInst))
                        continue;

                    boolean reverseComplete = sourceAllKnown;

                    // For single source relationships, if there is a true target, then the reverse is complete
                    if (rel.getRelationshipType().isSingleSource())
                    {
                        boolean singleTarget = false;
                        // At most one of the registered targets may be known to be true
                        for (Iterator possibleTargetsIter = getTargets(revRel, targetInst).iterator(); possibleTargetsIter.hasNext();)
                        {
                            RelationshipTarget relTarget = (RelationshipTarget)possibleTargetsIter.next();
                            if (Boolean.TRUE.equals(relTarget.isTarget))
                            {
                                // A second TRUE target throws. Targets visited earlier in this
                                // loop keep the completeness already written for them.
                                if (singleTarget)
                                {
                                    throw new IllegalArgumentException("Multiple targets found for relationship " + revRel.getName() +
                                                                       ", for entity instance " + targetInst.getName());
                                }
                                else
                                {
                                    reverseComplete = true;
                                    singleTarget = true;
                                }
                            }
                        }
                    }

                    // Writes only TRUE or unknown, so an uncertain completeness on an instance
                    // that is not user set is overwritten. setComplete dirties revRel, which may
                    // be processed again later in this same pass.
                    setComplete(revRel, targetInst, reverseComplete ? Boolean.TRUE : null);
                }
            }
        }
    }
    
    /**
     * Makes relationship rel clean in the registry, and dirties the rules affected by
     * the source instances whose relationship was dirty.
     */
    public void processDirtyRelationship(LocalRelationship rel)
    {
        // The global flag is checked first, so a relationship with no recorded change costs no
        // instance scan.
        if (!m_DirtyRelationships[rel.getSlot()])
            return;

        // The global flag is cleared before the scan. Any flags set while the affected rules are
        // dirtied are kept for the next round.
        m_DirtyRelationships[rel.getSlot()] = false;
        
        // Collect the source instances for which the relationship is dirty
        Set changedInstances = new HashSet();
        for (Iterator instanceIter = rel.getSourceEntity().getEntityInstances(m_Session).iterator(); instanceIter.hasNext();)
        {
            LocalEntityInstance instance = (LocalEntityInstance)instanceIter.next();
            
            // Uses the map directly rather than getEntityInstanceInfo, so processing does not
            // create entries. Instances that are not returned by getEntityInstances keep their
            // per-instance dirty flag.
            EntityInstanceRelationships relationships = (EntityInstanceRelationships)m_Registry.get(instance);
            if (relationships != null && relationships.m_Dirty[rel.getSlotInEntity()])
            {
                relationships.m_Dirty[rel.getSlotInEntity()] = false;
                changedInstances.add(instance);
            }
        }

        // Called even when no instance is dirty, with an empty set.
        rel.dirtyAffectedRules(changedInstances);
    }
    
    /**
     * Processes all dirty relationships.
     */
    public void processAllDirtyRelationships()
    {
        for (Iterator relIter = m_Session.getRulebase().getRelationships().iterator(); relIter.hasNext();)
        {
            LocalRelationship rel = (LocalRelationship)relIter.next();
            processDirtyRelationship(rel);
        }
    }
    
    /**
     * Marks the member of rel for source as user set
     */
    public void setUserSet
        (LocalRelationship rel,
         LocalEntityInstance source,
         boolean isUserSet)
    {
        getEntityInstanceInfo(source).m_UserSet[rel.getSlotInEntity()] = isUserSet;
    }
    
    public void setRelationship
        (LocalRelationship rel,
         LocalEntityInstance source,
         List targets,
         List notTargets,
         Object isComplete)
    {
        EntityInstanceRelationships relationships = getEntityInstanceInfo(source);
        LocalRelationship revRel = (LocalRelationship)rel.getSymmetricRelationship();
        
        // Any non-null argument makes this a user setting. All three null reverts the member to
        // automatic.
        boolean userSet = isComplete != null || targets != null || notTargets != null;
        
        // If we're going to push this back to automatic then we want to remove any instances which
        // have not been set by the user
        if (!userSet)
        {
            List oldTargets = relationships.m_Targets[rel.getSlotInEntity()];
            if (oldTargets != null)
            {
                for (int i = 0; i < oldTargets.size();)
                {
                    RelationshipTarget oldTarget = (RelationshipTarget)oldTargets.get(i);
                    if (!isUserSet(revRel, oldTarget.instance))
                    {
                        removeTargetOneWay(revRel, oldTarget.instance, source);
                        oldTargets.remove(i);
                        relationships.m_Dirty[rel.getSlotInEntity()] = true;
                        m_DirtyRelationships[rel.getSlot()] = true;
                    }
                    else
                    i++;
                }
            }
            
            // Both directions are flagged so that completeReverseRelationships recomputes their
            // automatic completeness now that this side is no longer user set.
            m_RelationshipsForCompletion[revRel.getSlot()] = true;
            m_RelationshipsForCompletion[rel.getSlot()] = true;
        }
        else
        {
            // If a relationship is single target then it can have at most a single target.
            // Ensure that the length of targets (if it is not null) is at most 1.
            if (rel.isSingleTarget() && targets != null && targets.size() > 1)
                throw new IllegalArgumentException("Unable to set " + rel.getRelationshipType().getName() +
                                                   " relationship " + rel.getName() + " to have multiple targets");

            Set processedTargets = new HashSet();

            // First we must make sure the settings which we're about to make are possible
            if (targets != null)
            {
                for (int i = 0; i < targets.size(); i++)
                {
                    LocalEntityInstance target = (LocalEntityInstance)targets.get(i);
                    processedTargets.add(target);

                    // If their target must be set to this instance
                    if (!isCompatible(rel, source, target, Boolean.TRUE))
                    {
                        throw new IllegalArgumentException("Incompatible reverse relationship.  " + source.getName() +
                                                           " cannot have " + target.getName() + " as a member of relationship " +
                                                           rel.getName() + " because a reverse relationship contradicts this.");
                    }
                }
            }
            if (notTargets != null)
            {
                for (int i = 0; i < notTargets.size(); i++)
                {
                    LocalEntityInstance notTarget = (LocalEntityInstance)notTargets.get(i);
                    processedTargets.add(notTarget);

                    // If their target must be set to this instance
                    if (!isCompatible(rel, source, notTarget, Boolean.FALSE))
                    {
                        throw new IllegalArgumentException("Incompatible reverse relationship.  " + source.getName() +
                                                           " must have " + notTarget.getName() + " as a member of relationship " +
                                                           rel.getName() + " because the reverse relationship requires this.");
                    }
                }
            }

            // Secondly, if we're going to make the member completely false then ensure that this doesn't contradict any
            // other information.
            if (isComplete == Boolean.TRUE)
            {
                // ensure that if it was known to be true, it will be in the new settings
                // or that the reverse link mandates that it can never be true
                List oldTargets = relationships.m_Targets[rel.getSlotInEntity()];
                if (oldTargets != null)
                {
                    for (int i = 0; i < oldTargets.size(); i++)
                    {
                        RelationshipTarget oldTarget = (RelationshipTarget)oldTargets.get(i);
                        if (!processedTargets.contains(oldTarget.instance) &&
                            !isCompatible(rel, source, oldTarget.instance, Boolean.FALSE))
                        {
                            throw new IllegalArgumentException("Incompatible reverse relationship.  " + source.getName() +
                                                               " must have " + oldTarget.instance.getName() + " as a member of relationship " +
                                                               rel.getName() + " because the reverse relationship requires this.");
                        }
                    }
                }
            }
            // Clear the currently set targets before setting the new ones
            clearTargets(rel, source);

            if (targets != null)
            {
                for (Iterator trueTargetIter = targets.iterator(); trueTargetIter.hasNext();)
                {
                    LocalEntityInstance newTargetInstance = (LocalEntityInstance)trueTargetIter.next();
                    setTarget(rel, source, newTargetInstance, Boolean.TRUE);
                }
            }
            
            // Not-targets are applied after targets, so an instance listed in both ends up as
            // FALSE.
            if (notTargets != null)
            {
                for (Iterator falseTargetIter = notTargets.iterator(); falseTargetIter.hasNext();)
                {
                    LocalEntityInstance newTargetInstance = (LocalEntityInstance)falseTargetIter.next();
                    setTarget(rel, source, newTargetInstance, Boolean.FALSE);
                }
            }
        }

        // Completeness is written after the targets, and userSet last, which records the caller's
        // intent.
        setComplete(rel, source, isComplete);
        relationships.m_UserSet[rel.getSlotInEntity()] = userSet;
    }
    
    /**
     * Checks whether setting target to isATarget for relationship rel on source is
     * compatible with a user-set value of the reverse relationship.
     */
    private boolean isCompatible
        (LocalRelationship rel,
         LocalEntityInstance source,
         LocalEntityInstance target,
         Object isATarget)
    {
        LocalRelationship revRel = (LocalRelationship)rel.getSymmetricRelationship();
            
        // First check that it's compatible with any previously set user-set value.
        if (!isUserSet(revRel, target))
            return true;
        
        // Reverse completeness is not consulted, so the check uses only the target's own
        // registered value and forward completeness.
        Object revIsTarget = isTarget(revRel, target, source, false);
        // With a null request, the reverse must also be unknown. Otherwise equals is used, so an
        // uncertain reverse matches neither TRUE nor FALSE.
        if (isATarget == null)
            return revIsTarget == null;
        
        return isATarget.equals(revIsTarget);
    }
    
    /**
     * Removes the relationships for the instance.
     *
     * Returns true if it was removed.
     */
    protected boolean removeEntityInstance
        (LocalEntityInstance instance)
    {
        LocalRulebase rb = (LocalRulebase)m_Session.getRulebase();
        
        // For all relationships, clear any target information for that instance
        for (Iterator relIter = instance.getEntity().getRelationships().iterator(); relIter.hasNext();)
        {
            LocalRelationship rel = (LocalRelationship)relIter.next();
            // Removes this instance from every related instance's lists. Its own entry stays in
            // the registry with empty lists.
            clearTargets(rel, instance); 
        }
        return true;
    }
    
    /**
     * Marks a relationship as requiring completion of the reverse direction when
     * the next inferred relationships are processed
     */
    protected void markForCompletion
        (LocalRelationship rel)
    {
        m_RelationshipsForCompletion[rel.getSlot()] = true;
    }
    
    /**
     * Marks the relationship as dirty for every registered instance of the source entity
     * whose completeness is not known to be true
     */
    protected void markDirtyForAllSourcesWhereUnknown
        (LocalRelationship rel)
    {
        // The global flag is set even when no source entry ends up dirtied.
        m_DirtyRelationships[rel.getSlot()] = true;
        for (Iterator instanceIter = rel.getSourceEntity().getEntityInstances(m_Session).iterator(); instanceIter.hasNext();)
        {
            LocalEntityInstance source = (LocalEntityInstance)instanceIter.next();
            
            // Sources known to be TRUE complete are skipped, since they cannot gain new targets.
            if (Boolean.TRUE == isComplete(rel, source))
                continue;
            
            EntityInstanceRelationships relationships = (EntityInstanceRelationships)m_Registry.get(source);
            if (relationships == null)
                continue;
            relationships.m_Dirty[rel.getSlotInEntity()] = true;
        }
    }
}

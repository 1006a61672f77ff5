package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.RelationshipTarget;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.SliceEvaluator;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The relationships of all entity instances are stored in instances of
 * this class.
 *
 */
final class RelationshipRegistry implements Serializable {
  private static final long serialVersionUID = -3688500785180895790L;
  private static final boolean ENABLE_REVERSE_CHECK = true;
  /** The session that this applies to */
  protected Session m_Session;
  /** Per-instance storage */
  private Map<EntityInstance, EntityInstanceRelationships> m_Registry;
  /** Indicates if a relationship has changed */
  private boolean[] m_DirtyRelationships;
  /** Indicates if an entity has "dirty" possible targets */
  private boolean[] m_DirtyEntity;
  /** Indicates if the instances for this entity has been fully collected */
  private boolean[] m_EntityCollected;

  /**
   * All of the per entity instance storage.
   * These objects are created on demand for an entity instance and store
   * its relationship targets, completeness and flags compactly.
   */
  final static class EntityInstanceRelationships implements Serializable {
    private static final long serialVersionUID = 7999467254356029162L;

    /** The list of targets for each relationship (per instance) */
    protected byte[][] m_Targets;
    /**
     * The completion flags for each relationship (per instance)
     *  <ul>
     *      <li>Boolean.TRUE -- Relationship is complete</li>
     *      <li>Uncertain -- Completeness is uncertain</li>
     *      <li>null -- Relationship may be complete</li>
     *  </ul>
     */
    protected Object[] m_Completeness;
    /** The user set flags for each relationship (per instance) */
    protected boolean[] m_UserSet;
    /** Indicates if a relationship has changed targets or completeness */
    protected boolean[] m_Dirty;

    /**
     * Construct the datastructure for given entity
     *
     * @param entity data needs to be relative to this Entity
     */
    public EntityInstanceRelationships(Entity entity) {
      // All four arrays are indexed by the relationship's slot within this entity. A null
      // m_Targets entry means nothing was ever stored.
      m_Targets = new byte[entity.getRelationshipCount()][];
      m_Completeness = new Object[entity.getRelationshipCount()];
      m_UserSet = new boolean[entity.getRelationshipCount()];
      m_Dirty = new boolean[entity.getRelationshipCount()];
    }
  }

  /**
   * protected constructor
   *
   * @param session the session this belongs to
   */
  protected RelationshipRegistry(Session session) {
    m_Session = session;
    m_Registry = new HashMap<EntityInstance, EntityInstanceRelationships>();
    // Session-wide flags are indexed by getSlot(). Per-instance arrays are indexed by
    // getSlotInEntity().
    m_DirtyRelationships = new boolean[session.getRulebase().getRelationshipCount()];
    m_DirtyEntity = new boolean[session.getRulebase().getEntityCount()];
    m_EntityCollected = new boolean[session.getRulebase().getEntityCount()];
  }

  /**
   * Get all data store for the given entity instance.
   * Creates this data structure if it doesn't already exist.
   *
   * @param entityInstance for this instance
   * @return the stored data for this instance
   */
  private EntityInstanceRelationships getEntityInstanceInfo(EntityInstance entityInstance) {
    EntityInstanceRelationships relationships = m_Registry.get(entityInstance);
    if (relationships == null) {
      // Entries are created lazily, even by read-only calls such as isComplete and isUserSet.
      relationships = new EntityInstanceRelationships(entityInstance.getEntity());
      m_Registry.put(entityInstance, relationships);
    }
    return relationships;
  }

  /**
   * Encoding for one byte per target: 0 = no entry, 1 = TRUE, 2 = FALSE, 3 = anything else.
   * Comparison is by identity, so only the Boolean.TRUE and Boolean.FALSE constants map to 1 and
   * 2. Any other object is stored as 3 and reads back as Uncertain.
   */
  protected static byte isTargetToEnum(Object isTarget) {
    if (isTarget == null)
      return 0;
    else if (isTarget == Boolean.TRUE)
      return 1;
    else if (isTarget == Boolean.FALSE)
      return 2;
    else {
      return 3;
    }
  }

  /**
   * Inverse of isTargetToEnum. Any byte other than 0, 1 or 2 decodes to Uncertain.INSTANCE.
   */
  protected static Object enumToIsTarget(byte enumValue) {
    if (enumValue == 0)
      return null;
    else if (enumValue == 1)
      return Boolean.TRUE;
    else if (enumValue == 2)
      return Boolean.FALSE;
    else {
      return Uncertain.INSTANCE;
    }
  }

  /**
   * Get the RelationshipTarget data structure that matches the
   * provide target instance of the relationship
   *
   * @param relInfo the relationship targets on a entity instance
   * @param rel the relationship to use
   * @param targetInstance the target instance to use
   * @return a RelationshipTarget if one was found or null
   */
  private RelationshipTarget findTarget(EntityInstanceRelationships relInfo, Relationship rel, EntityInstance targetInstance) {
    // Returns null when there is no array, when the identifier is past its end, or when the entry
    // is 0.
    byte[] targetList = relInfo.m_Targets[rel.getSlotInEntity()];
    if (targetList != null && targetInstance.getIdentifier() < targetList.length) {
      Object isTarget = enumToIsTarget(targetList[targetInstance.getIdentifier()]);
      if (isTarget == null)
        return null;
      return new RelationshipTarget(targetInstance, isTarget);
    }
    return null;
  }

  /**
   * Set a target for the given entity instance.
   * Intended to be called twice to set both sides of
   * the relationship.
   *
   * @param rel the relationship to use
   * @param sourceInstance set the target of this instance
   * @param targetInstance the target instance to use
   * @param isTarget the value of if the given instance is a target
   */
  private void setTargetOneWay(Relationship rel, EntityInstance sourceInstance,  EntityInstance targetInstance, Object isTarget) {
    EntityInstanceRelationships info = getEntityInstanceInfo(sourceInstance);
    byte[] targetList = info.m_Targets[rel.getSlotInEntity()];
    if (targetList == null) {
      // The array is indexed directly by target identifier and sized to the session's highest
      // identifier for the target entity plus one. For example, a maximum id of 4 gives length 5,
      // indices 0..4. Slots never written stay 0, meaning "no entry".
      targetList = new byte[targetInstance.getSession().getMaximumEntityInstanceId(targetInstance.getEntity()) + 1];
      info.m_Targets[rel.getSlotInEntity()] = targetList;
    }
    else if (targetInstance.getIdentifier() >= targetList.length) {
      // The array grows only when the target's identifier is past its end. Existing entries are
      // copied to the same index, and the new tail is 0.
      byte[] newList = new byte[targetInstance.getSession().getMaximumEntityInstanceId(targetInstance.getEntity()) + 1];
      for (int idx = 0; idx < targetList.length; ++idx) {
        newList[idx] = targetList[idx];
      }
      info.m_Targets[rel.getSlotInEntity()] = newList;
      targetList = newList;
    }
    byte enumValue = isTargetToEnum(isTarget);
    // The old value is compared before the write, so only a real change marks the slot dirty and
    // notifies the session. Writing null stores 0, which is how removal works.
    boolean changed = targetList[targetInstance.getIdentifier()] != enumValue;
    targetList[targetInstance.getIdentifier()] = enumValue;
    if (changed) {
      info.m_Dirty[rel.getSlotInEntity()] = true;
      m_DirtyRelationships[rel.getSlot()] = true;
      m_Session.hintRelationshipChanged();
    }
  }
  /**
   * Remove a target for the given entity instance.
   * Intended to be called twice to remove both sides of
   * the relationship.
   *
   * @param rel the relationship to use
   * @param sourceInstance remove the target of this instance
   * @param targetInstance the target instance to use
   */
  private void removeTargetOneWay(Relationship rel, EntityInstance sourceInstance,  EntityInstance targetInstance) {
    setTargetOneWay(rel, sourceInstance, targetInstance, null);
  }

  /**
   * Is the given instance in the set of known targets?
   *
   * @param rel the relationship this is about
   * @param sourceInstance the source instance
   * @param targetInstance the target instance
   * @param checkReverse if true also take the completeness of the reverse relationship into account
   * @return true if the given instance is in the list of known targets
   */
  private Object isTarget(Relationship rel, EntityInstance sourceInstance, EntityInstance targetInstance, boolean checkReverse) {
    EntityInstanceRelationships info = getEntityInstanceInfo(sourceInstance);
    // Check if there is an explicit target to return
    RelationshipTarget rt = findTarget(info, rel, targetInstance);
    Object registeredValue = rt == null ? null : rt.isTarget;
    Object forwardCompleteness = info.m_Completeness[rel.getSlotInEntity()];
    Object reverseCompleteness = null;
    if (checkReverse) {
      // The reverse completeness comes from the symmetric relationship on the target instance.
      // This lets a complete reverse side rule a pair out too.
      reverseCompleteness = isComplete(rel.getSymmetricRelationship(), targetInstance);
    }

    // Evaluate over the timeline:
    //  a registered value (true, false or Uncertain) is returned as is;
    //  otherwise false if either the forward or the reverse relationship is complete,
    //  and unknown if neither is.
    return TemporalEvaluation.evaluateWithSlices(new Object[]{registeredValue, forwardCompleteness, reverseCompleteness}, IsTargetEvaluator.INSTANCE);
  }

  /**
   * params are, in order: the registered value, forward completeness and reverse completeness. A
   * registered value always wins over completeness.
   */
  private static class IsTargetEvaluator implements SliceEvaluator {
    public static final IsTargetEvaluator INSTANCE = new IsTargetEvaluator();
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance) {
      // Start with the registered value
      if (params[0] instanceof Boolean) {
        return params[0]; // true, false -> true, false
      }
      if (params[0] == Uncertain.INSTANCE) {
        return params[0]; // Uncertain -> Uncertain
      }

      // This is something that is not explicitly registered
      if (params[1] == Boolean.TRUE || params[2] == Boolean.TRUE) {
        // Not registered, but one side's target set is complete, so this pair is known not to be
        // related.
        return false;
      }
      return null;
    }
  }

  /**
   * Removes all target/is target markers for the given relationship.
   *
   * @param rel the relationship this is about
   * @param source this is on the source side of the relationship
   */
  public void clearTargets(Relationship rel, EntityInstance source) {
    EntityInstanceRelationships info = getEntityInstanceInfo(source);
    Relationship symmetricRelationship = rel.getSymmetricRelationship();
    byte[] targetList = info.m_Targets[rel.getSlotInEntity()];
    // Forward entries are zeroed directly rather than through setTargetOneWay. The dirty flags and
    // session hint are therefore set here, for any non-empty array, even one that held only zeros.
    if (targetList != null && targetList.length > 0) {
      for (int idx = 0; idx < targetList.length; ++idx) {
        if (targetList[idx] == 0) continue;
        // Remove the connection on both sides
        EntityInstance target = source.getSession().getEntityInstanceById(rel.getTargetEntity(), idx);
        // The reverse side goes through removeTargetOneWay, so it is only dirtied if it actually
        // held an entry.
        removeTargetOneWay(symmetricRelationship, target, source);
        // Clear the entry in this array
        targetList[idx] = 0;
      }
      info.m_Dirty[rel.getSlotInEntity()] = true;
      m_DirtyRelationships[rel.getSlot()] = true;
      m_Session.hintRelationshipChanged();
    }
  }

  /**
   * Set a target for the given relationship on both sides of the relationship.
   * Hypothetical entity instances cannot take part in a relationship.
   *
   * @param rel the relationship instance
   * @param sourceInstance the source instance
   * @param targetInstance the target for the given source instance
   * @param isTarget the isTarget state to be assigned
   */
  public void setTarget(Relationship rel, EntityInstance sourceInstance, EntityInstance targetInstance, Object isTarget) {
    // Checked before either side is written, so a rejected call changes nothing.
    if (sourceInstance.isHypothetical() || targetInstance.isHypothetical()) {
      throw new IllegalArgumentException("hypothetical entity instances cannot participate in a relationship");
    }
    setTargetOneWay(rel, sourceInstance, targetInstance, isTarget);
    // Both directions store the same value. The pair is stored once on each instance under its own
    // relationship slot.
    setTargetOneWay(rel.getSymmetricRelationship(), targetInstance, sourceInstance, isTarget);
  }

  /**
   * Remove a target for a relationship on both sides of the relationship.
   *
   * @param rel the relationship instance
   * @param sourceInstance the source instance
   * @param targetInstance the target for the given source instance
   */
  public void removeTarget(Relationship rel, EntityInstance sourceInstance, EntityInstance targetInstance) {
    // Remove the connection on both sides
    removeTargetOneWay(rel, sourceInstance, targetInstance);
    removeTargetOneWay(rel.getSymmetricRelationship(), targetInstance, sourceInstance);
  }

  /**
   * Sets the targets list for the given relationship.
   * This is a complete set with each sources complete list of targets given
   * By this we mean all targets presented for the source
   * @param rel as this relationship
   * @param instances as the source for all targets
   * @param newInstancesTargets as the targets for all sources
   */
  private void setTargetsOneWay(Relationship rel, List<EntityInstance> instances, byte[][] newInstancesTargets) {
    boolean anyChanged = false;
    for (int sidx = 0; sidx < instances.size(); ++sidx) {
      boolean changed = false;
      EntityInstance sourceInstance = instances.get(sidx);
      EntityInstanceRelationships info = getEntityInstanceInfo(sourceInstance);
      byte[] targetList = info.m_Targets[rel.getSlotInEntity()];
      byte[] newList = newInstancesTargets[sidx];
      // With no stored array, an all-zero new array counts as no change.
      if (targetList == null) {
        // No current targets: changed if any new target is set
        for (int idx = 0; idx < newList.length; ++idx) {
          if (newList[idx] != 0) {
            changed = true;
            break;
          }
        }
      }
      else {
        // Entries beyond the end of the shorter array count as 0, so arrays that differ only by
        // trailing zeros count as unchanged. For example, [1, 0] against [1] is no change.
        for (int idx = 0; idx < newList.length || idx < targetList.length; ++idx) {
          byte newValue = idx < newList.length ? newList[idx] : 0;
          byte currentValue = idx < targetList.length ? targetList[idx] : 0;
          if (newValue != currentValue) {
            changed = true;
            break;
          }
        }
      }
      // Assign the new array
      info.m_Targets[rel.getSlotInEntity()] = newList;
      if (changed) {
        info.m_Dirty[rel.getSlotInEntity()] = true;
        anyChanged = true;
      }
    }
    if (anyChanged) {
      m_DirtyRelationships[rel.getSlot()] = true;
      m_Session.hintRelationshipChanged();
    }
  }

  /**
   * Sets all of the targets for a given relationship.
   * All source instances and their complete list of targets must be specified.
   * @param rel as the relationship
   * @param sourceInstances source of the relationship
   * @param targetInstances target of the relationship
   * @param allTargets source to targets set complete array
   * @param allReverseTargets target to sources set complete array
   */
  public void setTargets(Relationship rel, List<EntityInstance> sourceInstances, List<EntityInstance> targetInstances, byte[][] allTargets, byte[][] allReverseTargets) {
    setTargetsOneWay(rel, sourceInstances, allTargets);
    // Each side is written from its own array, and neither call derives one side from the other.
    // The caller must supply forward and reverse arrays that agree, or the two directions will
    // disagree.
    setTargetsOneWay(rel.getSymmetricRelationship(), targetInstances, allReverseTargets);
  }

  /**
   * Marks this relationship for this instance as complete.
   * We know the complete set of targets for this relationship
   * for the given instance.
   *
   * @param rel as the relationship
   * @param source as the source for the relationship
   * @param isComplete the value of complete
   * @return true if the value of complete has changed
   */
  public boolean setComplete(Relationship rel, EntityInstance source, Object isComplete) {
    // Only Boolean.TRUE, null or Uncertain.INSTANCE are accepted, so Boolean.FALSE is rejected.
    // The comparison below is by identity, so the same constant passed again returns false.
    if (isComplete != Boolean.TRUE && isComplete != null && isComplete != Uncertain.INSTANCE)
      throw new IllegalArgumentException("completeness can only be true, unknown or uncertain");
    EntityInstanceRelationships info = getEntityInstanceInfo(source);
    if (info.m_Completeness[rel.getSlotInEntity()] == isComplete)
      return false; // no change
    info.m_Completeness[rel.getSlotInEntity()] = isComplete;
    info.m_Dirty[rel.getSlotInEntity()] = true;
    m_DirtyRelationships[rel.getSlot()] = true;
    m_Session.hintRelationshipChanged();
    return true;
  }

  /**
   * Is the given instance in the set of known targets?
   *
   * @param rel the relationship this is about
   * @param sourceInstance the source instance
   * @param targetInstance the target instance
   * @return true if the given instance is in the list of known targets
   */
  public Object isTarget(Relationship rel, EntityInstance sourceInstance, EntityInstance targetInstance) {
    return isTarget(rel, sourceInstance, targetInstance, true);
  }

  /**
   * Checks if the relationship has been user set.
   * @param rel as the relationship
   * @param source as the instance of the source entity
   * @return true if marked as user set
   */
  public boolean isUserSet(Relationship rel, EntityInstance source) {
    EntityInstanceRelationships info = getEntityInstanceInfo(source);
    return info.m_UserSet[rel.getSlotInEntity()];
  }

  /**
   * Checks if the relationship has been marked complete.
   * @param rel as the relationship
   * @param source as the instance of the source entity
   * @return the current completeness state.
   */
  public Object isComplete(Relationship rel, EntityInstance source) {
    EntityInstanceRelationships info = getEntityInstanceInfo(source);
    return info.m_Completeness[rel.getSlotInEntity()];
  }

  /**
   * Get the targets of the relationship.
   *
   * @param rel the relationship to use
   * @param source the instance of the source entity
   * @return a list of RelationshipTarget instances, empty if there are none
   */
  public List<RelationshipTarget> getTargets(Relationship rel, EntityInstance source) {
    // The source must belong to the relationship's source entity. Results come out in ascending
    // target identifier order, and 0 entries are skipped.
    if (source.getEntity() != rel.getSourceEntity()) {
      throw new IllegalArgumentException("Internal error: Wrong entity for relationship");
    }
    EntityInstanceRelationships info = getEntityInstanceInfo(source);
    byte[] targetList = info.m_Targets[rel.getSlotInEntity()];
    if (targetList == null) {
      return Collections.emptyList();
    }
    ArrayList<RelationshipTarget> result = new ArrayList<RelationshipTarget>();
    for (int idx = 0; idx < targetList.length; ++idx) {
      if (targetList[idx] != 0) {
        result.add(new RelationshipTarget(source.getSession().getEntityInstanceById(rel.getTargetEntity(), idx), enumToIsTarget(targetList[idx])));
      }
    }
    return result;
  }

  /**
   * Returns a list of possible targets for the given relationship.  That is, the registered
   * targets, the unregistered instances of the target entity (for relationships other than the
   * primary direction of a containment relationship) and, if the relationship is not complete,
   * a hypothetical target instance.
   *
   * <p>By default targets known to be false are excluded.
   *
   * @param rel as the relationship
   * @param source as the relationship source
   * @param includeNotTargets If true, also return targets known not to be targets
   * @return the list of possible targets.
   */
  @SuppressWarnings({"unchecked"})
  protected List<RelationshipTarget> getPossibleTargets(Relationship rel, EntityInstance source, boolean includeNotTargets) {
    EntityInstanceRelationships info = getEntityInstanceInfo(source);
    List<RelationshipTarget> result = new ArrayList<RelationshipTarget>();
    List<RelationshipTarget> registeredTargets = getTargets(rel, source);
    // First check for the obvious registered targets
    for (int idx = 0; idx < registeredTargets.size(); ++idx) {
      RelationshipTarget target = registeredTargets.get(idx);
      // Known non-targets are dropped unless requested. Uncertain targets are always kept.
      if (!Boolean.FALSE.equals(target.isTarget) || includeNotTargets)
        result.add(target);
    }
    Object isForwardComplete = info.m_Completeness[rel.getSlotInEntity()];
    // Bail out early for a fully registered relationship
    if (Boolean.TRUE.equals(isForwardComplete) && !includeNotTargets) {
      return result;
    }
    // Add the unregistered instances of the target entity, except for the
    //  primary direction of containment relationships.
    if (!rel.isContainmentRelationship() || !rel.isPrimaryDirection()) {
      int registeredIndex = 0;
      List<EntityInstance> targetInstances = m_Session.getEntityInstances(rel.getTargetEntity());
      Relationship revRel = rel.getSymmetricRelationship();
      for (int idx = 0; idx < targetInstances.size(); ++idx) {
        EntityInstance targetInst = targetInstances.get(idx);
        // This merge walks the session's instance list and the registered targets in step, so it
        // relies on both being in the same order. getTargets returns registered targets by
        // ascending identifier. A registered instance is skipped here because it was already
        // handled above.
        if (registeredIndex >= registeredTargets.size() || registeredTargets.get(registeredIndex).instance != targetInst) {
          Object isTarget = null;
          // For a single-source relationship, a target that already has any TRUE source on the
          // reverse side cannot also belong to this source.
          if (rel.isSingleSource()) {
            // See if the target already has a true related object
            EntityInstanceRelationships targetRelInfo = getEntityInstanceInfo(targetInst);
            byte[] targetList = targetRelInfo.m_Targets[revRel.getSlotInEntity()];
            if (targetList != null) {
              for (int i = 0; i < targetList.length; ++i) {
                if (enumToIsTarget(targetList[i]) == Boolean.TRUE) {
                  isTarget = Boolean.FALSE;
                  break;
                }
              }
            }
          }
          if (isTarget == null) {
            // Negates forward completeness per time slice. Complete gives false, unknown stays
            // unknown, and Uncertain stays Uncertain.
            isTarget = TemporalEvaluation.evaluateWithSlices(new Object[]{isForwardComplete}, NotEvaluator.INSTANCE);
          }
          if (isTarget != Boolean.FALSE || includeNotTargets)
            result.add(new RelationshipTarget(targetInst, isTarget));
        }
        else {
          ++registeredIndex;
        }
      }
    }
    if (!Boolean.TRUE.equals(isForwardComplete)) {
      // Add a pretend hypothetical target.
      Object isHypotheticalTarget;
      // For the primary direction of containment, whether an unseen child may exist depends only
      // on this instance's completeness. Otherwise it depends on whether every instance of the
      // target entity is already known.
      if (rel.isContainmentRelationship() && rel.isPrimaryDirection()) {
        isHypotheticalTarget = TemporalEvaluation.evaluateWithSlices(new Object[]{isForwardComplete}, NotEvaluator.INSTANCE);
      }
      else {
        isHypotheticalTarget = m_Session.isEntityCollected(rel.getTargetEntity()) ? Boolean.FALSE : null;
      }
      // Any value other than FALSE, including null and Uncertain, adds the session's hypothetical
      // instance of the target entity.
      if (!Boolean.FALSE.equals(isHypotheticalTarget)) {
        EntityInstance hypotheticalInst = m_Session.getHypotheticalEntityInstance(rel.getTargetEntity());
        result.add(new RelationshipTarget(hypotheticalInst, isHypotheticalTarget));
      }
    }
    return result;
  }

  /**
   * Returns the set of allowable targets for the given relationship connected to any of the entity instances
   *  in the given source list.
   * @param relationship to target
   * @param sources to target from
   * @return possible targets for the given sources
   */
  protected Set<EntityInstance> getAllPossibleTargetInstances(Relationship relationship, Set<EntityInstance> sources) {
    // find all possible targets
    Set<EntityInstance> targets = new HashSet<EntityInstance>();
    for (EntityInstance source : sources) {
      for (RelationshipTarget target : getPossibleTargets(relationship, source, false)) {
        targets.add(target.instance);
      }
    }
    return targets;
  }

  /** Negates a boolean state; Uncertain and unknown are returned unchanged */
  private final static class NotEvaluator implements SliceEvaluator {
    public static final NotEvaluator INSTANCE = new NotEvaluator();
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance) {
      if (params[0] instanceof Boolean) {
        return !(Boolean)params[0];
      }
      return params[0];  // Uncertain or unknown
    }
  }

  /**
   * Goes through all source instances for the given relationship and collects
   * the following entity instances as changed:<ul>
   * <li>All source instances where the relationship has changed, and for single source relationships
   *   all source instances where the relationship is not marked as complete.</li>
   * </ul>
   * The affected rules are dirtied if any source instance has changed.
   *
   * @param rel the relationship to process
   */
  public void processDirtyRelationship(Relationship rel) {
    // The flag is cleared before the scan. Dirtying that happens while rules are dirtied below is
    // therefore kept for the next pass.
    if (!m_DirtyRelationships[rel.getSlot()])
      return;
    m_DirtyRelationships[rel.getSlot()] = false;
    boolean anyDirty = false;
    Set<EntityInstance> changedInstances = new HashSet<EntityInstance>();
    List<EntityInstance> entityInstances = m_Session.getEntityInstances(rel.getSourceEntity());
    for (EntityInstance instance : entityInstances) {
      // Uses get rather than getEntityInstanceInfo so the scan never creates entries.
      EntityInstanceRelationships relationships = m_Registry.get(instance);
      if (relationships != null && relationships.m_Dirty[rel.getSlotInEntity()]) {
        relationships.m_Dirty[rel.getSlotInEntity()] = false;
        changedInstances.add(instance);
        anyDirty = true;
      }
      else if (rel.isSingleSource()) {
        boolean isComplete = (relationships != null && Boolean.TRUE.equals(relationships.m_Completeness[rel.getSlotInEntity()]));
        if (!isComplete) {
          changedInstances.add(instance);
        }
      }
    }
    if (anyDirty) {
      rel.dirtyAffectedRules(changedInstances);
    }
  }

  /**
   * Sets the user set flag.
   * This flag indicates if a relationship was explicitly set
   *
   * @param rel the relationship in question
   * @param source the source for the relationship
   * @param isUserSet true indicates it was set
   */
  public void setUserSet(Relationship rel, EntityInstance source, boolean isUserSet) {
    getEntityInstanceInfo(source).m_UserSet[rel.getSlotInEntity()] = isUserSet;
  }

  /**
   * Sets the targets of the given relationship.  Relationship will be marked as user-set, and other relationship
   * targets will be removed.
   *
   * @param rel the relationship to set
   * @param source the source entity instance
   * @param targets the targets that should be part of this relationship.  If targets, notTargets and isComplete
   *  are all not specified then the targets that are not user set on the reverse side are removed.
   * @param notTargets the instances that should not be part of the relationship
   * @param isComplete whether or not this relationship is complete
   */
  public void setRelationship(Relationship rel, EntityInstance source, List<EntityInstance> targets, List<EntityInstance> notTargets, Object isComplete) {
    EntityInstanceRelationships relationships = getEntityInstanceInfo(source);
    Relationship revRel = rel.getSymmetricRelationship();
    // Only record an "undo" op for non-inferred, primary direction, non-containment relationships in a transaction
    SetRelationshipOperation op = null;
    // The snapshot is taken before any change. The targets array is copied because clearTargets
    // and the cleanup below overwrite it in place.
    if (!rel.isInferred() && rel.isPrimaryDirection() && !rel.isContainmentRelationship() && m_Session.hasActiveTransaction()) {
      byte[] exsitingTargets = relationships.m_Targets[rel.getSlotInEntity()];
      Object oldComplete = relationships.m_Completeness[rel.getSlotInEntity()];
      // Copy list of targets if it exists
      op = new SetRelationshipOperation(rel,
                                source,
                                exsitingTargets != null ? Arrays.copyOf(exsitingTargets, exsitingTargets.length) : null,
                                oldComplete);
    }
    // Passing all three as null means "not user set". In that case only targets whose reverse side
    // is not user set are dropped, and completeness is reset to null.
    boolean userSet = isComplete != null || targets != null || notTargets != null;
    if (!userSet) {
      // Clean up targets -- we'll erase all of those that have not been user set
      byte[] oldTargets = relationships.m_Targets[rel.getSlotInEntity()];
      if (oldTargets != null) {
        for (int i = 0; i < oldTargets.length; ++i) {
          if (oldTargets[i] != 0) {
            EntityInstance oldTargetInstance = source.getSession().getEntityInstanceById(rel.getTargetEntity(), i);
            if (!isUserSet(revRel, oldTargetInstance)) {
              removeTargetOneWay(revRel, oldTargetInstance, source);
              oldTargets[i] = 0;
              relationships.m_Dirty[rel.getSlotInEntity()] = true;
              m_DirtyRelationships[rel.getSlot()] = true;
            }
          }
        }
      }
    }
    else {
      // Validate what we are about to do
      if (rel.isSingleTarget() && targets != null && targets.size() > 1) {
        throw new IllegalArgumentException("Unable to set " + rel.getRelationshipType().getName() + " relationship " + rel.getName() + " to have multiple targets");
      }
      Set<EntityInstance> processedTargets = new HashSet<EntityInstance>();
      if (targets != null) {
        for (int i = 0; i < targets.size(); ++i) {
          EntityInstance target = targets.get(i);
          processedTargets.add(target);
          if (!isCompatible(rel, source, target, Boolean.TRUE)) {
            throw new IllegalArgumentException("Incompatible reverse relationship.  " + source.getName() + " cannot have "  + target.getName() + " as a member of relationship " + rel.getName() + " because a reverse relationship contradicts this.");
          }
        }
      }
      if (notTargets != null) {
        for (int i = 0; i < notTargets.size(); ++i) {
          EntityInstance notTarget = notTargets.get(i);
          processedTargets.add(notTarget);
          if (!isCompatible(rel, source, notTarget, Boolean.FALSE)) {
            throw new IllegalArgumentException("Incompatible reverse relationship.  " + source.getName() + " must have "  + notTarget.getName() + " as a member of relationship " + rel.getName() + " because the reverse relationship requires this.");
          }
        }
      }
      // With the relationship complete, every old target not listed again becomes implicitly a
      // non-target. Its reverse side must therefore accept FALSE.
      if (isComplete == Boolean.TRUE) {
        byte[] oldTargets = relationships.m_Targets[rel.getSlotInEntity()];
        if (oldTargets != null) {
          for (int i = 0; i < oldTargets.length; ++i) {
            if (oldTargets[i] != 0) {
              EntityInstance oldTargetInstance = source.getSession().getEntityInstanceById(rel.getTargetEntity(), i);
              if (!processedTargets.contains(oldTargetInstance) && !isCompatible(rel, source, oldTargetInstance, Boolean.FALSE)) {
                throw new IllegalArgumentException("Incompatible reverse relationship.  " + source.getName() + " must have "  + oldTargetInstance.getName() + " as a member of relationship " + rel.getName() + " because the reverse relationship requires this.");
              }
            }
          }
        }
      }
      // Validate all first, then change: remove any existing targets
      clearTargets(rel, source);
      // Add specified targets
      if (targets != null) {
        for (EntityInstance newTargetInstance : targets) {
          setTarget(rel, source, newTargetInstance, Boolean.TRUE);
        }
      }
      // Not-targets are written after targets. An instance listed in both ends up stored as FALSE
      // on both sides.
      if (notTargets != null) {
        for (EntityInstance newTargetInstance : notTargets) {
          setTarget(rel, source, newTargetInstance, Boolean.FALSE);
        }
      }
    }
    // Always update the relationship completeness
    setComplete(rel, source, isComplete);
    // Now mark the relationship as user set (or not)
    relationships.m_UserSet[rel.getSlotInEntity()] = userSet;
    // Record an operation if one was created
    if (op != null) {
      // Recorded last, so an exception above leaves no operation in the transaction.
      m_Session.recordOperation(op);
    }
  }

  /**
   * Returns true if target relationship from target entity to source entity could be added or deleted as appropriate for the operation.
   * Returns false if the target relationship registered cannot be changed due to user-set flags on the relationship.
   *
   * @param rel the relationship to check
   * @param source the source entity instance
   * @param target the target entity instance
   * @param isATarget whether or not the source and target entity instances are part of the relationship.  If null, then the
   *   caller is asking if the relationship could "go away".  If the reverse relationship is not user set this
   *   method returns true.  If it is user set then the reverse relationship must match the given state.
   * @return true if the relationship is "compatible", otherwise false.
   */
  private boolean isCompatible(Relationship rel, EntityInstance source, EntityInstance target, Object isATarget) {
    Relationship revRel = rel.getSymmetricRelationship();
    // A reverse side that was not user set can always be changed to follow this one.
    if (!isUserSet(revRel, target))                 // If the reverse relationship is not user set, then they can be in whatever state their true relationship requires.
      return true;
    // checkReverse is false so that only the reverse side's own registered value and completeness
    // decide, without turning back to this side's completeness.
    Object revIsTarget = isTarget(revRel, target, source, false);
    if (isATarget == null) {
      // Asking if the relationship could "go away"  -- then the relationship cannot go away if the reverse relationship currently exists.
      return revIsTarget == null;
    }
    return isATarget.equals(revIsTarget);
  }

  /**
   * Remove the stored information for an entity instance.  All
   * targets for this instance will be removed from all registry instances.
   *
   * @param instance the instance to remove
   * @return the Entity Instance Relationship that was removed
   */
  protected EntityInstanceRelationships removeEntityInstance(EntityInstance instance) {
    // The returned storage is left intact so that restoreRelationshipsForInstance can replay it.
    // Only the target sides are cleared.
    EntityInstanceRelationships rels = m_Registry.remove(instance);
    if (rels == null) {
      rels = new EntityInstanceRelationships(instance.getEntity());
    }
    for (Relationship rel : instance.getEntity().getRelationships()) {
      Relationship symmetricRelationship = rel.getSymmetricRelationship();
      // go grab the targets list for the relationship for this instance
      byte[] targetList = rels.m_Targets[rel.getSlotInEntity()];
      if (targetList != null && targetList.length > 0) {
        List<EntityInstance> targetInstances = m_Session.getEntityInstances(rel.getTargetEntity());
        for (EntityInstance targetInst : targetInstances){
          // Only targets still present in the session's instance list are cleared on their side.
          if (targetInst.getIdentifier() < targetList.length && targetList[targetInst.getIdentifier()] != 0) {
            // Remove the connection on the target side
            removeTargetOneWay(symmetricRelationship, targetInst, instance);
          }
        }
        m_DirtyRelationships[rel.getSlot()] = true;
      }
    }
    // return the relationship data that was removed
    return rels;
  }

  /**
   * The associative check comes before the inferred check, so associative relationships qualify
   * even when inferred.
   */
  public static boolean canAutoCompleteRelationship(Relationship rel) {
    // Only the primary direction can be auto completed
    if (!rel.isPrimaryDirection())
      return false;
    // Associative relationships can always be auto completed
    if (rel.getProvingRule() instanceof AssociativeEntityInstanceRule)
      return true;
    // Other inferred relationships cannot be auto completed
    if (rel.isInferred())
      return false;
    return true;
  }

  /**
   * Marks the given entity and all of its child entities as having potential new possible targets.
   * @param entity the entity to dirty
   */
  protected void possibleTargetsChanged(Entity entity) {
    // If it is already dirty, children should already be marked as dirty
    if (m_DirtyEntity[entity.getSlot()])
      return;
    // Mark all children as dirty
    for (Entity childEnt : entity.getChildEntities()) {
      possibleTargetsChanged(childEnt);
    }
    // mark this as dirty
    m_DirtyEntity[entity.getSlot()] = true;
  }

  /**
   * Goes through all dirty entities and marks the relationships targeting them as dirty
   * for every source instance where that relationship is not complete, then processes
   * all dirty relationships.
   */
  protected void processDirtyEntitiesAndRelationships() {
    Rulebase rb = m_Session.getRulebase();
    for (Entity entity : rb.getEntities()) {
      if (m_DirtyEntity[entity.getSlot()]) {
        for (Relationship outwardRel : entity.getRelationships()) {
          Relationship targettingRel = outwardRel.getSymmetricRelationship();
          List<EntityInstance> sourceInstances = m_Session.getEntityInstances(targettingRel.getSourceEntity());
          for (EntityInstance source : sourceInstances) {
            // A complete source cannot gain new targets from new instances, so it is left clean.
            if (Boolean.TRUE == isComplete(targettingRel, source)) {
              continue;
            }
            EntityInstanceRelationships relationships = m_Registry.get(source);
            // Sources with no stored entry are skipped rather than created.
            if (relationships != null) {
              relationships.m_Dirty[targettingRel.getSlotInEntity()] = true;
              m_DirtyRelationships[targettingRel.getSlot()] = true;
            }
          }
        }
        // The entity flag is cleared only after all its relationships are marked.
        m_DirtyEntity[entity.getSlot()] = false;
      }
    }
    // Every relationship is processed, not only those marked above, to pick up changes made
    // elsewhere.
    for (Relationship rel : m_Session.getRulebase().getRelationships()) {
      processDirtyRelationship(rel);
    }
  }

  /**
   * Mark each entity, starting from the global entity, as either collected or not.
   *
   * <p>An entity is "collected" if it has no parents, or all instances of its parent entity are
   * marked as containment complete and the parent entity is collected.  Otherwise it is
   * "not collected" and there may be an unknown number of instances.
   */
  protected void updateEntitiesCollected() {
    markEntitiesCollected(m_Session.getRulebase().getGlobalEntity());
  }

  /**
   * Update a single entity collectedness status based on the status of its parent entity.
   *
   * @param entity an entity to check the collectedness of
   */
  protected void updateEntityCollected(Entity entity) {
    if (entity.isGlobal()) return; // global entity can never have any other status besides "collected"
    Entity parentEntity = entity.getParentEntity();
    // Uses the parent's cached status, so the parent must already be up to date.
    if (isEntityCollected(parentEntity)) {
      // Ask the parent what its containment set is like
      List<EntityInstance> parentInstances = parentEntity.getEntityInstances(m_Session);
      updateEntityCollected(parentInstances, entity);
    }
    else {
      // The parent is not collected, we're not collected.  Also need to mark all descendants as not collected too...
      markEntityNotCollected(entity);
    }
  }

  /**
   * This is a recursive method that marks an entity as "collected".  For each
   * child entity of the given entity, the method will either set the current status to "collected" or "not collected".
   *
   * @param entity the entity to check.  This one is being marked as "collected" by the caller.
   */
  private void markEntitiesCollected(Entity entity) {
    // Marked before recursing, so children see this entity as collected.
    m_EntityCollected[entity.getSlot()] = true;
    // get the list of children relationships
    List<Relationship> children = entity.getChildContainmentRelationships();
    if (children == null || children.isEmpty()) return; // nothing to do
    List<EntityInstance> sourceInstances = entity.getEntityInstances(m_Session);
    for (Relationship childContainment : children) {
      Entity child = childContainment.getTargetEntity();
      updateEntityCollected(sourceInstances, child);
    }
  }

  /**
   * An empty parent instance list counts as all complete, so the child is marked collected.
   */
  private void updateEntityCollected(List<EntityInstance> sourceInstances, Entity child) {
    // check if all children are complete
    boolean allComplete = true;
    for (EntityInstance sourceInst : sourceInstances) {
      if (!sourceInst.isContainmentComplete(child)) {
        allComplete = false;
        break;
      }
    }
    // recurse if required.  Mark any descendant types as either "collected" or "not collected"
    if (allComplete) {
      markEntitiesCollected(child);
    }
    else {
      markEntityNotCollected(child);
    }
  }

  /**
   * This is a recursive method that marks an entity and all descendants entities as "not collected".  We
   * simply recurse until we have reached the very bottom of the tree rooted at the entity being evaluated.
   *
   * @param entity the entity to mark as not collected.  All descendants will also be marked to be not collected.
   */
  private void markEntityNotCollected(Entity entity) {
    m_EntityCollected[entity.getSlot()] = false;
    // get the list of children relationships
    List<Relationship> children = entity.getChildContainmentRelationships();
    // Only null stops recursion here; an empty list simply ends the loop.
    if (children == null) return; // nothing to do
    for (Relationship childContainment : children) {
      markEntityNotCollected(childContainment.getTargetEntity());
    }
  }

  /**
   * Cached status check to see if an entity is collected or not.  For a detailed discussion about
   * what "collected" means, see {@link #updateEntitiesCollected()}.
   *
   * @param entity an entity in the Rulebase to check if it is collected or not
   * @return true if the state of the rulebase for the specified entity can be considered to be collected, otherwise false
   */
  boolean isEntityCollected(Entity entity) {
    int slot = entity.getSlot();
    return m_EntityCollected[slot];
  }

  /**
   * Restore the full set of relationships for an entity instance
   *
   * @param instance this instance
   * @param relSet as this set of relationships
   */
  void restoreRelationshipsForInstance(EntityInstance instance, final EntityInstanceRelationships relSet) {
    // First replace the relationships for this instance
    m_Registry.put(instance, relSet);
    // Now restore all of the "reverse" relationships
    for (Relationship rel : instance.getEntity().getRelationships()) {
      // Containment relationships are skipped
      if (rel.isContainmentRelationship()) {
        // Containment relationships are not replayed onto their targets.
        continue;
      }
      Relationship revRel = rel.getSymmetricRelationship();
      // go grab the targets list for the relationship for this instance
      byte[] targets = relSet.m_Targets[rel.getSlotInEntity()];
      if (targets != null) {
        List<EntityInstance> targetInstances = m_Session.getEntityInstances(rel.getTargetEntity());
        for (EntityInstance targetInst : targetInstances){
          // only apply for a target that exists
          if (targetInst.getIdentifier() < targets.length && targets[targetInst.getIdentifier()] != 0) {
            // Set the relationship
            setTargetOneWay(revRel, targetInst, instance, enumToIsTarget(targets[targetInst.getIdentifier()]));
            m_DirtyRelationships[rel.getSlot()] = true;
          }
        }
      }
    }
  }

}

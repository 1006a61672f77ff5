package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents all of the data held in an interview session: entity instances (each with the
 * identifier of its containment parent), which containments are complete, and new attachments.
 */
public final class InterviewUserData implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** All entity instances, in the order they were added */
  private ArrayList<InterviewEntityInstance> instances = new ArrayList<InterviewEntityInstance>();

  /** Hash of all the instances for rapid look up */
  private HashMap<InterviewInstanceIdentifier, InterviewEntityInstance> instancesHash =
      new HashMap<InterviewInstanceIdentifier, InterviewEntityInstance>();

  /** For each parent instance, whether the instances of each child entity are all known */
  private LinkedHashMap<InterviewInstanceIdentifier, HashMap<String, Boolean>> containmentComplete =
      new LinkedHashMap<InterviewInstanceIdentifier, HashMap<String, Boolean>>();

  /** Attachments to add to the session */
  private ArrayList<InterviewAttachment> newAttachments = new ArrayList<InterviewAttachment>();

  /** The global entity instance */
  private InterviewEntityInstance globalInst = null;

  /** Constructor */
  public InterviewUserData() {
    // Every model starts with the global instance in both the list and the lookup map. The field
    // is set only here, so getGlobalInstance never returns null.
    this.globalInst = 
      new InterviewEntityInstance(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
    this.addInstance(this.globalInst);
  }

  /**
   * Get all the entity instances in this user data as an unmodifiable list.
   */
  public List<InterviewEntityInstance> getEntityInstances() {
    // A read-only view over the live list, so later adds and removes show through to the caller.
    return Collections.unmodifiableList(this.instances);
  }

  public List<InterviewEntityInstance> getAllInstances() {
    return getEntityInstances();
  }

  /**
   * Get all the entity instances in this user data grouped by entity id.
   */
  public Map<String, List<InterviewEntityInstance>> getEntityInstancesByEntityId() {
    // Builds a new map on each call, and each list keeps the list's insertion order. For example,
    // a1 of entity A, then b1 of B, then a2 of A, give A mapped to [a1, a2] and B to [b1].
    Map<String, List<InterviewEntityInstance>> retMap = new LinkedHashMap<String, List<InterviewEntityInstance>>();
    for (InterviewEntityInstance iEntityInst : this.instances) {
      List<InterviewEntityInstance> instanceList = retMap.get(iEntityInst.getEntityId());
      if (instanceList == null) {
        instanceList = new ArrayList<InterviewEntityInstance>();
        retMap.put(iEntityInst.getEntityId(), instanceList);
      }
      instanceList.add(iEntityInst);
    }
    return retMap;
  }

  public Map<String, List<InterviewEntityInstance>> getAllInstancesByEntity() {
    return getEntityInstancesByEntityId();
  }

  /**
   * The instances of one entity, in the order they were added (empty if none).
   */
  public List<InterviewEntityInstance> getInstancesForEntity(String entityId) {
    List<InterviewEntityInstance> result = new ArrayList<InterviewEntityInstance>();
    for (InterviewEntityInstance inst : this.instances) {
      if (inst.getEntityId().equals(entityId)) {
        result.add(inst);
      }
    }
    return result;
  }

  /**
   * Add an entity instance into the model.
   */
  public void addInstance(InterviewEntityInstance inst) {
    // Identifiers must be unique. A duplicate throws before either collection is touched, which
    // keeps the list and the map in step.
    if(this.instancesHash.containsKey(inst.getIdentifier())) {
      throw new InterviewEngineException("Entity instance already exists "+
                                         "in the model: "+inst.getIdentifier());
    }
    this.instances.add(inst);
    this.instancesHash.put(inst.getIdentifier(), inst);
    inst.setOwnerDataSet(this);
  }

  /**
   * Add an entity instance into the model.
   */
  public void addInstance(InterviewEntityInstance inst, InterviewEntityInstance parent,
                          boolean markComplete) {
    // The parent is checked first, so a missing parent or a duplicate child throws before any
    // containment link is set.
    if(!this.instancesHash.containsKey(parent.getIdentifier())) {
      throw new InterviewEngineException("Parent instance does not exist "+
                                         "in the model: "+parent.getIdentifier());
    }
    this.addInstance(inst);
    // Containment is recorded only once the child is in the model. markComplete is applied on the
    // parent under the child's entity id.
    inst.setParentIdent(parent.getIdentifier());
    setContainmentComplete(parent.getIdentifier(), inst.getEntityId(), markComplete);
  }

  /**
   * Create a new empty instance without a parent.
   */
  public InterviewEntityInstance createInstance(String entityId, String instanceName, byte status)
  {
    InterviewEntityInstance newInstance =
      new InterviewEntityInstance(entityId, instanceName);
    // The status is set before the instance is added. On a duplicate identifier the new object is
    // discarded.
    newInstance.setStatus(status);
    this.addInstance(newInstance);
    return newInstance;
  }

  /**
   * Create a new empty instance with a parent.
   */
  public InterviewEntityInstance createInstance(String entityId, String instanceName,
                                                byte status,
                                                InterviewEntityInstance parent,
                                                boolean markComplete)
  {
    InterviewEntityInstance inst = new InterviewEntityInstance(entityId, instanceName);
    inst.setStatus(status);
    this.addInstance(inst, parent, markComplete);
    return inst;
  }

  /**
   * Create a new instance (created when missing, updated otherwise) under the given parent.
   */
  public InterviewEntityInstance createInstance(InterviewInstanceIdentifier ident, InterviewInstanceIdentifier parentIdent)
  {
    return createInstance(ident, parentIdent, null, InterviewEntityInstance.STATUS_CREATE_OR_UPDATE);
  }

  public InterviewEntityInstance createInstance(InterviewInstanceIdentifier ident, InterviewInstanceIdentifier parentIdent, byte status)
  {
    return createInstance(ident, parentIdent, null, status);
  }

  /**
   * Create a new instance under the given parent; a non-null complete also marks whether the
   * instances of its entity under that parent are all known.
   */
  public InterviewEntityInstance createInstance(InterviewInstanceIdentifier ident, InterviewInstanceIdentifier parentIdent,
                                                Boolean complete, byte status)
  {
    InterviewEntityInstance inst = new InterviewEntityInstance(ident);
    inst.setStatus(status);
    inst.setParentIdent(parentIdent);
    this.addInstance(inst);
    if (complete != null && parentIdent != null) {
      setContainmentComplete(parentIdent, ident.getEntityId(), complete.booleanValue());
    }
    return inst;
  }

  public void removeEntityInstance(InterviewEntityInstance inst) {
    // An unknown identifier throws. Otherwise the instance is dropped from both the list and the
    // map.
    if(!this.instancesHash.containsKey(inst.getIdentifier())) {
      throw new InterviewEngineException("Entity instance does not exist in model: "
                                         + inst.getIdentifier());
    } else {
      this.instances.remove(inst);
      this.instancesHash.remove(inst.getIdentifier());
    }
  }

  public InterviewEntityInstance getGlobalInstance() {
    return this.globalInst;
  }

  public InterviewEntityInstance getEntityInstance(String entityId,
                                                   String instanceName) {
    return this.getEntityInstance(new InterviewInstanceIdentifier(entityId,
                                                                        instanceName));
  }

  public InterviewEntityInstance getEntityInstance(InterviewInstanceIdentifier identifier) {
    InterviewEntityInstance inst = this.findInstance(identifier);
    // Unlike findInstance, a missing instance is an error here rather than a null result.
    if(inst == null) {
      throw new InterviewEngineException("Entity Instance "+
                                         "does not exist in model: "+identifier);
    }
    return inst;  
  }

  /** The instance with the given identifier, or null. */
  public InterviewEntityInstance getInstance(InterviewInstanceIdentifier identifier) {
    return findInstance(identifier);
  }

  public InterviewEntityInstance findInstance(InterviewInstanceIdentifier identifier) {
    return this.instancesHash.get(identifier);
  }

  public InterviewEntityInstance findInstance(String entityId, String instanceName) {
    return findInstance(new InterviewInstanceIdentifier(entityId, instanceName));
  }

  // ----------------------------------------------------------------
  // containment completeness
  // ----------------------------------------------------------------

  public void setContainmentComplete(InterviewInstanceIdentifier parent, String childEntityId, boolean complete) {
    HashMap<String, Boolean> map = containmentComplete.get(parent);
    if (map == null) {
      map = new LinkedHashMap<String, Boolean>();
      containmentComplete.put(parent, map);
    }
    map.put(childEntityId, Boolean.valueOf(complete));
  }

  /**
   * Whether the instances of the child entity under the parent are all known; null if not set.
   */
  public Boolean isContainmentComplete(InterviewInstanceIdentifier parent, String childEntityId) {
    Map<String, Boolean> map = containmentComplete.get(parent);
    return (map == null) ? null : map.get(childEntityId);
  }

  public Map<InterviewInstanceIdentifier, HashMap<String, Boolean>> getContainmentCompletenessMap() {
    return Collections.unmodifiableMap(containmentComplete);
  }

  // ----------------------------------------------------------------
  // attachments
  // ----------------------------------------------------------------

  public void addNewAttachment(InterviewAttachment attachment) {
    newAttachments.add(attachment);
  }

  public List<InterviewAttachment> getNewAttachments() {
    return Collections.unmodifiableList(newAttachments);
  }

  // ----------------------------------------------------------------
  // copies of session data
  // ----------------------------------------------------------------

  /**
   * The data a user has given in a session: every entity instance that is not inferred, with
   * its user-set attribute values, its known relationships that are not inferred, containment
   * completeness, uploaded files and signature.
   */
  public static InterviewUserData cloneData(InterviewSession session) {
    return cloneData(session.getRuleSession(), false);
  }

  /**
   * As cloneData, but with every known attribute value and relationship, inferred ones included.
   */
  public static InterviewUserData cloneDataIncludingInferred(InterviewSession session) {
    return cloneData(session.getRuleSession(), true);
  }

  private static InterviewUserData cloneData(Session session, boolean includeInferred) {
    InterviewUserData data = new InterviewUserData();
    for (Entity ent : session.getRulebase().getEntities()) {
      if (ent.isInferred() && !includeInferred && !ent.isGlobal()) {
        continue;
      }
      for (EntityInstance inst : ent.getEntityInstances(session)) {
        InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
        InterviewEntityInstance iInst;
        if (ent.isGlobal()) {
          iInst = data.getGlobalInstance();
        } else {
          iInst = data.createInstance(ident, new InterviewInstanceIdentifier(inst.getParent()));
        }
        for (Attribute attr : ent.getAttributes()) {
          if (includeInferred ? !attr.isUnknown(inst) : attr.isUserSet(inst)) {
            iInst.setAttribute(attr.getName(), attr.getValue(inst));
          }
        }
        for (Relationship rel : ent.getRelationships()) {
          if (rel.isContainmentRelationship() || !rel.isKnown(inst) || (!includeInferred && rel.isInferred())) {
            continue;
          }
          List<String> targets = new ArrayList<String>();
          for (EntityInstance target : rel.getKnownTargets(inst)) {
            targets.add(target.getName());
          }
          iInst.setRelationship(rel.getName(), targets);
        }
        for (Entity child : ent.getChildEntities()) {
          if (!child.isInferred()) {
            data.setContainmentComplete(ident, child.getName(), inst.isContainmentComplete(child));
          }
        }
        for (UploadGroup group : ent.getUploadGroups()) {
          List<UploadFile> files = inst.getUploads(group);
          if (files != null) {
            iInst.setUploads(group.getName(), files);
          }
        }
        if (inst.getSignature() != null) {
          iInst.setNewSignature(inst.getSignature());
        }
      }
    }
    return data;
  }
}

package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents all of the data held in an interview session.
 */
public final class InterviewUserData
{
  /** List of InterviewEntityInstance */
  private ArrayList instances  = new ArrayList();

  /** Hash of all the instances for rapid look up */
  private HashMap instancesHash  = new HashMap();
  
  /** The global entity instance */
  private InterviewEntityInstance globalInst = null;
  
  /** Constructor */
  public InterviewUserData() {
    // Every model starts with the global instance in both the list and the lookup map. The field
    // is set only here, so getGlobalInstance never returns null.
    this.globalInst = 
      new InterviewEntityInstance(InterviewEntityInstanceIdentifier.GLOBAL_IDENTIFIER);
    this.instances.add(this.globalInst);
    this.instancesHash.put(this.globalInst.getIdentifier(), this.globalInst);
  }
  
  /**
   * Get all the entity instances in this user data as an unmodifiable list.
   */
  public List getEntityInstances() {
    // A read-only view over the live list, so later adds and removes show through to the caller.
    return Collections.unmodifiableList(this.instances);
  }
  
  /**
   * Get all the entity instances in this user data grouped by entity id.
   */
  public Map getEntityInstancesByEntityId() {
    // Builds a new map on each call, and each list keeps the list's insertion order. For example,
    // a1 of entity A, then b1 of B, then a2 of A, give A mapped to [a1, a2] and B to [b1].
    Map retMap = new HashMap();

    Iterator oIEntityInstIter = this.instances.iterator();
    
    while(oIEntityInstIter.hasNext()) {
      Object oIEntityInst = oIEntityInstIter.next();
      InterviewEntityInstance iEntityInst = (InterviewEntityInstance)oIEntityInst;
      
      String entityId = iEntityInst.getEntityId();
      
      List instanceList = null;
      if(retMap.containsKey(entityId)) {
        instanceList = (List)retMap.get(entityId);
      } else {
        instanceList = new ArrayList();
        retMap.put(entityId, instanceList); 
      }
      
      instanceList.add(iEntityInst);
    }
    
    return retMap;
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
    inst.setContainmentParent(parent);
    parent.setContainmentComplete(inst.getEntityId(), markComplete);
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
    return this.getEntityInstance(new InterviewEntityInstanceIdentifier(entityId,
                                                                        instanceName));
  }
  
  public InterviewEntityInstance getEntityInstance(InterviewEntityInstanceIdentifier identifier) {
    InterviewEntityInstance inst = this.findInstance(identifier);
    
    // Unlike findInstance, a missing instance is an error here rather than a null result.
    if(inst == null) {
      throw new InterviewEngineException("Entity Instance "+
                                         "does not exist in model: "+identifier);
    }
    
    return inst;  
  }
  
  public InterviewEntityInstance findInstance(InterviewEntityInstanceIdentifier identifier) {
    InterviewEntityInstance inst = (InterviewEntityInstance)this.instancesHash.get(identifier);
    
    return inst;
  }
}

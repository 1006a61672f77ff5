package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.exceptions.OrphanedChildEntityException;
import com.oracle.determinations.server.exceptions.RelationshipSetException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <code>AssessData</code> is used to wrap entity data that is supplied to assess implementation methods.
 */
public final class AssessData
{
  /**
   * allInsts and instsByEntity never hold the default global instance; allOutcomes gathers
   * outcomes from the global and every added instance.
   */
  private final List allOutcomes = new ArrayList();
  private final Map allInsts = new HashMap();
  private final Map instsByEntity = new HashMap();
  private final AssessEntityInstance globalInst;
  
  /**
   * Default constructor. 
   */
  public AssessData()
  {
    // A fresh global instance starts with no outcomes, so none are collected here.
    globalInst = new AssessEntityInstance(AssessEntityInstanceIdentifier.GLOBAL_IDENTIFIER);
    globalInst.setOwner(this);
  }
    
  /**
   * Constructor which takes as input a pre-existing global entity instance.
   *
   * @param globalInst the global entity instance.
   */
  public AssessData(AssessEntityInstance globalInst)
  {
    // Only an instance with the global entity id is accepted. Its attribute and relationship
    // outcomes are copied into allOutcomes at this point.
    if (!globalInst.getIdentifier().getEntityId().equals("global"))
      throw new DeterminationsServerException("Invalid global instance :" + globalInst.getIdentifier().toString());
    this.globalInst = globalInst;
    this.globalInst.setOwner(this);
    
    addValuesToList(allOutcomes, globalInst.getAttributeOutcomes());
    addValuesToList(allOutcomes, globalInst.getRelationOutcomes());
  }
  
  /**
   * Returns the global <code>AssessEntityInstance</code>.
   * @return the global entity instance
   */
  public AssessEntityInstance getGlobalEntityInstance()
  {
    return globalInst;
  }
  
  /**
   * Adds an <code>AssessEntityInstance</code> to the specified <code>AssessEntityInstanceIdentifier</code>
   * @param parent the parent instance.
   * @param inst  the entity instance to add.
   */
  public AssessEntityInstance addEntityInstance(AssessEntityInstanceIdentifier parent, AssessEntityInstance inst)
  {
    // An unknown parent throws here, before anything has been modified.
    AssessEntityInstance parentInst = getInstance(parent);
    
    inst.setOwner(this);
    parentInst.addChildInstance(inst);
    // Re-adding an identifier replaces the map entry but appends again to the entity list and to
    // the parent's children.
    allInsts.put(inst.getIdentifier(), inst);
    
    ArrayList list = (ArrayList) instsByEntity.get(inst.getIdentifier().getEntityId());
    if (list == null)
    {
      list = new ArrayList();
      instsByEntity.put(inst.getIdentifier().getEntityId(), list);
    }
    list.add(inst);
    
    // Outcomes present at add time are copied here. Later ones arrive through addOutcome.
    addValuesToList(allOutcomes, inst.getAttributeOutcomes());
    addValuesToList(allOutcomes, inst.getRelationOutcomes());
  
    return inst;
  }
  
  /**
   * Adds an <code>AssessEntityInstance</code> to the specified <code>AssessEntityInstanceIdentifier</code>
   * @param parent the parent instance.
   * @param entityId the id of the entity that is associated with the new entity instance.
   * @param instName the name of the new entity instance.
   */
  public AssessEntityInstance addEntityInstance(AssessEntityInstanceIdentifier parent, String entityId, String instName)
  {
    return addEntityInstance(parent, new AssessEntityInstance(entityId, instName));
  }
    
  /**
   * Returns a list of outcomes for this data object and all of this data object's <code>AssessEntityInstance</code>s. 
   * @return a list = <code>AssessOutcome</code> objects.
   */
  public List getAllOutcomes()
  {
   // The view is read-only but reflects outcomes added or removed later.
   return Collections.unmodifiableList(allOutcomes); 
  }
  
  /**
   * Returns a list of all instances of a given entity.  Returns the global instance if <code>entityId</code> is <code>global</code>.
   * 
   * @param entityId the entity id.
   * @return a <code>List</code> of <code>AssessEntityInstance</code> objects.
   * @throws <code>DeterminationsServerException</code> if there are no instances of the specified entity.
   */
  public List getInstances(String entityId)
  {
    ArrayList list = null;
    
    // The global entity always yields a new one-element list.
    if (entityId.equals("global"))
    {
      list = new ArrayList(1);
      list.add(globalInst);
    }
    else
    {
      list = (ArrayList) instsByEntity.get(entityId);
    }
    
    // An entity with no added instances throws rather than returning an empty list. mapChildren
    // relies on this to detect missing parent instances.
    if (list == null)
      throw new DeterminationsServerException("can not find any instances of entity: " + entityId);
    
    return Collections.unmodifiableList(list);
  }

  /**
   Returns every <code>AssessEntityInstance</code> that has been added to this instance of <code>AssessData</code> 
   indexed by its <code>AssessEntityInstanceIdentifier</code>.
   * @return A Map of all instances within this <code>AssessData</code> instance.
   */
  public Map getAllInstances()
  {
    // A copy, so that adding the global instance does not put it into allInsts.
    HashMap map = new HashMap(allInsts);
    map.put(globalInst.getIdentifier(), globalInst);
    return Collections.unmodifiableMap(map);    
  }
  
  /**
   * Checks if an entity instance exists within this data set.
   *
   * @param ident the <code>AssessEntityInstanceIdentifier</code> that identifies the requested entity instance.
   * @return <code>true</code> if an instance for the specified identifier exists within this data set; <code>false<code> otherwise.
   */
  public boolean hasInstance(AssessEntityInstanceIdentifier ident) {
    // The global instance is not in allInsts, so this returns false for it, unlike getInstance.
    return allInsts.containsKey(ident);
  }
  
  /**
   * Returns the <code>AssessEntityInstance</code> for the specified <code>AssessEntityInstanceIdentifer</code>
   *
   * @param ident the identifier of the entity instance to return.
   * @return the <code>AssessEntityInstance</code> for the identifier that was specified.
   * @throws UnknownEntityInstanceException if the specified identifier is not identifying a valid entity instance.
   */
  public AssessEntityInstance getInstance(AssessEntityInstanceIdentifier ident)
  {
    // Checked first because the global instance is not stored in allInsts.
    if (ident.equals(globalInst.getIdentifier()))
      return globalInst;
    
    AssessEntityInstance inst = (AssessEntityInstance) allInsts.get(ident);
    if (inst == null)
      throw new UnknownEntityInstanceException(ident.toString());
    return inst;
  }
  
  /************** PACKAGE PROTECTED METHODS ***********************/
  void addOutcome(AssessOutcome outcome)
  {
    allOutcomes.add(outcome);
  }
  
  void removeOutcome(AssessOutcome outcome)
  {
    allOutcomes.remove(outcome);
  }
  
  /************** PRIVATE METHODS *********************************/
  private void addValuesToList(List list, Map values)
  {
    for (Object obj : values.values())
    {
      list.add(obj);
    }
  }
  
  /**
   * entInsts maps entity names to lists of instances. The tree is rebuilt by walking the rulebase
   * containment from the global entity downward. Parents are therefore added before their
   * children.
   */
  public static AssessData fromEntityList(Map entInsts, InterviewRulebase rb) {
    AssessData data = new AssessData();
    
    // map the global entity
    List l = (List) entInsts.get("global");
    if (l != null && l.size() > 0)
    {
      // More than one global instance is rejected. A missing entry keeps the default global
      // instance.
      if (l.size() > 1)
        throw new DeterminationsServerParseException("a request can not specify more than one global entity instance");
      
      AssessEntityInstance globalInst = (AssessEntityInstance) l.get(0);
      data = new AssessData(globalInst);
    }
    
    // map the children of the global entity
    Entity parent = rb.getRulebase().getGlobalEntity();
    
    for (Object obj : parent.getChildEntities())
    {
        Entity child = (Entity)obj;
        mapChildren(entInsts, data, parent, child);
    }
    
    return data;
  }
  
  /**
   * Attaches the supplied instances of child under instances of parent. A parent may claim
   * children through its containment relationship, or a child may name its parent through the
   * reverse one. Each child ends up with exactly one parent.
   */
  private static void mapChildren(Map entInsts, AssessData data, Entity parent, Entity child) {
        Relationship containRel = child.getContainingRelationship();

        // check if there are any instances of this entity
        List insts = (List)entInsts.get(child.getName());
        // No entry means nothing is attached here. Parents' containment lists are still checked
        // below.
        if (insts == null)
        {
            // do nothing
        }
        else
        {
            // there are instances
            if (insts.size() == 0)
            {
                // An explicitly empty list means every parent instance is known to have no
                // children of this entity.
                try {
                    for (Object obj : data.getInstances(parent.getName())) {
                        ((AssessEntityInstance)obj).setNoKnownChildren(child.getName());
                    }
                }
                catch (DeterminationsServerException ex) {
                    Logger.getLogger(AssessData.class).info("model contains no instances of entity: " + parent.getName());                    
                }
            }
            else
            {
                // make the mappings
                HashMap childInsts = new HashMap();
                
                for (Object obj : insts)
                {
                    // Keyed by instance name; a later instance with the same name replaces an
                    // earlier one.
                    childInsts.put(((AssessEntityInstance)obj).getIdentifier().getInstanceName(), obj);                    
                }

                try {
                    // Children were supplied but the parent entity has no instances, so all of
                    // them are orphaned.
                    insts = data.getInstances(parent.getName());
                }
                catch (Exception ex) {
                    throw new OrphanedChildEntityException((List)entInsts.get(child.getName()), containRel.getName(), parent.getName());                    
                }

                Map allParentInsts = new HashMap(insts.size());
                Map parentsWithNoChild = new HashMap(insts.size());

                for (Object obj : insts)
                {
                    AssessEntityInstance parentInst = (AssessEntityInstance) obj;
                    allParentInsts.put(parentInst.getIdentifier().getInstanceName(), parentInst);
                    List targets = (List)parentInst.getRelationships().get(containRel.getName());
                    if (targets != null)
                    {
                        if (targets.size() == 0)   // explicitly setting to empty is the same as specifying none
                        {
                            parentInst.setNoKnownChildren(containRel.getTargetEntity().getName());
                            // Clearing the list makes populateRelationships skip it, because
                            // containment is expressed through the child tree instead.
                            parentInst.setRelationships(containRel.getName(), null);
                            continue;
                        }

                        // create the relationship
                        for (Object targetName : targets)
                        {
                            // Removing the child means a second parent claiming the same name
                            // fails here.
                            AssessEntityInstance childInst = (AssessEntityInstance) childInsts.remove(targetName);
                            if (childInst == null)
                                throw new RelationshipSetException(containRel.getName(), parentInst.getIdentifier().toString(), 
                                                                   "the specified target instance '" + containRel.getTargetEntity().getName() + "[" + targetName.toString()+"]' does not exist or is already has a parent instance.");

                            addChildInst(parentInst, childInst, containRel);

                        }
                    }
                    else
                    {
                        // Only parents that listed no children may be claimed through a child's
                        // reverse relationship.
                        parentsWithNoChild.put(parentInst.getIdentifier().getInstanceName(), parentInst);
                    }
                }

                // see if we need to check if there's any orphaned child instances
                if (childInsts.size() > 0)
                {
                    // see if the children are specifying their parents
                    Relationship containRelRev = containRel.getSymmetricRelationship();
                    // Iterates over a copy because childInsts is modified inside the loop.
                    List remainingChildren = new ArrayList(childInsts.values());
                    for (Object obj : remainingChildren)
                    {
                        AssessEntityInstance childInst = (AssessEntityInstance) obj;

                        List targets = (List) childInst.getRelationships().get(containRelRev.getName());

                        if (targets != null)
                        {
                            // A child can name exactly one parent.
                            if (targets.size() != 1)    // reverse relationship can only have one value
                            {
                                throw new RelationshipSetException(containRelRev.getName(), childInst.getIdentifier().toString(), 
                                                                   "the specified reverse containment relationship must have one and only one target");
                            }

                            String targetName = (String) targets.get(0);
                            // A child naming a parent that did list its own children, but not this
                            // child, is reported as inconsistent rather than as a missing parent.
                            AssessEntityInstance parentInst = (AssessEntityInstance) parentsWithNoChild.get(targetName);
                            
                            if (parentInst == null)
                            {
                                       
                                // for the error msg - determine if parent didn't exist or if the target did
                                if (allParentInsts.containsKey(targetName))
                                    throw new RelationshipSetException(containRelRev.getName(), childInst.getIdentifier().toString(), "the relationship is in an inconsistent state with its symmetric relationship '" + containRel.getName() + "'.");
                                else
                                    throw new RelationshipSetException(containRelRev.getName(), childInst.getIdentifier().toString(),
                                                                   "the specified target instance '" + containRelRev.getTargetEntity().getName() + "[" + targetName+"]' does not exist");
                                                           
                            }

                            addChildInst(parentInst, childInst, containRel);
                            childInsts.remove(childInst.getIdentifier().getInstanceName());
                        }                            
                    }

                }

                // Unclaimed children go under the global instance only when parent is global and
                // the global instance has no children of this entity yet. Otherwise they are
                // orphans.
                if (childInsts.size() > 0)
                {
                    // were orphaned
                    if (parent.isGlobal() && (data.getGlobalEntityInstance().getChildren().get(child.getName())) == null)
                    {
                        for (Object obj : childInsts.values())
                        {
                            addChildInst(data.getGlobalEntityInstance(), (AssessEntityInstance) obj, containRel);
                        }
                    }
                    else
                        throw new OrphanedChildEntityException(new ArrayList(childInsts.values()), containRel.getName(), parent.getName());
                }
            }
        }    
    
        // handle case where parents did not specify a relationship but perhaps a child did (as a reverse containment)
        try {
            // A parent whose containment list is still non-null named children that were never
            // attached. This covers the case where no instances of the child entity were supplied
            // at all.
            for (Object obj : data.getInstances(parent.getName())) {
                AssessEntityInstance parentInst = (AssessEntityInstance) obj;
                List children = (List) parentInst.getRelationships().get(containRel.getName());
                if (children == null)
                    continue;
                
                if (children.size() == 0)
                {
                    parentInst.setNoKnownChildren(containRel.getTargetEntity().getName());
                    parentInst.setRelationships(containRel.getName(), null);
                    continue;                        
                }    

                // there are children but there is no relationship
                throw new UnknownEntityInstanceException(containRel.getTargetEntity().getName() + '[' + children.get(0).toString() + ']');
            }
        }
        catch(DeterminationsServerException ex) {
            Logger.getLogger(AssessData.class).info("model contains no instances of entity: " + parent.getName());            
        }
        
        // make the child's entity children
        for (Object obj : child.getChildEntities())
        {
            Entity grandchild = (Entity)obj;
            mapChildren(entInsts, data, child, grandchild);
        }    
  }
  
    /**
     * Registers the child with the owning data and clears the parent's containment list. A reverse
     * relationship on the child must name exactly this parent, and is then cleared too.
     */
    private static void addChildInst(AssessEntityInstance parentInst, AssessEntityInstance childInst, Relationship containRel)
    {
        parentInst.getOwner().addEntityInstance(parentInst.getIdentifier(), childInst);
        parentInst.setRelationships(containRel.getName(), null);

        // check if the reverse relationship is consistent and then add it
        Relationship reverseRel = containRel.getSymmetricRelationship();
        List targets = (List) childInst.getRelationships().get(reverseRel.getName());

        if (targets != null)
        {
            // The reverse list must hold exactly one name, equal to this parent's instance name.
            if (targets.size() != 1 || !((String)targets.get(0)).equals(parentInst.getIdentifier().getInstanceName()))
            {
                throw new RelationshipSetException(reverseRel.getName(), childInst.getIdentifier().toString(), "the relationship is in an inconsistent state with its symmetric relationship '" + containRel.getName() + "'.");                                               
            }

            // looks ok - get it set
            childInst.setRelationships(containRel.getSymmetricRelationship().getName(), null);
        }    
    }
}

/*
 * Copies request data held in an AssessData tree into a rule engine Session. mapData first walks
 * the tree from the global instance, and for each node it creates a session entity instance under
 * its parent, sets its attribute values and marks containment complete for each child entity. Only
 * after every instance exists are relationships resolved by name, because a relationship target
 * may be any instance in the data. Entity, attribute and relationship lookups throw a specific
 * unknown-item exception instead of returning null, and engine failures are rethrown with the
 * entity and instance names.
 */
package com.oracle.determinations.server.assess;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.local.ValidationException;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.exceptions.AttributeValueException;
import com.oracle.determinations.server.exceptions.EntityInstanceCreationException;
import com.oracle.determinations.server.exceptions.RelationshipSetException;
import com.oracle.determinations.server.exceptions.UnknownAttributeException;
import com.oracle.determinations.server.exceptions.UnknownEntityException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;
import com.oracle.determinations.server.exceptions.UnknownRelationshipException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility class used for handling various tasks such as <br>
 * <ul>
 * <li> map objects supplied as input into an assess method into rulebase entities.
 *
 */
public final class RuleSessionUtils
{
  /**
   * Package-private constructor; every member is static, so no instance is needed.
   */
  RuleSessionUtils()
  {
  }
  
  /**
  * We make a pass through the specified data, creating each entity instance, setting each attribute value
  * and then setting the relationships.
  */
  public static void mapData(Session session, AssessData data) {
    // Instances must all exist before relationships are set, because populateRelationships looks
    // up each source and target instance in the session and throws if one is missing.
    populateEntityInstances(session, null, data.getGlobalEntityInstance());
    populateRelationships(session, data);
  }
  
  /**
   * Depth-first: an instance is created and filled before its children, so each child is created
   * under a parent that already exists in the session.
   */
  public static void populateEntityInstances(Session session, EntityInstance parent, AssessEntityInstance assessInst) {
    EntityInstance inst = createEntityInstance(session, parent, assessInst);
    setAttributeValues(inst, assessInst);

    Map children = assessInst.getChildren();    
    for (Object key : children.keySet()) {
      List childInsts = (List) children.get(key);
        
      // A null list skips containment marking for that child entity, whereas an empty list still
      // reaches markContainmentComplete, telling the engine there are no instances of it.
      if (childInsts == null)
        continue;
        
      for (Object nextInst : childInsts) {
        populateEntityInstances(session, inst, (AssessEntityInstance) nextInst);
      }
        
      Entity childEnt = getEntity(session, (String)key);
      // This runs after every instance of that child entity has been created, so the containment
      // it marks is the full set supplied.
      inst.markContainmentComplete(true, childEnt);
    }    
  }
  
  public static void populateRelationships(Session session, AssessData data) {
    Map instances = data.getAllInstances();
    for (Object iObj : instances.keySet()) {
      AssessEntityInstanceIdentifier ident = (AssessEntityInstanceIdentifier) iObj;
      // The identifier resolves through the session by entity and instance name; null means the
      // tree walk never created that instance.
      EntityInstance inst = ident.getEntityInstance(session);
        
      if (inst == null)
        throw new UnknownEntityInstanceException(ident.toString());
        
      Map rels = ((AssessEntityInstance) instances.get(iObj)).getRelationships();
      for (Object rObj : rels.keySet()) {
        Relationship rel = getRelationship(session, ident.getEntityId(), (String)rObj);
        Entity targetEnt = rel.getTargetEntity();
          
        List targets = new ArrayList();
        List targetNames = (List) rels.get(rObj);
          
        // A null target list leaves the relationship unset, while an empty list reaches
        // setInstance with no targets.
        if (targetNames == null)
          continue;
            
        for (Object tObj : targetNames) {
          // Target names are bare instance names, qualified by the relationship's target entity;
          // for example, name "p1" on a relationship whose target entity is "person" becomes the
          // identifier person/p1.
          AssessEntityInstanceIdentifier targetIdent = new AssessEntityInstanceIdentifier(targetEnt.getName(), (String)tObj);
          EntityInstance targetInst = targetIdent.getEntityInstance(session);
            
          if (targetInst == null)
            throw new UnknownEntityInstanceException(targetIdent.toString());
              
          targets.add(targetInst);
        }
          
        try {
          rel.setInstance(inst, targets);
        }
        catch (Exception ex) {
          // Any engine failure is reported with the relationship name, the source entity name and
          // the original message.
          throw new RelationshipSetException(rel.getName(), inst.getEntity().getName(), ex.getMessage());
        }
      }
    }
  }
  
  public static void setAttributeValues(EntityInstance ruleInst, AssessEntityInstance assessInst) {
    // set the attribute values now
    Map attrVals = assessInst.getAttributes();
    for (Object attrId : attrVals.keySet()) {
      Attribute attr = getAttribute(ruleInst, (String)attrId);
        
      try {
        // An attribute id the entity does not define has already failed in getAttribute before
        // reaching here.
        attr.setValue(ruleInst, attrVals.get(attrId));
      }
      catch (ValidationException valEx) {
        // The attribute's own user validation message, when present, is preferred over the
        // exception text.
        String userMessage = attr.getUserValidationMessage(ruleInst);
        throw new AttributeValueException(assessInst.getIdentifier().getEntityId(), assessInst.getIdentifier().getInstanceName(), 
                                          (String)attrId, attrVals.get(attrId), (userMessage != null ? userMessage : valEx.getMessage()));
      }
      catch (Exception ex) {
        throw new AttributeValueException(assessInst.getIdentifier().getEntityId(), assessInst.getIdentifier().getInstanceName(), 
                                          (String)attrId, attrVals.get(attrId), ex.getMessage());
      }
    }
  }
  
  public static Relationship getRelationship(Session session, String entityId, String relationshipId) {
    Relationship rel = session.getRulebase().getRelationship(relationshipId, entityId);      
    if (rel == null)
      throw new UnknownRelationshipException(entityId, relationshipId);
    
    return rel;
  }
  
  public static Attribute getAttribute(String attributeId, AssessEntityInstance assessInst, Session session) {
    // Resolves the attribute through the rulebase entity named in the identifier, so no session
    // instance is needed.
    Entity ent = getEntity(session, assessInst.getIdentifier().getEntityId());
    Attribute attr = ent.getAttribute(attributeId);
    
    if (attr == null)
      throw new UnknownAttributeException(ent.getName(), attributeId);
    
    return attr;
  }
  
  public static Attribute getAttribute(EntityInstance inst, String attributeId) {
    Attribute attr = inst.getEntity().getAttribute(attributeId);
    
    if (attr == null)
      throw new UnknownAttributeException(inst.getEntity().getName(), attributeId);
    
    return attr;
  }
  
  public static Entity getEntity(Session session, String entityId) {
    Entity ent = session.getRulebase().getEntity(entityId);
    
    if (ent == null)
      throw new UnknownEntityException(entityId);
    
    return ent;
  }
  
  public static EntityInstance createEntityInstance(Session session, EntityInstance parent, AssessEntityInstance assessInst) {
        EntityInstance inst;
    // create the entity instance
    if (assessInst.getIdentifier().getEntityId().equals("global"))
    {
      inst = session.getGlobalEntityInstance();
      inst.setName(assessInst.getIdentifier().getInstanceName());
    }
    else
    {
      // Every non-global instance needs a parent, since the session creates it inside that parent.
      if (parent == null)
        throw new IllegalArgumentException("no parent entity instance specified");
      
      Entity ent = getEntity(session, assessInst.getIdentifier().getEntityId());
      
      try {
        inst = session.createEntityInstance(ent, parent);
        inst.setName(assessInst.getIdentifier().getInstanceName());
      }
      catch (Exception ex) {
        // The original exception is kept as the cause alongside its message.
        throw new EntityInstanceCreationException(assessInst.getIdentifier().getEntityId(), 
                                                                      assessInst.getIdentifier().getInstanceName(), ex.getMessage(), ex);
      }
    }
    
    return inst;    
  }
}

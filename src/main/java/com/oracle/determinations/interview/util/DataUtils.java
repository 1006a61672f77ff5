package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewRelationshipInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.InterviewDataException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for converting data objects between hierarchical and relational versions.
 */
public final class DataUtils {

  private DataUtils() {
    // Prevent instance creation.
  }
  
  /**
   * Converts relational user data to a hierarchical user data instance where the rule session is 
   * not required and the containment of entities is exposed directly via relationships. 
   * 
   * @param iData           The user data to process.
   * @param rulebase        The rulebase to use for converting the data.
   * @return The converted user data.
   */
  public static InterviewUserData convertToHierarchicalDataModel(InterviewUserData iData, 
                                                                 InterviewRulebase rulebase) {
    Rulebase rb = rulebase.getRulebase();
    InterviewUserData rData = new InterviewUserData();
    //
    // First pass: Create all non-global entity instances and copy the attribute values from the
    // source data.
    //
    for (Iterator oIEntityInstIter = iData.getEntityInstances().iterator(); 
         oIEntityInstIter.hasNext();) {
      // The first pass must finish before the second, because the second pass finds children,
      // parents and relationship targets in rData by entity id and instance name.
      InterviewEntityInstance iEntityInst = (InterviewEntityInstance)oIEntityInstIter.next();
      InterviewEntityInstance rEntityInst;
      // Compared by identity. The result already owns a single global instance, so the source
      // globals' values are copied onto it rather than added as a new instance.
      if (iEntityInst != iData.getGlobalInstance()) {
        // Create new instance, not for globals since that's one instance
        rEntityInst = 
            new InterviewEntityInstance(iEntityInst.getEntityId(), iEntityInst.getInstanceName());
        rEntityInst.setStatus(iEntityInst.getStatus());
        rData.addInstance(rEntityInst);
      }
      else {
        rEntityInst = rData.getGlobalInstance(); 
      }
      Map attrVals = iEntityInst.getAttributeValues();
      for (Iterator keyIter = attrVals.keySet().iterator(); keyIter.hasNext();) {
        Object key = keyIter.next();
        rEntityInst.setValue((String)key, attrVals.get(key));
      }
    }
    //
    // Second pass: Process the hierarchy of entity instances and their relationships.
    //
    for (Iterator oIEntityInstIter = iData.getEntityInstances().iterator(); 
         oIEntityInstIter.hasNext();) {
      InterviewEntityInstance iEntityInst = (InterviewEntityInstance)oIEntityInstIter.next();
      InterviewEntityInstance rEntityInst = 
          rData.getEntityInstance(iEntityInst.getEntityId(), iEntityInst.getInstanceName());
      // An unknown entity id aborts the whole conversion; no partial result is returned.
      Entity ent = rb.getEntity(iEntityInst.getEntityId());
      if (ent == null) {
        throw new InterviewDataException("Unknown entity " + iEntityInst.getEntityId());
      }
      //
      // Process the relationships of this entity instance.
      //
      Map iRelMap = iEntityInst.getRelationshipsById();
      for (Iterator oRelIdIter = iRelMap.keySet().iterator(); oRelIdIter.hasNext();) {
        Object oRelId = oRelIdIter.next();
        String relId = (String)oRelId;
        List iRelInstances = (List)iRelMap.get(relId);
        // Relationship ids are resolved against the instance's own entity, so an id valid for
        // another entity still fails here.
        Relationship engineRel = ent.getRelationship(relId);
        if (engineRel == null) {
          throw new InterviewDataException(
              "Unknown relationship '" + relId + "' for entity '" + iEntityInst.getEntityId() + 
              "'");
        }
        if (engineRel.isContainmentRelationship()) {
          if (engineRel.isPrimaryDirection()) {
            // A null list means the containment is unknown and is marked incomplete. Any non-null
            // list, even an empty one, marks it complete. For example, a list with two children
            // gives both children this parent and sets complete to true.
            if (iRelInstances == null) {
              rEntityInst.setContainmentComplete(engineRel.getTargetEntity().getName(), false);
            }
            else {
              // Process child instances
              // Set this instance as the containment parent of every child instance targeted by
              // this relationship.
              //
              for (Iterator oIRelInstIter = iRelInstances.iterator(); oIRelInstIter.hasNext();) {
                Object oIRelInst = oIRelInstIter.next();
                InterviewRelationshipInstance iRelInst = (InterviewRelationshipInstance)oIRelInst;
                InterviewEntityInstance iRelInstTarget = iRelInst.getTarget();
                InterviewEntityInstance rChildInst = 
                    rData.getEntityInstance(
                        iRelInstTarget.getEntityId(), iRelInstTarget.getInstanceName());
                // The parent link is set on the converted child in rData, never on the source
                // instance.
                rChildInst.setContainmentParent(rEntityInst);
              }
              rEntityInst.setContainmentComplete(engineRel.getTargetEntity().getName(), true);
            }
          }
          else {
            // Process parent instances
            // Exactly one parent instance is allowed in the hierarchical model.
            //
            if (iRelInstances != null && iRelInstances.size() > 1) {
              // In the reverse direction exactly one parent is required; two or more, or none,
              // abort the conversion.
              throw new InterviewDataException(
                  "Can not convert to a hierarchical model. Multiple parents specified for entity '" + 
                  iEntityInst.getIdentifier().toString() + "' via relationship '" + 
                  engineRel.getName() + "'.");
            }
            else if (iRelInstances == null || iRelInstances.size() == 0) {
              throw new InterviewDataException(
                  "Can not convert to a hierarchical model. Entity instance '" + 
                  iEntityInst.getIdentifier().toString() + 
                  "' has been specified as having no parent via relationship '" + 
                  engineRel.getName() + "'.");
            }
            else {
              // Get the parent instance and set it as this instance's parent.
              InterviewRelationshipInstance iRelInst = (InterviewRelationshipInstance)iRelInstances.get(0);
              // Both ends are looked up in rData by identifier, so the link joins converted
              // instances, not source ones.
              InterviewEntityInstance rParentInst = rData.getEntityInstance(iRelInst.getTarget().getIdentifier());
              InterviewEntityInstance rChildInst = rData.getEntityInstance(iRelInst.getSourceEntity().getIdentifier());
              rChildInst.setContainmentParent(rParentInst);
              // Here completeness is keyed by the child's entity id, while the forward branch keys
              // it by the target entity's name.
              rParentInst.setContainmentComplete(rChildInst.getEntityId(), true);
            }
          }
        }
        else {
          // For non-containment relationships, a null list records the relationship as unknown.
          // Otherwise each target is remapped to its rData instance, keeping relId and the
          // original status.
          if (iRelInstances == null) {
            rEntityInst.setUnknownRelationship(engineRel);
          }
          else {
            for (Iterator oIRelInstIter = iRelInstances.iterator(); oIRelInstIter.hasNext();) {
              Object oIRelInst = oIRelInstIter.next();
              InterviewRelationshipInstance iRelInst = (InterviewRelationshipInstance)oIRelInst;
              InterviewEntityInstance iRelInstTarget = iRelInst.getTarget();
              InterviewRelationshipInstance rRelInst =
                  new InterviewRelationshipInstance(
                      relId, 
                      rData.getEntityInstance(
                          iRelInstTarget.getEntityId(), 
                          iRelInstTarget.getInstanceName()), 
                      iRelInst.getStatus());
              rEntityInst.addRelationship(rRelInst);
            }
          }
        }
      }
    }
    return rData;
  }

  /**
   * Processes the specified rule session's data into and returns a new user data instance that can 
   * be used in a user interface.
   * 
   * @param session The rule session to extract the data from.
   * @return The extracted user data.
   */
  public static InterviewUserData toInteractiveUserData(Session session) {
    InterviewUserData iData = new InterviewUserData();
    // Entities must be processed first; processRelationships resolves targets among the instances
    // already added to iData.
    processEntities(iData, session);
    processRelationships(iData, session);
    return iData;
  }

  /**
   * Processes all entities attached to the specified interview user data from the specified session.
   * 
   * @param iData   The interview user data to process.
   * @param session The session to process.
   */
  private static void processEntities(InterviewUserData iData, Session session) {
    // Globals.
    processEntityInstance(iData, iData.getGlobalInstance(), session.getGlobalEntityInstance());
    // Non-globals, traversing the entity list in hierarchy order.
    for (Iterator entObjIter = session.getRulebase().getEntitiesSortedByHierarchy().iterator();
         entObjIter.hasNext();) {
      // Hierarchy order is required, because processEntityInstance looks up each parent in iData
      // and throws if the parent has not been added yet.
      Object entObj = entObjIter.next();
      Entity ent = (Entity)entObj;
      if (!ent.isGlobal()) {
        Iterator instObjIter = ent.getEntityInstances(session).iterator();
        while (instObjIter.hasNext()) {
          Object instObj = instObjIter.next();
          EntityInstance entInst = (EntityInstance)instObj;
          InterviewEntityInstance iInst = 
            new InterviewEntityInstance(ent.getName(), entInst.getName());
          // Entity instances that exist in the session are always included in the result.
          iInst.setStatus((byte) 1);
          iData.addInstance(iInst);
          // The instance is added before its details are processed, so children met in later
          // entities can find it as their parent.
          processEntityInstance(iData, iInst, entInst);
        }
      }
    }
  }
  
  /**
   * Set all info from the specified entity instance onto the interview entity instance.
   * 
   * @param iData   The interview user data the entity instance is attached to.
   * @param iInst   The interview entity instance to set info on.
   * @param entInst The engine entity instance to get info from.
   */
  private static void processEntityInstance(
      InterviewUserData iData, 
      InterviewEntityInstance iInst, 
      EntityInstance entInst) {

    // Containment.
    if (!entInst.getEntity().isGlobal()) {
      // Every non-global instance must have a containing instance; a null parent fails the
      // conversion.
      com.oracle.determinations.engine.EntityInstance parentInst = entInst.
          getContainingEntityInstance();
      if (parentInst == null) {
        throw new InterviewDataException("Incomplete hierarchy in determinations engine data");
      }
      InterviewEntityInstance iParentInst;
      // A global parent maps to the single global instance of iData instead of a lookup by name.
      if (parentInst.getEntity().isGlobal()) {
        iParentInst = iData.getGlobalInstance();
      }
      else {
        InterviewInstanceIdentifier parentInstIdent =
            new InterviewInstanceIdentifier(
                parentInst.getEntity().getName(), parentInst.getName());
        iParentInst = iData.findInstance(parentInstIdent);
        if (iParentInst == null) {
          throw new InterviewDataException("Could not find parent instance " + parentInstIdent.toString());
        }
      }
      iInst.setContainmentParent(iParentInst);
    }
    // Containment complete.
    for (Iterator objIter = entInst.getEntity().getChildEntities().iterator();
         objIter.hasNext();) {
      Object obj = objIter.next();
      Entity ent = (Entity)obj;
      // Completeness is recorded for every child entity, true or false, so each one is stated
      // explicitly.
      iInst.setContainmentComplete(ent.getName(), entInst.isContainmentComplete(ent));
    }
    // Attributes.
    for (Iterator objIter = entInst.getEntity().getAttributes().iterator(); objIter.hasNext();) {
      Object obj = objIter.next();
      Attribute attr = (Attribute)obj;
      // Only known values set by the user are copied, so inferred and unknown attributes are
      // absent from the result.
      if (!attr.isUnknown(entInst) && attr.isUserSet(entInst)) {
        iInst.setValue(attr.getName(), attr.getValue(entInst));
      }
    }
  }
  
  /**
   * Processes all rule session relationships and sets them on the appropriate interaction data
   * object. 
   * 
   * @param iData   The interaction data object to receive the relationships.
   * @param session The rule session to process relationships on.
   */
  private static void processRelationships(InterviewUserData iData, Session session) {
    for (Iterator iInstObjIter = iData.getEntityInstances().iterator(); iInstObjIter.hasNext();) {
      Object iInstObj = iInstObjIter.next();
      InterviewEntityInstance iInst = (InterviewEntityInstance)iInstObj;
      Entity ent = session.getRulebase().getEntity(iInst.getEntityId());
      // The global instance is matched by GLOBAL_IDENTIFIER; other instances are fetched from the
      // session by instance name.
      EntityInstance entInst =
          iInst.getIdentifier().equals(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER) ?
          session.getGlobalEntityInstance() :
            ent.getEntityInstance(session, iInst.getInstanceName());
      for (Iterator relObjIter = ent.getRelationships().iterator(); relObjIter.hasNext();) {
        Object relObj = relObjIter.next();
        Relationship rel = (Relationship)relObj;
        // Inferred and containment relationships are skipped; containment was already captured
        // while processing entities.
        if (!rel.isInferred() && !rel.isContainmentRelationship()) {
          // Unknown relationships are left unset, and known-empty ones are recorded, so "none"
          // stays distinct from "unknown".
          if (rel.isKnown(entInst)) {
            if (rel.isEmpty(entInst)) {
              iInst.setEmptyRelationship(rel);
            }
            else {
              for (Iterator entInstObjIter = rel.getAllTargets(entInst).iterator(); 
                   entInstObjIter.hasNext();) {
                Object entInstObj = entInstObjIter.next();
                EntityInstance targetInst = (EntityInstance)entInstObj;
                // A global target is recognised by its entity name and mapped to the single global
                // instance.
                InterviewEntityInstance iTargetInst =
                    targetInst.getEntity().getName().equals(EngineConstants.GLOBAL_ENTITY_ID) ?
                    iData.getGlobalInstance() :
                      iData.getEntityInstance(
                          targetInst.getEntity().getName(), targetInst.getName());
                // Add the target as a linked relationship instance.
                iInst.addRelationship(rel, iTargetInst, (byte) 1);
              }
            }
          }
        }
      }
    }
  }

}

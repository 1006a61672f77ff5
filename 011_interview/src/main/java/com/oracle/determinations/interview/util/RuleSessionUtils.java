package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;

/**
 * Simple utility methods for working with rule session objects. 
 */
public final class RuleSessionUtils {

  private RuleSessionUtils() {
    // Prevent instance creation.
  }

  /**
   * Obtains the entity instance corresponding to the specified identifier.
   * 
   * @param iSession  The interview session to obtain objects from.
   * @param ident     The object identifier.
   * @return The decision engine entity instance.
   * @throws InterviewEngineException If the specified identifier does not exist.
   */
  public static EntityInstance getEntityInstance(
      InterviewSession iSession,
      InterviewInstanceIdentifier ident) {

    // This is a reference comparison with GLOBAL_IDENTIFIER. An equal but separate identifier
    // falls through to the overload below, which still returns the global instance when the entity
    // id equals GLOBAL_ENTITY_ID.
    return ident == InterviewInstanceIdentifier.GLOBAL_IDENTIFIER ?
        iSession.getRuleSession().getGlobalEntityInstance() : 
          getEntityInstance(iSession, ident.getEntityId(), ident.getInstanceName());
  }

  /**
   * Obtains the entity instance corresponding to the specified entity id and instance name.
   * 
   * @param iSession      The interview session to obtain objects from.
   * @param entityId      The entity identifier.
   * @param instanceName  The instance name.
   * @return The decision engine entity instance.
   * @throws InterviewEngineException If the specified entity or instance does not exist.
   */
  public static EntityInstance getEntityInstance(
      InterviewSession iSession,
      String entityId,
      String instanceName) {
    
    // This match is case-sensitive, whereas getEntity lowercases the id. So "Global" skips this
    // shortcut but still resolves to the global entity there, and is then looked up by instance
    // name.
    if (EngineConstants.GLOBAL_ENTITY_ID.equals(entityId)) {
      return iSession.getRuleSession().getGlobalEntityInstance();
    }
    return getEntityInstance(iSession, getEntity(iSession, entityId), instanceName);
  }
  
  /**
   * Obtains the entity instance corresponding to the specified entity and instance name.
   * 
   * @param iSession      The interview session to obtain objects from.
   * @param entity        The entity.
   * @param instanceName  The instance name.
   * @return The decision engine entity instance.
   * @throws InterviewEngineException If the specified instance does not exist.
   */
  public static EntityInstance getEntityInstance(
      InterviewSession iSession,
      Entity entity,
      String instanceName) {
    
    // A missing instance throws InterviewEngineException, so callers never receive null.
    EntityInstance inst = entity.getEntityInstance(iSession.getRuleSession(), instanceName);
    if (inst == null) {
      throw new InterviewEngineException(
          "Entity instance '" + entity.getName() + "[" + instanceName + "]' " +
          "does not exist in rulebase '" + iSession.getRulebase().getIdentifier() + "'.");
    }
    return inst;
  }
  
  /**
   * Obtains the entity corresponding to the specified id.
   * 
   * @param iSession  The interview session to obtain objects from.
   * @param entityId  The entity id.
   * @return The decision engine entity.
   * @throws InterviewEngineException If the specified entity does not exist.
   */
  public static Entity getEntity(InterviewSession iSession, String entityId) {
    return getEntity(iSession.getRulebase(), entityId);
  }
  
  /**
   * Obtains the entity corresponding to the specified id.
   * 
   * @param iRulebase The interview rulebase to obtain objects from.
   * @param entityId  The entity id.
   * @return The decision engine entity.
   * @throws InterviewEngineException If the specified entity does not exist.
   */
  public static Entity getEntity(InterviewRulebase iRulebase, String entityId) {
    // The global id is matched case-insensitively, so "GLOBAL" and "Global" both return the global
    // entity. Other ids are passed through unchanged, and a null entityId fails here.
    Entity ent = 
        entityId.toLowerCase().equals(EngineConstants.GLOBAL_ENTITY_ID) ? 
            iRulebase.getRulebase().getGlobalEntity() :
            iRulebase.getRulebase().getEntity(entityId);
    if (ent == null) {
      throw new InterviewEngineException(
          "Entity '" + entityId + "' " +
          "does not exist in rulebase '" + iRulebase.getIdentifier() + "'.");
    }
    return ent;
  }
  
  /**
   * Obtains the attribute corresponding to the specified id.
   * 
   * @param iSession  The interview session to obtain objects from.
   * @param context   The entity id context to use when looking up the objects.
   * @param attributeId The attribute id.
   * @return The decision engine attribute.
   * @throws InterviewEngineException If the specified attribute does not exist.
   */
  public static Attribute getAttribute(
      InterviewSession iSession, 
      InterviewInstanceIdentifier context, 
      String attributeId) {
  
    // The attribute is resolved within the context's entity only; the instance name plays no part.
    return getAttribute(iSession.getRulebase(), context.getEntityId(), attributeId);
  }

  /**
   * Obtains the attribute corresponding to the specified identifier.
   * 
   * @param iRulebase The interview rulebase to obtain objects from.
   * @param entityId  The entity in which to lookup the attribute.
   * @param attributeId The attribute id.
   * @return The decision engine attribute.
   * @throws InterviewEngineException If the specified attribute does not exist.
   */
  public static Attribute getAttribute(
      InterviewRulebase iRulebase, 
      String entityId, 
      String attributeId) {
  
    // The attribute id comes first and the entity id second.
    Attribute attr = iRulebase.getRulebase().getAttribute(attributeId, entityId); 
    if (attr == null) {
      throw new InterviewEngineException(
          "Attribute '" + attributeId + "' " +
          "does not exist in entity '" + entityId + "' for " +
          "rulebase '" + iRulebase.getIdentifier() + "'.");
    }
    return attr;
  }

}

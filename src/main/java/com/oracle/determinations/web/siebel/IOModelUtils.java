package com.oracle.determinations.web.siebel;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.siebel.io.data.model.ModelDataFieldInstance;
import com.oracle.determinations.siebel.io.data.model.ModelDataObjectInstance;
import com.oracle.determinations.siebel.io.data.model.ModelDataSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility class to convert between the Siebel model data and the engine Session or the InterviewUserData
 */
public final class IOModelUtils
{
  private static final Logger log = Logger.getLogger(IOModelUtils.class);
  private IOModelUtils()
  {
  }

  
  /**
   * Populate the InterviewUserData with the contents of the Siebel CRM data structure
   * @param rulebase  the current rulebase
   * @param session  the session data populated from Siebel
   * @param data  a fresh instance to populate
   */
  public static void sessionToInterview(final Rulebase rulebase, final ModelDataSession session, final InterviewUserData data)
  {
    // Deal with relationships later
    final Map fixups = new HashMap();
    
    
    // Set field values into the instance
    for (final Iterator iter = session.getComplete().iterator(); iter.hasNext();)
    {
      // Only the top-level types that the session lists as complete are read. Types the rulebase
      // does not know, or whose entity is inferred, are skipped.
      final String type = (String) iter.next();
      final Entity entity = rulebase.getEntity(type);
      if (entity == null)
      {
        log.debug("Ignoring missing entity " + type + " while populating Siebel session");
        continue;
      }          
      if (entity.isInferred())
      {
        log.debug("Ignoring entity " + type + " because it is inferred");
        continue;
      }
      
      final List instances = session.getChildObjectInstances(type);
      // Data for the "global" type is written into the existing global instance instead of
      // creating a new one. Its containment status is also left unchanged below.
      final boolean globalType = "global".equals(type);
      if (instances != null)
      {
        for (final Iterator iterI = instances.iterator(); iterI.hasNext();)
        {
          final ModelDataObjectInstance moi = (ModelDataObjectInstance) iterI.next();
          
          // Find or create the instance
          final InterviewEntityInstance iei;
          if (globalType)
          {
            iei = data.getGlobalInstance();
          }
          else
          {
            // Create the instance
            final String id = moi.getIdentifier();
            // Top-level instances are keyed by the model identifier and are always contained by
            // the global instance.
            iei = data.createInstance(type, id, InterviewEntityInstance.STATUS_CREATE);

            // Set the 'owner' relationship
            iei.setContainmentParent(data.getGlobalInstance());
          }
          
          // Fields are copied before the recursion into children. Relationships are only queued
          // here, because their targets may not have been created yet.
          copyFields(entity, moi, iei);
          
          copyChildren(rulebase, moi, iei, data, fixups);
          
          // Remember to go back and process relationships later
          if (!moi.getRelationshipNames().isEmpty())
          {
            // Relationships are resolved in a second pass so that targets appearing later in the
            // data can still be found. The key is the instance identifier, so a repeated key
            // replaces the earlier entry.
            fixups.put(iei.getIdentifier(), moi);
          }
        }
      }
      // And set the containment complete status... Global instance already done
      if (!globalType)
      {
        // The containment status mirrors the session's own completeness flag for this type.
        data.getGlobalInstance().setContainmentComplete(type, session.isComplete(type));
      }
    }
    
    // Resolve relationships
    for (final Iterator iterE = fixups.values().iterator(); iterE.hasNext();)
    {
      final ModelDataObjectInstance moi = (ModelDataObjectInstance) iterE.next();
      final String type = moi.getInstanceType();
      // No null check is needed here: fixups only holds instances whose type was resolved by the
      // first pass.
      final Entity entity = rulebase.getEntity(type);
      
      final Collection rels = moi.getRelationshipNames();
      final boolean globalType = "global".equals(type);
      
      final InterviewEntityInstance sourceIEI;
      if (globalType)  // global is handled differently
      {
        sourceIEI = data.getGlobalInstance();
      }
      else
      {
        final String id = moi.getIdentifier();
        sourceIEI = data.getEntityInstance(type, id);
      }
    
      for (final Iterator iterR = rels.iterator(); iterR.hasNext();)
      {
        final String relName = (String) iterR.next();
        final Collection targetIds = moi.getObjectIdsByRelationship(relName);
        final Relationship rel = entity.getRelationship(relName);
        // Relationship names that this entity does not define are ignored.
        if (rel != null)  // handles edge case of a missing entity or relationship
        {
          final String targetType = rel.getTargetEntity().getName();
          for (final Iterator iterK = targetIds.iterator(); iterK.hasNext();)
          {
            final String targetId = (String) iterK.next();
            final InterviewEntityInstance targetIEI = data.getEntityInstance(targetType, targetId);
            
            // Target ids with no created instance of the relationship's target type are dropped
            // without logging.
            if (targetIEI != null) // handles case where target was not added due to type mismatch
            {
              sourceIEI.addRelationship(rel, targetIEI);
            }
          }
        }
      }
    }
  }
  
  /** Recursive routine for sessionToInterview */
  private static void copyChildren(final Rulebase rulebase, final ModelDataObjectInstance parentOi, final InterviewEntityInstance parentEi, 
        final InterviewUserData data, final Map fixups)
  {
    // This recurses once for each child type the parent lists as complete. Every child instance
    // created is contained by parentEi.
    final Collection types = parentOi.getComplete();
    for (final Iterator iter = types.iterator(); iter.hasNext();)
    {
      final String type = (String) iter.next();
      final Entity entity = rulebase.getEntity(type);
      if (entity == null)
      {
        log.debug("Ignoring missing entity " + type + " while populating Siebel session");
        continue;
      }  
      
      final List instances = parentOi.getChildObjectInstances(type);
      // Duplicate checking is done for each type under each parent. The same id under two
      // different parents is not detected here.
      final Set ids = new HashSet();  // duplicate checking
      if (instances != null)
      {
        for (final Iterator iterI = instances.iterator(); iterI.hasNext();)
        {
          final ModelDataObjectInstance moi = (ModelDataObjectInstance) iterI.next();
          // Create the instance
          final String id = moi.getIdentifier();
          if (!ids.contains(id))
          {
            ids.add(id);
            final InterviewEntityInstance iei = data.createInstance(type, id, InterviewEntityInstance.STATUS_CREATE);
            iei.setContainmentParent(parentEi);
            
            copyFields(entity, moi, iei);
            copyChildren(rulebase, moi, iei, data, fixups);
  
            if (!moi.getRelationshipNames().isEmpty())
            {
              fixups.put(iei.getIdentifier(), moi);
            }
          }
          else
          {
            // If there is a duplicate ID, then set the attributes into the original instance
            final InterviewEntityInstance iei = data.findInstance(new InterviewInstanceIdentifier(type, id));
            if (iei != null)
            {
              copyFields(entity, moi, iei);  // but do not process the relationships ...
            }
          }
        }
      }
      // handle adding of children need to change the containment complete status
      parentEi.setContainmentComplete(type, parentOi.isComplete(type));
    }
  }

  /** Populate the field data into the interview session */
  private static void copyFields(final Entity entity, final ModelDataObjectInstance moi, final InterviewEntityInstance iei)
  {
    // Fields whose names the entity does not define are skipped. The data keeps its first value
    // when the same field appears twice, unless a later copy overwrites it.
    final Collection fields = moi.getFields();
    for (final Iterator iter = fields.iterator(); iter.hasNext();)
    {
      final ModelDataFieldInstance fi = (ModelDataFieldInstance) iter.next();
      final String name = fi.getName();
      final Object value = fi.getValue();
      final Attribute attr = entity.getAttribute(name);
      if (attr == null)
      {
        log.debug("Ignoring missing attribute " + name + " of entity " + entity.getName() + " while populating Siebel session");
        continue;
      }
      final byte modelType = fi.getValueType();
      final byte attrType = attr.getValueType();
      
      // Check to see whether the type is valid
      if (modelType != attrType &&
          ((modelType & AttributeType.NUMBER_OR_CURRENCY) == 0 || (attrType & AttributeType.NUMBER_OR_CURRENCY) == 0) &&
          ((modelType & AttributeType.DATE_OR_DATETIME) == 0 || (attrType & AttributeType.DATE_OR_DATETIME) == 0))
      {
        log.info("Ignoring attribute " + name + " of entity" + entity.getName() + " due to type mismatch - expected " + 
            AttributeType.toString(attrType) + " but was " + AttributeType.toString(modelType));
        continue;
      }
      
      // Set the value into the interview, as long as the attribute is not inferred
      if (!attr.getInferencingType().isInferred())
      {
        // Inferred attributes never take a value from the Siebel data, even when the types match.
        iei.setValue(name, value);
      }
    }
  }
  
  /**
   * Populate the Siebel CRM data structure from an engine Session
   * @param engineSession the engine session
   * @return session data as a ModelDataSession
   */
  public static ModelDataSession engineToSession(final Session engineSession)
  {
    // Export starts from the global instance and copies fields, then relationships, then the
    // contained children. The global type is always marked complete.
    final ModelDataSession modelSession = new ModelDataSession();
    
    // populate the ModelObjectInstance values from the engine values
    final ModelDataObjectInstance globalData = (ModelDataObjectInstance) modelSession.createChildObjectInstance("global");
    final EntityInstance globalInstance = engineSession.getGlobalEntityInstance();
    // Identifiers are engine instance names. sessionToEngine names instances from these
    // identifiers, so ids survive a round trip.
    globalData.setIdentifier(globalInstance.getName());
    
    // copy fields ...
    copyFields(globalInstance, globalData);
    
    // Copy relationships
    copyRelationships(globalInstance, globalData);
    
    // And recursively copy children
    copyChildren(globalInstance, globalData);
    
    // And mark the 'global' type complete
    modelSession.markComplete("global", true);
    
    return modelSession;
  }
  
  /** recursive routine for engineToSession */
  private static void copyChildren(final EntityInstance parentEI, final ModelDataObjectInstance parentMOI)
  {
    // Only child types whose containment is complete on the parent are exported. Instances of an
    // incomplete type are left out entirely.
    final List childEntities = parentEI.getEntity().getChildEntities();
    for (final Iterator iter = childEntities.iterator(); iter.hasNext();)
    {
      final Entity childEntity = (Entity) iter.next();
      if (parentEI.isContainmentComplete(childEntity))
      {
        final List childInstances = parentEI.getChildren(childEntity);
        for (final Iterator iterI = childInstances.iterator(); iterI.hasNext();)
        {
          final EntityInstance childEI = (EntityInstance) iterI.next();
          final ModelDataObjectInstance childData = (ModelDataObjectInstance) 
          parentMOI.createChildObjectInstance(childEntity.getName());
          childData.setIdentifier(childEI.getName());
    
          // copy fields ...
          copyFields(childEI, childData);
          
          // Copy relationships
          copyRelationships(childEI, childData);
          
          // And recursively copy children
          copyChildren(childEI, childData);
        }
        
        // And mark the child type complete
        parentMOI.markComplete(childEntity.getName(), parentEI.isContainmentComplete(childEntity));
      }
    }
  }

  /**
   * Populate the containing ModelObjectInstance from the engine EntityInstance
   * Determines the exact type for each value from the engine.
   */
  private static void copyFields(final EntityInstance engineInstance, final ModelDataObjectInstance moi)
  {
    // Every attribute of the entity is exported, including inferred ones and unknown values. The
    // field type is taken from the attribute's declared type, not from the value.
    final Entity entity = engineInstance.getEntity();
    final Collection attrs = entity.getAttributes();
    for (final Iterator iter = attrs.iterator(); iter.hasNext();)
    {
      final Attribute attr = (Attribute) iter.next();
      final ModelDataFieldInstance fi = (ModelDataFieldInstance) moi.createFieldInstance(attr.getName(), attr.getValueType());
      final Object value = attr.getValue(engineInstance);
      fi.setValue(value);
    }
  }
  
  /** Copy relationship data into the ModelDataObjectInstance */
  private static void copyRelationships(final EntityInstance engineInstance, final ModelDataObjectInstance moi)
  {
    // Containment relationships are skipped because the nesting already carries them. Inferred
    // relationships are skipped as well.
    final List rels = engineInstance.getEntity().getRelationships();
    for (final Iterator iter = rels.iterator(); iter.hasNext();)
    {
      final Relationship rel = (Relationship) iter.next();
      
      // Containment relationships are already dealt with by the copyChildren() logic, since they are implied by
      // the hierarchical data structure that represents the instance data
      // Therefore ignore owner relationships
      if (rel.isContainmentRelationship())
      {
        continue;
      }
      if (rel.isInferred())
      {
        log.debug("Ignoring relationship " + rel.getName() + " because it is inferred");
        continue;
      }
      
      // Only known targets are listed, by name, so they match the identifiers given to exported
      // instances.
      final List targets = rel.getKnownTargets(engineInstance);
      final List ids = new ArrayList(targets.size());
      for (final Iterator iterT = targets.iterator(); iterT.hasNext();)
      {
        final EntityInstance target = (EntityInstance) iterT.next();
        ids.add(target.getName());
      }
      moi.associateObjectIdsByRelationship(rel.getName(), ids);
    }
  }
  
  /**
   * Populate the engine Session from the entities that make up the data structure
   * @param rulebase  the current rulebase
   * @param dataSession the session data populated from Siebel
   * @param engineSession a fresh instance to populate
   */
  public static void sessionToEngine(final Rulebase rulebase, final ModelDataSession dataSession, final Session engineSession)
  {
    // Handle forward references, so process the relationships in a second pass
    final Map fixups = new HashMap();
    
    // Set field values into the instance
    for (final Iterator iter = dataSession.getComplete().iterator(); iter.hasNext();)
    {
      // This uses the same two-pass scheme as sessionToInterview. Instances are created and filled
      // first, and relationships are set afterwards.
      final String type = (String) iter.next();
      final Entity entity = rulebase.getEntity(type);
      if (entity == null)
      {
        log.debug("Ignoring missing entity " + type + " while populating Siebel session");
        continue;
      }
      
      final List instances = dataSession.getChildObjectInstances(type);
      final boolean globalType = "global".equals(type);
      for (final Iterator iterI = (instances == null ? Collections.EMPTY_LIST : instances).iterator(); iterI.hasNext();)
      {
        final ModelDataObjectInstance moi = (ModelDataObjectInstance) iterI.next();
        
        // Find or create the instance
        final EntityInstance ei;
        if (globalType)
        {
          ei = engineSession.getGlobalEntityInstance();
        }
        else
        {
          // Create the instance
          final String id = moi.getIdentifier();
          // A top-level instance is created under the global instance and named with the model
          // identifier. The relationship pass later finds targets by this name.
          ei = engineSession.createEntityInstance(entity, engineSession.getGlobalEntityInstance());
          ei.setName(id);
        }
        
        copyFields(entity, moi, ei);
        
        copyChildren(rulebase, moi, ei, engineSession, fixups);
        
        // Remember to go back and process relationships later
        if (!moi.getRelationshipNames().isEmpty())
        {
          // Fixups are keyed by the engine identifier. In the recursive pass, getIdentifier is
          // used so that the global instance maps to GLOBAL_IDENTIFIER.
          fixups.put(ei.getIdentifier(), moi);
        }
      }
      
      // And set the containment complete status ... Global instance already done
      if (!globalType)
      {
        // Each imported top-level type is marked complete unconditionally. The session's own
        // completeness flag is not consulted here.
        engineSession.getGlobalEntityInstance().markContainmentComplete(true, entity);
      }
    }
    
    // Resolve relationships
    for (final Iterator iterE = fixups.values().iterator(); iterE.hasNext();)
    {
      final ModelDataObjectInstance moi = (ModelDataObjectInstance) iterE.next();
      final String type = moi.getInstanceType();
      final Entity entity = rulebase.getEntity(type);
      
      final Collection rels = moi.getRelationshipNames();
      final boolean globalType = "global".equals(type);
      
      final EntityInstance sourceEI;
      if (globalType)  // global is handled differently
      {
        sourceEI = engineSession.getGlobalEntityInstance();
      }
      else
      {
        final String id = moi.getIdentifier();
        // The source instance is found again by entity and name, which is the same name set in the
        // first pass.
        sourceEI = entity.getEntityInstance(engineSession, id);
      }
      
      for (final Iterator iterR = rels.iterator(); iterR.hasNext();)
      {
        final String relName = (String) iterR.next();
        final Collection targetIds = moi.getObjectIdsByRelationship(relName);
        final Relationship rel = entity.getRelationship(relName);
        if (rel != null)  // handles edge case of a missing entity or relationship
        {
          final Entity targetType = rel.getTargetEntity();
          // Ids that resolve to no instance of the target entity are left out, so the list can be
          // shorter than targetIds, or empty.
          final List targets = new ArrayList(targetIds.size());     
          for (final Iterator iterK = targetIds.iterator(); iterK.hasNext();)
          {
            final String targetId = (String) iterK.next();
            final EntityInstance targetEI = targetType.getEntityInstance(engineSession, targetId);            
            if (targetEI != null) // handles case where target was not added due to type mismatch
            {
              targets.add(targetEI);
            }
          }
          // All resolved targets for this relationship are passed in a single call.
          rel.setInstance(sourceEI, targets);
        }
      }
    }
  }
  
  /** Recursive routine for sessionToEngine */
  private static void copyChildren(final Rulebase rulebase, final ModelDataObjectInstance parentOi, final EntityInstance parentEi, 
      final Session engineSession, final Map fixups)
  {
    final Collection types = parentOi.getComplete();
    for (final Iterator iter = types.iterator(); iter.hasNext();)
    {
      final String type = (String) iter.next();
      final Entity entity = rulebase.getEntity(type);
      if (entity == null)
      {
        log.debug("Ignoring missing entity " + type + " while populating Siebel session");
        continue;
      }  
      
      final List instances = parentOi.getChildObjectInstances(type);
      final Set ids = new HashSet();  // duplicate checking
      final Map created = new HashMap();
      for (final Iterator iterI = (instances == null ? Collections.EMPTY_LIST : instances).iterator(); iterI.hasNext();)
      {
        final ModelDataObjectInstance moi = (ModelDataObjectInstance) iterI.next();
        
        // Create the instance
        final String id = moi.getIdentifier();
        // Only the first instance with a given id under this parent is created. Any later copy
        // only adds its field values to that instance.
        if (!ids.contains(id))
        {
          ids.add(id);
          final EntityInstance ei = engineSession.createEntityInstance(entity, parentEi);
          ei.setName(id);
          created.put(id, ei);
          
          copyFields(entity, moi, ei);
          copyChildren(rulebase, moi, ei, engineSession, fixups);
  
          if (!moi.getRelationshipNames().isEmpty())
          {
            fixups.put(getIdentifier(ei), moi);
          }
        }
        else
        {
          // If there is a duplicate ID, then set the attributes into the original instance
          final EntityInstance ei = (EntityInstance) created.get(id);
          if (ei != null)
          {
            copyFields(entity, moi, ei);  // but do not process the relationships ...
          }
        }
      }
      // And set the containment complete status ...
      parentEi.markContainmentComplete(parentOi.isComplete(type), entity);
    }
  }

  /** utility method to get an InterviewInstanceIdentifier from an engine EntityInstance */
  private static InterviewInstanceIdentifier getIdentifier(final EntityInstance ei)
  {
    // The global instance is recognised by identity and gets the shared global identifier. Every
    // other instance gets an identifier built from the engine instance.
    if (ei == ei.getSession().getGlobalEntityInstance())
    {
      return InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
    }
    else
    {
      return new InterviewInstanceIdentifier(ei);
    }
  }
  
  /** Populate the field data into the engine session */
  private static void copyFields(final Entity entity, final ModelDataObjectInstance moi, final EntityInstance ei)
  {
    final Collection fields = moi.getFields();
    for (final Iterator iter = fields.iterator(); iter.hasNext();)
    {
      final ModelDataFieldInstance fi = (ModelDataFieldInstance) iter.next();
      final String name = fi.getName();
      final Object value = fi.getValue();
      final Attribute attr = entity.getAttribute(name);
      if (attr == null)
      {
        log.debug("Ignoring missing attribute " + name + " of entity " + entity.getName() + " while populating Siebel session");
        continue;
      }
      final byte modelType = fi.getValueType();
      final byte attrType = attr.getValueType();
      
      // Check to see whether the type is valid
      if (modelType != attrType &&
          ((modelType & AttributeType.NUMBER_OR_CURRENCY) == 0 || (attrType & AttributeType.NUMBER_OR_CURRENCY) == 0) &&
          ((modelType & AttributeType.DATE_OR_DATETIME) == 0 || (attrType & AttributeType.DATE_OR_DATETIME) == 0))
      {
        log.info("Ignoring attribute " + name + " of entity" + entity.getName() + " due to type mismatch - expected " + 
            AttributeType.toString(attrType) + " but was " + AttributeType.toString(modelType));
        continue;
      }
      
      // Set the value, as long as the attribute is not inferred
      if (!attr.getInferencingType().isInferred())
      {
        // Inferred attributes are never assigned from Siebel data.
        attr.setValue(ei, value);
      }
    }
  }
}

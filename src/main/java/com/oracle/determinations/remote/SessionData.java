package com.oracle.determinations.remote;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the data for a session that an end user can see/request.
 * Includes a tree of EntityInstanceSetData objects that represent the fact
 * data. Also contains a list of decision reports.
 */
public final class SessionData implements Serializable
{
   /**
    * Keep fixed so that serialized sessions stay readable.
    */
   private static final long serialVersionUID = -8991843913820344955L;

   private EntityInstanceSetData m_GlobalEntity;
   private final List m_DecisionReports;
   private final List m_InferencingEvents;
   private final List m_Errors;
   private String m_Rulebase;
   private String m_Locale;
   private String m_Region;
   private String m_BuildTime;
   private boolean m_Reviewed;
   private final Map m_NextEntityIndexes;
   private final Map m_EntityIdentifiers;


   public SessionData()
   {
      m_GlobalEntity = null;
      m_DecisionReports = new ArrayList();
      m_InferencingEvents = new ArrayList();
      m_Errors = new ArrayList();
      m_Reviewed = false;
      m_NextEntityIndexes = new HashMap();
      m_EntityIdentifiers = new HashMap();
   }

   public EntityInstanceSetData getRootEntityInstanceSet()
   {
      return m_GlobalEntity;
   }

   /**
    * There is only one root. A request for a different entity name replaces the current root with
    * a new, empty set.
    */
   public EntityInstanceSetData getRootEntityInstanceSet(String entityName)
   {
      EntityInstanceSetData entInstSet = findRootEntityInstanceSet(entityName);
      if (entInstSet == null)
      {
         entInstSet = new EntityInstanceSetData(this, entityName);
         m_GlobalEntity = entInstSet;
      }
      return entInstSet;
   }

   public EntityInstanceSetData findRootEntityInstanceSet(String entityName)
   {
      if (m_GlobalEntity != null && entityName.equals(m_GlobalEntity.getEntityName()))
         return m_GlobalEntity;
      return null;
   }


   public boolean isEmpty()
   {
      return m_GlobalEntity == null;
   }

   /**
    * Removes all entity instances from this object.
    */
   public void clearEntityInstanceSet()
   {
      m_GlobalEntity = null;
   }

   public List getAllEntityInstanceSets()
   {
      if (m_GlobalEntity == null)
         return Collections.emptyList();

      List entityList = new ArrayList();
      entityList.add(m_GlobalEntity);
      // We need to use indexed for-loop to avoid ConcurrentModificationException.
      for (int i=0; i<entityList.size(); i++)
      {
         final EntityInstanceSetData currentEntity = (EntityInstanceSetData) entityList.get(i);
         List entityInstances = currentEntity.getEntityInstances();
         // Child sets found here are appended and visited in later passes, which gives
         // breadth-first order.
         for (Iterator iInstances = entityInstances.iterator(); iInstances.hasNext();)
         {
            EntityInstanceData eiData = (EntityInstanceData) iInstances.next();
            List childEntities = eiData.getChildEntityInstanceSets();
            entityList.addAll(childEntities);
         }
      }

      return Collections.unmodifiableList(entityList);
   }

   public Collection findAllEntityInstanceData(String entityName)
   {
      final Map m = (Map) m_EntityIdentifiers.get(entityName);
      if (m == null)
         return Collections.emptyList();
      // An unmodifiable view of the live map, so it reflects later additions and removals.
      return Collections.unmodifiableCollection(m.values());
   }

   public EntityInstanceData findAnyEntityInstanceData(String entityName)
   {
      final Collection c = findAllEntityInstanceData(entityName);
      if (c.isEmpty())
         return null;
      // The instances sit in a HashMap, so which one is returned is not defined.
      return (EntityInstanceData)c.iterator().next();
   }

   /**
    * Looks for an entity instance data object in this SessionData given an
    * entity instance name. Also handles the case of the 'global' reserved entity.
    *
    * @param entityName  The name of the entity of which to search for the instance.
    * @param instanceName  The user visible name of the instance of which to search.
    * @return  The matching entity instance or null if not found.
    */
   public EntityInstanceData findEntityInstanceData(String instanceName, String entityName)
   {
      if (entityName.equals("global"))
      {
         // For "global" the instanceName is ignored and the first instance of the root set is
         // returned.
         final EntityInstanceData data = (EntityInstanceData)m_GlobalEntity.getEntityInstances().get(0);
         return data;
      }
      final Map m = (Map) m_EntityIdentifiers.get(entityName);
      if (m == null)
         return null;
      return (EntityInstanceData) m.get(instanceName);
   }

   public List getDecisionReports()
   {
      return Collections.unmodifiableList(m_DecisionReports);
   }

   public int getDecisionReportCount()
   {
      return m_DecisionReports.size();
   }

   public void setDecisionReports(Collection coll)
   {
      // The same list object is refilled, so views already handed out by getDecisionReports() show
      // the new contents.
      m_DecisionReports.clear();
      m_DecisionReports.addAll(coll);
   }

   public void clearDecisionReports()
   {
      m_DecisionReports.clear();
   }

   public boolean removeDecisionReport(DecisionReportData dr)
   {
      return m_DecisionReports.remove(dr);
   }

   public DecisionReportData createDecisionReport(
      EntityInstanceData entInst, String itemName, DecisionReportNodeType type)
   {
      return createDecisionReport(entInst, itemName, type,
                                  YearMonthDay.EARLIEST,
                                  YearMonthDay.LATEST);
   }

   public DecisionReportData getDecisionReport(
         EntityInstanceData entInst, String itemName, DecisionReportNodeType type)
   {
      return getDecisionReport(entInst, itemName, type,
                               YearMonthDay.EARLIEST,
                               YearMonthDay.LATEST);
   }

   public DecisionReportData createDecisionReport(
      EntityInstanceData entInst, String name, DecisionReportNodeType type, YearMonthDay startRelevance, YearMonthDay endRelevance)
   {
       DecisionReportData newReport = new DecisionReportData(this, entInst, name, type, startRelevance, endRelevance);
       m_DecisionReports.add(newReport);
       return newReport;
   }

   public DecisionReportData getDecisionReport(
         EntityInstanceData entInst, String itemName, DecisionReportNodeType type, YearMonthDay startRelevance, YearMonthDay endRelevance)
   {
      int size = m_DecisionReports.size();
      for (int i=0; i<size; i++)
      {
         DecisionReportData data = (DecisionReportData) m_DecisionReports.get(i);
         // A report matches on instance label, type, and relevance start and end. Attribute
         // reports also compare the attribute name and relationship reports the relationship name.
         // Any other type matches only when both names are null.
         if (data.getEntityInstance().getInstanceLabel().equals(entInst.getInstanceLabel())
          && data.getDecisionReportType() == type
          && (data.getDecisionReportType() == DecisionReportNodeType.Attribute ?
                  data.getAttributeName().equals(itemName) :
                  data.getDecisionReportType() == DecisionReportNodeType.Relationship ?
                  data.getRelationshipName().equals(itemName) :
                  (data.getRelationshipName() == null && data.getAttributeName() == null))
          && data.getRelevantStartDate().equals(startRelevance)
          && data.getRelevantEndDate().equals(endRelevance))
         {
            return data;
         }
      }

      // requested report did not exist so create it and return it
      DecisionReportData newReport = new DecisionReportData(this, entInst, itemName, type, startRelevance, endRelevance);
      m_DecisionReports.add(newReport);
      return newReport;
   }

   public void deleteDecisionReport(DecisionReportData decisionReport)
   {
      m_DecisionReports.remove(decisionReport);
      // The report is removed from the list before it is detached.
      decisionReport.detach();
   }

   public void clearChangeFlags()
   {
      if (m_GlobalEntity != null)
      {
         EntityInstanceSetData ent = m_GlobalEntity;
         // This loop visits only instances directly in the root set.
         Iterator entInstIter = ent.getEntityInstances().iterator();
         while (entInstIter.hasNext())
         {
            EntityInstanceData entInst = (EntityInstanceData) entInstIter.next();
            entInst.setAttributeChanged(false);
            entInst.setRelationshipChanged(false);

            Iterator attrInstIter = entInst.getAttributeInstances().iterator();
            while (attrInstIter.hasNext())
            {
               AttributeInstanceData attrInst = (AttributeInstanceData) attrInstIter.next();
               attrInst.setChanged(false);
            }
            Iterator relIter = entInst.getRelationshipInstances().iterator();
            while (relIter.hasNext())
            {
               RelationshipInstanceData relInst = (RelationshipInstanceData) relIter.next();
               relInst.setChanged(false);
            }

            entInst.clearChangeFlags();
         }
      }
   }

   public void clearDirtyFlags()
   {
      if (m_GlobalEntity != null)
      {
         EntityInstanceSetData ent = m_GlobalEntity;
         Iterator entInstIter = ent.getEntityInstances().iterator();
         while (entInstIter.hasNext())
         {
            EntityInstanceData entInst = (EntityInstanceData) entInstIter.next();

            Iterator attrInstIter = entInst.getAttributeInstances().iterator();
            while (attrInstIter.hasNext())
            {
               AttributeInstanceData attrInst = (AttributeInstanceData) attrInstIter.next();
               attrInst.setDirty(false);
            }

            entInst.clearDirtyFlags();
         }
      }
   }

   /**
    * Marks whether this session has been reviewed. This flag is not otherwise used
    * by the session, and therefore may represent an arbitrary attribute of the session.
    *
    * @param reviewed  Whether the session has been reviewed.
    */
   public void setReviewed(boolean reviewed)
   {
      m_Reviewed = reviewed;
   }

   /**
    * Returns whether the session has been reviewed.
    */
   public boolean isReviewed()
   {
      return m_Reviewed;
   }

   public List getInferencingEvents()
   {
      return Collections.unmodifiableList(m_InferencingEvents);
   }

   public int getInferencingEventCount()
   {
      return m_InferencingEvents.size();
   }

   public void clearInferencingEvents()
   {
      m_InferencingEvents.clear();
   }

   public void addInferencingEvent(InferencingEventData inferencingEvent)
   {
      m_InferencingEvents.add(inferencingEvent);
   }

   public List getErrors()
   {
      return Collections.unmodifiableList(m_Errors);
   }

   public int getErrorCount()
   {
      return m_Errors.size();
   }

   public void clearErrors()
   {
      m_Errors.clear();
   }

   public void addError(ErrorData error)
   {
      m_Errors.add(error);
   }

   public void removeRelationships(String relName)
   {
      if (m_GlobalEntity != null)
      {
         EntityInstanceSetData entity = m_GlobalEntity;
         // Only instances directly in the root set are visited.
         for ( Iterator iterInstance = entity.getEntityInstances().iterator(); iterInstance.hasNext(); )
         {
            EntityInstanceData instance = (EntityInstanceData)iterInstance.next();
            instance.removeRelationshipInstance(relName);
         }
      }
   }

   void setLocale(String locale)
   {
      m_Locale = locale;
   }

   public String getLocale()
   {
      return m_Locale;
   }

   public void setRegion(String region)
   {
      m_Region = region;
   }

   public String getRegion()
   {
      return m_Region;
   }

   public void setRulebase(String rulebase)
   {
      m_Rulebase = rulebase;
   }

   public String getRulebase()
   {
      return m_Rulebase;
   }

   public void setBuildTime(String buildTime)
   {
      m_BuildTime = buildTime;
   }

   public String getBuildTime()
   {
      return m_BuildTime;
   }

   /**
    * Return the next unique number for a specified entity name within this session.
    * @param entityName The name of entity for which to return the next number in the sequence.
    * @return  The next sequence number.
    */
   int nextCount(String entityName)
   {
      // Each entity name counts on its own, starting at 1. For example, the first call for an
      // entity returns 1, the next returns 2, and another entity still starts at 1.
      Counter counter = (Counter)m_NextEntityIndexes.get(entityName);
      if (counter == null)
      {
         counter = new Counter();
         m_NextEntityIndexes.put(entityName, counter);
      }
      return counter.next();
   }

   /**
    * Add a new entity instance to this session. Its instance label must be unique
    * within its entity.
    */
   void addEntityInstance(EntityInstanceData entityInstance)
   {
      final String entity = entityInstance.getEntityInstanceSet().getEntityName();
      Map m = (Map)m_EntityIdentifiers.get(entity);
      if (m == null)
      {
         m = new HashMap();
         m_EntityIdentifiers.put(entity, m);
      }
      // Labels must be unique within one entity name only. A duplicate throws before the map is
      // touched, so the first instance stays registered.
      if (m.containsKey(entityInstance.getInstanceLabel()))
         throw new IllegalArgumentException("entity instance label is not globally unique");
      m.put(entityInstance.getInstanceLabel(), entityInstance);
   }

   /**
    * Remove an entity instance label from this session
    * @param entity  The name of the entity for which to remove an instance label
    * @param instanceLabel  The unique instance label
    */
   void removeEntityInstanceLabel(String entity, String instanceLabel)
   {
      // Does nothing for an entity or label that is not registered.
      final Map m = (Map)m_EntityIdentifiers.get(entity);
      if (m != null)
         m.remove(instanceLabel);
   }

   /**
    * Return whether a given entity instance id is known to this session.
    * @param entity  The name of the entity
    * @param instanceId  The instance label to look for
    * @return  True if the label is known for the entity
    */
   boolean containsEntityInstanceLabel(String entity, String instanceId)
   {
      final Map m = (Map)m_EntityIdentifiers.get(entity);
      if (m == null)
         return false;
      return m.containsKey(instanceId);
   }

   private static final class Counter implements Serializable
   {
      private int m_Counter;

      public Counter()
      {
         m_Counter = 1;
      }

      public int next()
      {
         return m_Counter++;
      }
   }
}

/*
 * Pushes changes held in client-side session data into a rule engine session. A caller makes an
 * entity instance current with enterEntityInstance or moveToEntityInstance, and the setValue,
 * setRelationship and setContainmentComplete calls that follow act on that instance. Enter and
 * leave calls work as a stack, so a nested instance can be visited and the enclosing one restored.
 * Engine failures are caught and stored in m_Errors instead of being thrown, and apply() then runs
 * inference and returns every error gathered.
 */
package com.oracle.determinations.remote;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.local.CustomComponentException;
import com.oracle.determinations.engine.exceptions.ValidationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of the EngineUpdater interface which updates a Session object
 * to the values of instance variables in a given SessionData object.
 */
public class RuleEngineUpdater implements EngineUpdater
{
   private final Session m_EngineSession;
   private final List<ErrorData> m_Errors;
   private EntityInstance m_EntInst;
   /** The instances that were current before each enterEntityInstance not yet left. */
   private final List<EntityInstance> m_EnclosingInstances = new ArrayList<EntityInstance>();

   public RuleEngineUpdater(Session session)
   {
      m_EntInst = null;
      m_EngineSession = session;
      m_Errors = new ArrayList<ErrorData>();
   }

   public boolean enterEntityInstance(Entity entity, EntityInstanceData entInstData)
   {
      // Saves the current instance, which may be null at the top level, so leaveEntityInstance can
      // restore it. Each enter needs a matching leave; a leave with nothing saved makes remove(-1)
      // throw.
      m_EnclosingInstances.add(m_EntInst);
      return moveToEntityInstance(entity, entInstData, entInstData.getContainmentParent());
   }

   public void leaveEntityInstance()
   {
      m_EntInst = m_EnclosingInstances.remove(m_EnclosingInstances.size() - 1);
   }

   /**
    * Makes the found or created instance current for the setValue, setRelationship and
    * setContainmentComplete calls that follow. Returns false, with the cause
    * recorded, when no instance could be found or made.
    */
   public boolean moveToEntityInstance(Entity entity, EntityInstanceData entInstData, EntityInstanceData parentInstData)
   {
      // Only when no instance with this label exists does the code below try to find or create
      // one.
      m_EntInst = entity.getEntityInstance(m_EngineSession, entInstData.getInstanceLabel());
      if (m_EntInst == null)
      {
         // Try to create the entity instance
         try
         {
            if (entity.isGlobal())
            {
               // For a global entity, a lookup without a label may return an existing instance.
               // Renaming it to the data's label lets later lookups by label find it.
               m_EntInst = entity.getEntityInstance(m_EngineSession);
               if (m_EntInst != null)
                  m_EntInst.setName(entInstData.getInstanceLabel());
            }

            if (m_EntInst == null)
            {
               EntityInstance containmentParent = null;
               if (parentInstData != null)
               {
                  // A parent from the "global" entity is taken from the session's global instance
                  // instead of being looked up by label.
                  if ("global".equals(parentInstData.getEntityInstanceSet().getEntityName()))
                     containmentParent = m_EngineSession.getGlobalEntityInstance();
                  else
                  {
                     final Entity parentEntity = m_EngineSession.getRulebase().getEntity(parentInstData.getEntityInstanceSet().getEntityName());
                     containmentParent = parentEntity.getEntityInstance(m_EngineSession, parentInstData.getInstanceLabel());
                  }
               }
               // containmentParent stays null when no parent data was given.
               m_EntInst = m_EngineSession.createEntityInstance(entity, containmentParent);
               m_EntInst.setName(entInstData.getInstanceLabel());
            }
         }
         catch (Exception ex)
         {
            // The failure is only recorded. m_EntInst can then still be null, and the method
            // returns false.
            m_Errors.add(new ErrorData(ex.getMessage()));
         }
      }
      return m_EntInst != null;
   }


   /**
    * A null targets list means unknown. Otherwise each target label is looked up in the
    * relationship's target entity before the list is handed to the engine.
    */
   public void setRelationship(Relationship relationship, List targets)
   {
      // unknown
      if (targets == null)
         relationship.setUnknown(m_EntInst);
      // the relationship is set to the targets
      else
      {
         Entity targetEntity = relationship.getTargetEntity();
         List engineTargets = new ArrayList();
         for (Iterator iter = targets.iterator(); iter.hasNext();)
         {
            EntityInstanceData targetEntInstData = (EntityInstanceData) iter.next();
            EntityInstance targetEntInst = targetEntity.getEntityInstance(m_EngineSession, targetEntInstData.getInstanceLabel());
            engineTargets.add(targetEntInst);
         }
         try
         {
            relationship.setInstance(m_EntInst, engineTargets);
         }
         catch (Exception ex)
         {
            m_Errors.add(new ErrorData(ex.getMessage()));
         }
      }
   }

   public void setValue(Attribute attr, Object val)
   {
      try
      {
         attr.setValue(m_EntInst, val);
      }
      catch (Exception ex)
      {
         String message = null;
         // For a validation failure, the attribute's user-facing message is used. The exception
         // text is the fallback when that message is null or empty, e.g. "Cannot set value of
         // attribute 'age'. Reason: <exception message>".
         if (ex instanceof ValidationException )
            message = attr.getUserValidationMessage(m_EntInst);
         m_Errors.add(
            new ErrorData(
               "Cannot set value of attribute '" + attr.getName() + "'. Reason: " +
               ((message != null && !message.equals("")) ? message : ex.getMessage() )) );
      }
   }

   public void deleteEntityInstance(EntityInstance entInst)
   {
      try
      {
         m_EngineSession.deleteEntityInstance(entInst);
      }
      catch (Exception ex)
      {
         m_Errors.add(new ErrorData(ex.getMessage()));
      }
   }

   public List<ErrorData> apply()
   {
      try
      {
         // Runs inference on the updated session. The returned list is the same one that collected
         // errors during the earlier set and delete calls.
         m_EngineSession.think();
      }
      catch (CustomComponentException ex)
      {
         // A custom component failure also records its cause's text as a second detail.
         m_Errors.add(new ErrorData(ex.getMessage(), ex.getCause().toString()));
      }
      catch (Exception ex)
      {
         m_Errors.add(new ErrorData(ex.getMessage() ));
      }
      return m_Errors;
   }


   public void setContainmentComplete(Entity entity, boolean isEntityComplete)
   {
      m_EntInst.markContainmentComplete(isEntityComplete, entity);
   }
}

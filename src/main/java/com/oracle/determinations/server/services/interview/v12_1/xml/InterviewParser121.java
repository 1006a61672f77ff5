/*
 * Reads a screen submission from an XML walker and writes its values into InstanceData objects
 * held by a ScreenData. parseScreenData builds the ScreenData from the screen element's attributes
 * and hands its screen instance to parseControlData. parseControlData dispatches each child
 * element by name: attribute controls set one value, containment and entity-group controls fetch
 * or create child instances and recurse, reference controls record target ids, container controls
 * recurse on the same instance, and attachment controls record files. Each handler works inside
 * the element its caller entered and returns before the caller's leaveElement, which keeps enter
 * and leave calls paired. Inconsistent input raises InvalidScreenDataException or
 * InvalidRequestException instead of being ignored.
 */
package com.oracle.determinations.server.services.interview.v12_1.xml;

import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.InvalidScreenDataException;
import com.oracle.determinations.server.interview.ExistingAttachment;
import com.oracle.determinations.server.interview.FileData;
import com.oracle.determinations.server.interview.InstanceData;
import com.oracle.determinations.server.interview.ScreenData;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Parses interview XML and setting values in the interview session
 *  - Determinations Server Version 12.1
 * 
 */
public final class InterviewParser121 {

   /**
    * Returns null when the current position has no goal-state element. Otherwise the element's
    * text is resolved against the session by InterviewGoal.getGoalFromState.
    */
   public static InterviewGoal parseGoal(XMLWalker xr, InterviewSession session) {
      InterviewGoal goal = null;

      if(xr.enterElement("goal-state")) {
         String goalState = xr.getString();
         xr.leaveElement();
         
         goal = InterviewGoal.getGoalFromState(session, goalState);
      }
      
      return goal;
   }
   
   /**
    * Returns null when there is no screen element. Otherwise the ScreenData is created from the id
    * and context attributes before any child control is read.
    */
   public static ScreenData parseScreenData(XMLWalker xr, TimeZone tz) {
      
      ScreenData screenData = null;
      
      if(xr.enterElement("screen")) {
         screenData = new ScreenData
            (
               xr.getAttribute("id"),
               xr.getAttribute("context-entity-id"),
               xr.getAttribute("context-instance-id")
            );
                  
         // Controls directly under the screen element are written to the screen's own instance.
         parseControlData(xr, tz, screenData.getScreenInst());
         xr.leaveElement();
      }
      
      return screenData;
   }
   
   /**
    * Loops until enterElement() returns null, meaning there are no more child elements at this
    * level. Nested containers and child instances recurse back into this method, so the XML depth
    * sets the recursion depth.
    */
   public static void parseControlData(XMLWalker xr, TimeZone tz, InstanceData instData) {
      
      String elName;   
      
      while((elName = xr.enterElement()) != null) {
         
         if(isAttributeControlElement(elName))
            parseAttributeControlValue(xr, tz, instData);
         else if(elName.equals("containment-relationship-control")) {            
            parseContainmentRelationshipControl(xr, tz, instData);
         }
         else if(elName.equals("reference-relationship-control")) {
            parseRefRelControl(xr, instData);
         }
         else if(elName.equals("entity-group-control")) {
            // Entity-group instances are registered on the shared ScreenData rather than on the
            // current instance, and no relationship is recorded for them.
            parseEntGroupControl(xr, tz, instData.getData());
         }
         else if(elName.equals("container-control")) {
            // A container adds no instance of its own. Its controls fill the same instData, so
            // grouping containers is flattened away.
            parseControlData(xr, tz, instData);
         }
         else if(elName.equals("attachment-control")) {
            parseAttachmentData(xr,instData);
         }
         else
            xr.skip();
         
         // Runs for every child that was entered, including skipped ones, so the walker's depth
         // stays balanced.
         xr.leaveElement();
      }
         
   }
   
   /**
    * Files under existing-files become ExistingAttachment entries built from their attachment-id
    * and file-name. Files under files-to-upload become FileData built from the file name and the
    * element text. Any other child element is entered and left without being read.
    */
   private static void parseAttachmentData(XMLWalker xr, InstanceData instData) {
      String el;   
      
      while((el = xr.enterElement()) != null) {
         if( el.equals("existing-files")) {
            while(xr.enterElement("file")) {
               String name = xr.getAttribute("file-name");
               String strAttachmentId = xr.getAttribute("attachment-id");
               instData.addExistingAttachmentFile(new ExistingAttachment(strAttachmentId,name));
               xr.leaveElement();
            }               
         } else if(el.equals("files-to-upload")) {
            while(xr.enterElement("file")) {
               String name = xr.getAttribute("file-name");
               String content = xr.getString();
               instData.addNewAttachmentFile(new FileData(name, content));
               xr.leaveElement();
            }
         }
         xr.leaveElement();
      }
   }

   /**
    * Instances belong to the group's entity-id and take their id from each child's
    * context-instance-id. The set rejects a repeated id within this one group; for example, two
    * children with id "a" throw on the second. Children other than entity-instance-control are
    * left without being read.
    */
   private static void parseEntGroupControl(XMLWalker xr, TimeZone tz, ScreenData data) {
      
      String entId = xr.getAttribute("entity-id");
      
      HashSet<String> instIdHash = new HashSet<String>();
      
      String el;
      while((el = xr.enterElement()) != null) {
         
         if(el.equals("entity-instance-control")) {
            String instId = xr.getAttribute("context-instance-id");
            
            if( instIdHash.contains(instId)) {
                  throw new InvalidScreenDataException("Multiple entity instances with context-instance-id '" + 
                     instId + "' have been defined for entity group '" + entId + "'.");
            }
            
            instIdHash.add(instId);
            // The instance returned by the ScreenData for this entity and id receives the child's
            // controls through the recursive call.
            InstanceData childInst = data.getOrCreateInstance(entId, instId);
            parseControlData(xr, tz, childInst);         
          }

         xr.leaveElement();
      }

   }
   
   /**
    * First checks that the source entity and instance attributes match the instance being filled.
    * It then collects the text of each target under set-targets and stores the list under
    * relationship-id.
    */
   private static void parseRefRelControl(XMLWalker xr, InstanceData instData) {
      
      String relId = xr.getAttribute("relationship-id");
      
      String srcEntId = xr.getAttribute("source-entity-id");
      String srcInstId = xr.getAttribute("source-instance-id");
            
      if( !instData.getEntityId().equals(srcEntId) ||
          !instData.getInstanceId().equals(srcInstId)) {
         throw new InvalidScreenDataException("Entity instance mismatch for containment relationship control. " +
         "Expected: " + instData.getEntityId() + "[" + instData.getInstanceId() + "]. " +
         "Actual: " + srcEntId + "[" + srcInstId + "].");
      }

      // targets stays null until a set-targets element is seen. A request with none is rejected
      // after the loop, while an empty set-targets yields an empty list that is accepted.
      ArrayList<String> targets = null;
      
      HashSet<String> processedTargets = new HashSet<String>();
      
      String el;
      
      while((el = xr.enterElement()) != null) {
         if(el.equals("set-targets")) {
            
            // A later set-targets element starts a new list, so only its targets are stored.
            // processedTargets still spans every set-targets element, so a target repeated across
            // them is rejected.
            targets = new ArrayList<String>();
            
            while(xr.enterElement("target")) {
               String targetId = xr.getString();
               
               if(processedTargets.contains(targetId)) {
                  throw new InvalidScreenDataException("Duplicate target '" + targetId +
                     "' have been defined for reference relationship '" + relId + "' in entity '" +
                     srcEntId + "[" + srcInstId + "]'.");
               }
               processedTargets.add(targetId);               
               targets.add(targetId);
               xr.leaveElement();
            }
         } else
            xr.skip();
            
            xr.leaveElement();
      }
      
      if(targets == null) {
         throw new InvalidRequestException("No targets specified for reference relationship '" + 
            relId + "' in entity '" + srcEntId + "[" + srcInstId + "]'.");
      }
      
      instData.setRelTargets(relId, targets);
   }

   /**
    * Applies the same source check as reference relationships. Each entity-instance-control child
    * becomes an instance of target-entity-id, and its id is appended in document order to the
    * relationship's target list. With no such children, an empty list is stored instead of an
    * exception being thrown.
    */
   private static void parseContainmentRelationshipControl(XMLWalker xr, TimeZone tz, InstanceData instData) {
      String relId = xr.getAttribute("relationship-id");
      String targetEntId = xr.getAttribute("target-entity-id");
      
      String srcEntId = xr.getAttribute("source-entity-id");
      String srcInstId = xr.getAttribute("source-instance-id");
            
      if( !instData.getEntityId().equals(srcEntId) ||
          !instData.getInstanceId().equals(srcInstId)) {
         throw new InvalidScreenDataException("Entity instance mismatch for containment relationship control. " +
         "Expected: " + instData.getEntityId() + "[" + instData.getInstanceId() + "]. " +
         "Actual: " + srcEntId + "[" + srcInstId + "].");
      }
      
      HashSet<String> instIdHash = new HashSet<String>();
      
      ArrayList<String> targetInsts = new ArrayList<String>();
            
      String el;
      
      while((el = xr.enterElement()) != null) {
         
         if(el.equals("entity-instance-control")) {
            String instId = xr.getAttribute("context-instance-id");
            
            if( instIdHash.contains(instId)) {
                  throw new InvalidScreenDataException("Multiple entity instances with context-instance-id '" + 
                     instId + "' have been defined for containment relationship '" + 
                     relId + "' in entity '" + srcEntId + "[" + srcInstId + "]'.");
            }
            
            instIdHash.add(instId);
            targetInsts.add(instId);

            // The child instance is created on the shared ScreenData, so its controls are stored
            // there as well as being linked through the target list.
            InstanceData childInst = instData.getData().getOrCreateInstance(targetEntId, instId);
               
            parseControlData(xr, tz, childInst);
         } else
            xr.skip();
         
         xr.leaveElement();
      }

      instData.setRelTargets(relId, targetInsts);
   }
   
   /**
    * Requires exactly one current-value child. That value is parsed with the request's time zone
    * and stored under attribute-id.
    */
   public static void parseAttributeControlValue(XMLWalker xr, TimeZone tz, InstanceData instanceData) {
      String attrId = xr.getAttribute("attribute-id");
      
      try {
         String el;
         boolean parsedVal = false;
         
         while((el = xr.enterElement()) != null) {
            if(el.equals("current-value")) {
               // The first value has already been stored when a second current-value element
               // triggers this failure.
               if(parsedVal)
                  throw new Exception("multiple current-value elements defined");
               
               Object val = AttributeValueXmlUtils.parseAttributeValue(xr, tz);

               instanceData.setAttributeValue(attrId, val);
               
               parsedVal = true;
            } else
               xr.skip();
            
            xr.leaveElement();
         }
         
         if(!parsedVal)
            throw new Exception("missing current-value element");
      }
      catch(Exception ex) {
         // Every failure, whether one of the two checks above or a parse error, is rewrapped with
         // the attribute id and the entity instance it belongs to.
         throw new InvalidScreenDataException("Can not set value for '" + attrId + "' in entity instance '" +
            instanceData.getEntityId() + "[" + instanceData.getInstanceId() + "]': " + ex.getMessage());
      }
   }
   
   /**
    * Seven element names are recognised here. All of them are read the same way by
    * parseAttributeControlValue, since the value's type comes from the current-value content
    * rather than from the control name.
    */
   public static boolean isAttributeControlElement(String elName) {
      return
         elName.equals("text-control") ||
         elName.equals("date-control") ||
         elName.equals("datetime-control") ||
         elName.equals("currency-control") ||
         elName.equals("boolean-control") ||
         elName.equals("number-control") ||
         elName.equals("time-of-day-control");
   }
}

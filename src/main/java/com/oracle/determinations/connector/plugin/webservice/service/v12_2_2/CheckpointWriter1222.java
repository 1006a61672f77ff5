package com.oracle.determinations.connector.plugin.webservice.service.v12_2_2;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Writes various kinds of data to XML as part of checkpoint save and load.
 */
public final class CheckpointWriter1222
{
 /**
  * Write the tables, fields and links mapped by the "input" mapping.
  *
  * @param xw The XMLWriter to write to.
  * @param mappingContext The mapping configuration.
  * @param rulebase The Rulebase used to resolve mapped attributes.
  */
 public static void writeSeedableTables(XMLWriter xw,
                                        AdapterMapping mappingContext,
                                        Rulebase rulebase)
 {
   // Only input mappings are accepted. Any other type fails before anything is written.
   if (mappingContext.getType() != MappingType.INPUT)
     throw new IllegalArgumentException("This method requires input mapping");

   // Any failure, such as a mapped attribute the rulebase cannot resolve, is rethrown as
   // DataWriterException carrying only the message. Elements already written stay in the writer.
   try
   {
     for (EntityMapping entMap : mappingContext.getEntities())
     {
       String[] attrs = {"name"};
       String[] vals = {entMap.getTableName()};
       xw.openElement("table", attrs, vals);
       
       // Write fields.
       for (AttributeMapping attributeMapping : entMap.getAttributes())
       {
         Attribute opaAttr =
           attributeMapping.getAttributeForMapping(rulebase);
         // Field elements are empty and declare only the name and value type.
         xw.writeElement("field", new String[] {"name", "field-type"},
                        new String[] {attributeMapping.getFieldName(),
                                      DataWriter122.toAttributeEnumType(
                                        opaAttr.getValueType())}, null);
       }
       
       // Write links.
       for (RelationshipMapping relMap : entMap.getRelationships())
       {
         // Each link identifies its target by the target entity's table name.
         xw.writeElement("link", new String[] {"name", "target"},
                        new String[] {relMap.getLinkName(),
                                      relMap.getTargetEntityMapping().getTableName()},
                        null);
       }
       
       xw.closeElement("table");
     }
   }
   catch (Exception ex)
   {
     throw new DataWriterException("Error writing seedable data: " + ex.getMessage());
   }
 }

 /**
  * Write user data contained in this Session which is mapped through an
  * "output" mapping, in other words, data intended for submit from the user
  * to the server.
  *
  * This method requires "output" (submit) mapping.
  *
  * @param xw The XMLWriter to write to.
  * @param mappingContext The mapping configuration.
  * @param session The Session to write.
  * @param entInstMapping The EntityInstanceMapping to specify how Entity
  *   instances are mapped to database rows.
  * @param attachments The file attachments to submit.
  */
 public static void writeSubmitTables(XMLWriter xw,
                                      AdapterMapping mappingContext,
                                      Session session,
                                      EntityInstanceMapping entInstMapping,
                                      List<InterviewAttachment> attachments)
 {
   // Only output mappings are accepted. Any other type fails before anything is written.
   if (mappingContext.getType() != MappingType.OUTPUT)
     throw new IllegalArgumentException("This method requires output mapping");

   // Group the known instances by their entity.
   HashMap<String, List<InterviewInstanceIdentifier>> knownInstsByEnt =
     new HashMap<String, List<InterviewInstanceIdentifier>>();
   // Known instances are the ones from the input data. They are grouped by entity id so the delete
   // pass below can fetch one entity's list directly.
   for (InterviewInstanceIdentifier ident : entInstMapping.getAllKnownInstances())
   {
     List<InterviewInstanceIdentifier> knownInsts =
       knownInstsByEnt.get(ident.getEntityId());
     if (knownInsts == null)
     {
       knownInsts = new ArrayList<InterviewInstanceIdentifier>();
       knownInstsByEnt.put(ident.getEntityId(), knownInsts);
     }
     knownInsts.add(ident);
   }

   try
   {
     for (EntityMapping entMap : mappingContext.getEntities())
     {
       String[] attrs = {"name"};
       String[] vals = {entMap.getTableName()};
       xw.openElement("table", attrs, vals);

       // Write rows.
       Rulebase rulebase = session.getRulebase();
       Entity ent = entMap.getEntityForMapping(rulebase);
       // Collects the instances present in the session. The contains check in the delete pass
       // matches only if InterviewInstanceIdentifier has value equality and hashing.
       HashSet<InterviewInstanceIdentifier> currentInsts = new HashSet<InterviewInstanceIdentifier>();
       for (Object obj : ent.getEntityInstances(session))
       {
         EntityInstance inst = (EntityInstance)obj;
         currentInsts.add(new InterviewInstanceIdentifier(inst));
         // Instances that came from the input data are updated. All others are created as new
         // rows.
         String action = entInstMapping.isKnownInstance(inst) ? "update" : "create";
         String id = entInstMapping.getMappingInstanceName(inst);
         xw.openElement("row", new String[] {"id", "action"},
                        new String[] {id, action});

         // Write attributes ("input-fields").
         for (AttributeMapping attrMap : entMap.getAttributes())
         {
           Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
           xw.openElement("input-field", new String[] {"name", "field-type"},
                          new String[] {attrMap.getFieldName(),
                                        DataWriter122.toAttributeEnumType(
                                          opaAttr.getValueType())});
           AttributeValueXmlUtils.writeAttributeValue(opaAttr.getValue(inst),
                                                      opaAttr.getValueType(), xw,
                                                      rulebase.getTimeZone());
           xw.closeElement("input-field");
         }
         
         // Write return attributes ("output-fields").
         for (AttributeMapping attrMap : entMap.getAfterSubmitAttributes())
         {
           Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
           // Output fields carry no value. They name the fields to be returned after submit.
           xw.writeElement("output-field", new String[] {"name", "field-type"},
                           new String[] {attrMap.getFieldName(),
                                         DataWriter122.toAttributeEnumType(
                                           opaAttr.getValueType())},
                           null);
         }
       
         // Write links.
         for (RelationshipMapping relMap : entMap.getRelationships())
         {
           Relationship rel = relMap.getRelationshipForMapping(rulebase);
           List<EntityInstance> targets = null;
           // A known relationship writes all of its targets. An unknown one writes targets only if
           // it is an inferred containment with at least one known target. Otherwise no link
           // element is written.
           if (rel.isKnown(inst))
             targets = rel.getAllTargets(inst);
           else if (rel.isInferred() && rel.isContainmentRelationship() &&
                    rel.getKnownTargets(inst).size() > 0)
             targets = rel.getKnownTargets(inst);

           if (targets != null)
           {
             xw.openElement("link", new String[] {"name", "target"},
                            new String[] {relMap.getLinkName(),
                                          relMap.getTargetTableName()});
             for (EntityInstance child : targets)
             {
               String instMapId = entInstMapping.getMappingInstanceName(child);
               xw.writeElement("ref", new String[] {"id"}, new String[] {instMapId}, null);
             }
             xw.closeElement("link");
           }
         }

         // Write file attachments ("attachments").
         if (attachments != null && attachments.size() > 0)
         {
           // The attachments element is opened on the first attachment owned by this row, so rows
           // without attachments get none. The full list is scanned for every row.
           boolean opened = false;
           for (InterviewAttachment att : attachments)
           {
             InterviewInstanceIdentifier owner = att.getOwnerInstanceIdentifier();
             // An attachment belongs to this row when both its entity id and instance name match.
             // Attachments with no owner are never written.
             if (owner != null && owner.getEntityId().equals(ent.getName())
                 && owner.getInstanceName().equals(inst.getName()))
             {
               if (!opened)
               {
                 opened = true;
                 xw.openElement("attachments");
               }
               writeAttachment(xw, att);
             }
           }
           if (opened)
             xw.closeElement("attachments");
         }

         xw.closeElement("row");
       }

       // For instances in the original input dataset that are no longer present
       // in the Session, write "delete" transactions.
       List<InterviewInstanceIdentifier> knownInsts =
         knownInstsByEnt.get(ent.getName());
       // An entity with no known instances produces no delete rows.
       if (knownInsts != null)
       {
         for (InterviewInstanceIdentifier ident : knownInsts)
         {
           if (!currentInsts.contains(ident))
           {
             // Delete rows come after all current rows of the table and carry no fields or links.
             xw.writeElement("row", new String[] {"id", "action"},
                             new String[] {entInstMapping.getMappingInstanceName(ident),
                                           "delete"}, null);
           }
         }
       }

       xw.closeElement("table");
     }
   }
   catch (Exception ex)
   {
     throw new DataWriterException("Error writing submit data: " + ex.getMessage());
   }
 }

  /**
   * Write a file attachment, as part of an XML representation of the current
   * session.
   *
   * @param xw The XMLWriter to write to.
   * @param attachment The attachment to write.
   */
  public static void writeAttachment(XMLWriter xw,
                                      InterviewAttachment attachment)
  {
    try
    {
      xw.openElement("attachment",
                      new String[] {"filename", "name", "description"},
                      new String[] {attachment.getFileName(),
                                    attachment.getName(),
                                    attachment.getDescription()});
      // The attachment content is written as base64 text inside the element.
      xw.writeBase64Buffer(attachment.getContentAsBuffer());
      xw.closeElement("attachment");
    }
    catch (Exception ex)
    {
      throw new DataWriterException("Error writing attachment: " + ex.getMessage(), ex);
    }
  }

  /**
   * Save binary session checkpoint data to XML.
   *
   * @param xw The XMLWriter to write to.
   * @param checkpointId The checkpoint ID.
   * @param sessionSnapshot The snapshot.
   */
  public static void writeCheckpointData(XMLWriter xw, String checkpointId,
                                         byte[] sessionSnapshot)
  {
    try
    {
      xw.openElement("checkpoint-data", new String[] {"checkpoint-id"},
                     new String[] {checkpointId});
      // The snapshot bytes are written as base64 text, keyed by the checkpoint-id attribute.
      xw.writeBase64Bytes(sessionSnapshot);
      xw.closeElement("checkpoint-data");
    }
    catch (Exception ex)
    {
      throw new DataWriterException("Error writing interview session: " + ex.getMessage(), ex);
    }
  }
}

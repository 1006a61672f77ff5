/*
 * Writes adapter mappings and session data as table XML through an XMLWriter. writeSeedableTables
 * needs an input mapping and writes one table per mapped entity, holding empty field and link
 * elements and no rows, as a template. writeSubmitTables needs an output mapping and writes one
 * row per session instance, marked create or update according to the entity instance mapping.
 * After those rows it writes delete rows for known instances that are no longer in the session.
 * writeAttachments writes files as base64 elements, and each method wraps any failure in
 * DataWriterException.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_0;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLWriter;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.xml.XmlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import com.oracle.determinations.connector.core.mapping.MappingType;

/**
 * Output methods for table data XML.
 */
public final class DataWriter
{
  /**
   * Write the mapping metadata, without any data, so the caller has an XML template for seeding incoming requests.
   * 
   * @param xw An XML writer
   * @param mappingContext An input mapping context
   */
  public static void writeSeedableTables(XMLWriter xw, AdapterMapping mappingContext)
  {
    // The direction check sits outside the try, so its IllegalArgumentException reaches the caller
    // unwrapped instead of as a DataWriterException.
    if (mappingContext.getDirection() != MappingType.INPUT)
    {
      throw new IllegalArgumentException("This method requires input mapping");
    }
    
    try
    {
      // Each table lists its fields and links by hub id only, with null content, because the
      // template carries no data.
      for (EntityMapping entMap : mappingContext.getEntities())
      {
        final String[] attrs = new String[] {XmlConstants.NAME};
        final String[] vals = new String[] {entMap.getHubId()};
  
        // Open the table
        xw.openElement(XmlConstants.TABLE, attrs, vals);

        // Write the attribute nodes
        for (AttributeMapping attributeMapping : entMap.getAttributes())
        {
          xw.writeElement(XmlConstants.FIELD, new String[] {XmlConstants.NAME}, new String[] {attributeMapping.getHubId()}, null);
        }
     
        // Write the relationships
        for (RelationshipMapping relMap : entMap.getRelationships())
        {
          xw.writeElement(XmlConstants.LINK, new String[] { XmlConstants.NAME, XmlConstants.TARGET },
                          new String[] { relMap.getHubId(), relMap.getTargetEntityMapping().getHubId() }, null);
        }
        
        xw.closeElement(XmlConstants.TABLE);
      }
    }
    catch (Exception ex)
    {
      throw new DataWriterException("Error writing seedable data: " + ex.getMessage());
    }
  }

  public static void writeSubmitTables(XMLWriter xw, AdapterMapping mappingContext, Session session, final EntityInstanceMapping entInstMapping)
  {
    if (mappingContext.getDirection() != MappingType.OUTPUT)
    {
      throw new IllegalArgumentException("This method requires output mapping");
    }
    
    // Groups the mapping's known instances by entity id once, so each table can find its delete
    // candidates without scanning every known instance; known A1, A2, B1 give {A: [A1, A2], B:
    // [B1]}.
    final HashMap< String,List<InterviewInstanceIdentifier> > knownInstsByEnt = new HashMap< String,List<InterviewInstanceIdentifier> >();
    for (InterviewInstanceIdentifier ident : entInstMapping.getAllKnownInstances())
    {
      List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ident.getEntityId());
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
      
        // Open the table
        final String[] attrs = new String[] {XmlConstants.NAME};
        final String[] vals = new String[] {entMap.getHubId()};
  
        xw.openElement(XmlConstants.TABLE, attrs, vals);
        
        Entity ent = entMap.getEntityForMapping(session.getRulebase());
        // Collects the identifiers of the instances written to this table, for comparison with the
        // known instances after the rows.
        HashSet<InterviewInstanceIdentifier> currentInsts = new HashSet<InterviewInstanceIdentifier>();
        
        for (Object obj : ent.getEntityInstances(session))
        {
          EntityInstance inst = (EntityInstance) obj;
          currentInsts.add(new InterviewInstanceIdentifier(inst));
          
          // An instance the mapping already knows is written as an update, any other as a create.
          String action = (entInstMapping.isKnownInstance(inst) ? XmlConstants.UPDATE : XmlConstants.CREATE);
          
          // Row ids, link refs and delete rows all come from the same getMappingInstanceName
          // lookup, so a ref in one table matches the row id written in another.
          String id = entInstMapping.getMappingInstanceName(inst);
          xw.openElement(XmlConstants.ROW, new String[] {XmlConstants.ID, XmlConstants.ACTION}, new String[] {id, action});

          // Write the attribute nodes
          for (AttributeMapping attrMap : entMap.getAttributes())
          {
            Attribute opaAttr = attrMap.getAttributeForMapping(session.getRulebase());
  
            xw.openElement(XmlConstants.INPUT_FIELD, new String[] {XmlConstants.NAME}, new String[] {attrMap.getHubId()});
            // The value is converted using the attribute's value type and the rulebase time zone.
            AttributeValueXmlUtils.writeAttributeValue(opaAttr.getValue(inst), opaAttr.getValueType(), xw, session.getRulebase().getTimeZone());
            xw.closeElement(XmlConstants.INPUT_FIELD);
          }
          
          // Write one output field per distinct input attribute hub id
          List<AttributeMapping> inputAttrs = entMap.getInputAttributes();
          // Several input attribute mappings can share a hub id, and the set writes one output
          // field per id, so hub ids x, x, y give two output fields. Because a HashSet is used,
          // the order of these fields is not fixed.
          HashSet<String> uniqueInputFields = new HashSet<String>(inputAttrs.size());
          for (AttributeMapping attrMap : inputAttrs)
          {
            String hubId = attrMap.getHubId();
            uniqueInputFields.add(hubId);
          }
          for (String fieldId: uniqueInputFields)
          {
            xw.writeElement(XmlConstants.OUTPUT_FIELD, new String[] {XmlConstants.NAME}, new String[] {fieldId}, null);
          }
  
          for (RelationshipMapping relMap : entMap.getRelationships())
          {
            Relationship rel = relMap.getRelationshipForMapping(session.getRulebase());
            List<EntityInstance> targets = null;
            
            // A known relationship lists all of its targets. An unknown one still gets a link only
            // when it is inferred, is a containment relationship and has at least one known
            // target, and then only those targets are listed. Any other case writes no link
            // element.
            if ( rel.isKnown(inst))
            {
              targets = rel.getAllTargets(inst);
            }
            else if (rel.isInferred() && rel.isContainmentRelationship() && rel.getKnownTargets(inst).size() > 0)
            {
              targets = rel.getKnownTargets(inst);
            }
            
            if (targets != null)
            {         
              xw.openElement(XmlConstants.LINK, new String[] { XmlConstants.NAME, XmlConstants.TARGET },
                              new String[] { relMap.getHubId(), relMap.getTargetHubId() });
              for (EntityInstance child : targets)
              {
                String instMapId = entInstMapping.getMappingInstanceName(child);
                xw.writeElement(XmlConstants.REF, new String[] { XmlConstants.ID }, new String[] {instMapId} , null);
              }
  
              xw.closeElement(XmlConstants.LINK);
            }
          }
          
          xw.closeElement(XmlConstants.ROW);
        }
        
        // Known instances are looked up by the entity's name among the ids grouped above. Any of
        // them not written as a row in this table gets a delete row with an id and an action and
        // nothing else.
        List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ent.getName());
        if (knownInsts != null)
        {
          for (InterviewInstanceIdentifier ident : knownInsts)
          {
            if (!currentInsts.contains(ident))
            {
              xw.writeElement(XmlConstants.ROW, new String[] {XmlConstants.ID, XmlConstants.ACTION}, new String[] {entInstMapping.getMappingInstanceName(ident), XmlConstants.DELETE}, null);
            }
          }
        }
                
        xw.closeElement(XmlConstants.TABLE);
      }
    }
    catch (Exception ex)
    {
      throw new DataWriterException("Error writing submit data: " + ex.getMessage());
    }
  }
  
  /**
   * Writes the files submitted with the output mapping's data; the files are not tied to rows in
   * this version, so the mapping and session only give the context of the submit.
   */
  public static void writeAttachments(XMLWriter xw, AdapterMapping mappingContext, Session session, List<InterviewAttachment> fileAttachments)
  {
    // The mapping and session do not affect the output; the call goes straight to the overload
    // that takes only the list.
    writeAttachments(xw, fileAttachments);
  }

  public static void writeAttachments(XMLWriter xw, List<InterviewAttachment> fileAttachments)
  {
    try
    {
      // A null or empty list writes nothing.
      if (fileAttachments != null && fileAttachments.size() > 0)
      {
        for (InterviewAttachment attachment : fileAttachments)
        {
          // A null name or description is written as an empty string; the file name is passed as
          // it is.
          xw.openElement(XmlConstants.ATTACHMENT, 
                          new String[] {XmlConstants.NAME, "filename", "description" },
                          new String[] {attachment.getName() != null ? attachment.getName(): "", 
                                        attachment.getFileName(), 
                                        attachment.getDescription() != null ? attachment.getDescription() : "" });
          // The attachment content is written base64-encoded inside its element.
          xw.writeBase64Buffer(attachment.getContentAsBuffer());
          xw.closeElement(XmlConstants.ATTACHMENT);  
        }
      }
    }
    catch (Exception ex)
    {
      throw new DataWriterException("Error writing attachments: " + ex.getMessage(), ex);
    }
  }
}

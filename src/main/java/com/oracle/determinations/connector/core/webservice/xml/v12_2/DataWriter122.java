/*
 * Writes the table data XML of 12.2 data service requests. For an input mapping it writes empty
 * tables that declare fields, field types and links. For an output mapping it writes one row per
 * session instance of each mapped entity, then delete rows for known instances that are gone.
 * writeSubmitTables first groups the known instances by entity id. For each table it then writes
 * rows with input fields, output-field declarations, link refs and attachments. fieldTypes picks
 * one type per field and toAttributeEnumType names it, while exceptions raised during writing are
 * wrapped in DataWriterException.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_2;

import com.oracle.determinations.connector.core.data.Attachment;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.xml.XmlConstants;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Table data XML of the 12.2 to 12.2.4 data service requests: as 12.0, with the type of each field
 * (field-type) and the attachments of each instance inside its row. One table is written for each
 * entity mapping.
 */
public final class DataWriter122
{
  private DataWriter122() {}

  /**
   * Writes the tables, fields (with their types) and links of an input mapping, without rows.
   */
  public static void writeSeedableTables(XMLWriter xw, AdapterMapping mappingContext, Rulebase rulebase)
  {
    // The mapping type is checked outside the try, so a wrong mapping surfaces as
    // IllegalArgumentException, unwrapped, before any XML is written.
    if (mappingContext.getType() != MappingType.INPUT)
    {
      throw new IllegalArgumentException("This method requires input mapping");
    }

    try
    {
      for (EntityMapping entMap : mappingContext.getEntities())
      {
        xw.openElement(XmlConstants.TABLE, new String[] {XmlConstants.NAME}, new String[] {entMap.getTableName()});
        // fieldTypes merges attributes that share a field name, so each field is declared once
        // even when several attributes map to it.
        for (Map.Entry<String, Byte> field : fieldTypes(entMap.getAttributes(), rulebase).entrySet())
        {
          xw.writeElement(XmlConstants.FIELD, new String[] {XmlConstants.NAME, XmlConstants.FIELD_TYPE},
                          new String[] {field.getKey(), toAttributeEnumType(field.getValue())}, null);
        }
        for (RelationshipMapping relMap : entMap.getRelationships())
        {
          xw.writeElement(XmlConstants.LINK, new String[] {XmlConstants.NAME, XmlConstants.TARGET},
                          new String[] {relMap.getLinkName(), relMap.getTargetEntityMapping().getTableName()}, null);
        }
        xw.closeElement(XmlConstants.TABLE);
      }
    }
    catch (Exception ex)
    {
      // This also catches the DataWriterException that toAttributeEnumType throws for an unknown
      // type and wraps it again with this prefix.
      throw new DataWriterException("Error writing seedable data: " + ex.getMessage(), ex);
    }
  }

  /**
   * Writes a row for each instance of each mapped entity (create or update), then a delete row for
   * each known instance that the session no longer holds.
   */
  public static void writeSubmitTables(XMLWriter xw, AdapterMapping mappingContext, Session session,
                                       EntityInstanceMapping entInstMapping, List<InterviewAttachment> attachments)
  {
    if (mappingContext.getType() != MappingType.OUTPUT)
    {
      throw new IllegalArgumentException("This method requires output mapping");
    }

    // Known instances are grouped by entity id so each table can find its deletions later. For
    // example, known (person, x), (person, y) and (car, z) give person → [x, y] and car → [z].
    HashMap<String, List<InterviewInstanceIdentifier>> knownInstsByEnt = new HashMap<String, List<InterviewInstanceIdentifier>>();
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
      Rulebase rulebase = session.getRulebase();
      for (EntityMapping entMap : mappingContext.getEntities())
      {
        xw.openElement(XmlConstants.TABLE, new String[] {XmlConstants.NAME}, new String[] {entMap.getTableName()});
        // The entity is resolved from the session's rulebase. Its name is used both to match
        // attachments and to look up known instances in the map built above.
        Entity ent = entMap.getEntityForMapping(rulebase);
        List<InterviewInstanceIdentifier> currentInsts = new ArrayList<InterviewInstanceIdentifier>();

        for (EntityInstance inst : ent.getEntityInstances(session))
        {
          currentInsts.add(new InterviewInstanceIdentifier(inst));
          // An instance already known to the instance mapping is sent as an update; any other
          // instance is sent as a create.
          String action = entInstMapping.isKnownInstance(inst) ? XmlConstants.UPDATE : XmlConstants.CREATE;
          xw.openElement(XmlConstants.ROW, new String[] {XmlConstants.ID, XmlConstants.ACTION},
                         new String[] {entInstMapping.getMappingInstanceName(inst), action});

          for (AttributeMapping attrMap : entMap.getAttributes())
          {
            Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
            xw.openElement(XmlConstants.INPUT_FIELD, new String[] {XmlConstants.NAME, XmlConstants.FIELD_TYPE},
                           new String[] {attrMap.getFieldName(), toAttributeEnumType(opaAttr.getValueType())});
            // Each mapped attribute's value is written for this instance, formatted with its value
            // type and the rulebase time zone.
            AttributeValueXmlUtils.writeAttributeValue(opaAttr.getValue(inst), opaAttr.getValueType(), xw, rulebase.getTimeZone());
            xw.closeElement(XmlConstants.INPUT_FIELD);
          }
          // For each field of the entity's input attributes, an output-field is declared with its
          // type but no value; fieldTypes removes duplicates here too.
          for (Map.Entry<String, Byte> field : fieldTypes(entMap.getInputAttributes(), rulebase).entrySet())
          {
            xw.writeElement(XmlConstants.OUTPUT_FIELD, new String[] {XmlConstants.NAME, XmlConstants.FIELD_TYPE},
                            new String[] {field.getKey(), toAttributeEnumType(field.getValue())}, null);
          }

          for (RelationshipMapping relMap : entMap.getRelationships())
          {
            Relationship rel = relMap.getRelationshipForMapping(rulebase);
            // targets stays null when the relationship is neither known nor an inferred
            // containment with known targets, and then no link element is written. For example, an
            // unknown inferred containment with two known children writes a link with those two
            // refs. A known relationship with no targets writes an empty link.
            List<EntityInstance> targets = null;
            if (rel.isKnown(inst))
              targets = rel.getAllTargets(inst);
            else if (rel.isInferred() && rel.isContainmentRelationship() && rel.getKnownTargets(inst).size() > 0)
              targets = rel.getKnownTargets(inst);

            if (targets != null)
            {
              xw.openElement(XmlConstants.LINK, new String[] {XmlConstants.NAME, XmlConstants.TARGET},
                             new String[] {relMap.getLinkName(), relMap.getTargetTableName()});
              for (EntityInstance child : targets)
              {
                xw.writeElement(XmlConstants.REF, new String[] {XmlConstants.ID},
                                new String[] {entInstMapping.getMappingInstanceName(child)}, null);
              }
              xw.closeElement(XmlConstants.LINK);
            }
          }

          // The attachments element is opened lazily, on the first attachment owned by this
          // instance, so rows without attachments get no empty element. Ownership matches the
          // owner's entity id against the entity name and its instance name against the instance
          // name. Attachments with no owner are skipped.
          boolean opened = false;
          if (attachments != null)
          {
            for (InterviewAttachment att : attachments)
            {
              InterviewInstanceIdentifier owner = att.getOwnerInstanceIdentifier();
              if (owner != null && owner.getEntityId().equals(ent.getName()) && owner.getInstanceName().equals(inst.getName()))
              {
                if (!opened)
                {
                  opened = true;
                  xw.openElement(XmlConstants.ATTACHMENTS);
                }
                writeAttachment(xw, new Attachment(att));
              }
            }
          }
          if (opened)
            xw.closeElement(XmlConstants.ATTACHMENTS);

          xw.closeElement(XmlConstants.ROW);
        }

        // With no known instances for this entity, no delete rows are written.
        List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ent.getName());
        if (knownInsts != null)
        {
          for (InterviewInstanceIdentifier ident : knownInsts)
          {
            // List.contains compares identifiers with equals. For example, known [x, y] and
            // current [x] give one delete row, for y. A delete row carries only id and action,
            // with no fields.
            if (!currentInsts.contains(ident))
            {
              xw.writeElement(XmlConstants.ROW, new String[] {XmlConstants.ID, XmlConstants.ACTION},
                              new String[] {entInstMapping.getMappingInstanceName(ident), XmlConstants.DELETE}, null);
            }
          }
        }
        xw.closeElement(XmlConstants.TABLE);
      }
    }
    catch (Exception ex)
    {
      // A DataWriterException from writeAttachment or toAttributeEnumType is caught here and
      // wrapped again under this message.
      throw new DataWriterException("Error writing submit data: " + ex.getMessage(), ex);
    }
  }

  /**
   * Writes an attachment element with the file's content in base64.
   */
  public static void writeAttachment(XMLWriter xw, Attachment attachment)
  {
    try
    {
      // Null name and description are written as empty strings. The file name is passed as it is.
      xw.openElement(XmlConstants.ATTACHMENT, new String[] {XmlConstants.NAME, "filename", "description"},
                     new String[] {attachment.getName() != null ? attachment.getName() : "",
                                   attachment.getFileName(),
                                   attachment.getDescription() != null ? attachment.getDescription() : ""});
      // The content byte array is wrapped rather than copied and written as base64 inside the
      // attachment element.
      xw.writeBase64Buffer(ByteBuffer.wrap(attachment.getContent()));
      xw.closeElement(XmlConstants.ATTACHMENT);
    }
    catch (Exception ex)
    {
      throw new DataWriterException("Error writing attachment: " + ex.getMessage(), ex);
    }
  }

  /**
   * The field-type of an attribute value type: boolean, currency, number, date, datetime,
   * timeofday or text; any other type throws DataWriterException.
   */
  public static String toAttributeEnumType(byte attrType)
  {
    switch (attrType)
    {
      case AttributeType.BOOLEAN     : return "boolean";
      case AttributeType.CURRENCY    : return "currency";
      case AttributeType.NUMBER      : return "number";
      case AttributeType.DATE        : return "date";
      case AttributeType.DATETIME    : return "datetime";
      case AttributeType.TIME_OF_DAY : return "timeofday";
      case AttributeType.TEXT        : return "text";
      // Any type outside these seven stops the write. The calling methods wrap this in their own
      // DataWriterException.
      default                        : throw new DataWriterException("Unrecognised attribute type: " + attrType);
    }
  }

  /**
   * One type per field name in mapping order; where a number and a currency attribute share a
   * field, the field is a number.
   */
  private static LinkedHashMap<String, Byte> fieldTypes(List<AttributeMapping> attrMaps, Rulebase rulebase)
  {
    // A LinkedHashMap keeps fields in the order their first attribute appears in the mapping list.
    LinkedHashMap<String, Byte> types = new LinkedHashMap<String, Byte>();
    for (AttributeMapping attrMap : attrMaps)
    {
      byte attrType = attrMap.getAttributeForMapping(rulebase).getValueType();
      Byte existing = types.get(attrMap.getFieldName());
      // The first type seen for a field wins, except that a number replaces a currency. For
      // example, a currency then a number gives number, a number then a currency stays number, and
      // a text then a boolean stays text.
      if (existing == null || (attrType == AttributeType.NUMBER && existing.byteValue() == AttributeType.CURRENCY))
        types.put(attrMap.getFieldName(), attrType);
    }
    return types;
  }
}

/*
 * Writes XML table descriptions and row data for entity mappings between a rulebase and hub
 * tables. writeSeedableTables merges the fields and links of all entity mappings that share a hub
 * table name into one table element. writeSubmitTables groups output mappings by table and writes
 * a row for each session instance with the action create or update. Each row holds its field
 * values, output-field declarations, links and attachments, and is followed by delete rows for
 * previously known instances that have disappeared. Value types are named by toAttributeEnumType,
 * and errors are rethrown as DataWriterException.
 */
package com.oracle.determinations.connector.core.webservice.xml.v12_2_5;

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
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import com.oracle.determinations.connector.core.mapping.MappingType;

/**
 * Final holder of static methods that keeps no state between calls.
 */
public final class DataWriter1225 {

    /**
     * Accepts only an input-direction mapping and hands its entity mappings to the collection
     * overload; any other direction throws IllegalArgumentException before anything is written.
     */
    public static void writeSeedableTables(XMLWriter xw,
                                           AdapterMapping mappingContext,
                                           Rulebase rulebase) {

        if (mappingContext.getDirection() != MappingType.INPUT) {
            throw new IllegalArgumentException("This method requires input mapping");
        }
        writeSeedableTables(xw, mappingContext.getEntities(), rulebase);
    }

    /**
     * Writes the tables of the given entity mappings, whatever mapping they come from.
     */
    public static void writeSeedableTables(XMLWriter xw,
                                           Collection<EntityMapping> entityMappings,
                                           Rulebase rulebase) {
        try {
            // Both maps are keyed by hub table name, one from field hub id to value type and one
            // from link hub id to target table hub id, so that mappings sharing a table collapse
            // into one table element.
            HashMap<String,HashMap<String,Byte>> uniqueTableFields =
                new HashMap<String,HashMap<String,Byte>>();
            HashMap<String,HashMap<String,String>> uniqueTableRels =
                new HashMap<String,HashMap<String,String>>();
            for (EntityMapping entMap: entityMappings) {
                String tableName = entMap.getHubId();

                List<AttributeMapping> atts = entMap.getAttributes();
                HashMap<String,Byte> uniqueFields = uniqueTableFields.get(tableName);
                if (uniqueFields == null) {
                    uniqueFields = new HashMap<String,Byte>(atts.size());
                    uniqueTableFields.put(tableName, uniqueFields);
                }
                for (AttributeMapping attributeMapping: atts) {
                    Attribute opaAttr = attributeMapping.getAttributeForMapping(rulebase);
                    String hubId = attributeMapping.getHubId();
                    byte attrType = opaAttr.getValueType();
                    Byte existingType;

                    // if we do not have the unique hubId in the list
                    // or a number type replaces a currency type, then
                    // set the type in the list
                    if (((existingType = uniqueFields.get(hubId)) == null)
                       ||
                       ((attrType == AttributeType.NUMBER) &&
                        (existingType.byteValue() == AttributeType.CURRENCY))) {
                           // Example: if one mapping gives field amount as currency and a later
                           // one gives it as number, number replaces it; in the reverse order the
                           // stored number is kept because currency never replaces anything, so
                           // both orders end as number. Any other type clash keeps the first type
                           // seen.
                           uniqueFields.put(hubId, attrType);
                    }
                }

                List<RelationshipMapping> rels = entMap.getRelationships();
                HashMap<String,String> uniqueRels = uniqueTableRels.get(entMap.getHubId());
                if (uniqueRels == null) {
                    uniqueRels = new HashMap<String,String>(rels.size());
                    uniqueTableRels.put(tableName, uniqueRels);
                }
                for (RelationshipMapping relMap: entMap.getRelationships()) {
                    // A repeated link hub id is overwritten, so the target of the last mapping
                    // processed wins.
                    uniqueRels.put(relMap.getHubId(),relMap.getTargetEntityMapping().getHubId());
                }
            }

            // Tables, fields and links come out in HashMap iteration order, not in the order of
            // the mappings.
            for (String table: uniqueTableFields.keySet()) {
                xw.openElement("table", new String[] {"name"}, new String[] {table});
                for (Map.Entry<String,Byte> field: uniqueTableFields.get(table).entrySet()) {
                    xw.writeElement("field",
                        new String[] { "name", "field-type" },
                        new String[] { field.getKey(), toAttributeEnumType(field.getValue()) },
                        null);
                }
                // Each table key also has a links map, because both maps get an entry for the same
                // table name in the same loop pass, so this lookup does not return null.
                for (Map.Entry<String,String> link: uniqueTableRels.get(table).entrySet()) {
                    xw.writeElement("link",
                        new String[] { "name", "target" },
                        new String[] { link.getKey(), link.getValue() },
                        null);
                }
                xw.closeElement("table");
            }
        } catch (Exception ex) {
            // Only the message of the original exception is passed on to the new exception.
            throw new DataWriterException(
                "Error writing seedable data: " +
                ex.getMessage());
        }
    }

    /**
     * Requires an output-direction mapping. Known instances are grouped by entity id before any
     * output, so that after an entity's current instances are written, the ones that are gone can
     * be listed as deletions.
     */
    public static void writeSubmitTables(XMLWriter xw,
                                         AdapterMapping mappingContext,
                                         Session session,
                                         EntityInstanceMapping entInstMapping,
                                         Collection<InterviewAttachment> attachments) {

        if (mappingContext.getDirection() != MappingType.OUTPUT) {
            throw new IllegalArgumentException("This method requires output mapping");
        }

        // Groups every instance recorded as known by entity id; an entity without any known
        // instances simply has no key.
        HashMap<String, List<InterviewInstanceIdentifier>> knownInstsByEnt =
            new HashMap<String, List<InterviewInstanceIdentifier>>();
        for (InterviewInstanceIdentifier ident : entInstMapping.getAllKnownInstances()) {
            List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ident.getEntityId());
            if (knownInsts == null) {
                knownInsts = new ArrayList<InterviewInstanceIdentifier>();
                knownInstsByEnt.put(ident.getEntityId(), knownInsts);
            }
            knownInsts.add(ident);
        }

        // Several entity mappings may name the same hub table, and their rows are then all written
        // inside one table element.
        HashMap<String, List<EntityMapping>> tableEntityMappings =
            new HashMap<String, List<EntityMapping>>();
        for (EntityMapping entMap: mappingContext.getEntities()) {
            String tableName = entMap.getHubId();
            List<EntityMapping> mappings = tableEntityMappings.get(tableName);
            if (mappings == null) {
                mappings = new ArrayList<EntityMapping>();
                tableEntityMappings.put(tableName, mappings);
            }
            mappings.add(entMap);
        }

        // Exceptions raised by the grouping above occur outside this try and so propagate without
        // being wrapped.
        try {
            Rulebase rulebase = session.getRulebase();

            for (String table : tableEntityMappings.keySet()) {
                xw.openElement("table", new String[] {"name"}, new String[] {table});
                for (EntityMapping entMap : tableEntityMappings.get(table)) {
                    Entity ent = entMap.getEntityForMapping(rulebase);
                    HashSet<InterviewInstanceIdentifier> currentInsts =
                        new HashSet<InterviewInstanceIdentifier>();

                    for (Object obj : ent.getEntityInstances(session)) {
                        EntityInstance inst = (EntityInstance) obj;
                        // Each current instance is recorded so that the delete pass below skips
                        // it.
                        currentInsts.add(new InterviewInstanceIdentifier(inst));
                        // An instance already known to the mapping is updated; any other instance
                        // is created.
                        String action = (entInstMapping.isKnownInstance(inst) ? "update" : "create");
                        String id = entInstMapping.getMappingInstanceName(inst);
                        xw.openElement("row", new String[] { "id", "action" }, new String[] { id, action });
                        for (AttributeMapping attrMap : entMap.getAttributes()) {
                            Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
                            xw.openElement("input-field",
                                           new String[] { "name", "field-type" },
                                           new String[] { attrMap.getHubId(),
                                                          toAttributeEnumType(opaAttr.getValueType()) });
                             // The value is written with the rulebase time zone and sits between
                             // the input-field open and close tags.
                             AttributeValueXmlUtils.writeAttributeValue(
                                    opaAttr.getValue(inst), opaAttr.getValueType(), xw, rulebase.getTimeZone());
                            xw.closeElement("input-field");
                        }
                        // Input attributes are declared as output-field elements that carry only a
                        // name and a type, with no value. They are deduplicated by hub id using
                        // the same rule that lets number replace currency as in the seedable
                        // tables, and this is recomputed for every row.
                        List<AttributeMapping> inputAttrs = entMap.getInputAttributes();
                        HashMap<String,Byte> uniqueInputFields =
                            new HashMap<String,Byte>(inputAttrs.size());
                        for (AttributeMapping attrMap : inputAttrs) {

                            Attribute opaAttr = attrMap.getAttributeForMapping(rulebase);
                            String hubId = attrMap.getHubId();
                            byte attrType = opaAttr.getValueType();
                            Byte existingType;

                            // if we do not have the unique hubId in the list
                            // or a number type replaces a currency type, then
                            // set the type in the list
                            if (((existingType = uniqueInputFields.get(hubId)) == null)
                                ||
                                ((attrType == AttributeType.NUMBER) && (existingType.byteValue() == AttributeType.CURRENCY))) {
                                uniqueInputFields.put(hubId, attrType);
                            }

                        }
                        for (Map.Entry<String,Byte> field: uniqueInputFields.entrySet()) {
                            xw.writeElement("output-field",
                                    new String[] { "name", "field-type" },
                                    new String[] { field.getKey(),
                                                   toAttributeEnumType(field.getValue()) }, null);
                        }

                        for (RelationshipMapping relMap : entMap.getRelationships()) {
                            Relationship rel = relMap.getRelationshipForMapping(rulebase);

                            List<EntityInstance> targets = null;

                            //If the relationship is known use the targets from getAllTargets.
                            if(rel.isKnown(inst)){
                                targets = rel.getAllTargets(inst);
                            }
                            //If the relationship is inferred and is a containment relationship use the targets from getKnownTargets.
                            else if((rel.isInferred()) && (rel.isContainmentRelationship()) && rel.getKnownTargets(inst).size() > 0) {
                                targets = rel.getKnownTargets(inst);
                            }

                            // When neither case applies, targets stays null and no link element is
                            // written, whereas a known relationship with an empty target list
                            // still writes an empty link.
                            if (targets != null){
                                xw.openElement("link",
                                               new String[] { "name", "target" },
                                               new String[] { relMap.getHubId(), relMap.getTargetHubId() });
                                for (EntityInstance child : targets) {
                                    // Each target is referenced by its mapping instance name, the
                                    // same id that its own row carries.
                                    String instMapId = entInstMapping.getMappingInstanceName(child);
                                    xw.writeElement("ref", new String[] { "id" }, new String[] { instMapId }, null);
                                }
                                xw.closeElement("link");
                            }
                        }
                        // Write any attachments for this instance
                        if ((attachments != null) && (attachments.size() > 0)) {
                            // The attachments wrapper is opened on the first matching attachment,
                            // so a row without any gets no empty attachments element; an
                            // attachment matches when its owner's entity id and instance name
                            // equal this entity's name and this instance's name.
                            boolean opened = false;
                            for (InterviewAttachment att : attachments) {
                                InterviewInstanceIdentifier owner = att.getOwnerInstanceIdentifier();
                                if ((owner != null) &&
                                    (owner.getEntityId().equals(ent.getName())) &&
                                    (owner.getInstanceName().equals(inst.getName()))) {
                                    if (!opened) {
                                        opened = true;
                                        xw.openElement("attachments");
                                    }
                                    writeAttachment(xw, att);
                                }
                            }
                            if (opened) {
                                xw.closeElement("attachments");
                            }
                        }
                        xw.closeElement("row");
                    }

                    // Known instances of this entity that were not among the current session
                    // instances get a self-closed delete row. Example: known A and B with only A
                    // still present writes A as update and then B as delete.
                    List<InterviewInstanceIdentifier> knownInsts = knownInstsByEnt.get(ent.getName());
                    if (knownInsts != null) {
                        for (InterviewInstanceIdentifier ident : knownInsts) {
                            if (!currentInsts.contains(ident)) {
                                xw.writeElement("row",
                                                new String[] { "id", "action" },
                                                new String[] { entInstMapping.getMappingInstanceName(ident), "delete" },
                                                null);
                            }
                        }
                    }
                }
                // The table element is closed only after every entity mapping grouped under that
                // table has written its rows.
                xw.closeElement("table");
                }
        } catch(Exception ex) {
            // As in writeSeedableTables, only the message of the caught exception is passed on.
            throw new DataWriterException(
                    "Error writing submit data: " +
                            ex.getMessage());
        }

    }

    /**
     * Write out an attachment element containing the base64 content
     *
     * @param xw
     *      Target XML writer
     * @param attachment
     *      the attachment details and content to be written
     */
    public static void writeAttachment(XMLWriter xw, InterviewAttachment attachment) {
        // A null name or description is written as an empty string, while the file name is passed
        // unchanged; the content follows as base64 inside the element.
        try {
            xw.openElement("attachment",
                           new String[] { "name", "filename", "description" },
                           new String[] { attachment.getName() != null ? attachment.getName() : "",
                                          attachment.getFileName(),
                                          attachment.getDescription() != null ? attachment.getDescription() : ""
                           });
            xw.writeBase64Buffer(attachment.getContentAsBuffer());
            xw.closeElement("attachment");
        } catch(Exception ex) {
            throw new DataWriterException("Error writing attachment: " + ex.getMessage(), ex);
        }
    }

    /**
     * Maps seven type codes to their names, with no entry for the combined number-or-currency code
     * that the audit writer knows. Any other code throws DataWriterException, which the table
     * writers catch and wrap again with their own message prefix.
     */
    public static String toAttributeEnumType(byte attrType){
        switch (attrType) {
            case 1      : return "boolean";
            case 8      : return "currency";
            case 4      : return "number";
            case 16     : return "date";
            case 64     : return "datetime";
            case -128   : return "timeofday";
            case 2      : return "text";
            default     : throw new DataWriterException("Unrecognised attribute type: " + attrType);
        }
    }
}

/*
 * Turns tabular adapter input (tables of rows holding fields and links) into either a new engine
 * Session or an InterviewUserData transaction, steered by an AdapterMapping that binds tables to
 * entities, fields to attributes and links to relationships. Both entry points do the same first
 * steps. They check every table and link target and count the rows, pick the row bound to the
 * global entity, and then walk containment links recursively from that row to index reachable rows
 * per entity. Any row that was neither reached nor referenced by a link handled by another entity
 * on the same table is rejected. Instances are then built parent-first along containment
 * relationships, with attribute values taken from fields. A last pass sets non-containment
 * relationships once every target instance exists. For OUTPUT mappings, rows whose orig-id names a
 * known instance are seeded first and also act as stopping points for the walk.
 */
package com.oracle.determinations.connector.core.webservice.model;

import com.oracle.determinations.connector.core.data.Field;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class contains utility methods to map adapter input data to a session's
 * entity instances or to an interview transaction.
 * 
 * <p>To perform this mapping, use the createSession or createTransaction method.
 */
public final class InputDataMapper1225 {
    /**
     * ERR_NO_GLOBAL_TABLE and ERR_NO_GLOBAL_ROWS take a single argument, the table name bound to
     * the global entity.
     */
    static final public String ERR_NO_GLOBAL_TABLE           = "The table '%s' bound to the global entity could not be found in the response.";
    static final public String ERR_NO_GLOBAL_ROWS            = "The table '%s' bound to the global entity contained no rows in the response.";

    static final public String ERR_MULTIPLE_POTENTIAL_GLOBAL_ROWS = "There are multiple rows in the table '%s' but which one represents the global entity cannot be determined.";
    /**
     * Arguments in order: target table, link name, row id, source table, then "Load" for INPUT
     * mappings or "Save" otherwise.
     */
    static final public String ERR_LINK_TARGET_MISSING       = "The target table '%s' of link '%s' in row '%s' of table '%s' is missing in the %s response.";
    static final public String ERR_GLOBAL_ROW_ID_ERROR       = "The table '%s' didn't contain the row associated with the global entity. The orig-id attribute is required if a new ID has been given, otherwise should not be included.";
    static final public String ERR_INVALID_ORIGINAL_ID       = "The row '%s' in table '%s' has an orig-id '%s' that doesn't match an existing instance identifier.";

    /**
     * Collects no warnings and indexes into a fresh map, so the caller cannot see which rows were
     * matched to which entity.
     */
    static public InterviewUserData createTransaction(InputData data,
                                                      AdapterMapping mapping,
                                                      EntityInstanceMapping instanceMapping,
                                                      Session session) {
        return createTransaction(data, mapping, instanceMapping, null, new HashMap<Entity,HashMap<String,Row>>(), session);
    }
    /**
     * The caller's rowsByEntity is filled in place, so after return it holds every indexed row
     * keyed by entity and row id. No warnings are collected.
     */
    static public InterviewUserData createTransaction(InputData data,
                                                      AdapterMapping mapping,
                                                      EntityInstanceMapping instanceMapping,
                                                      HashMap<Entity,HashMap<String,Row>> rowsByEntity,
                                                      Session session) {
        return createTransaction(data, mapping, instanceMapping, null, rowsByEntity, session);
    }
    /**
     * Validates and counts the rows, then finds the global row. It indexes rows by entity: OUTPUT
     * seeds known instances by orig-id and walks from every known row, while INPUT walks from the
     * global row only. After the orphan check it fills attributes and creates child instances per
     * rulebase entity, then sets non-containment relationships. An empty transaction comes back
     * only when getGlobalRow returns null. Warnings are keyed by fixed codes, so a later warning
     * of the same kind replaces an earlier one.
     */
    static public InterviewUserData createTransaction(InputData data,
                                                      AdapterMapping mapping,
                                                      EntityInstanceMapping instanceMapping,
                                                      HashMap<Integer,String> warnings,
                                                      HashMap<Entity,HashMap<String,Row>> rowsByEntity,
                                                      Session session) {
        Rulebase rb = session.getRulebase(); 
        // Filled with table name -> field names of all load-at-start attributes of every entity
        // bound to that table. A field without a mapping of the current kind is skipped rather
        // than rejected when its name is in this set.
        final HashMap<String, HashSet<String>> requestedTableFields = new HashMap<String, HashSet<String>>();
        // Total rows across all tables; validateIndexedRows compares it with the number of rows
        // reached to detect orphans.
        final int rowCount = rowCountAndTableValidation(data, mapping, requestedTableFields);
        InterviewUserData transaction = new InterviewUserData();

        Row globalRow = getGlobalRow(data, mapping, instanceMapping, warnings);
        if (globalRow == null)
            return transaction;

        // Every transaction instance must have its source row registered here. The attribute loop
        // and the relationship pass find rows only through this map.
        HashMap<InterviewInstanceIdentifier, Row> rowsByInst = new HashMap<InterviewInstanceIdentifier, Row>();
        rowsByInst.put(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, globalRow);
        HashMap<String, Row> globalRows = new HashMap<String, Row>(1);
        globalRows.put(globalRow.getId(), globalRow);
        final EntityMapping globalEntMapping = mapping.getGlobalEntityMapping();
        // Seeding the global row means it counts as indexed in validateIndexedRows and is seen by
        // the attribute loop below.
        rowsByEntity.put(globalEntMapping.getEntityForMapping(rb), globalRows);

        // Both sets are shared across the whole recursive walk. A link mapped only on another
        // entity bound to the same table stays in skippedLinks unless some visit consumes it, and
        // its targets are then excused from the orphan check.
        HashSet<Link> usedLinks = new HashSet<Link>();
        HashSet<Link> skippedLinks = new HashSet<Link>();
        
        if (mapping.getType() == MappingType.OUTPUT) {
        	// Indexes rows whose orig-id resolves to a known instance and creates their
        	// transaction instances, so the walk below only needs to add new rows.
        	indexRowsByExistingInstance(data, mapping, instanceMapping, rb, rowsByEntity, rowsByInst, transaction, session);
        	
        	// The rows already bound to known instances. Passing them to indexLinkedRows stops
        	// recursion at those rows instead of indexing them again under another parent.
        	final Collection<Row> terminationRows = rowsByInst.values();
        	// Copied into lists first because indexLinkedRows adds to rowsByEntity and its inner
        	// maps. Iterating those live maps while they change would throw
        	// ConcurrentModificationException.
        	HashMap<EntityMapping, List<Row>> knownEntMapRows = new HashMap<EntityMapping, List<Row>>();
        	
        	for(Map.Entry<Entity, HashMap<String, Row>> entry : rowsByEntity.entrySet()) {
        		EntityMapping entMap = mapping.getEntity(entry.getKey().getName());
        		List<Row> rows = new ArrayList<Row>(entry.getValue().values());
        		knownEntMapRows.put(entMap, rows);
        	}
        	
        	for(Map.Entry<EntityMapping, List<Row>> entry : knownEntMapRows.entrySet()) {
        		for (Row row : entry.getValue())
        			indexLinkedRows(mapping, rb, data, entry.getKey(), row, rowsByEntity, warnings, usedLinks, skippedLinks, terminationRows);
        	}
        }
        else
        	indexLinkedRows(mapping, rb, data, globalEntMapping, globalRow, rowsByEntity, warnings, usedLinks, skippedLinks, null);

        // Throws unless every row of the input was indexed or is a target of a skipped link.
        validateIndexedRows(rowCount, rowsByEntity, data, skippedLinks);

        // We've found all of the rows that we need to process mapped to the associated
        // entity ids.  Now, go through the created transaction and set the values
        // of the attributes and the relationships.
        for (Entity ent : rb.getEntities()) {
            HashMap<String,Row> rows = rowsByEntity.get(ent);
            // Entities with no indexed rows, including those seeded with an empty map, are skipped
            // entirely.
            if (rows == null || rows.size() <= 0)
                continue;
            final EntityMapping entMap = mapping.getEntity(ent.getName());
            for (InterviewEntityInstance inst : transaction.getInstancesForEntity(ent.getName())) {
                // The row comes from rowsByInst, where each instance was registered when created,
                // either during seeding or at the containment step below.
                Row row = rowsByInst.get(inst.getIdentifier());
                // Records the attributes given a value from a field, so the following loop can
                // blank every other mapped attribute.
                HashSet<String> setAttrs = new HashSet<String>();
                for (Field field : row.getFields()) {
                    // INPUT uses load-at-start field mappings, OUTPUT the after-submit ones.
                    final List<AttributeMapping> attrMaps = (mapping.getType() == MappingType.INPUT) ? entMap.getFieldMappings(field.getName()) : entMap.getAfterSubmitFields(field.getName());
                    // No mapping of this kind. This is accepted only if the field is mapped as
                    // load-at-start on this table, so an OUTPUT row can still carry a loaded
                    // field.
                    if (attrMaps == null) {
                    	if(!requestedTableFields.get(entMap.getTableName()).contains(field.getName()))
                    		throw new InvalidDataException("No %s mapping exists for field '%s' in row '%s' of table '%s'.", loadWhen(mapping), field.getName(), row.getId(), row.getTable().getName());
                    	else
                    		continue;
                    }
                    // One field may feed several attributes, and each receives the same value.
                    for(int i=0; i<attrMaps.size(); ++i) {
                        final AttributeMapping attrMap = attrMaps.get(i);
                        inst.setAttribute(attrMap.getAttributeId(), field.getValue());
                        setAttrs.add(attrMap.getAttributeId());
                    }
                }

                // Each mapped attribute the row gave no field for is explicitly set to null. The
                // fixed warning key keeps only the last such message.
                final List<AttributeMapping> attrs = (mapping.getType() == MappingType.INPUT) ? entMap.getAttributes() : entMap.getAfterSubmitAttributes();
                for(AttributeMapping attrMap : attrs) {
                    if (setAttrs.contains(attrMap.getAttributeId()))
                        continue;
                    if (warnings != null)
                        warnings.put(InputDataMapper.WARN_MISSING_FIELDS, String.format("Missing value for field '%s' in row '%s' of table '%s'.", attrMap.getFieldName(), row.getId(), entMap.getTableName()));
                    inst.setAttribute(attrMap.getAttributeId(), null);
                }

                // Children are attached only through links named by a relationship mapping. Each
                // reference is resolved to an indexed row, then to an instance identifier.
                for (Relationship rel : ent.getChildContainmentRelationships()) {
                    final Entity childEnt = rel.getTargetEntity();
                	
                    final RelationshipMapping relMap = entMap.getRelationshipMapping(rel.getName());
                    // Null when no row of the child entity was indexed; any reference then fails
                    // the row check below.
                    HashMap<String,Row> childRows = rowsByEntity.get(childEnt);

                    if (relMap != null) {
                        final Link link = row.getLink(relMap.getLinkName());
                        // An absent link leaves containment unmarked. A link that is present but
                        // empty still reaches setContainmentComplete with no children created.
                        if (link != null) {
                            for(String refRow : link.getReferences()) {
                            	Row childRow = (childRows != null) ? childRows.get(refRow) : null;
                                if (childRow == null)
                                    throw new InvalidDataException("Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.", link.getName(), row.getId(), row.getTable().getName(), refRow, relMap.getTargetTableName());
                                
                                // The identifier is derived from the child row's orig-id through
                                // the alias mapping.
                                InterviewInstanceIdentifier ident = instanceMapping.getSessionIdentFromAlias(childEnt.getName(),childRow.getOriginalId());
                                // A child row that carries an orig-id must resolve to a known
                                // instance.
                                if(childRow.hasOriginalId() && !instanceMapping.isKnownInstance(ident))
                                	throw new InvalidDataException(ERR_INVALID_ORIGINAL_ID, childRow.getId(), childRow.getTable().getName(), childRow.getOriginalId());
                                // The instance already exists. Under INPUT that means a second
                                // reference to the same row and is rejected. Under OUTPUT, seeding
                                // already created instances for known rows, so they are skipped
                                // here.
                                if(transaction.findInstance(ident) != null) {
                                	if(mapping.getType() == MappingType.INPUT)
                                		throw new InvalidDataException("Invalid target for link '" + link.getName() + "' in row '" + row.getId() + "' of table '" + row.getTable().getName() + "'. The specified target row '" + refRow + "' is already referenced by another link.");
                                	continue;
                                }
                                
                            	// Known instances are marked for update, all others for creation.
                            	byte status = instanceMapping.isKnownInstance(ident) ? InterviewEntityInstance.STATUS_UPDATE : InterviewEntityInstance.STATUS_CREATE;
                            	InterviewEntityInstance childInst = transaction.createInstance(ident, inst.getIdentifier(), status);
                                // Registering the row gives the child its attributes when its
                                // entity is visited, and lets the final pass read its links.
                                rowsByInst.put(childInst.getIdentifier(), childRow);
                                
                            }
                            transaction.setContainmentComplete(inst.getIdentifier(), rel.getTargetEntity().getName(), true);
                        }

                    }
                }
            }
        }

        // Annnnnnnnnnnd.... now go through again and set the non-containment
        // relationship values we found in the previous loop.
        for(Map.Entry<InterviewInstanceIdentifier,Row> entry : rowsByInst.entrySet()) {
            InterviewEntityInstance srcInst = transaction.findInstance(entry.getKey());
            Row r = entry.getValue();
            EntityMapping entMap = mapping.getEntity(srcInst.getEntityId());
            for (Link l : r.getLinks()) {
                // Links are matched to mappings by link name on the instance's own entity mapping
                // first.
                RelationshipMapping relMap = entMap.getLinkMapping(l.getName());
                
                // Mapping not found for the link, try looking in different entity bound to same table
                if(relMap == null) {
                	// A link mapped on another entity bound to the same table is ignored here.
                	// Only a link that no entity bound to the table maps is rejected.
                	List<EntityMapping> entMaps = mapping.getTableMappings(entMap.getTableName());
                	boolean found = false;
                	
                	for(EntityMapping otherEntMap : entMaps) {
                		if(otherEntMap.getLinkMapping(l.getName()) != null) {
                			found = true;
                			break;
                		}
                	}
                	
                	if(found)
                		continue;
                	else
                		throw new InvalidDataException("No mapping exists for link '%s' in row '%s' of table '%s' bound to entity '%s'.", l.getName(), r.getId(), r.getTable().getName(), entMap.getEntityId());
                } else { //process links
				    EntityMapping targetEntMap = relMap.getTargetEntityMapping();
				    final Relationship rel = relMap.getRelationshipForMapping(rb);
				    // Only non-containment relationships in their primary direction are written;
				    // containment was handled above and the reverse direction is not set here.
				    if (!rel.isContainmentRelationship() && rel.isPrimaryDirection()) {
				        // A link with no references sets the relationship explicitly empty rather
				        // than leaving it unset.
				        if (l.getReferences().size() == 0)
				            srcInst.setEmptyRelationship(rel.getName());
				        else {
				            List<String> targets = new ArrayList<String>(l.getReferences().size());
				            for(String rowId : l.getReferences()) {
				                InterviewInstanceIdentifier ident = instanceMapping.getSessionIdentFromAlias(rel.getTargetEntity().getName(), rowId);
				                // Targets must be rows that became instances in this transaction;
				                // the instance names, not the row ids, are stored.
				                if (!rowsByInst.containsKey(ident))
				                    throw new InvalidDataException("Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.", l.getName(), r.getId(), r.getTable().getName(), rowId, targetEntMap.getTableName());
				                targets.add(ident.getInstanceName());
				            }
				            srcInst.setRelationship(rel.getName(), targets);
				        }
				    }
                }
            }
        }

        return transaction;
    }

    /**
     * Builds a new session from INPUT-style data. It walks only from the global row, with no
     * orig-id seeding, no instance mapping and no warnings. Each instance is named after its row
     * id and filled from load-at-start field mappings. Children are created parent-first along
     * containment links, then non-containment relationships are set. When getGlobalRow returns
     * null, the new session is returned without any data applied.
     */
    static public Session createSession(InputData data, AdapterMapping mapping, Rulebase rb, String locale) {
        Session session = new Session(rb, locale);
        
        final HashMap<String, HashSet<String>> requestedTableFields = new HashMap<String, HashSet<String>>();
        final int rowCount = rowCountAndTableValidation(data, mapping, requestedTableFields);
        Row globalRow = getGlobalRow(data, mapping, null, null);
        if (globalRow == null)
            return session;

        HashMap<Entity,HashMap<String,Row>> rowsByEntity = new HashMap<Entity,HashMap<String,Row>>();
        final EntityMapping globalEntMapping = mapping.getGlobalEntityMapping();
        HashMap<String, Row> globalRows = new HashMap<String, Row>(1);
        rowsByEntity.put(globalEntMapping.getEntityForMapping(rb), globalRows);
        globalRows.put(globalRow.getId(), globalRow);

        HashSet<Link> usedLinks = new HashSet<Link>();
        HashSet<Link> skippedLinks = new HashSet<Link>();
        indexLinkedRows(mapping, rb, data, globalEntMapping, globalRow, rowsByEntity, null, usedLinks, skippedLinks, null);
        validateIndexedRows(rowCount, rowsByEntity, data, skippedLinks);

        // We've found all of the rows that we need to process mapped to the associated
        // entity ids.  First we create any entity instances needed.
        HashMap<Entity, HashMap<Row, EntityInstance>> instSet = new HashMap<Entity, HashMap<Row, EntityInstance>>();

        final Table globalTable = data.getTable(globalEntMapping.getTableName());
        final EntityMapping entMap = mapping.getGlobalEntityMapping();
        // Populate the set of global entity instances and attributes with the new row ids
        final EntityInstance globalInst = session.getGlobalEntityInstance();
        HashMap<Row, EntityInstance> insts = new HashMap<Row, EntityInstance>(1);
        insts.put(globalRow, globalInst);
        instSet.put(rb.getGlobalEntity(), insts);
        // The global instance takes the global row's id as its name, matching how child instances
        // are named.
        globalInst.setName(globalRow.getId());

        setInstanceAttributeValues(requestedTableFields, globalRow, globalTable, entMap, globalInst, mapping);

        // An entity is expanded only if instSet already holds its instances. Its parent entity
        // must therefore come earlier in getEntities, or it is skipped here.
        for(Entity pEnt : rb.getEntities()) {
            if (pEnt == null)
                continue;
            final EntityMapping pEntMap = mapping.getEntity(pEnt.getName());
            if (pEntMap == null)
                continue;
            HashMap<Row, EntityInstance> pInsts = instSet.get(pEnt);
            if (pInsts == null)
                continue;
            for(Entity cEnt : pEnt.getChildEntities()) {
                // Only each child entity's containing relationship is considered, and only when
                // this entity's mapping maps it.
                final RelationshipMapping contRelMap = pEntMap.getRelationshipMapping(cEnt.getContainingRelationship().getName());
                if (contRelMap == null)
                    continue;
                HashMap<String,Row> childRows = rowsByEntity.get(cEnt);
                // With no indexed child rows, parents that carry the link, even an empty one, are
                // marked complete; parents without the link are left unmarked.
                if (childRows == null || childRows.isEmpty()) {
                    for(Map.Entry<Row,EntityInstance> entry : pInsts.entrySet()) {
                        final Link lnk = entry.getKey().getLink(contRelMap.getLinkName());
                        if (lnk == null)
                            continue;
                        EntityInstance pInst = entry.getValue();
                        pInst.markContainmentComplete(true, cEnt);
                    }
                    continue;
                }
                // The child table is taken from any indexed child row. indexLinkedRows indexes an
                // entity's rows only from the relationship's target table.
                final Table cTbl = childRows.values().iterator().next().getTable();
                final EntityMapping cEntMap = mapping.getEntity(cEnt.getName());
                HashMap<Row, EntityInstance> childInsts = new HashMap<Row, EntityInstance>();
                // Registered before the children are created so that deeper entities find their
                // parents when visited.
                instSet.put(cEnt, childInsts);
                for(Map.Entry<Row, EntityInstance> entry : pInsts.entrySet()) {
                    final Row pRow = entry.getKey();
                    final EntityInstance pInst = entry.getValue();
                    final Link lnk = pRow.getLink(contRelMap.getLinkName());
                    if (lnk == null)
                        continue;
                    for(String ref : lnk.getReferences()) {
                        // The reference was already resolved against the target table during
                        // indexing, which throws on a missing row.
                        final Row cRow = cTbl.getRow(ref);
                        EntityInstance cInst;
                        try {
                            cInst = session.createEntityInstance(cEnt, pInst);
                            cInst.setName(cRow.getId());
                            childInsts.put(cRow, cInst);
                        }
                        catch(Exception ex) {
                            throw new InvalidDataException("Error creating instance for row '" + cRow.getId() + "' of table '" + cTbl.getName() + "': " + ex.getMessage());
                        }
                        setInstanceAttributeValues(requestedTableFields, cRow, cTbl, cEntMap, cInst, mapping);
                    }
                    // Marked complete only after all children referenced by the link exist.
                    pInst.markContainmentComplete(true, cEnt);
                }
            }
        }

        // We've created all of the necessary entity instances, now add
        // the relationships.
        for(EntityMapping entMap1 : mapping.getEntities()) {
            Entity ent = entMap1.getEntityForMapping(rb);
            HashMap<Row,EntityInstance> srcInsts = instSet.get(ent);
            if (srcInsts != null) {
                for (RelationshipMapping relMap : entMap1.getRelationships()) {
                    final Relationship rel = relMap.getRelationshipForMapping(rb);
                    HashMap<Row,EntityInstance> targetInsts = instSet.get(rel.getTargetEntity());
                    final Table targetTbl = data.getTable(relMap.getTargetEntityMapping().getTableName());
                    // Containment relationships were set by creating children under their parents.
                    if (!rel.isContainmentRelationship()) {
                        for (Map.Entry<Row, EntityInstance> entry : srcInsts.entrySet()) {
                            final Row sRow = entry.getKey();
                            final EntityInstance sInst = entry.getValue();
                            final Link lnk = sRow.getLink(relMap.getLinkName());
                            if (lnk == null)
                            	continue;
                            ArrayList<EntityInstance> targets = new ArrayList<EntityInstance>(lnk.getReferences().size());
                            for (String ref : lnk.getReferences()) {
                                // When the target table is absent from the input, any reference is
                                // reported as an unknown row.
                                Row tRow = (targetTbl != null) ? targetTbl.getRow(ref) : null;
                                if (tRow == null)
                                    throw new InvalidDataException("Invalid target '" + ref + "' specified for link '" + lnk.getName() + "' of row '" + sRow.getId() + "' in table '" + sRow.getTable().getName() + "'. No such row in table '" + relMap.getTargetEntityMapping().getTableName() + "'.");
                                targets.add(targetInsts.get(tRow));
                            }
                            // Engine rejections are rethrown with the link and row named.
                            try {
                                rel.setInstance(sInst, targets);
                            }
                            catch(Exception ex) {
                                throw new InvalidDataException("Error trying to set targets of link '" + lnk.getName() + "' of row '" + sRow.getId() + "' in table '" + sRow.getTable().getName() + "':  " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        }

        return session;
    }
    
    /**
     * Copies each field of the row into every attribute mapped to it with load-at-start mappings.
     * An unmapped field is allowed only if it is in requestedTableFields. The reason for a set
     * failure depends on the exception. A ValidationException gives the attribute's user
     * validation message, and a ClassCastException names the expected value element for the
     * attribute's type. Anything else gives the exception's own message.
     */
    private static void setInstanceAttributeValues(HashMap<String, HashSet<String>> requestedTableFields, Row row, Table table, EntityMapping entMap, EntityInstance entInst, AdapterMapping mapping) {
        for (Field field : row.getFields()) {
            final List<AttributeMapping> attrMaps = entMap.getFieldMappings(field.getName());
            if (attrMaps== null) {
            	if(!requestedTableFields.get(entMap.getTableName()).contains(field.getName()))
 				    throw new InvalidDataException("No %s mapping exists for field '%s' in row '%s' of table '%s'.", loadWhen(mapping), field.getName(), row.getId(), row.getTable().getName());
            	else
            		continue;
            }
            for(int i=0,j=attrMaps.size(); i<j; ++i) {
                final AttributeMapping attrMap = attrMaps.get(i);
                try {
                    entInst.setAttributeValue(attrMap.getAttributeId(), field.getValue());
                }
                catch(Exception ex) {
                    String reason = null;
                    Attribute attr = entInst.getEntity().getAttribute(attrMap.getAttributeId());
                    if (ex instanceof ValidationException)
                        reason = attr.getUserValidationMessage(entInst);
                    else if (ex instanceof ClassCastException)
                        reason = String.format("the value is of the wrong type. The value element type for this attribute must be unknown-val, uncertain-val or %s", AttributeValueXmlUtils.getTypeXmlElement(attr.getValueType()));
                    else
                        reason = ex.getMessage();
                    throw new InvalidDataException("Error setting attribute with value '%s' for field '%s' in row '%s' of table '%s': %s", field.getValue(), field.getName(), row.getId(), table.getName(), reason);
                }
            }
        }
    }

    /**
     * Each table in the input needs a table mapping. Every link target must be a table present in
     * the input, though target rows are checked later. The table's mapped field names are added to
     * requestedTableFields. Returns the total row count: tables of 1 and 3 rows give 4.
     */
    static private int rowCountAndTableValidation(InputData data, AdapterMapping mapping, HashMap<String, HashSet<String>> requestedTableFields) {
        int rowCount = 0;

        Collection<Table> tables = data.getTables();
        for(Table table : tables) {
            List<EntityMapping> entMapList = mapping.getTableMappings(table.getName());
            if (entMapList == null)
                throw new InvalidDataException("No mapping exists for table '%s'.", table.getName());
            // Initializing and populating table name -> fields set for request/response field validation
            HashSet<String> fields = requestedTableFields.get(table.getName());
            // Get-or-create, so fields from every entity bound to the same table share one set.
            if(fields == null) {
            	fields = new HashSet<String>();
            	requestedTableFields.put(table.getName(), fields);
            }
            for(EntityMapping entMap : entMapList) {
            	for(AttributeMapping attMap : entMap.getAttributes()) {
            		fields.add(attMap.getFieldName());
            	}
            }

            // Validate that the links point to existing tables in the response
            for(Row row : table.getRows()) {
                for(Link link : row.getLinks()) {
                    if (data.getTable(link.getTarget()) == null)
                        throw new InvalidDataException(ERR_LINK_TARGET_MISSING, link.getTarget(), link.getName(), row.getId(), table.getName(), mapping.getType() == MappingType.INPUT ? "Load" : "Save");
                }
            }

            rowCount += table.getRows().size();
        }
        return rowCount;
    }

    /**
     * Finds the row bound to the global entity. A missing table gives null for INPUT with no
     * tables at all, and throws otherwise. An empty table gives a warning and null for INPUT when
     * it is the only table, and throws otherwise. OUTPUT returns the first row whose orig-id
     * resolves to the known global instance, else throws. INPUT with one row returns that row.
     */
    static private Row getGlobalRow(InputData data, AdapterMapping mapping, EntityInstanceMapping instanceMapping, HashMap<Integer,String> warnings) {
        final EntityMapping globalEntMapping = mapping.getGlobalEntityMapping();
        final String globalTableId = globalEntMapping.getTableName();
        final Table globalTable = data.getTable(globalTableId);
        
        if (globalTable == null) {
        	if (mapping.getType() == MappingType.INPUT && data.getTables().isEmpty())
        		return null;
            throw new InvalidDataException(ERR_NO_GLOBAL_TABLE, globalEntMapping.getTableName());
        }

        Collection<Row> rows = globalTable.getRows();
        if (rows.size() == 0) {
        	if(mapping.getType() == MappingType.INPUT && data.getTables().size()==1) {
        	    if (warnings != null)
        	        warnings.put(InputDataMapper.WARN_NO_TABLE_ROWS, String.format("The table '%s' bound to '%s' contained 0 rows.", globalEntMapping.getTableName(), globalEntMapping.getEntityId()));
        	    return null;
        	}
            throw new InvalidDataException(String.format(ERR_NO_GLOBAL_ROWS, globalEntMapping.getTableName()));
        }
        
        if (mapping.getType() == MappingType.OUTPUT) {
        	for (Row row : globalTable.getRows()) {
        		InterviewInstanceIdentifier inst = instanceMapping.getSessionIdentFromAlias(globalEntMapping.getEntityId(), row.getOriginalId());
        		if(instanceMapping.isKnownInstance(inst) && inst.isGlobal()) {
        			return row;
        		}
        	}
        	throw new InvalidDataException(ERR_GLOBAL_ROW_ID_ERROR, globalEntMapping.getTableName());
        }
        
        // If the table only contains a single row, then that row is the
        // one bound to the global entity.
        if (rows.size() == 1)
            return globalTable.getRows().iterator().next();

        // Multiple rows were provided in the table and it represents global
        // instances of entities.  Rows referenced via a relationship that
        // targets an entity bound to the table are discarded; if exactly one
        // row remains, it represents the global instance.
        final List<EntityMapping> boundEntMaps = mapping.getTableMappings(globalTableId);
        // Several rows are allowed only when the table is also bound to another entity, so
        // non-global rows are possible.
        if (boundEntMaps.size() == 1)
            throw new InvalidDataException("Can not specify multiple rows for the table '%s' mapped to the global entity.", globalTableId);
        // Starts with every row as a candidate and removes each row referenced by a link of any
        // relationship that targets an entity bound to this table. Example: rows r1, r2, r3 where
        // links reference r2 and r3 leave r1 as the global row.
        HashMap<String,Row> potentialRows = new HashMap<String, Row>(globalTable.getRows().size());
        for(Row row : globalTable.getRows())
            potentialRows.put(row.getId(), row);
        entityLoop:
        for(EntityMapping entMap : mapping.getEntities()) {
            for (RelationshipMapping relMap : entMap.getRelationships()) {
                if (!boundEntMaps.contains(relMap.getTargetEntityMapping()))
                    continue;
                final Table sourceTable = data.getTable(relMap.getSourceMapping().getTableName());
                if (sourceTable == null)
                    continue;
                for(Row row : sourceTable.getRows()) {
                    for(Link link : row.getLinks()) {
                        if (!link.getName().equals(relMap.getLinkName()))
                            continue;
                        for(String ref : link.getReferences()) {
                            potentialRows.remove(ref);
                            // Stops scanning once no candidate is left; zero candidates then ends
                            // in the exception below.
                            if (potentialRows.size() == 0)
                                break entityLoop;
                        }
                    }
                }
            }
        }
        if (potentialRows.size() == 1)
            return potentialRows.values().iterator().next();

        throw new InvalidDataException(ERR_MULTIPLE_POTENTIAL_GLOBAL_ROWS, globalTableId);
    }

    /**
     * Depth-first walk over the row's links. A link mapped by this entity must target the mapped
     * table and is marked used. A link mapped only by another entity on the same table is recorded
     * as skipped unless already used. Any other link throws. Containment links then index each
     * referenced row under the child entity by row id and recurse into it. Rows in terminationRows
     * are neither indexed again nor descended into.
     */
    static private void indexLinkedRows(AdapterMapping mapping,
                                        Rulebase rb,
                                        InputData data,
                                        EntityMapping entMap,
                                        Row row,
                                        HashMap<Entity,HashMap<String,Row>> rowsByEntity,
                                        HashMap<Integer,String> warnings,
                                        HashSet<Link> usedLinks,
                                        HashSet<Link> skippedLinks,
                                        Collection<Row> terminationRows)
    {
        for(Link link : row.getLinks()) {
            RelationshipMapping relMap = entMap.getLinkMapping(link.getName());
            if (relMap == null) {
            	List<EntityMapping> entMaps = mapping.getTableMappings(entMap.getTableName());
            	boolean found = false;
            	
            	for(EntityMapping otherEntMap : entMaps) {
            		if(otherEntMap.getLinkMapping(link.getName()) != null) {
            			// A link already consumed by an earlier visit is not re-marked as skipped.
            			if(!usedLinks.contains(link)) {
            				skippedLinks.add(link);
            			}
            			found = true;
            			break;
            		}
            	}
            	
            	if(found)
            		continue;
            	else
            		throw new InvalidDataException("No mapping exists for link '%s' in row '%s' of table '%s' bound to entity '%s'.", link.getName(), row.getId(), row.getTable().getName(), entMap.getEntityId());
            }

            if (!relMap.getTargetTableName().equals(link.getTarget()))
                throw new InvalidDataException("Invalid target table for link '%s' in row '%s' of table '%s'. Expected: %s Actual: %s", link.getName(), row.getId(), row.getTable().getName(), relMap.getTargetTableName(), link.getTarget());

            // Once some mapping consumes a link, it is no longer excused in the orphan check, even
            // if an earlier visit marked it skipped.
            skippedLinks.remove(link);
            usedLinks.add(link);

            // Non-containment links are only validated here; their targets are resolved later in
            // the relationship pass.
            if (!relMap.getRelationshipForMapping(rb).isContainmentRelationship() || link.getReferences().isEmpty())
                continue;

            final Table targetTable = data.getTable(relMap.getTargetTableName());
            if (targetTable == null)
            	throw new InvalidDataException("Table '" + link.getTarget() + "' referenced by the link '" + link.getName() + "' in row '" + row.getId() + "' of table '" + row.getTable().getName() + "' is missing.");
            final EntityMapping childEntMap = relMap.getTargetEntityMapping();
            final Entity childEnt = childEntMap.getEntityForMapping(rb);
            HashMap<String,Row> rows = rowsByEntity.get(childEnt);
            // Get-or-create, so rows reached through several parents collect in one map per child
            // entity.
            if (rows == null)
                rowsByEntity.put(childEnt, rows = new HashMap<String,Row>());
            for(String ref : link.getReferences()) {
                final Row childRow = targetTable.getRow(ref);
                if (childRow == null)
                    throw new InvalidDataException("Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.", link.getName(), row.getId(), row.getTable().getName(), ref, targetTable.getName());
                
                if (terminationRows != null && terminationRows.contains(childRow))
                	continue;
                
                rows.put(ref, childRow);
                indexLinkedRows(mapping, rb, data, childEntMap, childRow, rowsByEntity, warnings, usedLinks, skippedLinks, terminationRows);
            }
        }
    }
    
    /**
     * For every table and every entity bound to it, indexes rows whose orig-id resolves to a known
     * session instance. Such rows are bound to their identifier in rowsByInst. Non-global ones get
     * a transaction instance under the parent of the matching session instance. Rows without a
     * match are left for the later walk.
     */
    static private void indexRowsByExistingInstance(InputData data,
    		                                        AdapterMapping mapping,
    		                                        EntityInstanceMapping instanceMapping,
    		                                        Rulebase rb,
    		                                        HashMap<Entity,HashMap<String,Row>> rowsByEntity,
    		                                        HashMap<InterviewInstanceIdentifier, Row> rowsByInst,
    		                                        InterviewUserData transaction,
    		                                        Session session) {
    	// build up set of original-id instances
    	for(Table table : data.getTables()) {
    		Collection<Row> tableRows = table.getRows();
    		List<EntityMapping> entMapList = mapping.getTableMappings(table.getName());
    		
    		for(EntityMapping entMap : entMapList) {
    			Entity ent = entMap.getEntityForMapping(rb);
    			HashMap<String, Row> entityRows = rowsByEntity.get(ent);
    			// The map is created even when no row matches. createTransaction's attribute loop
    			// skips such empty entries.
    			if (entityRows == null)
    				rowsByEntity.put(ent, entityRows = new HashMap<String,Row>(tableRows.size()));
    			
    			for(Row row : tableRows) {
    				InterviewInstanceIdentifier inst = instanceMapping.getSessionIdentFromAlias(entMap.getEntityId(), row.getOriginalId());
    				if(instanceMapping.isKnownInstance(inst)) {
    					rowsByInst.put(inst, row);
    					entityRows.put(row.getId(), row);
    					
    					if(!inst.isGlobal()) {
    						// The parent identifier is read from the existing session instance,
    						// not from the input links.
    						InterviewInstanceIdentifier parentInst = new InterviewInstanceIdentifier((inst.findEntityInstance(session, rb)).getParent());
    						transaction.createInstance(inst, parentInst);
    					}
    				}
    			}
    		}
    	}
    }

    /**
     * Counts indexed rows and returns if that count reaches the total. Otherwise every unindexed
     * row must be referenced by a skipped link targeting its table, or it is reported as an
     * orphan. Example: with 5 rows and 4 indexed, the remaining row must appear in a skipped
     * link's references.
     */
    static private void validateIndexedRows(int rowCount, HashMap<Entity,HashMap<String,Row>> rowsByEntity, InputData data, HashSet<Link> skippedLinks) {
        // Validate that we have no orphan child rows in the response that
        // aren't associated with a parent entity via a relationship.
        int indexedRows = 0;
        for(HashMap<String,Row> entityRows : rowsByEntity.values())
            indexedRows += entityRows.size();
        if (rowCount > indexedRows) {
            HashSet<Row> orphanRows = new HashSet<Row>(rowCount);
            for(Table table : data.getTables())
                orphanRows.addAll(table.getRows());
            for(HashMap<String,Row> rows : rowsByEntity.values())
                orphanRows.removeAll(rows.values());
            for(Row oliver : orphanRows) {
            	String table = oliver.getTable().getName();
            	boolean wasKnowinglySkipped = false;
            	
            	for(Link link : skippedLinks) {
            		if(!link.getTarget().equals(table)) 
            			continue;
            		
            		for(String ref : link.getReferences()) {
            			if(ref.equals(oliver.getId())) {
            				wasKnowinglySkipped = true;
                    		break;
            			}
            		}
            		
            		if(wasKnowinglySkipped)
            			break;
            	}
            	
            	if(!wasKnowinglySkipped)
            		throw new InvalidDataException("No parent link reference specified for row '%s' in table '%s'.", oliver.getId(), oliver.getTable().getName());
            }
        }
    }

    /**
     * Names the kind of field mapping missing in error messages: load-at-start for INPUT,
     * load-after-submit otherwise.
     */
    static private String loadWhen(AdapterMapping mapping) {
    	return (mapping.getType() == MappingType.INPUT) ? "load-at-start" : "load-after-submit";
    }

}

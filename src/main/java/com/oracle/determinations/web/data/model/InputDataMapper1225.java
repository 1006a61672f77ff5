package com.oracle.determinations.web.data.model;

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
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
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

public final class InputDataMapper1225 {

   /**
    * Error message for Load/Save response table mapping.<p>
    * The table '%s' bound to the global entity could not be found in the response.
    *
    */
   public static final String ERR_NO_GLOBAL_TABLE =
         "The table '%s' bound to the global entity could not be found in the response.";

   /**
    * Error message for Load/Save response table mapping.<p>
    * The table '%s' bound to the global entity contained no rows in the response.
    *
    */
   public static final String ERR_NO_GLOBAL_ROWS =
         "The table '%s' bound to the global entity contained no rows in the response.";

   /**
    * Error message for Load/Save response table mapping.<p>
    * There are multiple rows in the table '%s' but which one represents the global entity cannot be determined.
    *
    */
   public static final String ERR_MULTIPLE_POTENTIAL_GLOBAL_ROWS =
         "There are multiple rows in the table '%s' but which one represents the global entity cannot be determined.";

   /**
    * Error message for Load/Save response table link mapping.<p>
    * The target table '%s' of link '%s' in row '%s' of table '%s' is missing in the Load/Save response.
    *
    */
   public static final String ERR_LINK_TARGET_MISSING =
         "The target table '%s' of link '%s' in row '%s' of table '%s' is missing in the %s response.";

   /**
    * Error message for Load/Save response table error mapping.<p>
    * The table '%s' didn't contain the row associated with the global entity. The orig-id attribute is
    * required if a new ID has been given, otherwise should not be included.
    *
    */
   public static final String ERR_GLOBAL_ROW_ID_ERROR =
         "The table '%s' didn't contain the row associated with the global entity. The orig-id attribute is"
               + " required if a new ID has been given, otherwise should not be included.";

   /**
    * Error message for Load/Save response table error mapping.<p>
    * The row '%s' in table '%s' has an orig-id '%s' that doesn't match an existing instance identifier.
    *
    */
   public static final String ERR_INVALID_ORIGINAL_ID =
         "The row '%s' in table '%s' has an orig-id '%s' that doesn't match an existing instance identifier.";

   /**
    * Creates an interview transaction from the given input data.
    *
    * @param data - the input data.
    * @param mapping - the mapping information.
    * @param instanceMapping - the opaque alias to interview instance mapping.
    * @param session - the session associated with the transaction's rulebase.
    * @return The interview transaction generated from the given input data.
    */
   public static InterviewUserData createTransaction(InputData data, AdapterMapping mapping,
                                                     EntityInstanceMapping instanceMapping, Session session) {
      // No warnings are collected, and the row index is discarded.
      return createTransaction(data, mapping, instanceMapping, null,
                               new HashMap<Entity, HashMap<String, Row>>(), session);
   }

   /**
    * Creates an interview transaction from the given input data.
    *
    * @param data - the input data.
    * @param mapping - the mapping information.
    * @param instanceMapping - the opaque alias to interview instance mapping.
    * @param rowsByEntity - an empty collection to be filled with the entity/row mappings from the table data.
    * @param session - the session associated with the transaction's rulebase.
    * @return The interview transaction generated from the given input data.
    */
   public static InterviewUserData createTransaction(InputData data, AdapterMapping mapping,
                                                     EntityInstanceMapping instanceMapping,
                                                     HashMap<Entity, HashMap<String, Row>> rowsByEntity,
                                                     Session session) {
      return createTransaction(data, mapping, instanceMapping, null, rowsByEntity, session);
   }

   /**
    * Creates an interview transaction from the given input data.
    *
    * @param data - the input data.
    * @param mapping - the mapping information.
    * @param instanceMapping - the opaque alias to interview instance mapping.
    * @param responseWarnings - the map to which any warnings will be added, may be null.
    * @param rowsByEntity - an empty collection to be filled with the entity/row mappings from the table data.
    * @param session - the session associated with the transaction's rulebase.
    * @return The interview transaction generated from the given input data.
    */
   public static InterviewUserData createTransaction(InputData data, AdapterMapping mapping,
                                                     EntityInstanceMapping instanceMapping,
                                                     HashMap<Integer, String> responseWarnings,
                                                     HashMap<Entity, HashMap<String, Row>> rowsByEntity,
                                                     Session session) {

      final Rulebase rb = session.getRulebase();
      HashMap<String, HashSet<String>> orphanTableFields = new HashMap<String, HashSet<String>>();
      // Validation runs first, so unmapped tables and missing link targets are rejected even when
      // no global row is found.
      int numRows = rowCountAndTableValidation(data, mapping, orphanTableFields);
      InterviewUserData transaction = new InterviewUserData();
      Row globalRow = getGlobalRow(data, mapping, instanceMapping, rb, responseWarnings);
      if (globalRow == null) {
         return transaction;
      }

      HashMap<InterviewInstanceIdentifier, Row> existingInsts = new HashMap<InterviewInstanceIdentifier, Row>();
      existingInsts.put(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, globalRow);

      HashMap<String, Row> globalRows = new HashMap<String, Row>(1);
      globalRows.put(globalRow.getId(), globalRow);
      EntityMapping globalEntMapping = mapping.getGlobalEntityMapping();
      // The caller's map is filled in place; the global entity maps to its single row.
      rowsByEntity.put(globalEntMapping.getEntityForMapping(rb), globalRows);

      /*
       * Navigate all parent-child links to find unique rows.
       */
      HashSet<Link> usedLinks = new HashSet<Link>();
      HashSet<Link> skippedLinks = new HashSet<Link>();
      if (mapping.getDirection() == Mapping.MappingDirection.OUTPUT) {
         indexRowsByExistingInstance(data, mapping, instanceMapping, rb, rowsByEntity, existingInsts, transaction, session);
         // A live view of existingInsts, which at this point holds the global row and every row
         // whose orig-id resolves to a known instance. indexLinkedRows neither re-adds nor
         // descends into these rows, because indexRowsByExistingInstance has already registered
         // them per entity.
         Collection<Row> terminationRows = existingInsts.values();

         HashMap<EntityMapping, List<Row>> knownEntMapRows = new HashMap<EntityMapping, List<Row>>();
         for (Map.Entry<Entity, HashMap<String, Row>> entry : rowsByEntity.entrySet()) {
            EntityMapping entMap = mapping.getEntityByOpaId(entry.getKey().getName());
            List<Row> rows = new ArrayList<Row>(entry.getValue().values());
            knownEntMapRows.put(entMap, rows);
         }

         /*
          * The 'knownEntMapRows' map is needed to call 'indexLinkedRows' because it adds new
          * elements to 'rowsByEntity' for each child link: calling 'indexLinkedRows' while
          * looping over the entries of 'rowsByEntity' results in a ConcurrentModificationException.
          * It also allows the global row to be treated as a top-level row, rather than terminating
          * immediately like an existing instance without linked children can.
          */
         for (Map.Entry<EntityMapping, List<Row>> entry : knownEntMapRows.entrySet()) {
            for (Row row : entry.getValue()) {
               indexLinkedRows(mapping, rb, data, entry.getKey(), row, rowsByEntity,
                               responseWarnings, usedLinks, skippedLinks, terminationRows);
            }
         }
      }
      else {
         indexLinkedRows(mapping, rb, data, globalEntMapping, globalRow, rowsByEntity,
                         responseWarnings, usedLinks, skippedLinks, null);
      }

      validateIndexedRows(numRows, rowsByEntity, data, skippedLinks);

      /*
       * First pass creates the transaction instances of the unique rows and sets their attributes.
       */
      for (Entity ent : rb.getEntities()) {
         HashMap<String, Row> rows = rowsByEntity.get(ent);
         if (rows == null || rows.size() <= 0) {
            continue;
         }

         EntityMapping entMap = mapping.getEntityByOpaId(ent.getName()); //Known entity, this should never be null.
         // Child instances are created at the end of this loop while their parent's entity is
         // processed. They only get attributes and children of their own when their entity comes
         // after the parent's in rb.getEntities().
         for (InterviewEntityInstance inst : transaction.getInstancesForEntity(ent.getName())) {
            Row row = existingInsts.get(inst.getIdentifier());
            // A clone, because mapped fields are removed from it below. Whatever remains after the
            // row's fields are read had no value in the row.
            HashMap<String, List<AttributeMapping>> unsetAttributes = entMap.getAttributesByHubIdMapClone();

            for (Field field : row.getFields()) {
               List<AttributeMapping> attrMaps = entMap.getInputAttributesByHubId(field.getName());
               if (attrMaps == null) {
                  if (!orphanTableFields.get(entMap.getHubId()).contains(field.getName())) {
                     throw new InvalidDataException("No %s mapping exists for field '%s' in row '%s' of table '%s'.",
                                                    loadWhen(mapping), field.getName(), row.getId(),
                                                    row.getTable().getName());
                  }
                  continue;
               }

               // Only fields with an input mapping count as supplied.
               unsetAttributes.remove(field.getName());
               for (int i = 0, j = attrMaps.size(); i < j; i++) {
                  // One field may feed several attributes, and each gets the same value.
                  inst.setAttribute(attrMaps.get(i).getOPAId(), field.getValue());
               }
            }

            for (Map.Entry<String, List<AttributeMapping>> entry : unsetAttributes.entrySet()) {
               if (responseWarnings != null) {
                  // All missing fields share one warning key, so when several fields are missing
                  // only the last message survives.
                  responseWarnings.put(InputDataMapper.WARN_MISSING_FIELDS,
                                       String.format("Missing value for field '%s' in row '%s' of table '%s'.",
                                                     entry.getKey(), row.getId(), entMap.getHubId()));
               }
               for (AttributeMapping attrMap : entry.getValue()) {
                  // Unsupplied attributes are still set explicitly, to null.
                  inst.setAttribute(attrMap.getOPAId(), null);
               }
            }

            for (Relationship rel : ent.getChildContainmentRelationships()) {
               Entity childEnt = rel.getTargetEntity();
               RelationshipMapping relMap = entMap.getRelByOpaName(rel.getName());
               HashMap<String, Row> childRows = rowsByEntity.get(childEnt);
               if (relMap == null || childRows == null) {
                  continue;
               }

               Link link = row.getLink(relMap.getHubId());
               if (link == null) {
                  continue;
               }

               for (String refRow : link.getReferences()) {
                  Row childRow = childRows.get(refRow);
                  /*
                   * Wrap the orig-id if needed.
                   */
                  InterviewInstanceIdentifier ident =
                     instanceMapping.getSessionIdentFromAlias(childEnt.getName(), childRow.getOriginalId());

                  /*
                   * Validate the orig-id if it was specified
                   */
                  if (childRow.hasOriginalId() && !instanceMapping.isKnownInstance(ident)) {
                     throw new InvalidDataException(ERR_INVALID_ORIGINAL_ID,
                                                    childRow.getId(), childRow.getTable().getName(), childRow.getOriginalId());
                  }

                  /*
                   * If the instance already exists, then we didn't traverse it while building the
                   * list of rows by entity. For input, this means it is bound to multiple links,
                   * for output this means it was reverse registered to another parent which should
                   * be used as the current parent instance for this link.
                   */
                  if (transaction.findInstance(ident) != null) {
                     if (mapping.getDirection() == Mapping.MappingDirection.INPUT) {
                        throw new InvalidDataException("Invalid target for link '"
                                                       + link.getName() + "' in row '" + row.getId() + "' of table '"
                                                       + row.getTable().getName() + "'. The specified target row '"
                                                       + refRow + "' is already referenced by another link.");
                     }
                     continue;
                  }

                  byte status = instanceMapping.isKnownInstance(ident) ? (byte) 1 : (byte) 2;
                  InterviewEntityInstance childInst = transaction.createInstance(ident, inst.getIdentifier(), status);
                  // Registering the child row lets this loop set its attributes when its entity is
                  // reached, and lets the second pass resolve references to it.
                  existingInsts.put(childInst.getIdentifier(), childRow);
               }
            }
         }
      }

      /*
       * Second pass sets the entity reference values.
       */
      for (Map.Entry<InterviewInstanceIdentifier, Row> entry : existingInsts.entrySet()) {

         InterviewEntityInstance srcInst = transaction.findInstance(entry.getKey());
         Row r = entry.getValue();

         EntityMapping entMap = mapping.getEntityByOpaId(srcInst.getEntityId());
         // Links mapped only for a sibling entity sharing the table are ignored here, as they are
         // during indexing.
         linkLoop: for (Link l : r.getLinks()) {
            RelationshipMapping relMap = entMap.getRelByHubId(l.getName());

            if (relMap == null) {
               for (EntityMapping otherEntMap : mapping.getEntityListByHubId(entMap.getHubId())) {
                  if (otherEntMap.getRelByHubId(l.getName()) != null) {
                     continue linkLoop;
                  }
               }
               throw new InvalidDataException("No mapping exists for link '%s' in row '%s' of table '%s' bound to entity '%s'.",
                                              l.getName(), r.getId(), r.getTable().getName(), entMap.getOPAId());
            }

            EntityMapping targetEntMap = relMap.getTargetEntityMapping();
            Relationship rel = relMap.getRelationshipForMapping(rb);
            // Containment is already expressed by the parent of each instance. Only the primary
            // direction of a reference is set, so each relationship is written once.
            if (rel.isContainmentRelationship() || !rel.isPrimaryDirection()) {
               continue;
            }

            // An empty link records an explicitly empty relationship; a row without the link
            // leaves the relationship unset.
            if (l.getReferences().size() == 0) {
               srcInst.setEmptyRelationship(rel.getName());
               continue;
            }

            List<String> targets = new ArrayList<String>(l.getReferences().size());
            for (String rowId : l.getReferences()) {
               InterviewInstanceIdentifier ident =
                  instanceMapping.getSessionIdentFromAlias(rel.getTargetEntity().getName(), rowId);

               // Targets must be instances of this transaction: either known instances or rows
               // reached through containment links.
               if (!existingInsts.containsKey(ident)) {
                  throw new InvalidDataException("Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.",
                                                 l.getName(), r.getId(), r.getTable().getName(), rowId, targetEntMap.getHubId());
               }
               // The relationship is stored by instance name, not by row id.
               targets.add(ident.getInstanceName());
            }

            srcInst.setRelationship(rel.getName(), targets);
         }
      }

      return transaction;
   }

   /**
    * Creates a session from the given input data using the given rulebase.
    *
    * @param data - the input data.
    * @param mapping - the mapping information.
    * @param rb - the rulebase.
    * @param locale - the locale for the new session.
    * @return The session as generated from the given input data.
    */
   public static Session createSession(InputData data, AdapterMapping mapping, Rulebase rb, String locale) {

      Session session = new Session(rb, locale);
      HashMap<String, HashSet<String>> orphanTableFields = new HashMap<String, HashSet<String>>();
      int numRows = rowCountAndTableValidation(data, mapping, orphanTableFields);
      // No instance mapping is passed and no warnings are collected when building a session.
      Row globalRow = getGlobalRow(data, mapping, null, rb, null);
      if (globalRow == null) {
         return session;
      }

      /*
       * Set up the list of only those rows that are being used (parent containment link refers
       * to them).  We need to do this first because we won't know how to process the raw data
       * for each row until we know what entity it is being used for.
       */

      HashMap<Entity, HashMap<String, Row>> rowsByEntity = new HashMap<Entity, HashMap<String, Row>>();

      // Add the global entry
      EntityMapping globalEntMapping = mapping.getGlobalEntityMapping();
      HashMap<String, Row> globalRows = new HashMap<String, Row>(1);
      rowsByEntity.put(globalEntMapping.getEntityForMapping(rb), globalRows);
      globalRows.put(globalRow.getId(), globalRow);

      /*
       * Navigate all parent-child links to find unique rows.
       */
      HashSet<Link> usedLinks = new HashSet<Link>();
      HashSet<Link> skippedLinks = new HashSet<Link>();
      indexLinkedRows(mapping, rb, data, globalEntMapping, globalRow, rowsByEntity,
                      null, usedLinks, skippedLinks, null);

      validateIndexedRows(numRows, rowsByEntity, data, skippedLinks);

      /*
       * At this point we have all the rows accounted for. The next thing to do is to
       * instantiate all the entity instances and set their containment relationships.
       */

      HashMap<Entity, HashMap<Row, EntityInstance>> instSet =
         new HashMap<Entity, HashMap<Row, EntityInstance>>();
      Table globalTable = data.getTable(globalEntMapping.getHubId());

      //The global instance is always created by the session.
      EntityMapping entMap = mapping.getGlobalEntityMapping(); //Known entity, this should never be null.
      EntityInstance globalInst = session.getGlobalEntityInstance();
      HashMap<Row, EntityInstance> insts = new HashMap<Row, EntityInstance>(1);
      insts.put(globalRow, globalInst);
      instSet.put(rb.getGlobalEntity(), insts);
      // Instances are named after their row ids.
      globalInst.setName(globalRow.getId());
      setInstanceAttributeValues(orphanTableFields, globalRow, globalTable,
                                 entMap, globalInst, mapping);

      for (Entity pEnt : rb.getEntities()) {
         if (pEnt == null) {
            continue;
         }

         EntityMapping pEntMap = mapping.getEntityByOpaId(pEnt.getName());
         if (pEntMap == null) {
            continue;
         }

         // instSet only gains an entity's instances while its containing entity is processed. So
         // an entity is instantiated only when its parent entity comes earlier in
         // rb.getEntities(); the global entity is seeded above.
         HashMap<Row, EntityInstance> pInsts = instSet.get(pEnt);
         if (pInsts == null) {
            continue;
         }

         for (Entity cEnt : pEnt.getChildEntities()) {
            RelationshipMapping contRelMap = pEntMap.getRelByOpaName(cEnt.getContainingRelationship().getName());
            // Without a relationship mapping the child entity gets no instances, and neither do
            // the entities below it.
            if (contRelMap == null) {  //No rel map means no table data
               continue;
            }

            /*
             * Since the rowsByEntity set includes only the rows actually referenced by
             * the containing entity, mark the contained entity instances contained as complete.
             * If there are no entries in the rowsByEntity HashMap but the containment link
             * is spec'ed, then mark them as complete anyway.
             */
            HashMap<String, Row> childRows = rowsByEntity.get(cEnt);
            // A present link with no indexed child rows still marks containment complete, so the
            // empty link states there are no children. A row without the link leaves it unmarked.
            if (childRows == null || childRows.isEmpty()) {
               for (Map.Entry<Row, EntityInstance> entry : pInsts.entrySet()) {
                  Link lnk = entry.getKey().getLink(contRelMap.getHubId());
                  if (lnk == null) {
                     continue; //No link in the source table for this instance
                  }
                  entry.getValue().markContainmentComplete(true, cEnt);
               }
               continue;
            }

            // All rows of one child entity come from the target table of its single containing
            // relationship, so any indexed row gives the table.
            Table cTbl = childRows.values().iterator().next().getTable();
            EntityMapping cEntMap = mapping.getEntityByOpaId(cEnt.getName()); //Known entity, this should never be null.
            HashMap<Row, EntityInstance> childInsts = new HashMap<Row, EntityInstance>();
            instSet.put(cEnt, childInsts);

            for (Map.Entry<Row, EntityInstance> entry : pInsts.entrySet()) {
               Row pRow = entry.getKey();
               EntityInstance pInst = entry.getValue();

               Link lnk = pRow.getLink(contRelMap.getHubId());
               if (lnk == null) {
                  continue; //No link in the source table for this instance
               }
               for (String ref : lnk.getReferences()) {
                  // References were checked against this table while indexing, so the row exists.
                  Row cRow = cTbl.getRow(ref);
                  EntityInstance cInst;
                  // Failures creating or naming the instance are reported with the row and table;
                  // attribute errors are raised separately.
                  try {
                     cInst = session.createEntityInstance(cEnt, pInst);
                     cInst.setName(cRow.getId());
                     childInsts.put(cRow, cInst);
                  } catch (Exception ex) {
                     throw new InvalidDataException("Error creating instance for row '" + cRow.getId()
                                                    + "' of table '" + cTbl.getName() + "': "
                                                    + ex.getMessage());
                  }

                  setInstanceAttributeValues(orphanTableFields, cRow, cTbl,
                                             cEntMap, cInst, mapping);
               }

               // Marked complete even when the link lists no references.
               pInst.markContainmentComplete(true, cEnt);
            }
         }
      }

      /*
       * Now call all within instances to set referenced instances for all those
       * relationships for which that is possible at this level.
       *
       * If the relationship is non-containment, attempt to set all by-ref instances
       */
      for (EntityMapping mappedEntMap : mapping.getEntities()) {
         Entity ent = mappedEntMap.getEntityForMapping(rb);
         HashMap<Row, EntityInstance> srcInsts = instSet.get(ent);
         if (srcInsts == null) {
            continue;
         }

         for (RelationshipMapping relMap : mappedEntMap.getRelationships()) {
            Relationship rel = relMap.getRelationshipForMapping(rb);
            HashMap<Row, EntityInstance> targetInsts = instSet.get(rel.getTargetEntity());
            // A missing target table makes every reference of such a link fail below.
            Table targetTbl = data.getTable(relMap.getTargetEntityMapping().getHubId());

            // Unlike the transaction path, every mapped non-containment relationship is set here
            // regardless of its direction.
            if (rel.isContainmentRelationship()) {
               continue;
            }

            for (Map.Entry<Row, EntityInstance> entry : srcInsts.entrySet()) {
               Row sRow = entry.getKey();
               EntityInstance sInst = entry.getValue();
               Link lnk = sRow.getLink(relMap.getHubId());
               if (lnk == null) {
                  continue; // No link in the source table for this instance
               }

               ArrayList<EntityInstance> targets = new ArrayList<EntityInstance>(lnk.getReferences().size());
               for (String ref : lnk.getReferences()) {
                  Row tRow = (targetTbl != null) ? targetTbl.getRow(ref) : null;

                  if (tRow == null) {
                     throw new InvalidDataException("Invalid target '" + ref + "' specified for link '"
                                                    + lnk.getName() + "' of row '" + sRow.getId() + "' in table '"
                                                    + sRow.getTable().getName() + "'. No such row in table '"
                                                    + relMap.getTargetEntityMapping().getHubId() + "'.");
                  }
                  targets.add(targetInsts.get(tRow));
               }

               // Engine errors from setting the targets are reported with the link and row.
               try {
                  rel.setInstance(sInst, targets);
               } catch (Exception ex) {
                  throw new InvalidDataException("Error trying to set targets of link '" + lnk.getName()
                                                 + "' of row '" + sRow.getId() + "' in table '" + sRow.getTable().getName()
                                                 + "':  " + ex.getMessage());
               }
            }
         }
      }

      return session;
   }

   /**
    * Sets each mapped field's value on every attribute bound to it. A field without an input
    * mapping is skipped when a sibling mapping on the table uses it, and rejected otherwise. The
    * first failing value aborts with a message naming the field, row and table.
    */
   private static void setInstanceAttributeValues(HashMap<String, HashSet<String>> orphanTableFields,
                                                  Row row, Table table, EntityMapping entMap, EntityInstance entInst,
                                                  AdapterMapping mapping) {

      for (Field field : row.getFields()) {
         List<AttributeMapping> attrMaps = entMap.getInputAttributesByHubId(field.getName());
         if (attrMaps == null) {
            if (!orphanTableFields.get(entMap.getHubId()).contains(field.getName())) {
               throw new InvalidDataException("No %s mapping exists for field '%s' in row '%s' of table '%s'.",
                                              loadWhen(mapping), field.getName(), row.getId(),
                                              row.getTable().getName());
            }
            continue;
         }

         AttributeMapping attrMap;
         for (int i = 0, j = attrMaps.size(); i < j; i++) {
            attrMap = attrMaps.get(i);
            try {
               entInst.setAttributeValue(attrMap.getOPAId(), field.getValue());
            } catch (Exception ex) {
               String reason = null;
               Attribute attr = entInst.getEntity().getAttribute(attrMap.getOPAId());

               // A validation failure reports the attribute's own message for this instance. A
               // ClassCastException means the value element had the wrong type, and the message
               // names the expected element.
               if (ex instanceof ValidationException) {
                  reason = attr.getUserValidationMessage(entInst);
               }
               else if (ex instanceof ClassCastException) {
                  reason = String.format("the value is of the wrong type. The value element type for this attribute must be unknown-val, uncertain-val or %s",
                                         AttributeValueXmlUtils.getTypeXmlElement(attr.getValueType()));
               }
               else {
                  reason = ex.getMessage();
               }
               throw new InvalidDataException("Error setting attribute with value '%s' for field '%s' in row '%s' " +
                                              "of table '%s': %s", field.getValue(), field.getName(), row.getId(),
                                              table.getName(), reason);
            }
         }
      }
   }

   /*
    * Checks that every table is mapped and every link target table is present, collects the
    * input field names per table and returns the total number of rows.
    */
   private static int rowCountAndTableValidation(InputData data, AdapterMapping mapping,
                                                 HashMap<String, HashSet<String>> orphanTableFields) {
      int numRows = 0;
      Collection<Table> tables = data.getTables();
      for (Table table : tables) {
         List<EntityMapping> entMapList = mapping.getEntityListByHubId(table.getName());
         // Every table in the data must be bound to at least one entity mapping; later lookups by
         // table name depend on this.
         if (entMapList == null) {
            throw new InvalidDataException("No mapping exists for table '%s'.", table.getName());
         }

         // Despite the name, each set holds the input field hub ids of every entity mapping bound
         // to the table. A field mapped only for a sibling entity sharing the table is then
         // ignored later, instead of being rejected as unmapped.
         HashSet<String> fields = orphanTableFields.get(table.getName());
         if (fields == null) {
            orphanTableFields.put(table.getName(), fields = new HashSet<String>());
         }
         for (EntityMapping entMap : entMapList) {
            for (AttributeMapping attMap : entMap.getInputAttributes()) {
               fields.add(attMap.getHubId());
            }
         }

         for (Row row : table.getRows()) {
            for (Link link : row.getLinks()) {
               // Every link's target table must be present, even for links with no references. The
               // message says Load for input and Save otherwise.
               if (data.getTable(link.getTarget()) == null) {
                  throw new InvalidDataException(ERR_LINK_TARGET_MISSING,
                                                 link.getTarget(), link.getName(), row.getId(), table.getName(),
                                                 mapping.getDirection() == Mapping.MappingDirection.INPUT ? "Load" : "Save");
               }
            }
         }
         // The total over all tables, later compared with the number of indexed rows; e.g. tables
         // of 1, 4 and 2 rows give 7.
         numRows += table.getRows().size();
      }
      return numRows;
   }

   /**
    * Finds the row that stands for the global entity; returns null only for empty input.
    */
   private static Row getGlobalRow(InputData data, AdapterMapping mapping, EntityInstanceMapping instanceMapping,
                                   Rulebase rb, HashMap<Integer, String> responseWarnings) {
      EntityMapping globalEntMapping = mapping.getGlobalEntityMapping();
      String globalTableId = globalEntMapping.getHubId();
      Table globalTable = data.getTable(globalTableId);
      if (globalTable == null) {
         // Input with no tables at all yields null, and the callers return an empty transaction or
         // session. Any other data without the global table is an error.
         if (mapping.getDirection() == Mapping.MappingDirection.INPUT && data.getTables().isEmpty()) {
            return null;
         }
         throw new InvalidDataException(ERR_NO_GLOBAL_TABLE, globalEntMapping.getHubId());
      }

      Collection<Row> rows = globalTable.getRows();
      if (rows.size() == 0) {
         // Only input whose sole table is an empty global table is tolerated. The warning is
         // recorded when a map is supplied, and null is returned.
         if (mapping.getDirection() == Mapping.MappingDirection.INPUT && data.getTables().size() == 1) {
            if (responseWarnings != null) {
               responseWarnings.put(InputDataMapper.WARN_NO_TABLE_ROWS,
                                    String.format("The table '%s' bound to '%s' contained 0 rows.",
                                                  globalEntMapping.getHubId(), globalEntMapping.getOPAId()));
            }
            return null;
         }
         throw new InvalidDataException(String.format(ERR_NO_GLOBAL_ROWS, globalEntMapping.getHubId()));
      }

      /*
       * For output, the global row is the one whose orig-id maps to the known global instance.
       */
      if (mapping.getDirection() == Mapping.MappingDirection.OUTPUT) {
         // The row count is not considered in this mode: a table whose rows have no matching
         // orig-id fails even if it has a single row.
         for (Row row : globalTable.getRows()) {
            InterviewInstanceIdentifier inst =
               instanceMapping.getSessionIdentFromAlias(globalEntMapping.getOPAId(), row.getOriginalId());
            if (instanceMapping.isKnownInstance(inst) && inst.isGlobal()) {
               return row;
            }
         }
         throw new InvalidDataException(ERR_GLOBAL_ROW_ID_ERROR, globalEntMapping.getHubId());
      }

      // A single row is taken as the global row even if the table is shared with other entities.
      if (rows.size() == 1) {
         return globalTable.getRows().iterator().next();
      }

      List<EntityMapping> boundEntMaps = mapping.getEntityListByHubId(globalTableId);
      // With only the global mapping bound to the table, nothing can tell the rows apart.
      if (boundEntMaps.size() == 1) {
         throw new InvalidDataException("Can not specify multiple rows for the table '%s' mapped to the global entity.",
                                        globalTableId);
      }

      /*
       * The table is shared with other entities: rows referenced by links to those entities
       * can't be the global row.
       */
      HashMap<String, Row> potentialRows = new HashMap<String, Row>(globalTable.getRows().size());
      for (Row row : globalTable.getRows()) {
         potentialRows.put(row.getId(), row);
      }

      // Example: rows a, b and c, where links from other entities' rows reference b and c; only a
      // remains and is returned. If every row gets referenced, the search stops early and the
      // lookup fails.
      search: for (EntityMapping entMap : mapping.getEntities()) {
         for (RelationshipMapping relMap : entMap.getRelationships()) {
            if (!boundEntMaps.contains(relMap.getTargetEntityMapping())) {
               continue;
            }

            Table sourceTable = data.getTable(relMap.getSourceMapping().getHubId());
            if (sourceTable == null) {
               continue;
            }

            for (Row row : sourceTable.getRows()) {
               for (Link link : row.getLinks()) {
                  if (!link.getName().equals(relMap.getHubId())) {
                     continue;
                  }
                  for (String ref : link.getReferences()) {
                     potentialRows.remove(ref);
                     if (potentialRows.size() == 0) {
                        break search;
                     }
                  }
               }
            }
         }
      }

      // Zero remaining rows and two or more remaining rows are both ambiguous.
      if (potentialRows.size() == 1) {
         return potentialRows.values().iterator().next();
      }
      throw new InvalidDataException(ERR_MULTIPLE_POTENTIAL_GLOBAL_ROWS, globalTableId);
   }

   /**
    * Walks containment links depth-first from the row, adding each referenced child row under its
    * entity. Every link of each visited row must be mapped for this entity or a sibling on the
    * same table, and must point at the mapping's target table.
    */
   private static void indexLinkedRows(AdapterMapping mapping, Rulebase rb, InputData data, EntityMapping entMap,
                                       Row row, HashMap<Entity, HashMap<String, Row>> rowsByEntity,
                                       HashMap<Integer, String> responseWarnings, HashSet<Link> usedLinks,
                                       HashSet<Link> skippedLinks, Collection<Row> terminationRows) {
      linkLoop: for (Link link : row.getLinks()) {
         RelationshipMapping relMap = entMap.getRelByHubId(link.getName());
         if (relMap == null) {
            /*
             * The link may belong to another entity bound to the same table.
             */
            for (EntityMapping otherEntMap : mapping.getEntityListByHubId(entMap.getHubId())) {
               if (otherEntMap.getRelByHubId(link.getName()) != null) {
                  // A link already used by one mapping is not marked skipped when the same row is
                  // walked under a sibling mapping. The removal below undoes a skip recorded
                  // before the link was used.
                  if (!usedLinks.contains(link)) {
                     skippedLinks.add(link);
                  }
                  continue linkLoop;
               }
            }
            throw new InvalidDataException("No mapping exists for link '%s' in row '%s' of table '%s' bound to entity '%s'.",
                                           link.getName(), row.getId(), row.getTable().getName(), entMap.getOPAId());
         }

         if (!relMap.getTargetHubId().equals(link.getTarget())) {
            throw new InvalidDataException("Invalid target table for link '%s' in row '%s' of table '%s'. Expected: %s Actual: %s",
                                           link.getName(), row.getId(), row.getTable().getName(),
                                           relMap.getTargetHubId(), link.getTarget());
         }

         skippedLinks.remove(link);
         usedLinks.add(link);

         // Non-containment links are only checked here; their targets are resolved when references
         // are set. Empty containment links add no rows.
         if (!relMap.getRelationshipForMapping(rb).isContainmentRelationship() || link.getReferences().isEmpty()) {
            continue;
         }

         Table targetTable = data.getTable(relMap.getTargetHubId());
         if (targetTable == null) {
            throw new InvalidDataException("Table '" + link.getTarget() + "' referenced by the link '"
                                           + link.getName() + "' in row '" + row.getId() + "' of table '"
                                           + row.getTable().getName() + "' is missing.");
         }

         EntityMapping childEntMap = relMap.getTargetEntityMapping();
         Entity childEnt = childEntMap.getEntityForMapping(rb);
         // One map per child entity is shared by all parents and keyed by row id. A row referenced
         // from two parents is indexed once.
         HashMap<String, Row> rows = rowsByEntity.get(childEnt);
         if (rows == null) {
            rowsByEntity.put(childEnt, rows = new HashMap<String, Row>());
         }

         for (String ref : link.getReferences()) {
            Row childRow = targetTable.getRow(ref);
            if (childRow == null) {
               throw new InvalidDataException("Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.",
                                              link.getName(), row.getId(), row.getTable().getName(), ref,
                                              targetTable.getName());
            }
            // In output, rows bound to known instances and the global row are already indexed;
            // they are neither re-added nor walked from here.
            if (terminationRows != null && terminationRows.contains(childRow)) {
               continue;
            }
            rows.put(ref, childRow);
            indexLinkedRows(mapping, rb, data, childEntMap, childRow, rowsByEntity, responseWarnings,
                            usedLinks, skippedLinks, terminationRows);
         }
      }
   }

   /**
    * Output only. Registers, under each entity bound to a table, every row whose orig-id resolves
    * to a known instance. Non-global ones are recreated in the transaction under the parent of
    * their live session instance. Other rows are left to be reached through links.
    */
   private static void indexRowsByExistingInstance(InputData data, AdapterMapping mapping,
                                                   EntityInstanceMapping instanceMapping, Rulebase rb,
                                                   HashMap<Entity, HashMap<String, Row>> rowsByEntity,
                                                   HashMap<InterviewInstanceIdentifier, Row> existingInsts,
                                                   InterviewUserData transaction, Session session) {
      for (Table table : data.getTables()) {
         Collection<Row> tableRows = table.getRows();
         // Never null here, since rowCountAndTableValidation has already rejected unmapped tables.
         List<EntityMapping> entMapList = mapping.getEntityListByHubId(table.getName());
         for (EntityMapping entMap : entMapList) {
            Entity ent = entMap.getEntityForMapping(rb);
            HashMap<String, Row> entityRows = rowsByEntity.get(ent);
            if (entityRows == null) {
               rowsByEntity.put(ent, entityRows = new HashMap<String, Row>(tableRows.size()));
            }

            for (Row row : tableRows) {
               InterviewInstanceIdentifier inst =
                  instanceMapping.getSessionIdentFromAlias(entMap.getOPAId(), row.getOriginalId());
               if (!instanceMapping.isKnownInstance(inst)) {
                  continue;
               }

               existingInsts.put(inst, row);
               entityRows.put(row.getId(), row);
               if (!inst.isGlobal()) {
                  InterviewInstanceIdentifier parentInst =
                     new InterviewInstanceIdentifier(inst.findEntityInstance(session, rb).getParent());
                  transaction.createInstance(inst, parentInst);
               }
            }
         }
      }
   }

   /*
    * Every row that wasn't reached through a parent link must be the target of a link
    * that was skipped because it belongs to another entity bound to the same table.
    */
   private static void validateIndexedRows(int numRows, HashMap<Entity, HashMap<String, Row>> rowsByEntity,
                                           InputData data, HashSet<Link> skippedLinks) {
      int indexedRows = 0;
      for (HashMap<String, Row> entityRows : rowsByEntity.values()) {
         indexedRows += entityRows.size();
      }

      // If as many rows were indexed as exist, e.g. 7 of 7, no individual row is examined.
      if (numRows <= indexedRows) {
         return;
      }

      HashSet<Row> orphanRows = new HashSet<Row>(numRows);
      for (Table table : data.getTables()) {
         orphanRows.addAll(table.getRows());
      }
      for (HashMap<String, Row> rows : rowsByEntity.values()) {
         orphanRows.removeAll(rows.values());
      }

      for (Row orphanRow : orphanRows) {
         String table = orphanRow.getTable().getName();
         boolean wasKnowinglySkipped = false;
         // A row is excused if some skipped link targets its table and lists its id among its
         // references.
         search: for (Link link : skippedLinks) {
            if (!link.getTarget().equals(table)) {
               continue;
            }
            for (String ref : link.getReferences()) {
               if (ref.equals(orphanRow.getId())) {
                  wasKnowinglySkipped = true;
                  break search;
               }
            }
         }

         if (!wasKnowinglySkipped) {
            throw new InvalidDataException("No parent link reference specified for row '%s' in table '%s'.",
                                           orphanRow.getId(), orphanRow.getTable().getName());
         }
      }
   }

   private static String loadWhen(AdapterMapping mapping) {
      return mapping.getDirection() == Mapping.MappingDirection.INPUT ? "load-at-start" : "load-after-submit";
   }

}

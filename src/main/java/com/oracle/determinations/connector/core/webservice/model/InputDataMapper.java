package com.oracle.determinations.connector.core.webservice.model;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.oracle.determinations.connector.core.data.Field;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.mapping.MappingType;

/**
 *  Class that maps an {@link InputData} object to an
 *  {@link InterviewUserData} object or a
 *  Determinations engine {@link Session} object, according to a
 *  {@link AdapterMapping} object. The mapping substitutes
 *  OPA ID values for Hub ID values (entity, relationship, and attribute
 *  names) and (optionally) adjusts the row IDs of the source data
 *  according to OPA entity instance naming conventions.
 */
public final class InputDataMapper {

   // ********************************************************************
   // **                            STATIC CONSTANTS                    **
   // ********************************************************************


   // Constants holding possible values for mapped warning codes
   public static final Integer WARN_NO_TABLE_ROWS           = 1;
   /**
    * Formatted with the table hub ID, then the entity OPA ID.
    */
   public static final String  WARN_NO_TABLE_ROWS_MSG       =
      "The table '%s' bound to '%s' contained 0 rows.";
   /**
    * These codes are keys in the caller's warnings map, so each code holds one message and a later
    * warning of the same kind replaces an earlier one.
    */
   public static final Integer WARN_MISSING_FIELDS          = 0;
   /**
    * Formatted with the attribute hub ID, the row ID and the table hub ID.
    */
   public static final String  WARN_MISSING_FIELD_MSG       =
      "Missing value for field '%s' in row '%s' of table '%s'.";
   /**
    * The response held no tables at all.
    */
   public static final Integer WARN_NO_TABLES               = 2;
   public static final String  WARN_NO_TABLES_MSG           =
      "The response contained no tables.";

   /**
    * The first data service version whose rows carry their original ids (orig-id), mapped by
    * InputDataMapper1225.
    */
   private static final String VERSION_ORIGINAL_IDS = "12.2.5";


   // ********************************************************************
   // **                             STATIC VALUES                      **
   // ********************************************************************


   public static final String ERR_UNKNOWN_TABLE            =
      "No mapping exists for table '%s'.";
   public static final String ERR_NO_PARENT_LINK           =
      "No parent link reference specified for row '%s' in table '%s'.";
   public static final String ERR_MULTIPLE_GLOBAL_ROWS     =
      "Can not specify multiple rows for the table '%s' mapped to the global entity.";
   /**
    * The first argument is the mapping kind from loadWhen, giving for example "No load-at-start
    * mapping exists for field ...".
    */
   public static final String ERR_NO_FIELD_MAPPING         =
      "No %s mapping exists for field '%s' in row '%s' of table '%s'.";
   public static final String ERR_NO_LINK_MAPPING          =
      "No mapping exists for link '%s' in row '%s' of table '%s' bound to entity '%s'.";
   public static final String ERR_NO_CONTAINMENT_REL       =
      "Cannot map table '%s'. Mapping for the relationship '%s' must be defined in order to map instance of '%s'.";
   public static final String ERR_SETTING_ATTR_VALUE       =
      "Error setting attribute with value '%s' for field '%s' in row '%s' of table '%s': %s";
   /**
    * Starts in lower case because it is inserted as the trailing reason of ERR_SETTING_ATTR_VALUE.
    * The argument is the XML element name of the expected value type.
    */
   public static final String ERR_WRONG_ATTR_TYPE          =
      "the value is of the wrong type. The value element type for this attribute must be unknown-val, uncertain-val or %s";
   public static final String ERR_INCORRECT_LINK_TARGET    =
      "Invalid target table for link '%s' in row '%s' of table '%s'. Expected: %s Actual: %s";
   public static final String ERR_INVALID_LINK_REF         =
      "Invalid target for link '%s' in row '%s' of table '%s'. The specified target row '%s' does not exist in table '%s'.";

   /**
    * Chosen by loadWhen: LOAD_AT_START for an INPUT mapping, LOAD_AFTER_SUBMIT for any other
    * direction.
    */
   public static final String LOAD_AT_START                =
      "load-at-start";
   public static final String LOAD_AFTER_SUBMIT            =
      "load-after-submit";




   // ********************************************************************
   // **                             PUBLIC STATICS                     **
   // ********************************************************************

   /**
    *  Maps table data with the mapper of the given data service version: 12.2.5 and later
    *  ({@link InputDataMapper1225}) bind rows to instances by their original ids; earlier ones
    *  create the instances from the rows.
    *
    *  @param version The version of the data service the data comes from, such as "12.2.5".
    *  @param data The data to map.
    *  @param mapping The mapping to follow.
    *  @param session The rule session the transaction is for.
    *  @param instanceMapping The instance mapping to apply.
    *  @param dynamicData Whether the data is reloaded dynamic data rather than seed or submit
    *    data; the mappers map it as they map other data.
    */
   public static DataMapper getMapper(String version,
                                      InputData data,
                                      AdapterMapping mapping,
                                      Session session,
                                      EntityInstanceMapping instanceMapping,
                                      boolean dynamicData) {
      HashMap<Integer,String> warnings = new HashMap<Integer,String>();
      HashMap<Entity,HashMap<String,Row>> rowsByEntity = new HashMap<Entity,HashMap<String,Row>>();
      if ( data.getTables().isEmpty() ) {
         warnings.put(WARN_NO_TABLES, WARN_NO_TABLES_MSG);
      }
      InterviewUserData transaction;
      if ( compareVersions(version, VERSION_ORIGINAL_IDS) >= 0 ) {
         transaction = InputDataMapper1225.createTransaction(data, mapping, instanceMapping, warnings, rowsByEntity, session);
      }
      else {
         transaction = createTransaction(data, mapping, instanceMapping, session.getRulebase(), warnings, rowsByEntity);
      }
      return new DataMapper(transaction, rowsByEntity, warnings);
   }

   /**
    *  Compares two dotted version numbers ("12.2.5" and "12.2.18") part by part, numerically;
    *  a missing part counts as 0.
    */
   static int compareVersions(String v1, String v2) {
      String[] p1 = v1.split("\\.");
      String[] p2 = v2.split("\\.");
      for ( int i = 0; i < Math.max(p1.length, p2.length); i++ ) {
         int n1 = i < p1.length ? Integer.parseInt(p1[i].trim()) : 0;
         int n2 = i < p2.length ? Integer.parseInt(p2[i].trim()) : 0;
         if ( n1 != n2 ) {
            return n1 < n2 ? -1 : 1;
         }
      }
      return 0;
   }

   /**
    *  Creates an {@link InterviewUserData} object from a table data.
    *
    *  <p>In doing so, this method maps hub-ids in the {@code InputData}
    *  object to opa-ids according to the specified mapping object, as well
    *  as optionally assigning OPA entity instance IDs to the data based on
    *  the current instance mapping.
    *
    *  @param data The data to map.
    *  @param mapping The mapping to follow.
    *  @param instanceMapping The instance mapping to apply.
    *  @param rulebase The OPA rulebase that the returned object will
    *    contain OPA IDs for.
   */
   public static InterviewUserData createTransaction(InputData data,
                                                     AdapterMapping mapping,
                                                     EntityInstanceMapping instanceMapping,
                                                     Rulebase rulebase) {
      // A null warnings map means no warnings are collected; errors still throw
      // InvalidDataException.
      return createTransaction(data, mapping, instanceMapping, rulebase, null);
   }


   /**
    *  Creates an {@link InterviewUserData} object from a table data.
    *
    *  <p>In doing so, this method maps hub-ids in the {@code InputData}
    *  object to opa-ids according to the specified mapping object, as well
    *  as optionally assigning OPA entity instance IDs to the data based on
    *  the current instance mapping.
    *
    *  @param data The data to map.
    *  @param mapping The mapping to follow.
    *  @param instanceMapping The instance mapping to apply.
    *  @param rulebase The OPA rulebase that the returned object will
    *    contain OPA IDs for.
    *  @param warnings A map of index to a message that will contain
    *  any warnings generated as a result of mapping.
    *  Individual warnings can be identified using the {@code WARN_XXX} constants.
   */
   @SuppressWarnings("all")
   public static InterviewUserData createTransaction(InputData data,
                                                     AdapterMapping mapping,
                                                     EntityInstanceMapping instanceMapping,
                                                     Rulebase rulebase,
                                                     HashMap<Integer,String> warnings) {
      return createTransaction(data, mapping, instanceMapping, rulebase, warnings, new HashMap<Entity,HashMap<String,Row>>());
   }

   /**
    *  As above; the given map is filled with the rows bound to each entity, keyed by row id.
    */
   @SuppressWarnings("all")
   public static InterviewUserData createTransaction(InputData data,
                                                     AdapterMapping mapping,
                                                     EntityInstanceMapping instanceMapping,
                                                     Rulebase rulebase,
                                                     HashMap<Integer,String> warnings,
                                                     HashMap<Entity,HashMap<String,Row>> rowsById) {
      // Rows are grouped by engine entity rather than by table. Tables that map to the same entity
      // share one map, and a repeated row ID overwrites the earlier row.
      // Holds the rows that have been given an interview instance. The global row is added here,
      // and child rows are added as containment links are followed below.
      HashMap<InterviewInstanceIdentifier,Row> rowsByInst = new HashMap<InterviewInstanceIdentifier,Row>();
      // Counts non-global rows only. It is compared with rowsByInst later to detect rows that no
      // parent link reached.
      int rowCount = 0;
      For_Tables:
      for ( Table table : data.getTables() ) {
         // Every table must have an entity mapping; an unknown table fails the whole transaction.
         EntityMapping entMap = mapping.getEntityByHubId(table.getName());
         if ( entMap == null ) {
            throw new InvalidDataException(
               ERR_UNKNOWN_TABLE, table.getName());
         }
         Entity ent = entMap.getEntityForMapping(rulebase);
         HashMap<String,Row> rows = rowsById.get(ent);
         if ( rows == null ) {
            rows = new HashMap<String,Row>();
            rowsById.put(ent, rows);
         }
         // The global entity takes at most one row. That row is bound to the global identifier
         // instead of being counted in rowCount, and an empty global table only warns.
         if ( ent.isGlobal() == true ) {
            // Global Entity
            if ( table.getRows().size() > 1 ) {
               throw new InvalidDataException(ERR_MULTIPLE_GLOBAL_ROWS,
                  entMap.getHubId());
            }
            if ( table.getRows().size() == 0 && warnings != null ) {
               warnings.put(WARN_NO_TABLE_ROWS, String.format(WARN_NO_TABLE_ROWS_MSG, entMap.getHubId(), entMap.getOPAId()));
            }
            if ( table.getRows().size() == 1 ) {
               Row row = table.getRows().iterator().next();
               rows.put(row.getId(), row);
               rowsByInst.put(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, row);
            }
            continue For_Tables;
         }
         if ( table.getRows().size() == 0 && warnings != null ) {
            warnings.put(WARN_NO_TABLE_ROWS, String.format(WARN_NO_TABLE_ROWS_MSG, entMap.getHubId(), entMap.getOPAId()));
         }
         for ( Row row : table.getRows() ) {
            rows.put(row.getId(), row);
         }
         rowCount += table.getRows().size();
      }
      final InterviewUserData transaction = new InterviewUserData();
      {
         // Add instances to transaction
         For_Entities:
         for ( Entity ent : rulebase.getEntities() ) {
            // Entities with no rows are skipped, including entities whose tables were all empty.
            HashMap<String,Row> rows = rowsById.get(ent);
            if ( rows == null || rows.size() == 0 ) {
               continue For_Entities;
            }
            // Set Attributes
            EntityMapping entMap = mapping.getEntityByOpaId(ent.getName());
            // Non-global instances are created only by the relationship loop below while their
            // parent is visited. An entity's instances are therefore found here only if its parent
            // entity came earlier in rulebase.getEntities().
            For_Instances:
            for ( InterviewEntityInstance inst : transaction.getInstancesForEntity(ent.getName()) ) {
               Row row = rowsByInst.get(inst.getIdentifier());
               For_Attributes_Hub:
               for ( Field field : row.getFields() ) {
                  // Every field in a row must be mapped, and one hub field can feed several OPA
                  // attributes.
                  List<AttributeMapping> attrMaps = entMap.getInputAttributesByHubId(field.getName());
                  if ( attrMaps == null ) {
                     throw new InvalidDataException(ERR_NO_FIELD_MAPPING,
                        loadWhen(mapping), field.getName(), row.getId(), row.getTable().getName());
                  }
                  for ( AttributeMapping attrMap : attrMaps ) {
                     inst.setAttribute(attrMap.getOPAId(), field.getValue());
                  }
               }
               // Input attributes with no field in the row are explicitly set to null, and a
               // missing-field warning is recorded.
               For_Attributes_Opa:
               for ( AttributeMapping attrMap : entMap.getInputAttributes() ) {
                  Field field = row.getField(attrMap.getHubId());
                  if ( field == null ) {
                     inst.setAttribute(attrMap.getOPAId(), null);
                     if ( warnings != null ) {
                        // Field not present in input data
                        warnings.put(WARN_MISSING_FIELDS, String.format(WARN_MISSING_FIELD_MSG,
                           attrMap.getHubId(), row.getId(), entMap.getHubId()));
                     }
                  }
               }
               For_Relationships:
               for ( Relationship rel : ent.getChildContainmentRelationships() ) {
                  Entity childEnt = rel.getTargetEntity();
                  RelationshipMapping relMap = entMap.getRelByOpaName(rel.getName());
                  HashMap<String,Row> childRows = rowsById.get(childEnt);
                  // A child entity with no mapped relationship or no rows is skipped. A row with
                  // no link for it creates no children.
                  if ( relMap == null || childRows == null ) {
                     continue For_Relationships;
                  }
                  Link link = row.getLink(relMap.getHubId());
                  if ( link != null ) {
                     For_References:
                     for ( String refRow : link.getReferences() ) {
                        // References are row IDs within the child entity's rows.
                        Row childRow = childRows.get(refRow);
                        if ( childRow == null ) {
                           throw new InvalidDataException(ERR_INVALID_LINK_REF, link.getName(),
                              row.getId(), row.getTable().getName(), refRow, relMap.getTargetEntityMapping().getHubId());
                        }
                        // The identifier is built from the row's original ID, so a row already
                        // known to instanceMapping keeps its existing identity.
                        InterviewInstanceIdentifier ident = instanceMapping.getSessionIdentFromAlias(
                           childEnt.getName(), childRow.getOriginalId());
                        // Each child row may be contained by one parent only; a second reference
                        // to the same row fails.
                        if ( transaction.findInstance(ident) != null ) {
                           throw new InvalidDataException("Invalid target for link '" + link.getName() + "' in row '" +
                              row.getId() + "' of table '" + row.getTable().getName() + "'. The specified target row '" +
                              refRow + "' is already referenced by another link.");
                        }
                        // 1 = instance already known, 2 = new instance
                        byte status = instanceMapping.isKnownInstance(ident) ? 
                           InterviewEntityInstance.STATUS_UPDATE : InterviewEntityInstance.STATUS_CREATE;
                        // The child is parented to the current instance and registered in
                        // rowsByInst. Its own fields and children are then handled when its entity
                        // is visited, and it counts as reached in the check below.
                        InterviewEntityInstance childInst = transaction.createInstance(ident, inst.getIdentifier(), status);
                        rowsByInst.put(childInst.getIdentifier(), childRow);
                     }
                  }
               }
            }
         }
      }
      // Runs only when more non-global rows were read than rows were given instances. A row is
      // accepted without a parent link if instanceMapping already knows its instance.
      if ( rowCount > rowsByInst.size() - (rowsByInst.containsKey(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER) ? 1 : 0) ) {
         // child rows without a parent link (and not existing in the backend)
         for ( Entity ent : rowsById.keySet() ) {
            if ( !ent.isGlobal() ) {
               for ( Row r : rowsById.get(ent).values() ) {
                  InterviewInstanceIdentifier ident = 
                     instanceMapping.getSessionIdentFromAlias(ent.getName(), r.getOriginalId());
                  // Uses the same original-ID based identifier as the containment loop, so a row
                  // reached through a link is found here.
                  if ( !instanceMapping.isKnownInstance(ident) && !rowsByInst.containsKey(ident) ) {
                     throw new InvalidDataException(String.format(
                        ERR_NO_PARENT_LINK, r.getId(), r.getTable().getName()));
                  }
               }
            }
         }
      }
      // Set relationship values
      For_Rows:
      for ( Map.Entry<InterviewInstanceIdentifier,Row> srcInstEntry : rowsByInst.entrySet() ) {
         // Registered rows include the global row and every child row reached through a
         // containment link.
         InterviewEntityInstance srcInst = transaction.findInstance(srcInstEntry.getKey());
         Row r = srcInstEntry.getValue();
         EntityMapping entMap = mapping.getEntityByOpaId(srcInst.getEntityId());
         For_Links:
         for ( Link l : r.getLinks() ) {
            // Every link on a row must map to a relationship of its entity, and its declared
            // target table must match the relationship's target entity.
            RelationshipMapping relMap = entMap.getRelByHubId(l.getName());
            if ( relMap == null ) {
               throw new InvalidDataException(
                  ERR_NO_LINK_MAPPING, l.getName(), r.getId(),
                  r.getTable().getName(), entMap.getOPAId());
            }
            EntityMapping targetEntMap = relMap.getTargetEntityMapping();
            Relationship rel = relMap.getRelationshipForMapping(rulebase);
            if ( !targetEntMap.getHubId().equals(l.getTarget()) ) {
               throw new InvalidDataException(ERR_INCORRECT_LINK_TARGET, l.getName(),
                  r.getId(), r.getTable().getName(), targetEntMap.getHubId(), l.getTarget());
            }
            if ( rel.isContainmentRelationship() ) {
               // This should already have been processed
               continue For_Links;
            }
            // Links in the other direction are still validated above but set nothing.
            if ( rel.isPrimaryDirection() ) {
               // Only map primary relationship
               if ( l.getReferences().size() == 0 ) {
                  // Empty relationship
                  srcInst.setEmptyRelationship(rel.getName());
               } else {
                  List<String> targets = new ArrayList<String>(l.getReferences().size());
                  For_Refs:
                  for ( String rowId : l.getReferences() ) {
                     // Each reference is resolved through instanceMapping and must be among the
                     // registered rows. The relationship is then set by instance name.
                     InterviewInstanceIdentifier ident = instanceMapping.getSessionIdentFromAlias(
                        rel.getTargetEntity().getName(), rowId);
                     if ( !rowsByInst.containsKey(ident) ) {
                        // Did not see this target
                        throw new InvalidDataException("Invalid reference for link '" + l.getName() + "' in row '"
                           + r.getId() + "' of table '" + r.getTable().getName() + "'. " +
                           "The specified target row '" + rowId + "' does not exist in table '" +
                           targetEntMap.getHubId() + "' or could not be mapped.");
                     }
                     targets.add(ident.getInstanceName());
                  }
                  // The whole target list is set at once, in reference order.
                  srcInst.setRelationship(rel.getName(), targets);
               }
            }
         }
      }
      return transaction;
   }


   /**
    *  Maps an {@link InputData} object to a Determinations engine
    *  session and returns that session. The mapping substitutes
    *  OPA ID values for Hub ID values (entity, relationship, and attribute
    *  names).
    *
    *  @param data The data to map.
    *  @param mapping The mapping to follow.
    *  @param rulebase The OPA rulebase that the returned object will
    *    contain OPA IDs for.
    *  @param locale The locale to give to the session.
   */
   @SuppressWarnings("all")
   public static Session createSession(InputData data,
                                       AdapterMapping mapping,
                                       Rulebase rulebase,
                                       String locale) {
      // When the data has no tables, the session is returned with no data set.
      final Session session = new Session(rulebase, locale);
      if ( data.getTables().size() > 0 ) {
         // Create convenience map of Table objects
         HashMap<Entity,Table> tablesByEnt = new HashMap<Entity,Table>(data.getTables().size());
         For_Tables:
         for ( Table t : data.getTables() ) {
            EntityMapping entMap = mapping.getEntityByHubId(t.getName());
            if ( entMap == null ) {
               throw new InvalidDataException(
                  ERR_UNKNOWN_TABLE, t.getName());
            }
            // Keyed by entity, so when two tables map to the same entity only the last one is
            // kept.
            tablesByEnt.put(entMap.getEntityForMapping(rulebase), t);
         }
         // Map rows to Instances
         HashMap<Entity,HashMap<Row,EntityInstance>> instSet = new HashMap<Entity,HashMap<Row,EntityInstance>>();
         // Process global entity (if exists)
         Table globalTable = tablesByEnt.get(rulebase.getGlobalEntity());
         // Exactly one global row fills the session's existing global instance and names it after
         // the row ID. An empty global table is ignored, and more than one row fails.
         if ( globalTable != null ) {
            if ( globalTable.getRows().size() == 1 ) {
               EntityMapping entMap = mapping.getEntityByHubId(globalTable.getName());
               EntityInstance globalInst = session.getGlobalEntityInstance();
               Row row = globalTable.getRows().iterator().next();
               HashMap<Row,EntityInstance> insts = new HashMap<Row,EntityInstance>(1);
               insts.put(row, globalInst);
               instSet.put(rulebase.getGlobalEntity(), insts);
               globalInst.setName(row.getId());
               setInstanceAttributeValues(globalTable, entMap, row, globalInst, mapping);
            }
            else if ( globalTable.getRows().size() > 0 ){
               throw new InvalidDataException(ERR_MULTIPLE_GLOBAL_ROWS,
                  globalTable.getName());
            }
         }
         // A parent's instances exist only if it is global or was already handled here as a child.
         // This loop therefore relies on rulebase.getEntities() listing parents before their
         // children; otherwise child rows fail with ERR_NO_CONTAINMENT_REL.
         For_Entities:
         for ( Entity pEnt : rulebase.getEntities() ) {
            if ( pEnt == null ) {
               continue For_Entities;
            }
            EntityMapping pEntMap = mapping.getEntityByOpaId(pEnt.getName());
            if ( pEntMap == null ) {
               // Entity not mapped
               continue For_Entities;
            }
            HashMap<Row,EntityInstance> pInsts = instSet.get(pEnt);
            For_Children:
            for ( Entity cEnt : pEnt.getChildEntities() ) {
               Table cTbl = tablesByEnt.get(cEnt);
               RelationshipMapping relMap = pEntMap.getRelByOpaName(
                  cEnt.getContainingRelationship().getName());
               // With no relationship mapping or no parent instances, the child entity is skipped.
               // This is allowed only when its table has no rows.
               if ( relMap == null || pInsts == null ) {
                  // Child relationship not mapped or parent instances not created
                  if ( cTbl != null && cTbl.getRows().size() > 0 ) {
                     throw new InvalidDataException(ERR_NO_CONTAINMENT_REL,
                        cTbl.getName(), cEnt.getContainingRelationship().getName(),
                        cEnt.getName());
                  }
                  continue For_Children;
               }
               // With no child rows, an empty link marks the parent's containment complete and a
               // link with references fails. A missing link leaves the parent untouched.
               if ( cTbl == null || cTbl.getRows().size() == 0 ) {
                  // Table not supplied, but parent table is specified, so
                  //  ensure that the parent rows don't extend into this child table
                  For_Parent_Rows:
                  for ( Map.Entry<Row,EntityInstance> parentInstEntry : pInsts.entrySet() ) {
                     Link lnk = parentInstEntry.getKey().getLink(relMap.getHubId());
                     if ( lnk == null ) {
                        continue For_Parent_Rows;
                     }
                     if ( lnk.getReferences().size() == 0 ) {
                        parentInstEntry.getValue().markContainmentComplete(
                           true, cEnt);
                     } else {
                        // We have a link with references but there's no child table
                        throw new InvalidDataException(ERR_INVALID_LINK_REF,
                           relMap.getHubId(), parentInstEntry.getKey().getId(),
                           pEntMap.getHubId(), lnk.getReferences().iterator().next(),
                           relMap.getTargetEntityMapping().getHubId());
                     }
                  }
                  continue For_Children;
               }
               EntityMapping cEntMap = mapping.getEntityByHubId(cTbl.getName());
               HashMap<Row,EntityInstance> childInsts = new HashMap<Row,EntityInstance>();
               // Registering the child instances lets this entity act as a parent later in the
               // entity loop.
               instSet.put(cEnt, childInsts);
               For_Parent_Rows:
               for ( Map.Entry<Row,EntityInstance> parentInstEntry : pInsts.entrySet() ) {
                  Row pRow = parentInstEntry.getKey();
                  EntityInstance pInst = parentInstEntry.getValue();
                  Link lnk = pRow.getLink(relMap.getHubId());
                  if ( lnk == null ) {
                     continue For_Parent_Rows;
                  }
                  For_Links:
                  for ( String ref : lnk.getReferences() ) {
                     Row cRow = cTbl.getRow(ref);
                     if ( cRow == null ) {
                        throw new InvalidDataException(ERR_INVALID_LINK_REF,
                           lnk.getName(), pRow.getId(), pRow.getTable().getName(),
                           ref, cTbl.getName());
                     }
                     EntityInstance cInst = null;
                     try {
                        cInst = session.createEntityInstance(cEnt, pInst);
                        cInst.setName(cRow.getId());
                        childInsts.put(cRow, cInst);
                     } catch (Exception ex) {
                        throw new InvalidDataException("Error creating instance for row '" +
                           cRow.getId() + "' of table '" + cTbl.getName() + "': " +
                           ex.getMessage());
                     }
                     setInstanceAttributeValues(cTbl, cEntMap, cRow, cInst, mapping);
                  }
                  // Containment is marked complete only for parents that carry the link, after all
                  // their references were added.
                  pInst.markContainmentComplete(true, cEnt);
               }
               // Equal counts mean every child row was reached. Otherwise the first unreached row
               // in table order is reported.
               if ( childInsts.size() != cTbl.getRows().size() ) {
                  For_Rows:
                  for ( Row r : cTbl.getRows() ) {
                     if ( !childInsts.containsKey(r) ) {
                        throw new InvalidDataException(ERR_NO_PARENT_LINK,
                           r.getId(), cTbl.getName());
                     }
                  }
               }
            }
         }
         // Non-containment relationships
         For_Source_Entities:
         for ( EntityMapping entMap : mapping.getEntities() ) {
            Entity ent = entMap.getEntityForMapping(rulebase);
            HashMap<Row,EntityInstance> srcInsts = instSet.get(ent);
            if ( srcInsts == null ) {
               // no instances created
               continue For_Source_Entities;
            }
            For_Relationships:
            for ( RelationshipMapping relMap : entMap.getRelationships() ) {
               Relationship rel = relMap.getRelationshipForMapping(rulebase);
               HashMap<Row,EntityInstance> targetInsts = instSet.get(rel.getTargetEntity());
               // Targets are looked up by table hub ID in the input data, and each reference must
               // name an existing row there.
               Table targetTbl = data.getTable(relMap.getTargetEntityMapping().getHubId());
               if ( rel.isContainmentRelationship() ) {
                  // already processed
                  continue For_Relationships;
               }
               For_Source_Rows:
               for ( Map.Entry<Row,EntityInstance> sInstEntry : srcInsts.entrySet() ) {
                  Row sRow = sInstEntry.getKey();
                  EntityInstance sInst = sInstEntry.getValue();
                  // A row without the link leaves the relationship unset; a link with no
                  // references sets an empty target list.
                  Link lnk = sRow.getLink(relMap.getHubId());
                  if ( lnk == null ) {
                     continue For_Source_Rows;
                  }
                  ArrayList<EntityInstance> targets = new ArrayList<EntityInstance>(lnk.getReferences().size());
                  For_References:
                  for ( String ref : lnk.getReferences() ) {
                     Row tRow = (targetTbl != null) ? targetTbl.getRow(ref) : null;
                     if ( tRow == null ) {
                        // Table of target row or the row doesn't exist
                        throw new InvalidDataException("Invalid target '" + ref +
                           "' specified for link '" + lnk.getName() + "' of row '"
                           + sRow.getId() + "' in table '" + sRow.getTable().getName()
                           + "'. No such row in table '" +
                           relMap.getTargetEntityMapping().getHubId() + "'." );
                     }
                     // Targets keep reference order and use the instance created for that row in
                     // the entity loop.
                     targets.add(targetInsts.get(tRow));
                  }
                  // Engine errors while setting the targets are rethrown as InvalidDataException
                  // naming the link and row.
                  try {
                     rel.setInstance(sInst, targets);
                  } catch (Exception ex) {
                     throw new InvalidDataException(
                        "Error trying to set targets of link '" + lnk.getName() + "' of row '" +
                        sRow.getId() + "' in table '" + sRow.getTable().getName() + "':  " +
                        ex.getMessage());
                  }
               }
            }
         }
      }
      return session;
   }


   /**
    * Copies each field of the row onto every OPA attribute it maps to. An unmapped field, or a
    * value the engine rejects, throws InvalidDataException naming the value, field, row and table.
    */
   private static void setInstanceAttributeValues(Table table,
                                                  EntityMapping entMap,
                                                  Row row,
                                                  EntityInstance entInst,
                                                  AdapterMapping mapping) {
      For_Fields:
      for ( Field field : row.getFields() ) {
         List<AttributeMapping> attrs = entMap.getAttributesByHubId(field.getName());
         if ( attrs == null ) {
            throw new InvalidDataException(
               ERR_NO_FIELD_MAPPING, loadWhen(mapping), field.getName(),
               row.getId(), row.getTable().getName());
         }
         For_Mappings:
         for ( int i = 0, j = attrs.size(); i < j; i++ ) {
            AttributeMapping attrMap = attrs.get(i);
            try {
               entInst.setAttributeValue(attrMap.getOPAId(), field.getValue());
            } catch (Exception ex) {
               // The reason depends on the failure type. A ValidationException gives the
               // attribute's user validation message, and a ClassCastException gives the expected
               // value element. Any other exception, or a null validation message, falls back to
               // the exception message.
               String reason = null;
               Attribute attr = entInst.getEntity().getAttribute(attrMap.getOPAId());
               if ( ex instanceof ValidationException ) {
                  reason = attr.getUserValidationMessage(entInst);
               } else if ( ex instanceof ClassCastException ) {
                  reason = String.format(ERR_WRONG_ATTR_TYPE,
                     AttributeValueXmlUtils.getTypeXmlElement(attr.getValueType()));
               }
               if ( reason == null ) {
                  reason = ex.getMessage();
               }
               throw new InvalidDataException(
                  ERR_SETTING_ATTR_VALUE, field.getValue(), field.getName(),
                  row.getId(), table.getName(), reason);
            }
         }
      }
   }


   /**
    * Names the mapping kind used in error messages.
    */
   private static String loadWhen(AdapterMapping mapping) {
      return mapping.getDirection() ==
         MappingType.INPUT ?
            LOAD_AT_START : LOAD_AFTER_SUBMIT;
   }


}

/*
 * Builds a tree of save objects for one interview entity instance and writes it as SOAP XML for a
 * Service Cloud batch. When the full constructor gets an instance, it sorts the mapped attributes
 * into plain fields, nested-object fields, custom fields grouped by namespace, and flattened
 * fields gathered into deflattened lists. It then adds child objects and file attachments.
 * Children on direct relationships go into nested object lists; the other children become
 * standalone objects that carry a foreign key back to this one. The shared SoapWriter records
 * processed instances, contact email addresses and sent messages. write() then emits this object,
 * its lists and its standalone children in that order.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.FileAttachmentsConfig;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.AddressType;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RNObject {
  public static final String RN_OBJECTS = "RNObjects";
  public static final String GENERIC_OBJECT = "GenericObject";
  public static final String ID_ATTR = "id";
  public static final String ID_ELEM = "ID";
  public static final String VARIABLE_NAME = "variableName";
  private static final String CUSTOM_FIELDS = "CustomFields";
  public static final String OBJECT_TYPE = "ObjectType";
  public static final String TYPE_NAME = "TypeName";
  public static final String NAMESPACE = "Namespace";

  private AdapterMapping m_MappingContext;
  private Entity m_Entity;
  private InterviewEntityInstance m_EntityInst;
  /**
   * Prefix "<entityId>_<instanceName>_" used to build chain variable names; set only when an
   * instance is given.
   */
  private String m_EntityInstID;
  private EntityMapping m_EntityMapping;
  private BatchMessageType m_SaveType;
  private List<GenericField> m_Fields;
  /**
   * TreeMaps keep nested objects, custom-field groups and lists in key order, which fixes their
   * order in the written XML.
   */
  private Map<String,NestedObject> m_NestedObjects;
  private Map<String,NestedObject> m_CustomFieldObjects;
  /**
   * Keyed by flattened relationship name, child relationship name, or attachment list name.
   */
  private Map<String,ObjectList> m_NestedObjectLists;
  private List<RNObject> m_Children;
  private List<InterviewAttachment> m_FileAttachments;
  
  private SoapWriter m_WriterContext;
  private HubTable m_Table;
  private HubRelationship m_RelFromParent;
  private RNObject m_Parent;
  /**
   * Null for an instance not yet in the database; such an object is written as a CREATE with a
   * chain variable in place of an ID.
   */
  private String m_DatabaseID;
  /**
   * True when written as its own RNObjects element; false when embedded as an entry of a parent's
   * object list.
   */
  private Boolean m_Standalone;
  
  public RNObject() {}
  
  /**
   * Builds a DESTROY entry from just a mapping and database ID; with no instance, no fields, lists
   * or children are built, so write() emits only the opening and closing of the object.
   */
  public RNObject(SoapWriter outputWriter, EntityMapping entityMapping, String databaseId, 
                  Boolean isStandalone) {
    this(outputWriter, null, null, null, entityMapping, BatchMessageType.DESTROY, databaseId, 
         isStandalone, null, null, null);
  }
  
  public RNObject(SoapWriter outputWriter, AdapterMapping mappingContext, Entity entity, 
                  InterviewEntityInstance entityInst, EntityMapping entityMapping, BatchMessageType saveType,
                  String databaseId, Boolean isStandalone, HubRelationship fromParent, 
                  RNObject parent, List<InterviewAttachment> fileAttachments) {
    m_WriterContext = outputWriter;
    m_MappingContext = mappingContext;
    m_Entity = entity;
    m_EntityInst = entityInst;
    m_EntityMapping = entityMapping;
    m_SaveType = saveType;
    m_DatabaseID = databaseId;
    m_Standalone = isStandalone;
    m_RelFromParent = fromParent;
    m_Parent = parent;
    m_FileAttachments = fileAttachments;
    // The hub table is looked up before the instance check, so both constructors need a mapping
    // whose hub ID resolves.
    m_Table = m_WriterContext.getContext().getConnectorMapping()
              .getHubTable(m_EntityMapping.getHubId());
    if (m_EntityInst != null) {
      m_EntityInstID = m_EntityInst.getIdentifier().getEntityId() + "_" +
                       m_EntityInst.getInstanceName() + "_";
      if (m_DatabaseID != null) {
        // This object represents an existing database instance, so record it as processed.
        m_WriterContext.addProcessedEntityInstance(
          ConnectorContext.getUniqueEntInstName(
            m_Entity.getName(), m_EntityInst.getInstanceName()));
      }
      // Collections exist only when an instance is given; the three build steps then run in this
      // order, so the first step sees only deflattened lists in m_NestedObjectLists.
      m_Fields = new LinkedList<GenericField>();
      m_NestedObjects = new TreeMap<String,NestedObject>();
      m_CustomFieldObjects = new TreeMap<String,NestedObject>();
      m_NestedObjectLists = new TreeMap<String,ObjectList>();
      m_Children = new LinkedList<RNObject>();  
      createFieldsAndDeflattenedLists();
      createChildren();
      createFileAttachments();
    }
  }
  
  /**
   * Maps a batch type to its message element name; any other type raises error OPA-RN-108.
   */
  public static String getMessageForBatchType(BatchMessageType saveType) {
    String retval;
    switch (saveType) {
      case CREATE:
        retval = "CreateMsg";
        break;
      case UPDATE:
        retval = "UpdateMsg";
        break;
      case DESTROY:
        retval = "DestroyMsg";
        break;
      case LOAD_AFTER_SUBMIT:
        retval = "QueryCSVMsg";
        break;
      default:
        throw new ServiceCloudConnectorError("OPA-RN-108", "Unknown saveType: " + saveType);
    }
    return (retval);
  }

  public static void writeObjectType(String nsGeneric, String typeName, 
                                     XMLStringBufferWriter writer) {
    writer.openElement(OBJECT_TYPE);
    writer.writeElement(NAMESPACE,nsGeneric);
    writer.writeElement(TYPE_NAME,typeName);
    writer.closeElement(OBJECT_TYPE);
  }
  
  public static void closeObject(XMLStringBufferWriter writer) {
    // Withdraw the namespace prefix assignment before closing the object element.
    writer.setCurrentPrefix(null);
    writer.closeElement(RN_OBJECTS);
  }
  
  /**
   * Adds one object list of attachments for this instance. It returns early when there are no
   * attachments or the entity mapping has no attachment config.
   */
  private void createFileAttachments() {
    // Attach file attachments for this entity instance.
    if (m_FileAttachments == null || m_FileAttachments.size() <= 0 || 
        m_EntityMapping.getFileAttachmentsConfig() == null) {
      return;
    }
    FileAttachmentsConfig config = m_EntityMapping.getFileAttachmentsConfig();
    String name = config.getName();
    String typeName = config.getTypeName();
    // Both the name and the type name need a '.' to give a nested list; if only one has it, the
    // whole strings are used for a top-level list.
    boolean nestedList = name.contains(".") && typeName.contains(".");
    ObjectList list;
    if (nestedList) {
      // For example, name "A.B" with type "TA.TB" gives parent object "A" of type "TA" holding
      // list "B" of type "TB", stored under key "A".
      String parentObjectName = name.substring(0, name.indexOf('.'));
      String parentObjectTypeName = typeName.substring(0, typeName.indexOf('.'));
      String objectListName = name.substring(name.indexOf('.') + 1);
      String objectListTypeName = typeName.substring(typeName.indexOf('.') + 1);
      list = new ObjectList(parentObjectName, parentObjectTypeName, objectListName, objectListTypeName, null);
      m_NestedObjectLists.put(parentObjectName, list);
    } else {
      list = new ObjectList(null, null, name, typeName, null);
      m_NestedObjectLists.put(name, list);
    }
    for (InterviewAttachment fileAttachment: m_FileAttachments) {
      boolean attach = false;
      // An attachment with no owner goes to the global entity only when mapping for OUTPUT, or for
      // IDENTITY_OUTPUT when the context has no two global output tables; an owned attachment goes
      // to the instance whose identifier matches.
      if (fileAttachment.getOwnerInstanceIdentifier() == null) {
        if (m_Entity.isGlobal() && 
            (m_MappingContext.getDirection() == MappingType.OUTPUT || 
             (m_MappingContext.getDirection() == MappingType.IDENTITY_OUTPUT && 
              !m_WriterContext.getContext().hasTwoGlobalOutputTables()))) {
          attach = true;
        }
      } else {
        if (m_EntityInst.getIdentifier().equals(fileAttachment.getOwnerInstanceIdentifier())) {
          attach = true;
        }
      }
      if (attach) {
        // Descriptions are only kept for nested object lists.
        if (!nestedList) {
          fileAttachment.setDescription(null);
        }
        list.addObject(new RNFileObject(fileAttachment));
      }
    }
  }
  
  public BatchMessageType getSaveType() {
    return m_SaveType;
  }
  
  public String getDatabaseID() {
    return (m_DatabaseID);
  }
  
  /**
   * Children refer to a parent being created through its chain variable name and to an existing
   * parent through its database ID.
   */
  public String getDatabaseIDForChild() {
    return (getSaveType() == BatchMessageType.CREATE ? getChainingVariableName() : 
            getDatabaseID());
  }
  
  protected List<GenericField> getFields() {
    return (m_Fields);
  }
  
  public boolean isFlattenedObject() {
    return (!isForGlobalEntity() && !(this instanceof RNFileObject));
  }  

  public boolean isForGlobalEntity() {
    return (m_Entity != null && m_Entity.isGlobal());
  }
  
  /**
   * For each mapped child entity, a direct relationship gives a nested object list inside this
   * object; any other relationship gives standalone child objects, written after this one, each
   * carrying the relationship for its foreign key.
   */
  private void createChildren() {
    for (Entity childEntity: m_Entity.getChildEntities()) {
      EntityMapping childMapping = m_MappingContext.getEntityByOpaId(childEntity.getName());
      if (childMapping != null) {
        // Fetch the RelationshipMapping on the parent mapping that maps to the current OPA relationship value.
        RelationshipMapping relMapping = m_MappingContext.getEntityByOpaId(m_Entity.getName())
                                         .getRelByOpaName(childEntity.getContainingRelationship().getName());
        // Children of the global entity without a mapped relationship are skipped.
        if (m_Entity.isGlobal() && relMapping == null) {
          // The global entity has no mapped relationship to this child.
          continue;
        }
        HubRelationship childRel = m_Table.getRelByName(relMapping.getHubId());
        HubTable childTable = m_WriterContext.getContext().getConnectorMapping()
                              .getHubTable(childMapping.getHubId());
        childEntity.getContainingRelationship();
        List<InterviewEntityInstance> childInstances = new ArrayList<InterviewEntityInstance>();
        // Keeps only instances of the child entity whose parent identifier is this instance.
        for (InterviewEntityInstance childInstance: m_EntityInst.getOwnerDataSet()
                                                    .getInstancesForEntity(childEntity.getName())) {
          if (childInstance.getParentIdent().equals(m_EntityInst.getIdentifier())) {
            childInstances.add(childInstance);
          }
        }
        if (childRel.isDirect()) {
          ObjectList list = new ObjectList(childRel.getObjectListName(),
                                           childRel.getObjectListTypeName(),
                                           childRel.getObjectListTypeName(),
                                           childMapping.getHubId(),
                                           childTable.getPrimaryKey());
          m_NestedObjectLists.put(childRel.getName(), list);
          for (InterviewEntityInstance childEntityInstance: childInstances) {
            String databaseId = m_WriterContext.getContext().getEntityInstanceID(childEntity.getName(),
                                                                                 childEntityInstance.getInstanceName());
            // A child already known to the context is updated; otherwise it is created.
            BatchMessageType createOrUpdate = (databaseId == null ? BatchMessageType.CREATE :
                                               BatchMessageType.UPDATE);
            list.addObject(new RNObject(m_WriterContext, m_MappingContext, childEntity,
                                        childEntityInstance, childMapping, createOrUpdate,
                                        databaseId, Boolean.FALSE, null, this, m_FileAttachments));
          }
          // Param cache keys have the form "__#RNINST#__<entity>#<instance>"; the search for '#'
          // starts after the prefix, so a '#' inside the prefix is not taken as the separator.
          for (String loadedInstName: m_WriterContext.getContext().getParamCache().keySet()) {
            int hashIndex = loadedInstName.indexOf('#', "__#RNINST#__".length());
            if (hashIndex > 0) {
              String entityName = loadedInstName.substring(
                "__#RNINST#__".length(), hashIndex);
              // A loaded child of this entity that the interview did not process (processed
              // instances are recorded in the constructor) is a database-only record.
              if (entityName.equals(childEntity.getName()) && 
                  !m_WriterContext.getProcessedEntityInstances().contains(loadedInstName)) {
                String childEntityInstName = loadedInstName.substring(hashIndex + 1);
                String parentInstName = m_WriterContext.getContext().getChildEntityInstanceParent(
                  childEntity.getName(), childEntityInstName);
                if (parentInstName != null) { 
                  // Only the part after the '@' of the stored parent name is compared with this
                  // instance name, so only this parent's orphans are destroyed.
                  int parentIndex = parentInstName.indexOf("@");
                  String parentEntityInstName = parentInstName.substring(parentIndex + 1);
                  if (parentEntityInstName.equals(m_EntityInst.getInstanceName())) {
                    // This is a database-only child to be deleted.
                    String idToDelete = m_WriterContext.getContext().getParamCache().get(loadedInstName);
                    list.addObject(new RNObject(m_WriterContext, childMapping, idToDelete, Boolean.FALSE));
                  }
                }
              }
            }
          }
        } else {
          // These children are standalone and get childRel, so their own field build adds a
          // foreign key to this object.
          for (InterviewEntityInstance childInstance: childInstances) {
            String childDatabaseId = m_WriterContext.getContext().getEntityInstanceID(
              childEntity.getName(), childInstance.getInstanceName());
            BatchMessageType childSaveType = (childDatabaseId == null ? BatchMessageType.CREATE :
                                              BatchMessageType.UPDATE);
            RNObject childObject = new RNObject(m_WriterContext, m_MappingContext, childEntity,
                                                childInstance, childMapping, childSaveType, 
                                                childDatabaseId, true, childRel, this, m_FileAttachments);
            m_Children.add(childObject);
          }
        }
      }
    }
  }
  
  /**
   * Sorts each mapped attribute into a bucket by its hub field: flattened fields become
   * deflattened objects, nested non-custom fields go to NestedObjects keyed by object name, custom
   * fields to NestedObjects keyed by namespace, and the rest to m_Fields. It then adds the foreign
   * key for a standalone child.
   */
  private void createFieldsAndDeflattenedLists() {
    for (Attribute attr: m_Entity.getAttributes()) {
      AttributeMapping attrMap = m_EntityMapping.getAttrByOpaName(attr.getName());
      if (attrMap != null) {
        HubField hubField = m_Table.getField(attrMap.getHubId());
        if (hubField.isFlattened()) {
          String flattenedRelnName = hubField.getFlattenedReln();
          DeflattenedObjectList deflattenedList;
          // The cast relies on this step running before lists for children and attachments are
          // added to the map.
          if (m_NestedObjectLists.containsKey(flattenedRelnName)) {
            deflattenedList = (DeflattenedObjectList) m_NestedObjectLists.get(flattenedRelnName);
          } else {
            HubRelationship childRel = m_Table.getRelByName(flattenedRelnName);
            deflattenedList = new DeflattenedObjectList(childRel.getObjectListName(),
                                                        childRel.getObjectListTypeName(),
                                                        childRel.getObjectListTypeName(),
                                                        childRel.getTargetTable());
            m_NestedObjectLists.put(flattenedRelnName, deflattenedList);
          }
          DeflattenedObject obj = new DeflattenedObject(m_WriterContext, m_Table, m_Entity, 
                                                        m_EntityInst, attrMap);
          deflattenedList.addObject(obj);
          // Only the hub IDs "Email-Primary", "AlternateEmail1" and "AlternateEmail2" are recorded
          // as contact email addresses; any other flattened field gives None and is skipped.
          AddressType type = (attrMap.getHubId().equals("Email-Primary") ? AddressType.Primary :
                              (attrMap.getHubId().equals("AlternateEmail1") ? AddressType.Alternate1 :
                               (attrMap.getHubId().equals("AlternateEmail2") ? AddressType.Alternate2 :
                                AddressType.None)));
          if (type != AddressType.None) {
            String contactId;
            // For the global entity in a non-anonymous contact-context interview, the address
            // belongs to the identity contact; otherwise it belongs to this instance's record in
            // the context.
            if (m_Entity.isGlobal() && !m_WriterContext.getContext().isAnonymousConnection() &&
               (m_WriterContext.getContext().getConnectorMapping().isContactContextInterview())) {
              contactId = m_WriterContext.getContext().getIdentityDatabaseId().toString();
            } else {
              contactId = m_WriterContext.getContext().getEntityInstanceID(m_Entity.getName(),
                                                                           m_EntityInst.getInstanceName());
            }
            m_WriterContext.addContactEmailAddress(contactId, type, obj.getValue());
          }
        } else {
          GenericField field = new GenericField(attr, m_EntityInst, hubField);
          if (hubField.isNestedObjectField() && !hubField.isCustomField()) {
            String objectName = hubField.getObjectName();
            NestedObject nestedObj = m_NestedObjects.get(objectName);
            if (nestedObj == null) {
              nestedObj = new NestedObject(objectName, hubField.getObjectTypeName(), true);
              m_NestedObjects.put(objectName, nestedObj);
            }
            nestedObj.addField(field);
          } else if (hubField.isCustomField()) {
            String namespace = hubField.getCustomFieldNamespace();
            NestedObject customFieldObject = m_CustomFieldObjects.get(namespace);
            if (customFieldObject == null) {
              customFieldObject = new NestedObject(namespace);
              m_CustomFieldObjects.put(namespace, customFieldObject);
            }            
            customFieldObject.addField(field);
          } else {
            m_Fields.add(field);
          }
        }
      }
    }
    // A foreign key is added only for non-DESTROY standalone objects reached through a
    // relationship. On CREATE it is always added; on UPDATE only when the field is required.
    if (m_SaveType != BatchMessageType.DESTROY && m_Standalone && m_RelFromParent != null) {
      String foreignKeyName = m_RelFromParent.getForeignKeyField();
      HubField foreignKeyField = m_Table.getField(foreignKeyName);
      if (foreignKeyField != null) {
        if (m_SaveType == BatchMessageType.CREATE || 
            (m_SaveType == BatchMessageType.UPDATE && foreignKeyField.isRequired())) {
          // With a parent, the value is its chain variable or ID, chained when the parent is being
          // created; with no parent, only the global entity under the output mapping gets the
          // identity record's database ID.
          if (m_Parent != null) {
            addForeignKeyRef(foreignKeyField,
                             m_Parent.getDatabaseIDForChild(),
                             m_Parent.getSaveType() == BatchMessageType.CREATE);
          } else if (m_Entity.isGlobal() && 
                     m_MappingContext == m_WriterContext.getContext().getConnectorMapping()
                                         .getOutputMapping()) {
            addForeignKeyRef(foreignKeyField, 
                             m_WriterContext.getContext().getIdentityDatabaseId().toString(),
                             false);
          }
        }
      } else if (foreignKeyName.indexOf('.') == -1 ||
                 null == m_Table.getListFields().get(foreignKeyName.substring(0,foreignKeyName.lastIndexOf('.')))) {
        throw new ServiceCloudConnectorError("OPA-RN-104", "Foreign key " + foreignKeyName 
                                             + " not found in table " + m_Table.getName());
      }
    }
  }
  
  /**
   * Places the foreign key field in the same bucket a mapped attribute would use. It is skipped
   * when that exact HubField instance is already mapped, so the field is not written twice.
   */
  private void addForeignKeyRef(HubField fkField, String fkValue, boolean chained) {
    boolean alreadyMapped = false;
    GenericField field = new GenericField(fkValue, chained, fkField);
    /* If the relationship field belongs to a nested object or custom field, add that to the object.
     * Otherwise, add the relationship field to the top-level object. */
    if (fkField.isCustomField()) {
      String namespace = fkField.getCustomFieldNamespace();
      NestedObject customFieldObject = m_CustomFieldObjects.get(namespace);
      if (customFieldObject != null) {
        for (GenericField mappedField: customFieldObject.getFields()) {
          if (mappedField.getHubField() == fkField) {
            alreadyMapped = true;
            break;
          }
        }
      } else {
        customFieldObject = new NestedObject(namespace, null, false);
        m_CustomFieldObjects.put(namespace, customFieldObject);
      }
      if (!alreadyMapped) {
        customFieldObject.addField(field);
      }      
    } else if (fkField.isNestedObjectField()) {
      String objectName = fkField.getObjectName();
      NestedObject nestedObj = m_NestedObjects.get(objectName);
      if (nestedObj != null) {
        for (GenericField mappedField: nestedObj.getFields()) {
          if (mappedField.getHubField() == fkField) {
            alreadyMapped = true;
            break;
          }
        }
      } else {
        nestedObj = new NestedObject(objectName, fkField.getObjectTypeName(), true);
        m_NestedObjects.put(objectName, nestedObj);
      }
      if (!alreadyMapped) {
        nestedObj.addField(field);
      }
    } else {
      for (GenericField mappedField: m_Fields) {
        if (mappedField.getHubField() == fkField) {
          alreadyMapped = true;
          break;
        }
      }
      if (!alreadyMapped) {
        m_Fields.add(field);
      }
    }
  }
  
  /**
   * A DESTROY writes only the object's opening and closing. On UPDATE, fields marked create-only
   * are left out. A non-standalone object writes only its field content, leaving its object lists
   * and children unwritten here.
   */
  public void write(ConnectorContext context, XMLStringBufferWriter writer) {
    if (m_Standalone) {
      openObject(m_WriterContext.getContext(), writer);
    }
    if (m_SaveType != BatchMessageType.DESTROY) {
      for (GenericField field: m_Fields) {
        if (!(m_SaveType == BatchMessageType.UPDATE && field.onCreateOnly()))
          field.write(m_WriterContext.getContext(), writer);
      }
      for (NestedObject nestedObject: m_NestedObjects.values()) {
        nestedObject.write(m_WriterContext.getContext(), writer, m_SaveType);
      }
      // All custom-field groups are wrapped in one CustomFields GenericObject whose OBJECT_LIST
      // DataValue holds one ObjectValueList per namespace.
      if (!m_CustomFieldObjects.isEmpty()) {
        NestedObject.openTypedObjectValue(CUSTOM_FIELDS, 
                                          m_WriterContext.getContext().xmlNsGeneric(),
                                          RNObject.GENERIC_OBJECT, writer);
        GenericField.openGenericFields("OBJECT_LIST", "GenericFields", writer);
        writer.openElement("DataValue");
        for (NestedObject customFieldObject: m_CustomFieldObjects.values()) {
          ObjectList.openObjectValueList(m_WriterContext.getContext().xmlNsGeneric(), "GenericField", writer);
          customFieldObject.write(m_WriterContext.getContext(), writer, m_SaveType);
          writer.closeElement("ObjectValueList");
        }
        writer.closeElement("DataValue");
        writer.closeElement("GenericFields");
        NestedObject.closeObjectValue(writer);
      }      
    }
    if (m_Standalone) {
      if (m_SaveType != BatchMessageType.DESTROY) {
        // Nested lists are written inside the object before it is closed.
        for (ObjectList nestedObjectList: m_NestedObjectLists.values()) {
          nestedObjectList.write(m_WriterContext.getContext(), writer);
        }
      }
      closeObject(writer);
      // Standalone children are written after this object closes, so a created parent comes before
      // any child that refers to its chain variable.
      if (m_SaveType != BatchMessageType.DESTROY) {
        for (RNObject child: m_Children) {
          child.write(context, writer);
        }
      }
    }
  }
  
  /**
   * True when any nested object, custom group or object list exists, or when any plain field is
   * not create-only.
   */
  public boolean hasFieldsToUpdate() {
    if (m_NestedObjects.size() > 0 || m_CustomFieldObjects.size() > 0 || m_NestedObjectLists.size() > 0) {
      return true;
    }
    for (GenericField field: m_Fields) {
      if (!field.onCreateOnly())
        return true;
    }
    return false;
  }
  
  /**
   * Registers the sent message first, then opens RNObjects typed as q1:GenericObject. A CREATE
   * gets a ChainSourceID element naming the chain variable; other types carry the database ID in
   * an id attribute. The q1 prefix set afterwards stays in force until closeObject clears it.
   */
  private void openObject(ConnectorContext context, XMLStringBufferWriter writer) {
    m_WriterContext.addSentMessageAndOpen(m_SaveType);
    String[] attrs = new String[] { "xsi:type", "xmlns:q1" };
    String[] vals = new String[] { "q1:" + GENERIC_OBJECT, context.xmlNsGeneric() };
    writer.openElement(RN_OBJECTS,attrs,vals);
    if (m_SaveType == BatchMessageType.CREATE) {
      String[] attrs1 = new String[] { "xmlns", "xsi:type", VARIABLE_NAME };
      String[] vals1 = new String[] { context.xmlNsBase(), 
                                      "ChainSourceID", 
                                      getChainingVariableName() };
      writer.writeElement(ID_ELEM, attrs1, vals1, null);
    } else {
      String[] attrs1 = new String[] { "xmlns", ID_ATTR };
      String[] vals1 = new String[] { context.xmlNsBase(), m_DatabaseID };
      writer.writeElement(ID_ELEM, attrs1, vals1, null);
    }
    writer.setCurrentPrefix("q1");
    writeObjectType(m_Table.getNamespace(), m_Table.getName(), writer);
  }
  
  /**
   * For example, a non-global instance with entity id "E" and name "i1" gives "E_i1_". The global
   * instance adds "identity" under IDENTITY_OUTPUT and "output" otherwise, so its two mappings use
   * different names.
   */
  public String getChainingVariableName() {
    String chainVarName;
    if (!m_Entity.isGlobal()) {
      chainVarName = m_EntityInstID;
    } else {
      if (m_MappingContext.getDirection().equals(MappingType.IDENTITY_OUTPUT)) {
        chainVarName = m_EntityInstID + "identity";
      } else {
        chainVarName = m_EntityInstID + "output";
      }
    }
    return chainVarName;
  }
  
  /**
   * Applies only to the global entity when an identity output mapping exists. It takes the OPA IDs
   * of that mapping's load-after-submit attributes mapped to hub "ID", then finds the hub fields
   * this mapping saves those same OPA IDs to. Matching fields in every bucket then get the chain
   * variable name, so they refer to the record created in the batch.
   */
  public void setIdentityChainedIdAttributes(String chainVarName) {
    AdapterMapping identityOutputMapping = m_WriterContext.getContext().getConnectorMapping().getIdentityOutputMapping();
    
    if (m_Entity.isGlobal() && identityOutputMapping != null) {
      List<String> mappedInIdAttrs = new ArrayList<String>();
      for (AttributeMapping afterSubmitAttr: identityOutputMapping.getGlobalEntityMapping()
        .getLoadAfterSubmitAttributes()) {
        if (afterSubmitAttr.getHubId().equals("ID")) {
          mappedInIdAttrs.add(afterSubmitAttr.getOPAId());
        }
      }
      List<String> mappedOutHubIds = new ArrayList<String>();
      for (AttributeMapping saveAttr: m_MappingContext.getGlobalEntityMapping().getAttrList()) {
        if (mappedInIdAttrs.contains(saveAttr.getOPAId())) {
          mappedOutHubIds.add(saveAttr.getHubId());
        }
      }
      // Nothing in this mapping receives the identity ID, so no field is changed.
      if (mappedOutHubIds.isEmpty()) {
        return;
      }
      for (GenericField field: m_Fields) {
        if (mappedOutHubIds.contains(field.getHubField().getName())) {
          field.setChainedValue(chainVarName);
        }
      }
      for (NestedObject obj: m_NestedObjects.values()) {
        for (GenericField field: obj.getFields()) {
          if (mappedOutHubIds.contains(field.getHubField().getName())) {
            field.setChainedValue(chainVarName);
          }
        }
      }
      for (NestedObject customObj: m_CustomFieldObjects.values()) {
        for (GenericField field: customObj.getFields()) {
          if (mappedOutHubIds.contains(field.getHubField().getName())) {
            field.setChainedValue(chainVarName);
          }
        }
      }
      // Only the flattened objects of each list are searched here.
      for (ObjectList objList: m_NestedObjectLists.values()) {
        for (RNObject flattenedObj: objList.getFlattenedObjects()) {
          for (GenericField field: flattenedObj.getFields()) {
            if (mappedOutHubIds.contains(field.getHubField().getName())) {
              field.setChainedValue(chainVarName);
            }
          }
        }          
      }
    }
  }
}

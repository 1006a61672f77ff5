/*
 * Turns an uploaded, base-64 encoded interview checkpoint into a read-only REST description of its
 * contents, after checking that the caller may view checkpoints. A POST carries exactly one
 * checkpoint. dispatchPost loads it into the checkpointData field and then drives the normal GET
 * rendering, which asks getPropertyValue for each published property. That method builds three
 * views from the loaded checkpoint: a data model walked recursively from the global entity
 * metadata, instance data walked recursively from the global entity instance, and a flat
 * attachment list gathered from the session instances and from the checkpoint itself. The loaded
 * checkpoint is held per resource instance, so the property getters rely on dispatchPost having
 * set it first.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.DateTimeFormatter;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.checkpoints.AttributeMetadata;
import com.oracle.determinations.interview.engine.checkpoints.CheckpointInspector;
import com.oracle.determinations.interview.engine.checkpoints.CheckpointMetadata;
import com.oracle.determinations.interview.engine.checkpoints.EntityMetadata;
import com.oracle.determinations.interview.engine.checkpoints.RelationshipMetadata;
import com.oracle.determinations.interview.engine.checkpoints.UploadGroupMetadata;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.Base64Value;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectContainer;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.Property.PropertyAttribute;
import com.oracle.determinations.web.rest.Property.Type;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This class is responsible for handling inspection of a checkpoint resource
 *
 */
public final class CheckpointInspectorV12_2_14 extends SingularResource
{
  /**
   * Used only to log unexpected failures while inspecting in dispatchPost.
   */
  private static final Logger LOG = LogManager.getLogger(CheckpointInspectorV12_2_14.class);

  /**
   * Serves both as the resource name handed to the superclass and as the descriptor's names.
   */
  public static final String CHECKPOINT_INSPECT = "checkpointInspect";

  /**
   * The descriptor admits only POST, so the resource is reached solely through dispatchPost, and
   * every property added below hangs off this single schema.
   */
  protected static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(CHECKPOINT_INSPECT, CHECKPOINT_INSPECT, "A checkpoint inspection data model", null, null,
                                                                                                "id", EnumSet.of(Method.POST),
                                                                                                ResponseUtils.DEFAULT_RESPONSE_MAP);

  private static final String PROPERTY_NAME_CHECKPOINT = "checkpoint";
  private static final String PROPERTY_NAME_RULEBASE_ID = "rulebaseId";
  private static final String PROPERTY_NAME_PRODUCT_VERSION = "productVersion";
  private static final String PROPERTY_NAME_DATA_MODEL = "dataModel";
  private static final String PROPERTY_NAME_INSTANCE_DATA = "instanceData";
  private static final String PROPERTY_NAME_ATTACHMENTS = "attachments";
  private static final String PROPERTY_NAME_TYPE = "type";
  private static final String PROPERTY_NAME_TEXT = "text";
  private static final String PROPERTY_NAME_PROPERTIES = "properties";
  private static final String PROPERTY_NAME_INFERRED = "inferred";
  private static final String PROPERTY_NAME_UPLOAD_GROUPS = "uploadGroups";
  private static final String PROPERTY_NAME_REFERENCES = "references";
  private static final String PROPERTY_NAME_CARDINALITY = "cardinality";
  private static final String PROPERTY_NAME_NAME = "name";
  private static final String PROPERTY_NAME_GROUP_NAME = "groupName";
  private static final String PROPERTY_NAME_FILE_NAME = "fileName";
  private static final String PROPERTY_NAME_DESCRIPTION = "description";
  private static final String PROPERTY_NAME_SIGNATURE_FLAG = "signatureFlag";
  private static final String PROPERTY_NAME_INSTANCE_ID = "instanceId";
  private static final String PROPERTY_NAME_DATA = "data";

  /**
   * These strings are written into the type key of data model nodes; leaf attributes use their
   * value type name instead.
   */
  private static final String PROPERTY_VALUE_REFERENCE_RELATIONSHIP = "referenceRelationship";
  private static final String PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP = "containmentRelationship";
  private static final String PROPERTY_VALUE_GLOBAL_ENTITY = "global";

  /**
   * Holds the incoming checkpoint bytes, which are read from the request body and kept out of
   * responses by hideProperty.
   */
  static final Property CHECKPOINT_DATA = DESCRIPTOR.addBase64Property(PROPERTY_NAME_CHECKPOINT);

  static final Property RULEBASE_ID = DESCRIPTOR.addBasicProperty(PROPERTY_NAME_RULEBASE_ID, Type.STRING, "The rulebase unique identifier, internal to the rulebase itself.",
                                                                  PropertyAttribute.ReadOnly);

  static final Property PRODUCT_VERSION = DESCRIPTOR.addBasicProperty(PROPERTY_NAME_PRODUCT_VERSION, Type.STRING, "The product version in which this checkpoint was created.",
                                                                      PropertyAttribute.ReadOnly);

  /**
   * Structure for the data model
   */
  static final ObjectProperty DATA_MODEL_OBJECT = DESCRIPTOR.addObjectProperty(PROPERTY_NAME_DATA_MODEL, "The data model, inferred from the checkpoint data.",
                                                                               PropertyAttribute.ReadOnly);
  /**
   * A node's type is global for the root, one of the two relationship kinds, or one of the
   * attribute value type names.
   */
  static final Property DATA_TYPE = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_TYPE, Type.STRING, "The object type. The root object will always be of type 'global'.", 
                                                                        PropertyAttribute.Required, Arrays.asList("global", "containmentRelationship", "referenceRelationship", "boolean", "text", "number", "currency", "date", "datetime", "time of day"));
  static final Property DATA_INFERRED = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_INFERRED, Type.BOOLEAN, "True if an entity or relationship is inferred, otherwise false.");
  static final Property DATA_UPLOAD_GROUPS = DATA_MODEL_OBJECT.addBasicArrayProperty(PROPERTY_NAME_UPLOAD_GROUPS, Type.STRING, "The names of the upload groups for this entity.");
  /**
   * A nested map of children, keyed by attribute name, containing relationship name or reference
   * relationship name, and filled by populateEntityProperties.
   */
  static final ObjectProperty DATA_PROPERTIES = DATA_MODEL_OBJECT.addObjectProperty(PROPERTY_NAME_PROPERTIES, "If the type is 'entity', the attributes, entities, and relationships contained by this entity.");
  static final Property DATA_REFERENCES = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_REFERENCES, Type.STRING, "If the type is 'referenceRelationship', the name of the target entity.");
  static final Property DATA_CARDINALITY = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_CARDINALITY, Type.STRING, "If the type is 'referenceRelationship', the cardinality of the relationship.",
                                                                              Arrays.asList("OneToOne", "OneToMany", "ManyToOne", "ManyToMany"));
  static final Property DATA_TEXT = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_TEXT, Type.STRING, "If the type is one of 'boolean', 'text', 'number', 'currency', 'date', 'datetime', or 'time of day', the basic text of the attribute.");

  static final ObjectProperty INSTANCE_DATA_OBJECT = DESCRIPTOR.addObjectProperty(PROPERTY_NAME_INSTANCE_DATA, 
                                                                                  "The checkpoint instance data, described by the data model. Each entity instance is identified by the @id property. All other property names will be specified by an item in the data model.",
                                                                                  PropertyAttribute.ReadOnly);

  /**
   * Each element is one map from generateAttachments, and fields that a source lacks are left out
   * of that element.
   */
  static final ObjectArrayProperty ATTACHMENTS_OBJECT_ARRAY = DESCRIPTOR.addObjectArrayProperty(PROPERTY_NAME_ATTACHMENTS, "Contains a flat array of all the attachments in the checkpoint.", 
                                                                                                "attachment", "An attachment within a checkpoint.",PropertyAttribute.ReadOnly);
  static final Property ATTACH_NAME = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_NAME, Type.STRING, "The name of the attachment.");
  static final Property GROUP_NAME = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_GROUP_NAME, Type.STRING, "The name of the containing group for the attachment.");
  static final Property FILE_NAME = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_FILE_NAME, Type.STRING, "The file name of the attachment.");
  static final Property DESCRIPTION = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_DESCRIPTION, Type.STRING, "The attachment description.");
  static final Property SIGNATURE = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_SIGNATURE_FLAG, Type.BOOLEAN, "True if this is a signature, otherwise false.");
  static final Property OWNER_INSTANCE_ID = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_INSTANCE_ID, Type.STRING, "The containing entity instance id. References the @id property of the instance data model.");
  /**
   * Set for every entry, whether the bytes come from a signature, an upload or a checkpoint
   * attachment.
   */
  static final Property DATA_BASE64 = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBase64Property(PROPERTY_NAME_DATA, "The attachment as base-64 encoded binary data.");

  static
  {
    // Marking the checkpoint as required on POST lets the framework reject a body that omits it
    // before dispatchPost reads it.
    DESCRIPTOR.setRequiredProperty(CHECKPOINT_DATA, Method.POST);
  }

  /**
   * Stays null until dispatchPost loads a checkpoint, and every property getter dereferences it,
   * so it must be set before dispatchGet runs.
   */
  private CheckpointInspector checkpointData;

  /**
   * Constructs the published facet of the REST API resource descriptor.
   * 
   * @param request The REST request.
   * @param parent The parent of this instance within the REST resource graph.
   */
  public CheckpointInspectorV12_2_14(RESTRequest request, Resource parent)
  {
    // The permission check runs at construction, so a caller without rights to view checkpoints is
    // refused before any request body is processed.
    super(CHECKPOINT_INSPECT, parent);
    // This audit record covers the access check and is attached to the request; dispatchPost later
    // attaches a fresh record of its own.
    Audit audit = new Audit("Inspect checkpoint", "Cannot inspect checkpoint", AuditObjectType.CHECKPOINT, AuditOperation.INSPECT);
    request.setAudit(audit);
    try
    {
      PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);
      PermissionService ps = ServiceLocator.getInstance().getPermissionService();
      // Throws HubPermissionException when the caller lacks VIEW_CHECKPOINT, and the first catch
      // turns that into a failed audit entry and a REST error.
      ps.assertPermission(ctx, SecuredOperation.VIEW_CHECKPOINT);
      audit.setSuccess();
    }
    catch (HubPermissionException ex) // notify auditor on permission denial
    {
      audit.setFail(ex);
      throw request.getRESTException(ex);
    }
    catch (Exception ex)
    {
      // Any other failure while resolving the context or the service is converted to the request's
      // REST exception, so construction aborts.
      throw request.getRESTException(ex);
    }
  }

  /**
   * This resource has no subresources.
   * 
   * @param subResourceName The case-sensitive name of a subresource that is immediately contained by this resource.
   * @param request The REST request.
   * @return Always <code>null</code>.
   */
  @Override
  protected Resource getSubResourceInstance(final String subResourceName, final RESTRequest request)
  {
    // Returning null for every name means that no path below this resource resolves.
    return null;
  }

  /**
   * Returns the descriptor associated with the sub resource.
   */
  @Override
  protected SingularResourceDescriptor getResourceDescriptor()
  {
    return DESCRIPTOR;
  }

  /**
   * Gets the value of a property from the inspected checkpoint.
   * 
   * @param property The descriptor for a member of the REST resource's property schema.
   * @param request The REST request.
   * @return The content to place into the field described by <code>property</code>.
   * @throws RESTInternalServerException If the property is not handled by this resource.
   */
  @Override
  protected Object getPropertyValue(final Property property, final RESTRequest request)
  {
    // Dispatches on the property name, so each case must match a PROPERTY_NAME constant used when
    // DESCRIPTOR was built. The data model, instance data and attachments are rebuilt from
    // checkpointData on each call.
    switch (property.getName())
    {
    case PROPERTY_NAME_RULEBASE_ID:
      return checkpointData.getRulebaseId();

    case PROPERTY_NAME_PRODUCT_VERSION:
      return checkpointData.getProductVersion();

    case PROPERTY_NAME_DATA_MODEL:
      return createDataModel();

    case PROPERTY_NAME_INSTANCE_DATA:
      return generateGlobalEntityInstance();

    case PROPERTY_NAME_ATTACHMENTS:
      return generateAttachments();

    default:
      // Reached for a property with no case above, so a new output property added to DESCRIPTOR
      // needs a matching case here.
      throw new RESTInternalServerException(property.getName() + " isn't coded for!");
    }
  }
  
  /**
   * Adds logic for checkpoint inspection. This is done as a HTTP POST operation.
   * 
   * @param request
   *          The REST request.
   * @throws RESTBadRequestException
   *           If not exactly one checkpoint was given, or the checkpoint data is invalid.
   */
  @Override
  protected void dispatchPost(RESTRequest request)
  {
    // A separate audit record for the inspection itself, which carries the payload length and the
    // rulebase id as details.
    Audit audit = new Audit("Inspect checkpoint", "Cannot inspect checkpoint", AuditObjectType.CHECKPOINT, AuditOperation.INSPECT);
    request.setAudit(audit);
    audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));
    List<JSONObject> checkpointObjects = request.getRequestObjects(DESCRIPTOR);
    // A request with zero objects, or with more than one such as a batch of two, is rejected
    // before any decoding.
    if (checkpointObjects.size() != 1)
      throw new RESTBadRequestException("Exactly one checkpoint is required");
    JSONObject obj = checkpointObjects.get(0);
    // The checkpoint property is declared base-64, so the parsed request object holds it as a
    // Base64Value.
    Base64Value value = (Base64Value) obj.get(PROPERTY_NAME_CHECKPOINT);
    ByteBuffer buffer = value.getBase64Value();
    // The byte count is recorded before the buffer is handed to the loader.
    audit.addDetail("length", buffer.remaining());
    try
    {
      // Loading must come before dispatchGet, because every property getter reads this field.
      checkpointData = CheckpointInspector.load(new ByteBufferInputStream(buffer));
      audit.addDetail("rulebaseId", checkpointData.getRulebaseId());
      // Reuses the GET rendering to write the response, so the POST answers with the inspected
      // properties rather than an echo of its input.
      dispatchGet(request);
      audit.setSuccess();
    }
    catch (SessionRestoreException e)
    {
      // A checkpoint that cannot be restored counts as a client error and is reported as a bad
      // request.
      throw new RESTBadRequestException("Invalid checkpoint data");
    }
    catch (Exception e)
    {
      // Anything else, including failures while rendering the properties, is logged and then
      // mapped to a REST exception by the request.
      LOG.error("Error inspecting checkpoint", e);
      throw request.getRESTException(e);
    }
  }
  
  /**
   * @see com.oracle.determinations.web.rest.SingularResource#hideProperty(com.oracle.determinations.web.rest.Property)
   */
  @Override
  protected boolean hideProperty(Property property)
  {
    // Remove the checkpoint response
    return PROPERTY_NAME_CHECKPOINT.equals(property.getName());
  }

  /**
   * Creates a data model from the checkpoint inspection
   * 
   * @return An {@link ObjectContainer} containing the data model.
   */
  private ObjectContainer createDataModel()
  {
    // The global entity metadata is the root of the model, and every other entity is reached from
    // it through child entities.
    EntityMetadata em = checkpointData.getMetadata().getEntById(PROPERTY_VALUE_GLOBAL_ENTITY);
    Map<String, Object> global = createGlobalEntityValue(em);
    return ObjectValue.viewOf(global);
  }
  
  /**
   * Builds the root node, which differs from createContainingRelationshipValue only in the type it
   * writes: global instead of containmentRelationship.
   */
  private static Map<String, Object> createGlobalEntityValue (EntityMetadata entity)
  {
    Map<String, Object> value = new LinkedHashMap<String, Object>();
    value.put(PROPERTY_NAME_INFERRED, entity.isInferred());
    value.put(PROPERTY_NAME_TYPE, PROPERTY_VALUE_GLOBAL_ENTITY);
    // The uploadGroups key is present only when the entity has at least one upload group, so
    // clients must treat it as optional.
    if (!entity.getUploadGroups().isEmpty())
      value.put(PROPERTY_NAME_UPLOAD_GROUPS, groupNamesForUploadGroups(entity.getUploadGroups()));
    
    // Keys in this map come in the order attributes, then child entities, then reference
    // relationships, because a LinkedHashMap keeps insertion order.
    LinkedHashMap<String, Object> childValue = new LinkedHashMap<String, Object>();
    value.put(PROPERTY_NAME_PROPERTIES, ObjectValue.viewOf(childValue));
    populateEntityProperties(entity, childValue);

    return value;
  }

  /**
   * Fills one entity's properties map and recurses through createContainingRelationshipValue, so
   * the result nests as deep as the entity containment tree. Names are used as keys, so a child or
   * relationship that shares a name with an earlier entry overwrites it.
   */
  private static void populateEntityProperties(EntityMetadata entity, Map<String, Object> value)
  {
    for (AttributeMetadata subProperty : entity.getAttributes())
    {
      String subPropertyName = subProperty.getName();
      value.put(subPropertyName, createAttributeValue(subProperty));
    }

    for (EntityMetadata subProperty : entity.getChildEntities())
    {
      // Child entities are keyed by the name of the relationship that contains them, not by the
      // entity name, which matches the keys used in the instance data.
      String subPropertyName = subProperty.getContainingRelationship().getName();
      value.put(subPropertyName, createContainingRelationshipValue(subProperty));
    }

    for (RelationshipMetadata subProperty : entity.getReferenceRelationships())
    {
      String subPropertyName = subProperty.getName();
      value.put(subPropertyName, createReferenceRelationshipValue(subProperty));
    }    
  }

  /**
   * Builds the leaf node for an attribute: its value type, turned into a name by
   * AttributeType.toString, and its text.
   */
  private static Map<String, Object> createAttributeValue(AttributeMetadata attribute)
  {
    LinkedHashMap<String, Object> value = new LinkedHashMap<String, Object>();
    value.put(PROPERTY_NAME_TYPE, AttributeType.toString(attribute.getValueType()));
    value.put(PROPERTY_NAME_TEXT, attribute.getText());
    return value;
  }

  /**
   * Has the same shape as the global node and recurses into the child entity's own attributes,
   * children and references.
   */
  private static Map<String, Object> createContainingRelationshipValue(EntityMetadata entity)
  {
    Map<String, Object> value = new LinkedHashMap<String, Object>();
    value.put(PROPERTY_NAME_INFERRED, entity.isInferred());
    value.put(PROPERTY_NAME_TYPE, PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP);
    if (!entity.getUploadGroups().isEmpty())
      value.put(PROPERTY_NAME_UPLOAD_GROUPS, groupNamesForUploadGroups(entity.getUploadGroups()));
    
    LinkedHashMap<String, Object> childValue = new LinkedHashMap<String, Object>();
    value.put(PROPERTY_NAME_PROPERTIES, ObjectValue.viewOf(childValue));
    populateEntityProperties(entity, childValue);
    return value;
  }

  /**
   * Converts upload group metadata into their ids in iteration order; an empty input gives an
   * empty list, though callers skip that case.
   */
  private static List<String> groupNamesForUploadGroups(Collection<UploadGroupMetadata> groupMeta)
  {
    ArrayList<String> groupNames = new ArrayList<String>(groupMeta.size());
    for (UploadGroupMetadata ug : groupMeta)
      groupNames.add(ug.getUploadGroupId());
    return groupNames;
  }

  /**
   * Reference relationships do not recurse; they only name their target.
   */
  private static Map<String, Object> createReferenceRelationshipValue(RelationshipMetadata relationship)
  {
    LinkedHashMap<String, Object> value = new LinkedHashMap<String, Object>();
    value.put(PROPERTY_NAME_TYPE, PROPERTY_VALUE_REFERENCE_RELATIONSHIP);
    value.put(PROPERTY_NAME_INFERRED, relationship.isInferred());
    // The target is named by its containing relationship, which is the same key its entity's node
    // appears under in its parent's properties.
    value.put(PROPERTY_NAME_REFERENCES, relationship.getTargetEntity().getContainingRelationship().getName());
    // The relationship type's name supplies the cardinality string, which DATA_CARDINALITY limits
    // to the four listed values.
    value.put(PROPERTY_NAME_CARDINALITY, relationship.getRelType().getName());
    return value;
  }
  
  /**
   * Renders the instance tree from the session's global instance, paired with the global entity
   * metadata so that attribute types can be looked up at each level.
   */
  private ObjectContainer generateGlobalEntityInstance()
  {
    InterviewUserData sessionData = checkpointData.getSessionData();
    CheckpointMetadata cm = checkpointData.getMetadata();
    
    // One GMT zone is passed down the whole tree, so every datetime value is written in GMT with
    // no offset in the text.
    TimeZone tz = TimeZone.getTimeZone("GMT");
    
    InterviewEntityInstance iei = sessionData.getGlobalInstance();
    EntityMetadata e = cm.getEntById(PROPERTY_VALUE_GLOBAL_ENTITY);
    
    Map<String, ?> globalValue = generateEntityInstance(iei, e, tz);
    return ObjectValue.viewOf(globalValue);
  }

  private static Map<String, Object> generateEntityInstance(InterviewEntityInstance iei, EntityMetadata entity, TimeZone tz)
  {
    LinkedHashMap<String, Object> entityValue = new LinkedHashMap<String, Object>();
    entityValue.put("@id", iei.getInstanceName());
    
    // Only attributes that have a value in the instance appear, and the metadata supplies the
    // value type that drives their formatting.
    for (Map.Entry<String, Object> kv : iei.getAttributeValues().entrySet())
    {
      String attrName = kv.getKey();
      Object attrVal = kv.getValue();
      AttributeMetadata attrMeta = entity.getAttributeById(attrName);
      
      entityValue.put(attrName, writeAttributeValue(attrVal, attrMeta.getValueType(), tz));
    }
    
    // Reference relationships are copied as given: a list of target strings keyed by relationship
    // id.
    for (Map.Entry<String, List<String>> kv : iei.getRelationshipsById().entrySet())
    {
      String relId = kv.getKey();
      List<String> targets = kv.getValue();
      
      entityValue.put(relId, targets);
    }
    
    // The metadata's child entities drive this loop, so child instances are looked up by entity
    // name but written under the containing relationship name, matching the data model keys.
    for (EntityMetadata childE : entity.getChildEntities())
    {
      String childEntId = childE.getName();
      String containingRelId = childE.getContainingRelationship().getName();
      List<InterviewEntityInstance> childEIs = iei.getChildren(childEntId);
      // When the instance has no list for this child entity the key is left out, while an empty
      // list produces an empty array.
      if (childEIs != null)
      {
        ArrayList<Object> childArr = new ArrayList<Object>();
        entityValue.put(containingRelId, childArr);
        for (InterviewEntityInstance child : childEIs)
        {
          Map<String, Object> childVal = generateEntityInstance(child, childE, tz);
          childArr.add(childVal);
        }
      }
    }
    
    return entityValue;
  }
  
  /**
   * Collects every attachment into one flat list in three passes: each instance's new signature,
   * then each instance's uploads by group, then the checkpoint's own attachment list.
   */
  private Iterable<?> generateAttachments()
  {
    // gather the list of attachments
    List<Map<?, ?>> attachments = new ArrayList<Map<?, ?>>();
    
    InterviewUserData sessionData = checkpointData.getSessionData();
    // Uses getAllInstances rather than a tree walk, so any instance with a signature or an upload
    // contributes entries tagged with its instance name.
    for (InterviewEntityInstance ei : sessionData.getAllInstances())
    {
      if (ei.getNewSignature() != null)
      {
        // Signature entries carry no group name and always set the signature flag to true.
        UploadFile sig = ei.getNewSignature();
        LinkedHashMap<String, Object> uploadVal = new LinkedHashMap<String, Object>();
        attachments.add(uploadVal);
        uploadVal.put(PROPERTY_NAME_FILE_NAME, sig.getFileName());
        uploadVal.put(PROPERTY_NAME_SIGNATURE_FLAG, true);
        // Uses the REST client Base64Value, named in full because the imported Base64Value from
        // the web rest package is the one read from the request.
        uploadVal.put(PROPERTY_NAME_DATA, new com.oracle.determinations.hub.restclient.data.Base64Value(sig.getDataAsBuffer()));
        uploadVal.put(PROPERTY_NAME_INSTANCE_ID, ei.getInstanceName());
      }
      
      // Each file in each upload group becomes its own entry, carrying the group name and a false
      // signature flag.
      for (Map.Entry<String, List<UploadFile>> groups : ei.getAllUploads().entrySet())
      {
        String groupName = groups.getKey();
        for (UploadFile f : groups.getValue())
        {
          LinkedHashMap<String, Object> uploadVal = new LinkedHashMap<String, Object>();
          attachments.add(uploadVal);
          uploadVal.put(PROPERTY_NAME_GROUP_NAME, groupName);
          uploadVal.put(PROPERTY_NAME_FILE_NAME, f.getFileName());
          uploadVal.put(PROPERTY_NAME_SIGNATURE_FLAG, false);
          uploadVal.put(PROPERTY_NAME_DATA, new com.oracle.determinations.hub.restclient.data.Base64Value(f.getDataAsBuffer()));
          uploadVal.put(PROPERTY_NAME_INSTANCE_ID, ei.getInstanceName());
        }
      }
    }
    
    // Checkpoint-level attachments never carry a group name, and each one's signature flag comes
    // from the attachment itself.
    List<InterviewAttachment> attachmentList = checkpointData.getAttachments();
    for (InterviewAttachment ia: attachmentList)
    {
      LinkedHashMap<String, Object> uploadVal = new LinkedHashMap<String, Object>();
      attachments.add(uploadVal);
      // Name, file name, description and owner are each written only when present, so these keys
      // may be missing from an entry.
      if (ia.getName() != null)
        uploadVal.put(PROPERTY_NAME_NAME, ia.getName());
      if (ia.getFileName() != null)
        uploadVal.put(PROPERTY_NAME_FILE_NAME, ia.getFileName());
      if (ia.getDescription() != null)
        uploadVal.put(PROPERTY_NAME_DESCRIPTION, ia.getDescription());
      uploadVal.put(PROPERTY_NAME_SIGNATURE_FLAG, ia.isSignature());
      // Without an owner identifier the entry gets no instanceId and cannot be linked to an
      // instance.
      if (ia.getOwnerInstanceIdentifier()!= null)
        uploadVal.put(PROPERTY_NAME_INSTANCE_ID, ia.getOwnerInstanceIdentifier().getInstanceName());
      uploadVal.put(PROPERTY_NAME_DATA, new com.oracle.determinations.hub.restclient.data.Base64Value(ia.getContentAsBuffer()));
    }
    
    return ObjectValue.viewOf(attachments);
  }

  /**
   * Writes one attribute value. A plain value goes straight to toJSONValue. A temporal value
   * becomes a list of single-key maps, so three periods give [{value: v0}, {d1: v1}, {d2: v2}],
   * where d1 and d2 are tv.getDate(1) and tv.getDate(2) in ISO format.
   */
  private static Object writeAttributeValue(Object value, byte type, TimeZone tz)
  {
    try
    {
      if (value instanceof TemporalValue)
      {
        TemporalValue tv = (TemporalValue) value;
        ArrayList<Map<?, ?>> temporalValues = new ArrayList<Map<?, ?>>();
    
        LinkedHashMap<String, Object> initVal = new LinkedHashMap<String, Object>();
        temporalValues.add(initVal);
        // The first period is keyed by the literal value, and it recurses through
        // writeAttributeValue rather than calling toJSONValue.
        initVal.put("value", writeAttributeValue(tv.getValue(0), type, tz));
        // Periods from index 1 onward are each keyed by their own date from tv.getDate, formatted
        // by the ISO formatter.
        for (int i = 1; i < tv.size(); i++)
        {
          LinkedHashMap<String, Object> tempVal = new LinkedHashMap<String, Object>();
          temporalValues.add(tempVal);
          String dateStr = YearMonthDayFormatter.ISO_FORMATTER.format(tv.getDate(i));
          tempVal.put(dateStr, toJSONValue(tv.getValue(i), type, tz));
        }
        return temporalValues;
      }
      return toJSONValue(value, type, tz);
    }
    catch (Exception ex)
    {
      // Any failure, including the type mismatches thrown by toJSONValue, is rethrown unchecked
      // and surfaces through the general exception handler in dispatchPost.
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Converts one non-temporal value by its attribute type byte, checking the Java class for every
   * type except number and currency.
   */
  private static Object toJSONValue(Object value, byte type, TimeZone tz)
  {
    // Missing and uncertain values are both written as null, so a client cannot tell them apart.
    if (value == null || value == Uncertain.INSTANCE)
      return null;
    
    // The case labels are attribute type byte codes, and any byte not listed falls to the default
    // and fails.
    switch (type)
    {
    case 2: // text
    {
      if (!(value instanceof String))
        throw new IllegalArgumentException("expected String value");
      return value;
    }
    case 1: // boolean
    {
      if (!(value instanceof Boolean))
        throw new IllegalArgumentException("expected Boolean value");
      return value;
    }
    // Number and currency values pass through unchecked, whatever their Java class.
    case 4: // number / currency
    case 8:
    {
      return value;
    }
    case -128: // time of day
    {
      if (!(value instanceof TimeOfDay))
        throw new IllegalArgumentException("expected TimeOfDay value");
      return ((TimeOfDay) value).toString();
    }
    case 16: // date
    {
      if (!(value instanceof YearMonthDay))
        throw new IllegalArgumentException("expected YearMonthDay value");
      return YearMonthDayFormatter.ISO_FORMATTER.format((YearMonthDay) value);
    }
    case 64: // datetime
    {
      if (!(value instanceof Date))
        throw new IllegalArgumentException("expected Date value");
      // The pattern has no zone designator, so the text only reads correctly with the tz passed
      // in, which generateGlobalEntityInstance sets to GMT.
      String format = "yyyy-MM-dd'T'HH:mm:ss";
      return DateTimeFormatter.format(format, tz, Locale.US, (Date) value);
    }
    default:
    {
      // An unknown type byte aborts the whole rendering once writeAttributeValue wraps this
      // exception.
      throw new IllegalArgumentException("unrecognised type: " + type);
    }
    }
  }
}

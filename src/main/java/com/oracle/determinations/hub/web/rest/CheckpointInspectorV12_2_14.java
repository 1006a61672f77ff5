/*
 * Serves a POST-only REST resource that decodes a base-64 checkpoint and returns its rulebase id,
 * product version, a data model, instance data and attachments. The constructor checks that the
 * caller may view checkpoints. dispatchPost then reads the single request object, loads it into
 * the checkpointData field and calls dispatchGet, which asks getPropertyValue for each response
 * property. The data model is built by recursing down the entity metadata from "global". The
 * instance data is built by recursing down the instance tree in step with that same metadata. The
 * attachment list is built by walking every instance and then the checkpoint's own attachments.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.engine.AttributeType;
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
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.Base64Value;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectContainer;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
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
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST resource that accepts a base-64 encoded checkpoint via POST and returns its
 * rulebase id, product version, inferred data model, instance data and attachments.
 */
public final class CheckpointInspectorV12_2_14 extends SingularResource {
	
	private static final Logger LOG = LogManager.getLogger(CheckpointInspectorV12_2_14.class);
	
	/**
	 * Used both as this resource's name in the constructor and as the descriptor name.
	 */
	public static final String CHECKPOINT_INSPECT = "checkpointInspect";

	/**
	 * Only POST gets entries in these maps. This static block must stay above the one that builds
	 * DESCRIPTOR, because static initialisers run in source order and DESCRIPTOR reads these maps.
	 */
	private static final EnumMap<Method, String> SUMMARY_OVERRIDES = new EnumMap<>(Method.class);
	private static final EnumMap<Method, String> DESCRIPTION_OVERRIDES = new EnumMap<>(Method.class);
	private static final EnumMap<Method, String> REQ_BODY_OVERRIDES = new EnumMap<>(Method.class);
	private static final Map<Method, Map<String, String>> RESPONSE_CODES;
	static {
		SUMMARY_OVERRIDES.put(Method.POST, "Inspect a checkpoint");
		DESCRIPTION_OVERRIDES.put(Method.POST, "This operation will inspect a given checkpoint.");
		REQ_BODY_OVERRIDES.put(Method.POST, "The checkpoint to be inspected.");

		// Only POST gets response codes: 200 with its own text, and 400 through addResponseCodes.
		RESPONSE_CODES = ResponseUtils.blankResponsesMethods()
			.addResponseCode(Method.POST, 200, "The checkpoint was successfully inspected.")
			.addResponseCodes(Method.POST, 400).build();
	}

	protected static final SingularResourceDescriptor DESCRIPTOR;

	/**
	 * These names are the JSON keys. The map builders use the constants, but dispatchPost and
	 * generateAttachments use matching string literals, so renaming a key means changing both.
	 */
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
	 * Type values for the global node and for relationship nodes; attribute nodes take their type
	 * from AttributeType.toString instead.
	 */
	private static final String PROPERTY_VALUE_REFERENCE_RELATIONSHIP = "referenceRelationship";
	private static final String PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP = "containmentRelationship";
	private static final String PROPERTY_VALUE_GLOBAL_ENTITY = "global";

	/**
	 * Handles returned by the descriptor. getPropertyValue switches on property names, not on
	 * these handles.
	 */
	static final Property CHECKPOINT_DATA;
	static final Property RULEBASE_ID;
	static final Property PRODUCT_VERSION;
	static final ObjectProperty DATA_MODEL_OBJECT;
	static final Property DATA_TYPE;
	static final Property DATA_INFERRED;
	static final Property DATA_UPLOAD_GROUPS;
	static final ObjectProperty DATA_PROPERTIES;
	static final Property DATA_REFERENCES;
	static final Property DATA_CARDINALITY;
	static final Property DATA_TEXT;

	static final ObjectProperty INSTANCE_DATA_OBJECT;

	static final ObjectArrayProperty ATTACHMENTS_OBJECT_ARRAY;
	static final Property ATTACH_NAME ;
	static final Property GROUP_NAME ;
	static final Property FILE_NAME ;
	static final Property DESCRIPTION ;
	static final Property SIGNATURE;
	static final Property OWNER_INSTANCE_ID;
	static final Property DATA_BASE64;

	static {
		// Only POST is allowed; "id" is passed as the descriptor's id property name.
		DESCRIPTOR = new SingularResourceDescriptor(CHECKPOINT_INSPECT, "checkpoint-inspect",
				"A checkpoint inspection data model", SUMMARY_OVERRIDES, DESCRIPTION_OVERRIDES, REQ_BODY_OVERRIDES,
				"id", EnumSet.of(Method.POST), RESPONSE_CODES);

		// The only input property. hideProperty keeps it out of responses, and the end of this
		// block makes it required on POST.
		CHECKPOINT_DATA = DESCRIPTOR.addBase64Property(PROPERTY_NAME_CHECKPOINT);
		RULEBASE_ID = DESCRIPTOR.addBasicProperty(PROPERTY_NAME_RULEBASE_ID, Property.Type.STRING,
				"The rulebase unique identifier, internal to the rulebase itself.",
				Property.PropertyAttribute.ReadOnly);
		PRODUCT_VERSION = DESCRIPTOR.addBasicProperty(PROPERTY_NAME_PRODUCT_VERSION, Property.Type.STRING,
				"The product version in which this checkpoint was created.",
				Property.PropertyAttribute.ReadOnly);

		DATA_MODEL_OBJECT = DESCRIPTOR.addObjectProperty(PROPERTY_NAME_DATA_MODEL,
				"The data model, inferred from the checkpoint data.",
				Property.PropertyAttribute.ReadOnly);
		DATA_TYPE = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_TYPE, Property.Type.STRING,
				"The object type. The root object will always be of type 'global'.",
				Property.PropertyAttribute.Required,
				Arrays.asList(PROPERTY_VALUE_GLOBAL_ENTITY, PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP,
						PROPERTY_VALUE_REFERENCE_RELATIONSHIP, "boolean", "text", "number", "currency", "date",
						"datetime", "time of day"));
		DATA_INFERRED = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_INFERRED,
				Property.Type.BOOLEAN, "True if an entity or relationship is inferred, otherwise false.");
		DATA_UPLOAD_GROUPS = DATA_MODEL_OBJECT.addBasicArrayProperty(
				PROPERTY_NAME_UPLOAD_GROUPS, Property.Type.STRING, "The names of the upload groups for this entity.");
		// For global and containment nodes this nests child nodes of the same shape, so the model
		// is recursive.
		DATA_PROPERTIES = DATA_MODEL_OBJECT.addObjectProperty(PROPERTY_NAME_PROPERTIES,
				"If the type is 'global' or 'containmentRelationship', the attributes, entities, and relationships "
				+ "contained by this entity.");
		DATA_REFERENCES = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_REFERENCES, Property.Type.STRING,
				"If the type is 'referenceRelationship', the name of the target entity.");
		DATA_CARDINALITY = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_CARDINALITY, Property.Type.STRING,
				"If the type is 'referenceRelationship', the cardinality of the relationship.",
				Arrays.asList("OneToOne", "OneToMany", "ManyToOne", "ManyToMany"));
		DATA_TEXT = DATA_MODEL_OBJECT.addBasicProperty(PROPERTY_NAME_TEXT, Property.Type.STRING,
				"If the type is one of 'boolean', 'text', 'number', 'currency', 'date', "
			  + "'datetime', or 'time of day', the basic text of the attribute.");

		INSTANCE_DATA_OBJECT = DESCRIPTOR.addObjectProperty(PROPERTY_NAME_INSTANCE_DATA,
				"The checkpoint instance data, described by the data model. "
			  + "Each entity instance is identified by the @id property. "
			  + "All other property names will be specified by an item in the data model.",
				Property.PropertyAttribute.ReadOnly);

		ATTACHMENTS_OBJECT_ARRAY = DESCRIPTOR.addObjectArrayProperty(PROPERTY_NAME_ATTACHMENTS,
				"Contains a flat array of all the attachments in the checkpoint.", "attachment",
				"An attachment within a checkpoint.", Property.PropertyAttribute.ReadOnly);
		// Fields of each attachment item. generateAttachments fills plain maps whose keys must
		// match these names.
		ATTACH_NAME = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_NAME, Property.Type.STRING,
				"The name of the attachment.");
		GROUP_NAME = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_GROUP_NAME, Property.Type.STRING,
				"The name of the containing group for the attachment.");
		FILE_NAME = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_FILE_NAME, Property.Type.STRING,
				"The file name of the attachment.");
		DESCRIPTION = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_DESCRIPTION,
				Property.Type.STRING, "The attachment description.");
		SIGNATURE = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_SIGNATURE_FLAG,
				Property.Type.BOOLEAN, "True if this is a signature, otherwise false.");
		OWNER_INSTANCE_ID = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBasicProperty(PROPERTY_NAME_INSTANCE_ID,
				Property.Type.STRING, "The containing entity instance id. References the @id property of the instance data model.");
		DATA_BASE64 = ATTACHMENTS_OBJECT_ARRAY.getObjectProperty().addBase64Property(PROPERTY_NAME_DATA,
				"The attachment as base-64 encoded binary data.");

		// Runs after CHECKPOINT_DATA exists on the descriptor; it marks the checkpoint required
		// only for POST.
		DESCRIPTOR.setRequiredProperty(CHECKPOINT_DATA, Method.POST);
	}

	/**
	 * Null until dispatchPost loads a checkpoint; getPropertyValue and the generators read it, so
	 * they only work after a successful load.
	 */
	private CheckpointInspector checkpointData;

	public CheckpointInspectorV12_2_14(RESTRequest request, Resource parent) {
		super(CHECKPOINT_INSPECT, parent);
		// A permission failure is recorded on this audit, so it is attached to the request before
		// the check runs.
		Audit audit = new Audit("Inspect checkpoint", "Cannot inspect checkpoint",
				AuditObjectType.CHECKPOINT, AuditOperation.INSPECT);
		request.setAudit(audit);

		try {
			PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
			audit.setAuthentication(ctx);

			PermissionService ps = ServiceLocator.getInstance().getPermissionService();
			// The constructor throws unless the caller holds VIEW_CHECKPOINT, so no request can
			// reach dispatchPost without it.
			ps.assertPermission(ctx, SecuredOperation.VIEW_CHECKPOINT);
			audit.setSuccess();
		} catch (HubPermissionException ex) {
			audit.setFail(ex);
			throw request.getRESTException(ex);
		} catch (Exception ex) {
			throw request.getRESTException(ex);
		}
	}

	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
		// No sub-resources
		return null;
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}

	/**
	 * Called during dispatchGet once checkpointData is set. The data model, instance data and
	 * attachments are rebuilt from checkpointData on each call.
	 */
	protected Object getPropertyValue(Property property, RESTRequest request) {
		switch (property.getName()) {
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
			// Reached for any property name not listed above, such as a property added to the
			// descriptor without a case here.
			throw new RESTInternalServerException(property.getName() + " isn't coded for!");
		}
	}

	@Override
	protected void dispatchPost(RESTRequest request) {
		// Replaces the audit set in the constructor with a fresh one for this POST. Only the
		// permission context is recorded here; the permission check itself happened in the
		// constructor.
		Audit audit = new Audit("Inspect checkpoint", "Cannot inspect checkpoint",
				AuditObjectType.CHECKPOINT, AuditOperation.INSPECT);
		request.setAudit(audit);
		audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));

		List<JSONObject> checkpointObjects = request.getRequestObjects(DESCRIPTOR);
		// This check sits outside the try below, so its 400 goes straight to the caller rather
		// than through getRESTException.
		if (checkpointObjects.size() != 1) {
			throw new RESTBadRequestException("Exactly one checkpoint is required");
		}
		JSONObject obj = checkpointObjects.get(0);
		// Looked up by the literal "checkpoint", which must equal PROPERTY_NAME_CHECKPOINT. The
		// cast relies on that property being declared as base-64.
		Base64Value value = (Base64Value) obj.get("checkpoint");
		ByteBuffer buffer = value.getBase64Value();
		// The byte count is taken before load reads the buffer, so it records the full decoded
		// size.
		audit.addDetail("length", buffer.remaining());

		try {
			// checkpointData must be assigned before dispatchGet, because dispatchGet renders the
			// response through getPropertyValue, which reads this field.
			checkpointData = CheckpointInspector.load(new ByteBufferInputStream(buffer));
			audit.addDetail("rulebaseId", checkpointData.getRulebaseId());

			dispatchGet(request);
			audit.setSuccess();
		} catch (SessionRestoreException e) {
			throw new RESTBadRequestException("Invalid checkpoint data");
		} catch (Exception e) {
			LOG.error("Error inspecting checkpoint", e);
			throw request.getRESTException(e);
		}
	}

	protected boolean hideProperty(Property property) {
		// Keeps the input checkpoint out of the response, since it is write-only.
		return PROPERTY_NAME_CHECKPOINT.equals(property.getName());
	}

	private ObjectContainer createDataModel() {

		// The model always starts at the entity with id "global"; child entities are reached
		// through it.
		EntityMetadata em = checkpointData.getMetadata().getEntById("global");
		Map<String, Object> global = createGlobalEntityValue(em);
		return ObjectValue.viewOf(global);
	}

	/**
	 * Produces the same shape as createContainingRelationshipValue except for the type value
	 * "global". Keys are inserted in order: inferred, type, the optional uploadGroups, then
	 * properties.
	 */
	private static Map<String, Object> createGlobalEntityValue(EntityMetadata entity) {
		Map<String, Object> value = new LinkedHashMap<>();
		value.put(PROPERTY_NAME_INFERRED, entity.isInferred());
		value.put(PROPERTY_NAME_TYPE, PROPERTY_VALUE_GLOBAL_ENTITY);
		// uploadGroups is omitted entirely, rather than written as an empty array, when the entity
		// has no upload groups.
		if(!entity.getUploadGroups().isEmpty()) {
			value.put(PROPERTY_NAME_UPLOAD_GROUPS, groupNamesForUploadGroups(entity.getUploadGroups()));
		}

		// The child map is wrapped and stored first, and that same map object is then filled by
		// populateEntityProperties.
		LinkedHashMap<String, Object> childValue = new LinkedHashMap<>();
		value.put(PROPERTY_NAME_PROPERTIES, ObjectValue.viewOf(childValue));

		populateEntityProperties(entity, childValue);

		return value;
	}

	/**
	 * Fills one map with three kinds of entries, in this order: attributes, contained child
	 * entities and reference relationships. They share one key space, so a later entry with the
	 * same name replaces an earlier one. With a LinkedHashMap the replaced key keeps its first
	 * position; for example, an attribute "x" followed by a reference relationship "x" leaves a
	 * single relationship node in the attribute's slot.
	 */
	private static void populateEntityProperties(EntityMetadata entity,
			Map<String, Object> value) {

		for (AttributeMetadata subProperty : entity.getAttributes()) {
			String subPropertyName = subProperty.getName();
			value.put(subPropertyName, createAttributeValue(subProperty));
		}

		for (EntityMetadata subProperty : entity.getChildEntities()) {
			// A child entity is keyed by the name of its containing relationship, not by its own
			// entity name. This is the name that reference relationships point to through
			// "references".
			String subPropertyName = subProperty.getContainingRelationship().getName();
			value.put(subPropertyName, createContainingRelationshipValue(subProperty));

		}

		for (RelationshipMetadata subProperty : entity.getReferenceRelationships()) {
			String subPropertyName = subProperty.getName();
			value.put(subPropertyName, createReferenceRelationshipValue(subProperty));
		}
	}

	/**
	 * Attribute nodes carry only type and text; inferred and properties are never set for them.
	 */
	private static Map<String, Object> createAttributeValue(AttributeMetadata attribute) {
		LinkedHashMap<String, Object> value = new LinkedHashMap<>();
		value.put(PROPERTY_NAME_TYPE, AttributeType.toString(attribute.getValueType()));
		value.put(PROPERTY_NAME_TEXT, attribute.getText());
		return value;
	}

	/**
	 * Recurses through populateEntityProperties, so each nested child entity becomes a
	 * containmentRelationship node with its own properties map.
	 */
	private static Map<String, Object> createContainingRelationshipValue(EntityMetadata entity) {
		Map<String, Object> value = new LinkedHashMap<>();
		value.put(PROPERTY_NAME_INFERRED, entity.isInferred());
		value.put(PROPERTY_NAME_TYPE, PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP);
		if(!entity.getUploadGroups().isEmpty()) {
			value.put(PROPERTY_NAME_UPLOAD_GROUPS, groupNamesForUploadGroups(entity.getUploadGroups()));
		}

		LinkedHashMap<String, Object> childValue = new LinkedHashMap<>();
		value.put(PROPERTY_NAME_PROPERTIES, ObjectValue.viewOf(childValue));

		populateEntityProperties(entity, childValue);

		return value;
	}

	/**
	 * Collects upload group ids in the collection's iteration order; the list is presized to the
	 * group count.
	 */
	private static List<String> groupNamesForUploadGroups(Collection<UploadGroupMetadata> groupMeta) {
		ArrayList<String> groupNames = new ArrayList<>(groupMeta.size());
		for (UploadGroupMetadata ug : groupMeta) {
			groupNames.add(ug.getUploadGroupId());
		}
		return groupNames;
	}


	private static Map<String, Object> createReferenceRelationshipValue(RelationshipMetadata relationship) {
		LinkedHashMap<String, Object> value = new LinkedHashMap<>();
		value.put(PROPERTY_NAME_TYPE, PROPERTY_VALUE_REFERENCE_RELATIONSHIP);
		value.put(PROPERTY_NAME_INFERRED, relationship.isInferred());

		// The target entity is named through its containing relationship. This matches the key
		// under which createContainingRelationshipValue places that entity in the model.
		value.put(PROPERTY_NAME_REFERENCES, relationship.getTargetEntity().getContainingRelationship().getName());
		value.put(PROPERTY_NAME_CARDINALITY, relationship.getRelType().getName());

		return value;
	}

	private ObjectContainer generateGlobalEntityInstance() {
		InterviewUserData sessionData = checkpointData.getSessionData();
		CheckpointMetadata cm = checkpointData.getMetadata();
		// Every date-time value in the instance data is rendered in GMT, whatever the server's
		// default time zone.
		TimeZone tz = TimeZone.getTimeZone("GMT");

		InterviewEntityInstance iei = sessionData.getGlobalInstance();
		EntityMetadata e = cm.getEntById("global");

		Map<String, ?> globalValue = generateEntityInstance(iei, e, tz);

		return ObjectValue.viewOf(globalValue);
	}

	private static Map<String, Object> generateEntityInstance(InterviewEntityInstance iei, EntityMetadata entity, TimeZone tz) {
		LinkedHashMap<String, Object> entityValue = new LinkedHashMap<>();
		entityValue.put("@id", iei.getInstanceName());

		for(Map.Entry<String, Object> kv : iei.getAttributeValues().entrySet()) {
			String attrName = kv.getKey();
			Object attrVal = kv.getValue();
			// Each stored attribute id is resolved against this entity's metadata to get its value
			// type for formatting.
			AttributeMetadata attrMeta = entity.getAttributeById(attrName);

			entityValue.put(attrName, writeAttributeValue(attrVal, attrMeta.getValueType(), tz));
		}

		// Relationship targets are passed through as the instance's list of target names, without
		// any lookup.
		for(Map.Entry<String, List<String>> kv : iei.getRelationshipsById().entrySet()) {
			String relId = kv.getKey();
			List<String> targets = kv.getValue();

			entityValue.put(relId, targets);
		}

		for(EntityMetadata childE : entity.getChildEntities()) {
			String childEntId = childE.getName();
			String containingRelId = childE.getContainingRelationship().getName();

			// Children are looked up by entity name but stored under the containing relationship
			// name, which matches the data model key. A null list omits the key, while an empty
			// list yields an empty array.
			List<InterviewEntityInstance> childEIs = iei.getChildren(childEntId);
			if(childEIs != null) {
				ArrayList<Object> childArr = new ArrayList<>();
				entityValue.put(containingRelId, childArr);

				for(InterviewEntityInstance child : childEIs) {
					Map<String, Object> childVal = generateEntityInstance(child, childE, tz);
					childArr.add(childVal);
				}
			}
		}

		return entityValue;
	}

	/**
	 * Builds a single flat list from three sources in order: each instance's new signature, each
	 * instance's uploads group by group, then the checkpoint-level attachments. Each map is added
	 * to the list before it is filled.
	 */
	private Iterable<?> generateAttachments() {
		List<Map<?,?>> attachments = new ArrayList<Map<?, ?>>();
		InterviewUserData sessionData = checkpointData.getSessionData();

		for(InterviewEntityInstance ei : sessionData.getAllInstances()) {

			// Signature entries have no groupName key and always have signatureFlag true.
			if(ei.getNewSignature() != null) {
				UploadFile sig = ei.getNewSignature();

				LinkedHashMap<String, Object> uploadVal = new LinkedHashMap<>();
				attachments.add(uploadVal);

				uploadVal.put("fileName", sig.getFileName());
				uploadVal.put("signatureFlag", true);
				// Fully qualified because this Base64Value shares its simple name with the
				// imported com.oracle.determinations.web.rest.Base64Value.
				uploadVal.put("data",
						new com.oracle.determinations.web.restclient.data.Base64Value(sig.getDataAsBuffer()));

				uploadVal.put("instanceId", ei.getInstanceName());
			}

			// One entry is written per file, each carrying its group name and owning instance,
			// with signatureFlag false.
			for(Map.Entry<String, List<UploadFile>> groups : ei.getAllUploads().entrySet()) {
				String groupName = groups.getKey();

				for(UploadFile f : groups.getValue()) {
					LinkedHashMap<String, Object> uploadVal = new LinkedHashMap<>();
					attachments.add(uploadVal);

					uploadVal.put("groupName", groupName);
					uploadVal.put("fileName", f.getFileName());
					uploadVal.put("signatureFlag", false);
					uploadVal.put("data",
							new com.oracle.determinations.web.restclient.data.Base64Value(f.getDataAsBuffer()));

					uploadVal.put("instanceId", ei.getInstanceName());
				}
			}
		}

		// Checkpoint-level attachments write name, fileName, description and instanceId only when
		// present. signatureFlag and data are always written.
		List<InterviewAttachment> attachmentList = checkpointData.getAttachments();
		for(InterviewAttachment ia : attachmentList) {
			LinkedHashMap<String, Object> uploadVal = new LinkedHashMap<>();
			attachments.add(uploadVal);

			if(ia.getName() != null) {
				uploadVal.put("name", ia.getName());
			}
			if(ia.getFileName() != null) {
				uploadVal.put("fileName", ia.getFileName());
			}
			if(ia.getDescription() != null) {
				uploadVal.put("description", ia.getDescription());
			}
			uploadVal.put("signatureFlag", ia.isSignature());

			if(ia.getOwnerInstanceIdentifier() != null) {
				uploadVal.put("instanceId", ia.getOwnerInstanceIdentifier().getInstanceName());
			}

			uploadVal.put("data",
					new com.oracle.determinations.web.restclient.data.Base64Value(ia.getContentAsBuffer()));
		}

		return ObjectValue.viewOf(attachments);
	}


	/**
	 * Temporal values become a list of one-key maps. The first map is keyed "value" and holds the
	 * value before any change date. Each later map is keyed by the ISO date of change i. For
	 * example, a TemporalValue of size 3 gives three maps: {"value": v0}, {d1: v1} and {d2: v2}. A
	 * non-temporal value is converted directly.
	 */
	private static Object writeAttributeValue(Object value, byte type, TimeZone tz) {
		try {
			if(value instanceof TemporalValue) {
				TemporalValue tv = (TemporalValue) value;
				ArrayList<Map<?, ?>> temporalValues = new ArrayList<Map<?,?>>();

				LinkedHashMap<String, Object> initVal = new LinkedHashMap<>();
				temporalValues.add(initVal);
				// Index 0 has no change date, so it is written under "value". It is passed back
				// through writeAttributeValue, while later entries go straight to toJSONValue.
				initVal.put("value", writeAttributeValue(tv.getValue(0), type, tz));

				for(int i = 1; i < tv.size(); i++) {
					//Create an object for each date
					LinkedHashMap<String, Object> tempVal = new LinkedHashMap<>();
					temporalValues.add(tempVal);

					String dateStr = YearMonthDayFormatter.ISO_FORMATTER.format(tv.getDate(i));
					tempVal.put(dateStr, toJSONValue(tv.getValue(i), type, tz));
				}

				return temporalValues;

			} else {
				return toJSONValue(value, type, tz);
			}
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Converts a single attribute value to its JSON form according to the attribute
	 * type code. Null and uncertain values become null.
	 */
	private static Object toJSONValue(Object value, byte type, TimeZone tz) {
		if(value == null || value == Uncertain.INSTANCE) {
			return null;
		}

		switch(type) {
		case AttributeType.BOOLEAN:
			if(!(value instanceof Boolean)) {
				throw new IllegalArgumentException("expected Boolean value");
			}
			return value;
		case AttributeType.TEXT:
			if(!(value instanceof String)) {
				throw new IllegalArgumentException("expected String value");
			}
			return value;
		case AttributeType.NUMBER:
		// Number and currency values are returned unchanged, with no type check.
		case AttributeType.CURRENCY:
			return value;
		case AttributeType.DATETIME:
			if(!(value instanceof Date)) {
				throw new IllegalArgumentException("expected Date value");
			}
			// The pattern has no zone suffix. The time is in tz, which is GMT for instance data,
			// and Locale.US fixes the digits. For example, 13:05:09 GMT ends in "T13:05:09".
			String format = "yyyy-MM-dd'T'HH:mm:ss";
			return DateTimeFormatter.format(format, tz, Locale.US, (Date) value);
		case AttributeType.TIME_OF_DAY:
			if(!(value instanceof TimeOfDay)) {
				throw new IllegalArgumentException("expected TimeOfDay value");
			}
			// The string form comes from TimeOfDay.toString, so any change to that method changes
			// the JSON output.
			return value.toString();
		case AttributeType.DATE:
			if(!(value instanceof YearMonthDay)) {
				throw new IllegalArgumentException("expected YearMonthDay value");
			}
			return YearMonthDayFormatter.ISO_FORMATTER.format(((YearMonthDay) value));
		default:
			// Any type code outside the six handled cases fails here; writeAttributeValue then
			// wraps the exception.
			throw new IllegalArgumentException("unrecognised type: " + type );
		}
	}
}

/*
 * String names used in the connector's XML mapping file, with a few fixed values, grouped by blank
 * lines into related sets. The class has no methods or state, and every member is a public static
 * final String. Each one is therefore a compile-time constant that Java copies into any class that
 * uses it, so changing a value also means recompiling those classes.
 */
package com.oracle.determinations.web.rightnow.mapping;

/**
 * XML constants for the mapping file.
 * 
 *
 */
public class XmlMappingConstants {
	
	public static final String OPA_CONNECTOR_MAPPING = "opa-connector-mapping";
	public static final String DATA_SOURCE_NAME = "data-source-name";
	/**
	 * The constant's name says type, but the text it supplies is "endpoint-type", and any lookup
	 * made through this constant matches only that exact text.
	 */
	public static final String DATA_SOURCE_TYPE = "endpoint-type";
	/**
	 * This value and the allowed-user values below are capitalized words, unlike the hyphenated
	 * lower-case names around them.
	 */
	public static final String RIGHTNOW_DATA_SOURCE_TYPE = "RightNow";
	public static final String SUPPORTS_CONTACT_CHECKPOINTS = "supports-contact-checkpoints";
	public static final String SUPPORTS_AGENT_CHECKPOINTS = "supports-agent-checkpoints";
	public static final String DELETE_CHECKPOINT_AFTER_SUBMIT = "delete-checkpoint-after-submit"; 
	
	public static final String ALLOWED_USER_TYPES = "allowed-user-types";
	public static final String ALLOWED_USER = "user";
	/**
	 * The text "type" is also held by TYPE and FLATTENED_TYPE, so all three name the same thing;
	 * changing only one of them makes it differ from the others.
	 */
	public static final String ALLOWED_TYPE = "type";
	public static final String ALLOWED_USER_ANONYMOUS = "Anonymous";
	public static final String ALLOWED_USER_CONTACT = "Contact";
	public static final String ALLOWED_USER_ACCOUNT = "Account";
	public static final String ALLOWED_USER_MOBILE = "Mobile";

	public static final String CONNECTION_PROPERTY_MAPPINGS = "connection-property-mappings";
	public static final String PROPERTY_MAPPINGS = "property-mappings";
	public static final String PROPERTY_NAME = "property-name";
	/**
	 * This is a capitalized word like the allowed-user values, not a hyphenated name like
	 * PROPERTY_NAME above.
	 */
	public static final String PROP_NAME_USER_TYPE = "UserType";
	
	public static final String ADAPTER_MAPPINGS = "adapter-mappings";
	public static final String MAPPING_CONTEXT = "mapping-context";
	public static final String ADAPTER_MAPPING = "adapter-mapping";
	public static final String CONTEXT_TABLE_TGT = "context-table-target";
	/**
	 * The constant name drops the "list-" prefix that its value carries, so searches for the text
	 * must use "list-entity-mappings".
	 */
	public static final String ENTITY_MAPPINGS = "list-entity-mappings";
	public static final String RELATIONSHIP_TO_IDENTITY = "relationship-to-identity";



	public static final String ENTITY_MAPPING = "entity-mapping";
	public static final String OPM_ID = "opm-id";
	public static final String HUB_ID = "hub-id";
	public static final String LIST_ATTRIBUTE_MAPPINGS = "list-attribute-mappings";
	public static final String ATTRIBUTE_MAPPING = "attribute-mapping";
	public static final String LIST_RELATIONSHIP_MAPPINGS = "list-relationship-mappings";
	public static final String ELEM_RELATIONSHIP_MAPPING = "relationship-mapping";
	public static final String ELEM_FILE_ATTACHMENT = "file-attachment";
	
	public static final String AUDIT_MAPPINGS = "audit-mappings";
	public static final String ATTR = "attr";
	public static final String ENT = "ent";
	
	public static final String OPA_HUB_DATA_MODEL = "opa-hub-data-model";
	/**
	 * Several sets pair a plural container name with the singular name of its child, such as
	 * hub-tables and hub-table or hub-relationships and hub-relationship.
	 */
	public static final String HUB_TABLES = "hub-tables";
	public static final String HUB_TABLE = "hub-table";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	/**
	 * These three short names are generic, so the same text may stand for different items in
	 * different parts of the document.
	 */
	public static final String ID = "id";

	public static final String IS_VIRTUAL = "is-virtual";
    public static final String IS_CUSTOM = "is-custom";
	public static final String IS_REQUIRED = "is-required";
	public static final String CAN_BE_INPUT = "can-be-input";
	public static final String CAN_BE_OUTPUT = "can-be-output";
	public static final String ON_CREATE_ONLY = "on-create-only";
	public static final String TYPENAME = "type-name";
	public static final String NAMESPACE = "name-space";

	public static final String HUB_PRIMARY_KEYS = "hub-primary-keys"; 
	public static final String HUB_FIELD = "hub-field";
	/**
	 * The plural and singular enumeration names differ only by the trailing "s", so they are easy
	 * to swap by mistake.
	 */
	public static final String HUB_FIELD_ENUMERATIONS = "hub-field-enumerations";
	public static final String HUB_FIELD_ENUMERATION = "hub-field-enumeration";
	public static final String IS_PRIMARY_KEY = "is-primary-key";
	public static final String TYPE = "type";
	
	public static final String HUB_LIST_FIELDS = "hub-list-fields";

	public static final String HUB_FIELDS = "hub-fields";
	public static final String HUB_ATTACHMENTS_LINKS = "hub-attachments-links";
	public static final String HUB_ATTACHMENTS_LINK = "hub-attachments-link";
	public static final String HUB_RELATIONSHIPS = "hub-relationships";
	public static final String HUB_RELATIONSHIP = "hub-relationship";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";
	public static final String SOURCE_KEY = "source-key";
	public static final String TARGET_KEY = "target-key";
	public static final String ARITY_TYPE = "arity-type";

	public static final String IS_DIRECT = "is-direct";
	
	public static final String POPULATE_AFTER_SUBMIT = "populate-after-submit";

	public static final String OPTIONAL = "optional";
	
	/**
	 * "flattened" and "is-flattened" are distinct strings and match different names.
	 */
	public static final String FLATTENED = "flattened";
	public static final String IS_FLATTENED = "is-flattened"; // flag used on hub field

	
	public static final String FLATTENED_OBJ = "obj";
	public static final String FLATTENED_RELN = "reln";
	public static final String FLATTENED_TYPE = "type";
	public static final String FLATTENED_VALUE_FIELD = "value-field";
	/**
	 * This repeats the text of VALUE, just as FLATTENED_TYPE repeats TYPE, so the flattened set
	 * shares two of its names with the general ones.
	 */
	public static final String FLATTENED_VALUE = "value";

}

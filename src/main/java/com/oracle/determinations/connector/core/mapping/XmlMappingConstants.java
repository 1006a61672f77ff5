package com.oracle.determinations.connector.core.mapping;

/**
 * Names used in the connector mapping and hub data model XML, plus fixed values some of those
 * elements hold. Editing a string changes which name in the XML the code matches.
 */
public class XmlMappingConstants {
	/**
	 * The four allowed values of the endpoint-type element; this first constant's value is
	 * RightNow.
	 */
	public final static String DATA_SOURCE_TYPE_SC = "RightNow";
	public final static String DATA_SOURCE_TYPE_WEB_SERVICE = "WebService";
	public final static String DATA_SOURCE_TYPE_METADATA_ONLY = "MetadataOnlyService";
	public final static String DATA_SOURCE_TYPE_EXCEL = "Excel";
	
	/**
	 * Top level element for mapping file
	 */
	public final static String OPA_CONNECTOR_MAPPING= "opa-connector-mapping";
	/**
	 * The data source name associated with this mapping file
	 */
	public final static String DATA_SOURCE_NAME= "data-source-name";
	/**
	 * One of RightNow, WebService, MetadataOnlyService, Excel
	 */
	public final static String DATA_SOURCE_TYPE= "endpoint-type";
	/**
	 * True/ False.  True = allow checkpoints with this configuration.
	 */
	public final static String SUPPORTS_CONTACT_CHECKPOINTS= "supports-contact-checkpoints";
	/**
	 * True/ False.  True = allow checkpoints with this configuration.
	 */
	public final static String SUPPORTS_AGENT_CHECKPOINTS= "supports-agent-checkpoints";
	/**
	 * True/ False.
	 * Tells if the checkpoint may be deleted once the interview has been submitted.
	 */
	public final static String DELETE_CHECKPOINT_AFTER_SUBMIT= "delete-checkpoint-after-submit";
	/**
	 * List of allowed user types.
	 */
	public final static String ALLOWED_USER_TYPES= "allowed-user-types";
	/**
	 * The allowed user
	 *    Anonymous
	 *    Contact
	 *    Account
	 *    Mobile
	 */
	public final static String ALLOWED_USER= "user";
	/**
	 * Same string as TYPE and FLATTENED_TYPE, so a lookup with any of the three matches the same
	 * name.
	 */
	public final static String ALLOWED_TYPE= "type";
	/**
	 * Identifies the Anonymous User type.
	 */
	public final static String ALLOWED_USER_ANONYMOUS= "Anonymous";
	/**
	 * Further values of the user element, alongside Anonymous.
	 */
	public final static String ALLOWED_USER_CONTACT= "Contact";
	public final static String ALLOWED_USER_ACCOUNT= "Account";
	public final static String ALLOWED_USER_MOBILE= "Mobile";
	/**
	 * Mappings of properties that should be passed to the connection module
	 */
	public final static String CONNECTION_PROPERTY_MAPPINGS= "connection-property-mappings";
	/**
	 * PropertyMapping
	 * 		<property-mappings>
	 *			<property-mapping>
	 *				<opm-id>9092</opm-id>
	 *				<property-name>UserType</property-name>
	 *			</property-mapping>
	 *		</property-mappings> 
	 */
	public final static String PROPERTY_MAPPINGS= "property-mappings";
	/**
	 * Pairs with OPM_ID inside each property-mapping, as in the example above.
	 */
	public final static String PROPERTY_NAME= "property-name";
	/**
	 * Property mapping names
	 */
	public final static String PROP_NAME_USER_TYPE= "UserType";
	
	/**
	 * Property id from the opm metadata
	 */
	public final static String OPM_ID= "opm-id";
	/**
	 * OPM Audit Information Mappings
	 */
	public final static String AUDIT_MAPPINGS= "audit-mappings";
	/**
	 * Values for audit mappings related to attributes or entities
	 *    attr: References an attribute
	 *    ent: References an entity
	 */
	public final static String ATTR= "attr";
	/**
	 * Audit mapping value for an entity; ATTR is the attribute counterpart.
	 */
	public final static String ENT= "ent";
	
	/**
	 * The definition(metadata) of the hub data.
	 */
	public final static String OPA_HUB_DATA_MODEL = "opa-hub-data-model";
	public final static String HUB_TABLES = "hub-tables"; //One root element
	public final static String HUB_TABLE = "hub-table"; //Zero or more root table elements
	
	public final static String NAME = "name";
	public final static String ID = "id";
	public final static String IS_ROOT_MAPPABLE = "is-root-mappable";
	public final static String IS_CUSTOM = "is-custom";
	public final static String IS_REQUIRED = "is-required";
	public final static String CAN_BE_INPUT = "can-be-input";
	public final static String CAN_BE_OUTPUT = "can-be-output";
	public final static String ON_CREATE_ONLY = "on-create-only";
	public final static String TYPENAME = "type-name";
	public final static String NAMESPACE = "name-space";
	
	public final static String HUB_PRIMARY_KEYS = "hub-primary-keys";
	public final static String HUB_FIELD = "hub-field";
	public final static String IS_PRIMARY_KEY = "is-primary-key";

	/**
	 * Shares the string "type" with ALLOWED_TYPE and FLATTENED_TYPE; changing this value leaves
	 * the other two unchanged.
	 */
	public final static String TYPE = "type";

	public final static String HUB_LIST_FIELDS = "hub-list-fields"; //Applies to Lists only

	public final static String HUB_FIELDS = "hub-fields"; //Applies to Tables (at any level)
	public final static String HUB_ATTACHMENTS_LINKS = "hub-attachments-links"; //Applies to Tables (and all child tables)
	public final static String HUB_RELATIONSHIPS = "hub-relationships"; //Applies to Tables (and all child tables)
	
	/**
	 * The hub-relationship element contains the source and target data structure
	 */
	public final static String HUB_RELATIONSHIP = "hub-relationship";
	public final static String SOURCE = "source";
	public final static String TARGET = "target";
	public final static String SOURCE_KEY = "source-key";
	public final static String TARGET_KEY = "target-key";
	
	/**
	 * Link flattened Data Source
	 */
	public final static String IS_DIRECT = "is-direct";
	public final static String FLATTENED = "flattened";
	public final static String IS_FLATTENED = "is-flattened"; //Applies to Tables (at any level)
	public final static String FLATTENED_OBJ = "obj";
	public final static String FLATTENED_RELN = "reln";
	public final static String FLATTENED_TYPE = "type";
	public final static String FLATTENED_VALUE_FIELD = "value-field";
	public final static String FLATTENED_VALUE = "value";

	/**
	 * Interview Controller Information
	 */
	public final static String SUPPORTS_CHECKPOINTS = "supports-checkpoints";  //Applies to ROOT Table only
	public final static String OUTPUT_SENARIO = "output-scenario"; //Applies to ROOT Table only
	/**
	 * Input / output direction values
	 */
	public final static String INPUT = "Input";
	/**
	 * INPUT and OUTPUT are capitalised values, unlike the lower-case hyphenated element names in
	 * this class.
	 */
	public final static String OUTPUT = "Output";
	/**
	 * Elements and values of the service-cloud connector mapping (adapter mappings, entity, attribute
	 * and relationship mappings, file attachments and hub field enumerations).
	 */
	public final static String RIGHTNOW_DATA_SOURCE_TYPE = "RightNow";
	public final static String ADAPTER_MAPPINGS = "adapter-mappings";
	public final static String MAPPING_CONTEXT = "mapping-context";
	public final static String ADAPTER_MAPPING = "adapter-mapping";
	public final static String CONTEXT_TABLE_TGT = "context-table-target";
	public final static String ENTITY_MAPPINGS = "list-entity-mappings";
	public final static String RELATIONSHIP_TO_IDENTITY = "relationship-to-identity";
	public final static String ENTITY_MAPPING = "entity-mapping";
	public final static String HUB_ID = "hub-id";
	public final static String LIST_ATTRIBUTE_MAPPINGS = "list-attribute-mappings";
	public final static String ATTRIBUTE_MAPPING = "attribute-mapping";
	public final static String LIST_RELATIONSHIP_MAPPINGS = "list-relationship-mappings";
	public final static String ELEM_RELATIONSHIP_MAPPING = "relationship-mapping";
	public final static String ELEM_FILE_ATTACHMENT = "file-attachment";
	public final static String VALUE = "value";
	public final static String IS_VIRTUAL = "is-virtual";
	public final static String HUB_FIELD_ENUMERATIONS = "hub-field-enumerations";
	public final static String HUB_FIELD_ENUMERATION = "hub-field-enumeration";
	public final static String HUB_ATTACHMENTS_LINK = "hub-attachments-link";
	public final static String ARITY_TYPE = "arity-type";
	public final static String POPULATE_AFTER_SUBMIT = "populate-after-submit";
	public final static String OPTIONAL = "optional";
}

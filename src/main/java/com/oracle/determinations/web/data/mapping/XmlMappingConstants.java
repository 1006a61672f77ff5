/*
 * Holds, as public string constants, the element and attribute names of an XML connector mapping
 * document, plus two fixed data source type values.
 */
package com.oracle.determinations.web.data.mapping;

public class XmlMappingConstants
{
  public static final String OPA_CONNECTOR_MAPPING = "opa-connector-mapping";
  public static final String DATA_SOURCE_NAME = "data-source-name";
  public static final String SUPPORTS_CHECKPOINTS = "supports-checkpoints";
  public static final String OUTPUT_SENARIO = "output-scenario";
  /**
   * The value is endpoint-type, not data-source-type.
   */
  public static final String DATA_SOURCE_TYPE = "endpoint-type";
  
  public static final String MAPPINGS = "mappings";
  public static final String MAPPING = "mapping";
  public static final String AUDIT_MAPPINGS = "audit-mappings";
  public static final String ATTR = "attr";
  public static final String ENT = "ent";
  
  public static final String MAPPING_CONTEXT = "mapping-context";
  /**
   * Unlike the other names, these two are capitalised single words.
   */
  public static final String INPUT = "Input";
  public static final String OUTPUT = "Output";
  public static final String ENTITY_MAPPINGS = "entity-mappings";
  public static final String ENTITY_MAPPING = "entity-mapping";
  public static final String OPM_ID = "opm-id";
  public static final String HUB_ID = "hub-id";
  
  public static final String ATTRIBUTE_MAPPINGS = "attribute-mappings";
  public static final String ATTRIBUTE_MAPPING = "attribute-mapping";
  /**
   * Lists and their entries pair plural with singular, as mappings/mapping and
   * entity-mappings/entity-mapping do.
   */
  public static final String LIST_RELATIONSHIP_MAPPINGS = "relationship-mappings";
  public static final String ELEM_RELATIONSHIP_MAPPING = "relationship-mapping";
  

  public static final String ID = "id";
  public static final String POPULATE_AFTER_SUBMIT = "populate-after-submit";
  
  /**
   * These two are values, not names.
   */
  public static final String DATA_SOURCE_TYPE_WEB_SERVICE = "WebService";
  public static final String DATA_SOURCE_TYPE_METADATA_ONLY = "MetadataOnlyService";
  /**
   * Relationship targets reuse the hub/opm id pairing of HUB_ID and OPM_ID.
   */
  public static final String REL_TARGET_HUB_ID = "target-hub-id";
  public static final String REL_TARGET_OPM_ID = "target-opm-id";
}

/*
 * Builds a DataSet from a configuration whose XML mapping section is read through an XMLWalker:
 * rulebases come from the RULEBASE option, and metadata is built from entity mappings checked
 * against the first rulebase. A data source is then built from that metadata. parseMappingInfo
 * walks the children of <mappings> and hands each <mapping> to parseEntityMapping and each
 * <boolean-format> to parseValueFormatter; parseEntityMapping in turn hands <attribute> and
 * <relationship> children to their parsers. Each loop calls walker.leaveElement after a child is
 * parsed, so the walker's position is the state all these static methods share, and every parser
 * reads attributes of the element just entered.
 */
package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.config.Option;
import com.oracle.determinations.batch.dataset.datasource.DataSource;
import com.oracle.determinations.batch.dataset.mapping.AttributeMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.dataset.mapping.RelationshipMapping;
import com.oracle.determinations.batch.dataset.parser.ConfigurableBooleanValueFormatter;
import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.batch.exceptions.MetaDataException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Turns the XML mapping section into an EntityMappingSet, then into MetaData and a DataSet; all
 * work happens in initialiseDataSet, not at construction.
 */
public class XMLMappingDataSetParser implements DataSetParser {

    private static final Logger log = Logger.getLogger(XMLMappingDataSetParser.class);


    /**
     * Element names matched against walker.enterElement results; the "attribute" name is compared
     * case-insensitively, the others exactly.
     */
    private static final String ELEMENT_NAME_MAPPINGS       = "mappings";
    private static final String ELEMENT_NAME_MAPPING        = "mapping";
    private static final String ELEMENT_NAME_ATTRIBUTE      = "attribute";
    private static final String ELEMENT_NAME_RELATIONSHIP   = "relationship";
    private static final String ELEMENT_NAME_BOOLEAN_FORMAT = "boolean-format";

    //Attributes for ENTITY mapping
    private static final String ATTRIBUTE_NAME_ENTITY            = "entity";
    private static final String ATTRIBUTE_NAME_TABLE             = "table";
    private static final String ATTRIBUTE_NAME_OUTPUT_TABLE      = "output-table";
    private static final String ATTRIBUTE_NAME_PRIMARY_KEY       = "primary-key";
    private static final String ATTRIBUTE_NAME_PRIMARY_KEY_TYPE  = "primary-key-type";
    private static final String ATTRIBUTE_NAME_PRIMARY_KEY_AUTO  = "primary-key-auto";
    private static final String ATTRIBUTE_NAME_TRUE_VALUE        = "true-value";
    private static final String ATTRIBUTE_NAME_FALSE_VALUE       = "false-value";

    //Attributes for the RELATIONSHIP mapping
    private static final String RELATIONSHIP_NAME                   = "name";
    private static final String RELATIONSHIP_ENTITY_SOURCE          = "source-entity";
    private static final String RELATIONSHIP_FOREIGN_KEY_COLUMN_NAME = "foreign-key";
    private static final String RELATIONSHIP_MANY_TO_MANY_SOURCE    = "rel-source";
    private static final String RELATIONSHIP_SOURCE_KEY             = "source-key";
    private static final String RELATIONSHIP_TARGET_KEY             = "target-key";

    /**
     * Collaborators kept by the constructor and read only by initialiseDataSet; the walker is
     * stateful, so parsing starts from wherever it is positioned at that call.
     */
    private DeterminationsBatchConfiguration configuration;
    private WorkingDirectory workingDirectory;
    private XMLWalker xmlWalker = null;
    
 

    /**
     * Only stores its arguments; no XML is read and nothing is validated until initialiseDataSet
     * runs.
     */
    public XMLMappingDataSetParser(XMLWalker xmlWalker,DeterminationsBatchConfiguration configuration,WorkingDirectory workingDirectory) throws ConfigurationException {
        log.debug("Creating non-zero configuration parser");
        this.xmlWalker                  = xmlWalker;
        this.configuration              = configuration;
        this.workingDirectory           = workingDirectory;
    }

  
    /**
     * Order matters: metadata needs a rulebase and the data source needs the metadata, so
     * rulebases, metadata and data source are built in that sequence. Any exception, including a
     * ConfigurationException from the parsers, is wrapped in a new ConfigurationException whose
     * message is prefixed with "Could not parse configuration file: ".
     */
    public DataSet initialiseDataSet() {
        try {
            //Build the rulebases and metadata from the configuration info
            ArrayList<Rulebase> rulebases = BaseDataSetParser.buildRulebases((Collection<String>)configuration.getCollectionValue(Option.RULEBASE));
            // Only the first rulebase is used for mapping validation and metadata; an empty
            // rulebase list makes next() throw NoSuchElementException, which the catch below turns
            // into a ConfigurationException.
            MetaData metaData = buildMetaData(xmlWalker, configuration, rulebases.iterator().next());
            DataSource dataSource = BaseDataSetParser.buildDataSource(configuration,metaData,workingDirectory);
            return new DataSet(dataSource, metaData, rulebases);
        } catch (Exception ex) {
            throw new ConfigurationException("Could not parse configuration file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Any exception from walker.getAttribute is rethrown as a ConfigurationException that names
     * the attribute, so a missing required attribute reports which one.
     */
    private static final String readRequiredAttribute(XMLWalker walker,String attributeName){
        try {
            return walker.getAttribute(attributeName);
        } catch (Exception ex) {
            throw  new ConfigurationException("Required attribute '" + attributeName + "' could not be read.", ex);
        }
    }


    /**
     * Passes defaultValue to the walker's two-argument getAttribute; callers rely on it as the
     * fallback, e.g. output-table falls back to the table name. Read failures are rethrown naming
     * the attribute.
     */
    private static final String readOptionalAttribute(XMLWalker walker,String attributeName,String defaultValue){
        try {
            return walker.getAttribute(attributeName,defaultValue);
        } catch (Exception ex) {
            throw new ConfigurationException("Optional attribute '" + attributeName + "' could not be read", ex);
        }
    }

    /**
     * Builds the metadata.
     */
    private static final MetaData buildMetaData(XMLWalker walker,DeterminationsBatchConfiguration configOptions, Rulebase rulebase) throws XMLStreamException, ConfigurationException, MetaDataException {
        log.debug("Building meta-data");
        EntityMappingSet mappingSet = parseMappingInfo(walker,rulebase);
        // A null set means the <mappings> element was absent; this only warns, and the null set is
        // still handed to the builder factory.
        if (mappingSet == null) {
			log.warn("No source-to-entity mappings found");
		}
        MetaDataBuilder builder = MetaDataBuilderFactory.getMetaDataBuilder(configOptions, mappingSet );
        MetaData metaData = builder.buildMetadata(rulebase);
        return metaData;
    }
    
    /**
     * Parse the entity mapping information from the configuration file.
     * 
     * @throws XMLStreamException
     */
    protected static final  EntityMappingSet parseMappingInfo(XMLWalker walker,Rulebase rulebase) throws XMLStreamException {
        // Returns null when there is no <mappings> element, and an empty but non-null set when the
        // element exists with no children.
        log.debug("Parsing entity mappings");
        EntityMappingSet mappingSet = null;

        @SuppressWarnings("rawtypes")
		Map mapByEntityName = new HashMap();
        if (walker.enterElement(ELEMENT_NAME_MAPPINGS)) {
            mappingSet = new EntityMappingSet();
            String elementName = null;
            // enterElement() returns the next child's name, or null when no children remain, which
            // ends the loop.
            while ((elementName = walker.enterElement()) != null) {
                if (ELEMENT_NAME_MAPPING.equals(elementName)) {
                    EntityMapping entityMapping = parseEntityMapping(walker,rulebase);
                    // Example: a second <mapping entity="person" table="B"> after one with
                    // table="A" throws, with a message naming table A as the existing mapping and
                    // B as the new one.
                    if (mapByEntityName.containsKey(entityMapping.getMapEntity()))
					{
                        //raise error
                        EntityMapping existingMapping = (EntityMapping)mapByEntityName.get(entityMapping.getMapEntity());
                        String message = "Duplicate mapping definition for entity [" + entityMapping.getMapEntity() + "]. ";
                        message += "The mapping with table [" + existingMapping.getSource()  + "] has already mapped the entity"; 
                        message += " and it is being mapped again by a mapping with table [" + entityMapping.getSource()+"].";
                        throw new ConfigurationException(message);
                    }
                    else {
                            mappingSet.addEntityMapping(entityMapping.getSource(),entityMapping);
                            mapByEntityName.put(entityMapping.getMapEntity(),entityMapping);
                    }
                } else if (ELEMENT_NAME_BOOLEAN_FORMAT.equals(elementName)) {
                    //Supports single value formatting for the entire file
                    ValueFormatter valueFormatter = parseValueFormatter(walker);
                    // The formatter is registered for DataType.BOOLEAN on the whole mapping set,
                    // not on any single entity mapping.
                    mappingSet.addValueFormatter(DataType.BOOLEAN, valueFormatter);
                } else {
                    throw new ConfigurationException("Unexpected element '" + elementName + "' encountered");
                }
                // Leaving the child after it is parsed lets the next enterElement see the
                // following sibling; nested parsers must leave the walker inside that child.
                walker.leaveElement();
            }
        } else {
            log.warn("The configuration file does not contain <" + ELEMENT_NAME_MAPPINGS + "> element");
        }
        return mappingSet;
    }
    
    /**
     * Parse information for a particular <'mapping' >block.
     * 
     * @throws XMLStreamException
     */
    private static final EntityMapping parseEntityMapping(XMLWalker walker, Rulebase rulebase) throws XMLStreamException {

        // entity, table and primary-key are required; output-table defaults to the table name,
        // primary-key-type to INTEGER's string form and primary-key-auto to "false".
        String entityName = readRequiredAttribute(walker, ATTRIBUTE_NAME_ENTITY);
        String sourceName = readRequiredAttribute(walker, ATTRIBUTE_NAME_TABLE);
        String outputName = readOptionalAttribute(walker, ATTRIBUTE_NAME_OUTPUT_TABLE,sourceName);
        String primaryKey = readRequiredAttribute(walker, ATTRIBUTE_NAME_PRIMARY_KEY); 
        
        String keyType = readOptionalAttribute(walker,ATTRIBUTE_NAME_PRIMARY_KEY_TYPE,DataType.INTEGER.toString());
        String keyAuto = readOptionalAttribute(walker,ATTRIBUTE_NAME_PRIMARY_KEY_AUTO, Boolean.FALSE.toString());
       
        
        if (log.isDebugEnabled()) {
			log.debug("Creating entity mapping: entityName=" + entityName + ", sourceName=" + sourceName
			        + ", outputName= " + outputName + ", primaryKey=" + primaryKey);
		}

        // The key type is checked before the entity lookup, so an unsupported type fails even when
        // the entity name is also wrong.
        DataType primaryKeyType = parsePrimaryKeyType(keyType);
        // Boolean.parseBoolean is true only for a case-insensitive "true"; a value such as "yes"
        // or "1" leaves the key non-auto.
        EntityMapping entityMapping = new EntityMapping(entityName, sourceName, outputName, primaryKey, primaryKeyType,Boolean.parseBoolean(keyAuto));
                

        String elementName = null;
        //Locate the entity in the rulebase to validate the mapping
        Entity entity = rulebase.getEntity(entityName);
        //Does the entity exist in the Rulebase?
        if (entity == null) {
            // Checked before any child is read, so every attribute and relationship below is
            // resolved against an entity known to exist in the rulebase.
            throw new ConfigurationException("Entity [" +  entityName+ "] specified in configuration file is not found in the rulebase [" + rulebase.getBaseFileName() + "]");
        }
        //Iterate over the elements between the <mapping> tags to find the mapped attributes and relationships
        while ((elementName = walker.enterElement()) != null) {
            // The attribute element matches case-insensitively while relationship must match
            // exactly: "Attribute" is accepted but "Relationship" throws.
            if (ELEMENT_NAME_ATTRIBUTE.equalsIgnoreCase(elementName)) {
                parseAttribute(walker, entity, entityMapping);
            } else if (ELEMENT_NAME_RELATIONSHIP.equals(elementName)) {
                parseRelationship(walker, rulebase, entity, entityMapping);
            } else {
                throw new ConfigurationException("Unexpected element '" + elementName + "' encountered");
            }
            walker.leaveElement();
        }
        return entityMapping;
    }
    /**
     * Parse the mapped primary key data type of an entity.   
     * 
     * @param primaryKeyType Primary key type String from the config file
     * @return DataType Enumerated representation of column data type that can be referenced for parsing
     */
    private static final DataType parsePrimaryKeyType(String primaryKeyType) {
        // Only INTEGER and TEXT pass; any other result, including null, fails both equals checks
        // and throws.
        DataType dataType = DataType.getDataType(primaryKeyType);
        if (!(DataType.INTEGER.equals(dataType))  && !(DataType.TEXT.equals(dataType)))
		{
			throw new ConfigurationException("Unsupported primary key data type '" + primaryKeyType + "' encountered");
		}
        return dataType;
    }
    

    private static final ValueFormatter parseValueFormatter(XMLWalker walker) {
        // Both values are required; each is read through readRequiredAttribute, which throws
        // naming the missing one.
        String trueValue    = readRequiredAttribute(walker, ATTRIBUTE_NAME_TRUE_VALUE);
        String falseValue   = readRequiredAttribute(walker, ATTRIBUTE_NAME_FALSE_VALUE);
      
        if (log.isDebugEnabled()) {
			log.debug("Creating global boolean formatter: trueValue=" + trueValue + ", falseValue=" + falseValue);		
		}
        return new ConfigurableBooleanValueFormatter(trueValue, falseValue);
    }

    
    private static final void parseRelationship(XMLWalker walker, Rulebase rulebase,Entity entity, EntityMapping entityMapping) {
        
        // Reads attributes through the walker directly rather than the read helpers, so a failure
        // here surfaces only through the wrapping in initialiseDataSet.
        String relationshipName = walker.getAttribute(RELATIONSHIP_NAME);
        String sourceEntity 	= walker.getAttribute(RELATIONSHIP_ENTITY_SOURCE);
        if (log.isDebugEnabled()) {
			log.debug("Parsing relationship: source=" + sourceEntity + ", relationshipName: " + relationshipName);
		}
        RelationshipMapping relmap = new RelationshipMapping();
            
        
        relmap.setRelationshipName(walker.getAttribute(RELATIONSHIP_NAME));
        relmap.setSourceEntity(walker.getAttribute(RELATIONSHIP_ENTITY_SOURCE));
        // foreign-key, rel-source, source-key and target-key default to null; which of the first
        // two is set decides how the relationship is registered below.
        String foreignKey = walker.getAttribute(RELATIONSHIP_FOREIGN_KEY_COLUMN_NAME,null);
                
        relmap.setForeignKey(foreignKey);

        String manyToManySource = walker.getAttribute(RELATIONSHIP_MANY_TO_MANY_SOURCE,null);
        relmap.setManyToManySource(manyToManySource);
        relmap.setSourceKey(walker.getAttribute(RELATIONSHIP_SOURCE_KEY,null));
        relmap.setTargetKey(walker.getAttribute(RELATIONSHIP_TARGET_KEY,null));
     
        
         //One to Many relationship mapping : 
         if (foreignKey != null){	 
           entityMapping.addMapping(foreignKey,relmap);
         }
         
         //Many to Many relationship mapping
         else if  (manyToManySource != null){
        	 entityMapping.addManyToManyRelationshipMapping(manyToManySource,relmap);
         }
       

    }
    /**
     * Parses the mapping info for a particular attribute
     * 
     * @param walker		Iterates through the configuration file
     * @param entity 		Entity
     * @param entityMapping EntityMapping 
     */
    private static final void parseAttribute(XMLWalker walker, Entity entity,
                                          EntityMapping entityMapping) {

        // name is required; field and csv-output-field default to null and output defaults to
        // "false", so an attribute is non-output unless output is "true" in any letter case.
        String field = readOptionalAttribute(walker, "field",null);
        String attribute= readRequiredAttribute(walker, "name");
        
        String outputField = readOptionalAttribute(walker, "output","false");
        String  renameToCSVOutputField = readOptionalAttribute(walker, "csv-output-field",null);
        

        if (log.isDebugEnabled()) {
			log.debug("Parsing attribute: field=" + field + ", attribute=" + attribute + ", output=" + outputField);
		}
        // Looked up by name on the entity from the mapping; a name missing from the rulebase only
        // logs a warning and adds no mapping.
        Attribute attr = entity.getAttribute(attribute);
        
        if (attr != null){
	        AttributeMapping attrMapping = new AttributeMapping();
	        attrMapping.setMapTargetEntity(entity.getName());
	        attrMapping.setAttributeName(attribute);
	        attrMapping.setSourceField(field);
	        boolean isOutput = Boolean.parseBoolean(outputField);
	        attrMapping.setOutputAttr(isOutput);
	        attrMapping.setCSVOutputField(renameToCSVOutputField);
	      
	        // The key prefers the source field over the CSV output name: field="AGE" with
	        // csv-output-field="age_out" gives AGE, only csv-output-field gives age_out, and
	        // neither throws.
	        String uniqueKey = null;
	        if (field != null)
			{
				uniqueKey = field;
			}
	        else {
	        	if (renameToCSVOutputField != null)
				{
					uniqueKey = renameToCSVOutputField;
				}
	        	else{
	                    throw new ConfigurationException("Either a field or csv-output-field need to be provided for attribute=" + attribute);
	        	} 
	        }
	        // Attribute mappings share the addMapping call with one-to-many relationships, keyed
	        // by column name in both cases.
	        entityMapping.addMapping(uniqueKey,attrMapping);
        } // Preserve a column for an attribute that is present in the mapping but not found in the rulebase
        else{
        	log.warn("Unable to find attribute [" + attribute + "] in entity [" + entity.getName() + "]. Preserving this column.");
        }
    }

}

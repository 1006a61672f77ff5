/*
 * Reads an XML batch configuration file whose root element is configuration, and turns three of
 * its child sections into the options of a DeterminationsBatchConfiguration, a set of entity
 * mappings and a list of parameters. Each public getter opens the file again, walks the root's
 * children until it reaches its own section, skips every other section, parses the first match and
 * closes the reader. Parsed results go into the shared config object and the two collection
 * fields, which the getters then return. Option values from the file are applied only when the
 * option has not already been set explicitly.
 */
package com.oracle.determinations.batch.config;

import com.oracle.determinations.batch.csvset.BetterFileReader;
import com.oracle.determinations.batch.dataset.ConfigurationParser;
import com.oracle.determinations.batch.dataset.DataType;
import com.oracle.determinations.batch.dataset.Parameter;
import com.oracle.determinations.batch.dataset.mapping.AttributeMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMapping;
import com.oracle.determinations.batch.dataset.mapping.EntityMappingSet;
import com.oracle.determinations.batch.dataset.mapping.RelationshipMapping;
import com.oracle.determinations.batch.dataset.parser.ConfigurableBooleanValueFormatter;
import com.oracle.determinations.batch.dataset.parser.ValueFormatter;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.util.IOUtil;
import com.oracle.determinations.util.StringUtil;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements ConfigurationParser over one file. The getters can be called in any order, because
 * each one reparses the file independently.
 */
public class XMLConfigurationParser implements ConfigurationParser {

    /**
     * Reports each section and element as it is parsed, and warns about attribute mappings that
     * are skipped.
     */
    private static final Logger LOGGER = LogManager.getLogger(XMLConfigurationParser.class);

    /**
     * Element names recognised in the XML. The option names inside options, database and analysis
     * are matched as literals in the parsing methods instead.
     */
    private static final String ELEMENT_CONFIGURATION = "configuration";
    private static final String ELEMENT_OPTIONS = "options";
    private static final String ELEMENT_MAPPINGS = "mappings";
    private static final String ELEMENT_MAPPING = "mapping";
    private static final String ELEMENT_BOOLEAN_FORMAT = "boolean-format";
    private static final String ELEMENT_ATTRIBUTE = "attribute";
    private static final String ELEMENT_RELATIONSHIP = "relationship";
    private static final String ELEMENT_PARAMETERS = "parameters";
    private static final String ELEMENT_PARAMETER = "parameter";

    /**
     * XML attribute names read from mapping, attribute, relationship, boolean-format and parameter
     * elements.
     */
    private static final String ATTRIBUTE_ENTITY = "entity";
    private static final String ATTRIBUTE_TABLE = "table";
    private static final String ATTRIBUTE_QUERY = "query";
    private static final String ATTRIBUTE_OUTPUT_TABLE = "output-table";
    private static final String ATTRIBUTE_PRIMARY_KEY = "primary-key";
    private static final String ATTRIBUTE_PRIMARY_KEY_TYPE = "primary-key-type";
    private static final String ATTRIBUTE_PRIMARY_KEY_AUTO = "primary-key-auto";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_FIELD = "field";
    private static final String ATTRIBUTE_OUTPUT = "output";
    private static final String ATTRIBUTE_ANALYSIS_LABEL = "analysis-label";
    private static final String ATTRIBUTE_CSV_OUTPUT = "csv-output-field";
    private static final String ATTRIBUTE_SOURCE_ENTITY = "source-entity";
    private static final String ATTRIBUTE_FOREIGN_KEY = "foreign-key";
    private static final String ATTRIBUTE_MANY_TO_MANY_SOURCE = "rel-source";
    private static final String ATTRIBUTE_SOURCE_KEY = "source-key";
    private static final String ATTRIBUTE_TARGET_KEY = "target-key";
    private static final String ATTRIBUTE_TRUE_VALUE = "true-value";
    private static final String ATTRIBUTE_FALSE_VALUE = "false-value";
    private static final String ATTRIBUTE_ATTRIBUTE = "attribute";
    private static final String ATTRIBUTE_VALUE = "value";

    /**
     * Receives option values through setValue and is also asked which options were already set
     * explicitly. It is changed in place and returned by getConfigurationOptions.
     */
    private final DeterminationsBatchConfiguration config;
    /**
     * Opened by every getter. Its parent directory is also the base for resolving relative paths
     * found in the file.
     */
    private final File configFile;

    /**
     * Filled by parseEntityMappingSet. It is keyed by entity name and rejects a second mapping for
     * the same entity.
     */
    private final EntityMappingSet entityMappingSet = new EntityMappingSet();

    /**
     * Appended to by parseParameterSet and never cleared, so each call to getParameters adds to
     * the entries already present.
     */
    private final List<Parameter> parameters = new ArrayList<>();


    public XMLConfigurationParser(final DeterminationsBatchConfiguration config, final File configFile) {
        this.config = config;
        this.configFile = configFile;
    }

    @Override
    public DeterminationsBatchConfiguration getConfigurationOptions() throws ConfigurationException {
        try {
            Reader reader = BetterFileReader.open(configFile);
            try {
                XMLWalker xmlWalker = new XMLWalker(reader);
                xmlWalker.enterRequiredElement(ELEMENT_CONFIGURATION);

                String next = null;

                // Once the options section is found, the loop stops at the break. Any later
                // options element, and everything after it, is not read.
                while ((next = xmlWalker.enterElement()) != null) {
                    if (ELEMENT_OPTIONS.equals(next)) {
                        LOGGER.debug("Found options element in XML configuration");
                        parseConfigOptions(xmlWalker);
                        break;
                    } else {
                        // Skipping consumes the whole subtree of the unwanted section, so the next
                        // enterElement call lands on that section's next sibling.
                        xmlWalker.skip();
                        xmlWalker.leaveElement();
                    }
                }
                // If the file has no options section, the config is returned exactly as it was
                // passed in.
                return this.config;
            } catch (XMLStreamException ex) {
                // ConfigurationException is thrown from getters that do not declare it, so it must
                // be an unchecked exception. The calling code therefore gets no compile-time
                // warning about it.
                throw new ConfigurationException("The configuration file [" + configFile.getAbsolutePath()
                    + "] could not be read. Check file is encoded in UTF-8.", ex);
            } finally {
                // Closing in finally means the reader is released whether parsing returns normally
                // or throws.
                IOUtil.closeSafe(reader);
            }
        }
        catch (IOException ex) {
            throw new ConfigurationException("The configuration file [" + configFile.getAbsolutePath()
                + "] could not be opened", ex);
        }
    }

    @Override
    public EntityMappingSet getEntityMappingSet() {
        try {
            Reader reader = BetterFileReader.open(configFile);
            try {
                XMLWalker xmlWalker = new XMLWalker(reader);
                xmlWalker.enterRequiredElement(ELEMENT_CONFIGURATION);

                String next = null;

                // Same scan as getConfigurationOptions, but looking for mappings. Only the first
                // mappings element is parsed.
                while ((next = xmlWalker.enterElement()) != null) {
                    if (ELEMENT_MAPPINGS.equals(next)) {
                        LOGGER.debug("Found mappings element in XML configuration");
                        parseEntityMappingSet(xmlWalker);
                        break;
                    } else {
                        xmlWalker.skip();
                        xmlWalker.leaveElement();
                    }
                }
                // If there is no mappings section, the set is returned without any entries added
                // by this call.
                return entityMappingSet;
            } catch (XMLStreamException ex) {
                throw new ConfigurationException("The configuration file [" + configFile.getAbsolutePath()
                    + "] could not be read. Check file is encoded in UTF-8.", ex);
            } finally {
                IOUtil.closeSafe(reader);
            }
        }
        catch (IOException ex) {
            throw new ConfigurationException("The configuration file [" + configFile.getAbsolutePath()
                + "] could not be opened", ex);
        }
    }

    @Override
    public List<Parameter> getParameters() {
        try {
            Reader reader = BetterFileReader.open(configFile);
            try {
                XMLWalker xmlWalker = new XMLWalker(reader);
                xmlWalker.enterRequiredElement(ELEMENT_CONFIGURATION);

                String next = null;

                // Same scan, looking for the parameters section. Only the first one is read.
                while ((next = xmlWalker.enterElement()) != null) {
                    if (ELEMENT_PARAMETERS.equals(next)) {
                        LOGGER.debug("Found parameter element in XML configuration");
                        parseParameterSet(xmlWalker);
                        break;
                    } else {
                        xmlWalker.skip();
                        xmlWalker.leaveElement();
                    }
                }
                return parameters;
            } catch (XMLStreamException ex) {
                throw new ConfigurationException("The configuration file [" + configFile.getAbsolutePath()
                    + "] could not be read. Check file is encoded in UTF-8.", ex);
            } finally {
                IOUtil.closeSafe(reader);
            }
        }
        catch (IOException ex) {
            throw new ConfigurationException("The configuration file [" + configFile.getAbsolutePath()
                + "] could not be opened", ex);
        }
    }

    /**
     * Resolves a relative path against the config file's directory. For example, config
     * /data/batch/cfg.xml with path rules/app.zip gives /data/batch/rules/app.zip. Absolute paths
     * come back unchanged. A relative path also comes back unchanged when the config file has no
     * parent, for example when it was given as a bare name like cfg.xml.
     */
    private String getPathRelativeToConfigFile(final String path) {
        File p = new File(path);
        if (!p.isAbsolute() && (configFile.getParent() != null)) {
            File relativeToConfig = new File(configFile.getParent(), path);
            return relativeToConfig.getAbsolutePath();
        } else {
            return path;
        }
    }

    /**
     * Handles each child of options. Every branch must leave the walker inside that child, because
     * leaveElement is called once at the end of each iteration. An element name not listed here
     * stops parsing with a ConfigurationException.
     */
    private void parseConfigOptions(final XMLWalker xmlWalker) throws XMLStreamException {
        String elementName;
        while ((elementName = xmlWalker.enterElement()) != null) {
            LOGGER.debug("Parsing configuration option "+elementName);
            Option option;
            Object value;
            if ("database".equals(elementName)) {
                // Database and output values are handled by helpers, because those elements carry
                // nested children or attributes instead of a single text value.
                parseDatabase(xmlWalker);
            } else if ("output".equals(elementName)) {
                parseOutput(xmlWalker);
            } else if ("rulebase".equals(elementName)) {
                option = Option.RULEBASE;
                // Only the rulebase and csv paths, and output file paths, are resolved against the
                // config file's directory. Every other option value is passed to parseValue as
                // written.
                String path = getPathRelativeToConfigFile(xmlWalker.getString());
                setConfigIfDefault(option, option.parseValue(path));
            } else if ("csv".equals(elementName)) {
                option = Option.CSV;
                String path = getPathRelativeToConfigFile(xmlWalker.getString());
                setConfigIfDefault(option, option.parseValue(path));
            } else {
                // Options without a path are matched by name and then parsed from the element's
                // text in one shared block below.
                if ("base".equals(elementName)) {
                    option = Option.BASE;
                } else if ("limit".equals(elementName)) {
                    option = Option.LIMIT;
                } else if ("processors".equals(elementName)) {
                    option = Option.PROCESSORS;
                } else if ("blocksize".equals(elementName)) {
                    option = Option.BLOCK_SIZE;
                } else if ("delimiter".equals(elementName)) {
                    option = Option.DELIMITER;
                } else {
                    throw new ConfigurationException("Cannot specify option "+elementName+" in configuration file");
                }
                String value_str = xmlWalker.getString();
                // An IllegalArgumentException from parseValue is reported with the option's label
                // and the raw text. For example, a non-numeric limit produces an "Illegal value
                // for option" error.
                try {
                    value = option.parseValue(value_str);
                    setConfigIfDefault(option, value);
                } catch (IllegalArgumentException ex) {
                    throw new ConfigurationException("Illegal value for option "+option.getLabel()+": "+value_str, ex);
                }
            }
            xmlWalker.leaveElement();
        }
    }


    /**
     * The type attribute selects what the output element configures: db, analysis, coverage, csv
     * or export. Any other value fails. The caller leaves the element after this returns.
     */
    private void parseOutput(final XMLWalker xmlWalker) throws XMLStreamException {
        Option option;

        final String type = xmlWalker.getAttribute("type");

        if (type == null) {
          throw new ConfigurationException("'type' attribute is required for output element");
        } else if (type.equals("db")) {
          // enables database output (its connection settings come from the database section)
          config.setValue(Option.DBOUTPUT, Boolean.TRUE);
        } else if (type.equals("analysis")) {
          parseAnalysisOutput (xmlWalker);
        } else {
          if (type.equals("coverage")) {
            option = Option.COVERAGE;
          } else if (type == null || type.equals("csv")) {
            option = Option.OUTPUT;
          } else if (type.equals("export")) {
            option = Option.EXPORT;
          } else {
            throw new ConfigurationException("unknown type for output '" + type + "'");
          }
          // For coverage, csv and export, the element's text is a file path.
          String path = xmlWalker.getString();
          Object value = null;
          // Empty or whitespace-only text leaves value null, and setConfigIfDefault then stores
          // null for the option. For example, <output type="export"/> stores a null EXPORT unless
          // EXPORT was set explicitly.
          if (path != null && path.trim().length() > 0) {
            path = getPathRelativeToConfigFile(path);
            value = option.parseValue(path);
          }
          setConfigIfDefault(option, value);
        }
    }


    /**
     * Each child of an analysis output element sets one analysis option from its text. Unlike
     * rulebase, a driversrc value here is not resolved relative to the config file.
     */
    private void parseAnalysisOutput(final XMLWalker xmlWalker) throws XMLStreamException {
        Option option;

        String elementName = null;

        while ((elementName = xmlWalker.enterElement()) != null) {
            // The text is read before the name is checked, so it has already been consumed when an
            // unknown element raises the error.
            String elementValue = xmlWalker.getString();
            if ("id".equals(elementName)) {
                option = Option.ANALYSIS_ID;
            } else if ("url".equals(elementName)) {
                option = Option.ANALYSIS_DB;
            } else if ("driver".equals(elementName)) {
                option = Option.ANALYSIS_DRV;
            } else if ("driversrc".equals(elementName)) {
                option = Option.ANALYSIS_DRV_SRC;
            } else if ("userid".equals(elementName)) {
                option = Option.ANALYSIS_UID;
            } else if ("password".equals(elementName)) {
                option = Option.ANALYSIS_PWD;
            } else {
              throw new ConfigurationException("unexpected specify element "+elementName+" in analysis output configuration");
            }
            final Object value = option.parseValue(elementValue);
            setConfigIfDefault(option, value);

            xmlWalker.leaveElement();

        }
    }


    /**
     * Maps the database children (url, driver, driversrc, userid, password, dbprovider) to their
     * options. Any other child fails. Values are passed to parseValue without path resolution.
     */
    private void parseDatabase(final XMLWalker xmlWalker) throws XMLStreamException {
        Option option;

        String elementName = null;

        while ((elementName = xmlWalker.enterElement()) != null) {
            String elementValue = xmlWalker.getString();
            if ("url".equals(elementName)) {
                option = Option.DATABASE;
            } else if ("driver".equals(elementName)) {
                option = Option.DRIVER;
            } else if ("driversrc".equals(elementName)) {
                option = Option.DRIVER_SRC;
            } else if ("userid".equals(elementName)) {
                option = Option.USER_ID;
            } else if ("password".equals(elementName)) {
                option = Option.PASSWORD;
            } else if ("dbprovider".equals(elementName)) {
                option = Option.DB_PROVIDER;
            } else {
              throw new ConfigurationException("unexpected specify element "+elementName+" in database configuration");
            }

            final Object value = option.parseValue(elementValue);
            setConfigIfDefault(option, value);

            xmlWalker.leaveElement();

        }
    }

    /**
     * Set a configuration option to the specified value only if the option has not been explicitly set.
     * @param option The option to configure
     * @param value The value for the option
     * @return true if the value was set
     */
    private boolean setConfigIfDefault(final Option option, final Object value) {
        // An explicitly set option keeps its value, and the value from the file is dropped. The
        // return value reports which of the two happened.
        if (!config.isOptionExplicitlySet(option)) {
            config.setValue(option, value);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts only mapping and boolean-format children. Each complete mapping is checked against
     * the entities already in the set before it is added.
     */
    private void parseEntityMappingSet(final XMLWalker xmlWalker) throws XMLStreamException {
        String elementName = null;

        while ((elementName = xmlWalker.enterElement()) != null) {
            if (ELEMENT_MAPPING.equals(elementName)) {
                final EntityMapping mapping = parseEntityMapping(xmlWalker);
                // Entity names must be unique across the file. A second mapping for the same
                // entity stops parsing, and the first one stays in the set.
                if (entityMappingSet.getEntityMapping(mapping.getEntity()) != null) {
                    throw new ConfigurationException("Duplicate mapping definition for entity '"
                        + mapping.getEntity() + "'");
                } else {
                    entityMappingSet.addEntityMapping(mapping.getEntity(), mapping);
                }
            } else if (ELEMENT_BOOLEAN_FORMAT.equals(elementName)) {
                // A boolean-format element registers a formatter for the BOOLEAN data type on the
                // whole set, not on any one entity.
                final ValueFormatter formatter = parseValueFormatter(xmlWalker);
                entityMappingSet.addValueFormatter(DataType.BOOLEAN, formatter);
            } else {
                throw new ConfigurationException("Unexpected element'" + elementName+"' encountered within '"
                    + ELEMENT_MAPPINGS + "' element of XML configuration");
            }
            xmlWalker.leaveElement();
        }
    }

    /**
     * All attributes are read before the child loop, while the mapping element itself is current.
     * The attribute and relationship children are then added to the EntityMapping that was built
     * from those attributes.
     */
    private static final EntityMapping parseEntityMapping(final XMLWalker xmlWalker) throws XMLStreamException {
        final String entity = readRequiredAttribute(xmlWalker, ATTRIBUTE_ENTITY);

        LOGGER.debug("Parsing mapping for entity "+entity);

        final String table = readOptionalAttribute(xmlWalker, ATTRIBUTE_TABLE, "");
        final String query = readOptionalAttribute(xmlWalker, ATTRIBUTE_QUERY, "");

        // Exactly one of table and query must be non-blank. Both missing fails, and both present
        // fails.
        if (StringUtil.isBlank(table) && StringUtil.isBlank(query)) {
            throw new ConfigurationException("Mapping for entity '" + entity + "' must have a value"
                    + " for attribute '" + ATTRIBUTE_TABLE + "' or '" + ATTRIBUTE_QUERY + "'.");
        } else if (!StringUtil.isBlank(table) && !StringUtil.isBlank(query)) {
            throw new ConfigurationException("Mapping for entity '" + entity + "' cannot have a value"
                    + " for both attributes '" + ATTRIBUTE_TABLE + "' and '" + ATTRIBUTE_QUERY + "'.");
        }

        // The output table defaults to table. When the mapping uses query instead, table is the
        // empty string, so the default output table is empty too.
        final String outputTable = readOptionalAttribute(xmlWalker, ATTRIBUTE_OUTPUT_TABLE, table);

        final String keyName = readRequiredAttribute(xmlWalker, ATTRIBUTE_PRIMARY_KEY);

        // The key type defaults to INTEGER's string form. parsePrimaryKeyType rejects anything
        // other than INTEGER or TEXT.
        final String keyType = readOptionalAttribute(xmlWalker, ATTRIBUTE_PRIMARY_KEY_TYPE, DataType.INTEGER.toString());

        final String keyAuto = readOptionalAttribute(xmlWalker, ATTRIBUTE_PRIMARY_KEY_AUTO, Boolean.FALSE.toString());

        final DataType pkType = parsePrimaryKeyType(keyType);
        // parseBoolean gives true only for "true", ignoring case. Values such as yes or 1 mean
        // false.
        final boolean pkAuto = Boolean.parseBoolean(keyAuto);

        final EntityMapping entityMapping = new EntityMapping(entity, table, query, outputTable, keyName, pkType, pkAuto);

        String elementName = null;

        while((elementName = xmlWalker.enterElement()) != null) {
            if (ELEMENT_ATTRIBUTE.equals(elementName)) {
                parseAttributeMapping(xmlWalker, entityMapping);
            } else if (ELEMENT_RELATIONSHIP.equals(elementName)) {
                parseRelationshipMapping(xmlWalker, entityMapping);
            } else {
                throw new ConfigurationException("Unexpected element '" + elementName+"' encountered within '"
                        + ELEMENT_MAPPING + "' element of XML configuration");
            }
            xmlWalker.leaveElement();
        }

        return entityMapping;
    }

    /**
     * An attribute needs at least one of field, analysis-label or csv-output-field to be kept.
     * output only sets the output flag on a mapping that already qualifies.
     */
    private static final void parseAttributeMapping(final XMLWalker xmlWalker, final EntityMapping entityMapping) {
        final String attribute = readRequiredAttribute(xmlWalker, ATTRIBUTE_NAME);

        final String field = readOptionalAttribute(xmlWalker, ATTRIBUTE_FIELD, null);

        final String output = readOptionalAttribute(xmlWalker, ATTRIBUTE_OUTPUT, "false");

        final String analysisLabel = readOptionalAttribute(xmlWalker, ATTRIBUTE_ANALYSIS_LABEL, null);

        final String csvOutputField = readOptionalAttribute(xmlWalker, ATTRIBUTE_CSV_OUTPUT, null);

        LOGGER.debug("Parsing mapping for attribute "+attribute);

        // For example, <attribute name="x" output="true"/> has none of the three, so it is logged
        // and dropped without changing the mapping.
        if (field == null && analysisLabel == null && csvOutputField == null) {
            LOGGER.warn("Attribute '" + attribute + "' in XML configuration"
                + " will be ignored. It has not been mapped for input or output");
            return;
        }

        final boolean isOutput = Boolean.parseBoolean(output);

        // The mapping is registered under both the attribute name and the field, and the field may
        // be null when only an output label or CSV field is given.
        entityMapping.addMapping(
            attribute,
            field,
            new AttributeMapping(
                entityMapping.getEntity(),
                attribute,
                field,
                csvOutputField,
                isOutput,
                analysisLabel));
    }

    /**
     * name and source-entity are required. Whether the other four attributes define a many-to-many
     * link or a foreign-key link is decided by RelationshipMapping.isManyToMany.
     */
    private static final void parseRelationshipMapping (final XMLWalker xmlWalker, final EntityMapping entityMapping) {
        final String name = readRequiredAttribute(xmlWalker, ATTRIBUTE_NAME);

        final String source = readRequiredAttribute(xmlWalker, ATTRIBUTE_SOURCE_ENTITY);

        final String foreignKey = readOptionalAttribute(xmlWalker, ATTRIBUTE_FOREIGN_KEY, null);

        final String manyToManySource = readOptionalAttribute(xmlWalker, ATTRIBUTE_MANY_TO_MANY_SOURCE, null);

        final String sourceKey = readOptionalAttribute(xmlWalker, ATTRIBUTE_SOURCE_KEY, null);

        final String targetKey = readOptionalAttribute(xmlWalker, ATTRIBUTE_TARGET_KEY, null);

        LOGGER.debug("Parsing mapping for relationship "+name);

        final RelationshipMapping relationshipMapping = new RelationshipMapping(
            name, source, foreignKey, manyToManySource, sourceKey, targetKey);

        if (relationshipMapping.isManyToMany()) {
            // Many-to-many relationships are registered under the rel-source value. All other
            // relationships are registered like an attribute, under the name and foreign key.
            entityMapping.addManyToManyRelationshipMapping(manyToManySource, relationshipMapping);
        } else {
            entityMapping.addMapping(name, foreignKey, relationshipMapping);
        }
    }

    /**
     * A missing or whitespace-only attribute throws a ConfigurationException, as does an
     * exception from the walker.
     */
    private static final String readRequiredAttribute(final XMLWalker walker, final String attributeName) {
        try {
            final String result = walker.getAttribute(attributeName);
            if (result == null || result.trim().equals("")) {
                throw new ConfigurationException("Required attribute '" + attributeName
                        + "' is missing or blank.");
            } else {
                return result;
            }
        } catch (ConfigurationException ex) {
            // Rethrown as is, so that the blank-value error is not caught by the general handler
            // below and wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            throw new ConfigurationException("Required attribute '" + attributeName
                    + "' could not be read.", ex);
        }
    }

    /**
     * Returns defaultValue when the attribute is missing or contains only whitespace. Otherwise
     * the raw text is returned without trimming. For example, table="  " becomes "" when the
     * default is "".
     */
    private static final String readOptionalAttribute(final XMLWalker walker, final String attributeName,
        final String defaultValue) {
        try {
            final String result = walker.getAttribute(attributeName, defaultValue);
            if (result == null || result.trim().equals("")) {
                return defaultValue;
            } else {
                return result;
            }
        } catch (Exception ex) {
            // Any failure while reading the attribute becomes a ConfigurationException that names
            // the attribute.
            throw new ConfigurationException("Optional attribute '" + attributeName
                + "' could not be read", ex);
        }
    }

    private static final DataType parsePrimaryKeyType(final String primaryKeyType) {
        final DataType dataType = DataType.getDataType(primaryKeyType);
        // A null result from getDataType also fails here, because INTEGER.equals(null) and
        // TEXT.equals(null) are both false.
        if (!DataType.INTEGER.equals(dataType) && !DataType.TEXT.equals(dataType)) {
            throw new ConfigurationException("Unsupported primary key data type '"
                + primaryKeyType + "' encountered");
        }
        return dataType;
    }

    /**
     * Both true-value and false-value are required and must not be blank. For example,
     * true-value="Y" and false-value="N" make a formatter for Y and N.
     */
    private static final ValueFormatter parseValueFormatter(final XMLWalker walker) {
        final String trueValue = readRequiredAttribute(walker, ATTRIBUTE_TRUE_VALUE);
        final String falseValue = readRequiredAttribute(walker, ATTRIBUTE_FALSE_VALUE);
        LOGGER.debug("Creating global boolean formatter: trueValue="+trueValue+", falseValue="+falseValue);

        return new ConfigurableBooleanValueFormatter(trueValue, falseValue);
    }

    /**
     * Each parameter element needs non-blank entity and attribute values. Its value is optional,
     * and null stands for a missing or blank value. Any other child element stops parsing.
     */
    private void parseParameterSet(final XMLWalker xmlWalker) throws XMLStreamException {
        String elementName = null;

        while ((elementName = xmlWalker.enterElement()) != null) {
            if (ELEMENT_PARAMETER.equals(elementName)) {
                final String entityName = readRequiredAttribute(xmlWalker, ATTRIBUTE_ENTITY);
                final String attributeName = readRequiredAttribute(xmlWalker, ATTRIBUTE_ATTRIBUTE);
                final String value = readOptionalAttribute(xmlWalker, ATTRIBUTE_VALUE, null);

                LOGGER.debug("Parsing configuration for parameter "+entityName+"."+attributeName);

                // Parameters are appended in document order, and repeated entity and attribute
                // pairs are kept rather than merged.
                this.parameters.add(new Parameter(entityName, attributeName, value));
            } else {
                throw new ConfigurationException("Unexpected element '" + elementName
                    + "' encountered within '" + ELEMENT_PARAMETERS + "' element of XML configuration");
            }
            xmlWalker.leaveElement();
        }
    }
}

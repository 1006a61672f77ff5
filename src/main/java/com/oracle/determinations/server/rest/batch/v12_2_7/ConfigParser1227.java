package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.batch.BatchConfig;
import com.oracle.determinations.server.rest.batch.ConfigParser;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the outcome list of a batch request: a JSON array whose elements each name an attribute or
 * relationship to be assessed.
 */
public class ConfigParser1227 implements ConfigParser {
    private static final Logger LOGGER = LogManager.getLogger(ConfigParser1227.class);

    @Override
    public void parseConfig(JSONWalker reader, BatchConfig config, Rulebase rulebase) {
        LOGGER.debug("Parsing configuration");
        reader.enterRequiredArray();
        // Array and object elements also enter the loop and are passed to getStringValue, so how
        // they are treated depends on that call. An empty array adds no outcomes.
        while (reader.hasValue() || reader.hasArray() || reader.hasObject()) {
            parseOutcomeValue(config, reader, rulebase);
        }
        reader.leaveArray();
    }

    @Override
    public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
        LOGGER.debug("Writing example");

        jsonWriter.array();

        /**
         * Starting from the global entity of the rulebase, write the names of the possible outcomes
         */
        Entity globalEntity = rulebase.getGlobalEntity();
        writeOutcomeExampleValues(jsonWriter, globalEntity);

        jsonWriter.endArray();
    }

    /***
     * Write the names of all inferred attributes and relationships of the entity. Contained entities are written
     * recursively.
     *
     * Do not write attributes and relationships that do not have a public name.
     *
     * @param jsonWriter holds list of outcome names
     * @param entity contains attributes and relationships to write to list
     */
    private void writeOutcomeExampleValues(JSONWriter jsonWriter, Entity entity) {

        LOGGER.debug("Writing outcome example values for entity '" + entity + "'");

        /**
         * Write attributes as outcomes if the attribute has a public name and is inferred
          */
        for (Attribute attribute : entity.getAttributes()) {
            // Both conditions must hold. Base attributes and unnamed inferred attributes are never
            // offered as outcomes.
            if (attribute.hasPublicName() && attribute.getInferencingType().isInferred()) {
                jsonWriter.value(attribute.getName());
            }
        }

        /**
         * Write relationships as outcomes if the relationship has a public name.
         *
         * If the relationship is a containment relationship in its primary direction then recursively write the
         * outcome values for the relationship target entity.
         *
         * Otherwise, if the relationship is inferred then write the relationship name as an outcome.
         */
        for (Relationship relationship : entity.getRelationships()) {
            if (relationship.hasPublicName()) {
                // The containment relationship's own name is never written, even if it is
                // inferred. The target entity's outcomes are written in its place.
                if (relationship.isContainmentRelationship() && relationship.isPrimaryDirection()) {
                    writeOutcomeExampleValues(jsonWriter, relationship.getTargetEntity());
                } else if (relationship.getInferencingType().isInferred()) {
                    jsonWriter.value(relationship.getName());
                }
            }
        }
    }

    private final static void parseOutcomeValue(BatchConfig config, JSONWalker reader, Rulebase rulebase) {
        // Every outcome from this format is added with type 0.
        addOutcome(config, reader.getStringValue(), OutcomeStyle.VALUE_ONLY, rulebase);
    }

    /**
     * Add an outcome to the configuration for the first entity that has an attribute or relationship with the
     * given name
     *
     * @param config the batch configuration to add the outcome to
     * @param name the name of the outcome
     * @param type the type of the outcome
     * @param rulebase the rulebase to search for the attribute or relationship
     */
    private final static void addOutcome(BatchConfig config, String name, byte type, Rulebase rulebase) {
        // The first entity, in getEntities order, that has the name wins. Within one entity the
        // attribute is checked first, so a name used for both an attribute and a relationship
        // becomes an attribute outcome.
        for (Entity entity : rulebase.getEntities()) {
            if (entity.getAttribute(name) != null) {
                config.addOutcomeForEntity(entity.getName(), new AttributeOutcome(name, type));
                return;
            }
            else if (entity.getRelationship(name) != null) {
                config.addOutcomeForEntity(entity.getName(), new RelationshipOutcome(name, type));
                return;
            }
        }
        // One unknown name rejects the whole request with a bad request.
        throw new RESTBadRequestException("Outcome name '" + name + "' does not match a known attribute or relationship");
    }

}

/*
 * Builds a Mapping from a connector mapping XML stream by walking it with an XMLWalker.
 * importMapping reads the root's attributes to check the data source type and to set checkpoint
 * support and the output scenario. It then passes the walker to parseAdapterMappings, which
 * creates one context per mapping element and fills it through parseAttributes and
 * parseRelationships. Last, parseAuditMappings resolves the audit attributes against the rulebase.
 * The helpers share only the walker's position, so each leaves every element it enters before
 * returning to its caller.
 */
package com.oracle.determinations.connector.core.webservice.mapping;

import static com.oracle.determinations.web.data.mapping.XmlMappingConstants.*;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping.OutputScenario;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;

public final class MappingReader
{
    /**
     * dsTypes lists the accepted data source types; the input stream is closed on every exit path,
     * so callers must not reuse it.
     */
    public static Mapping importMapping(InputStream mappingFileStr, Rulebase rb, String[] dsTypes) throws MappingException {

        XMLWalker xr = null;
        
        try {

            // The whole stream is read into memory as UTF-8 text before parsing, which lets a byte
            // order mark be removed as a character.
            String xmlMappingString = StreamUtils.toUTF8String(mappingFileStr);

            // Strip a leading byte order mark
            if( xmlMappingString.startsWith("\ufeff") ) {
                xmlMappingString = xmlMappingString.substring( 1 );
            }

            StringReader strReader = new StringReader(xmlMappingString);

            xr = new XMLWalker(strReader);

            xr.enterRequiredElement(OPA_CONNECTOR_MAPPING);

            //Validate data source type
            String dsType = xr.getAttribute(DATA_SOURCE_TYPE);

            // The type must match an entry exactly; with dsTypes {"A","B"} a root type of "C"
            // throws before any other attribute is read.
            if (!Arrays.asList(dsTypes).contains(dsType))
                throw new InvalidMappingTypeException(dsTypes, dsType);

            // Only the exact text "true" enables checkpoints; "True", "yes" or a missing attribute
            // (defaulting to "false") all give false.
            boolean supportsCheckpoints = xr.getAttribute(SUPPORTS_CHECKPOINTS, "false").equals("true") ? true : false;
            String scenarioStr = xr.getAttribute(OUTPUT_SENARIO, "");

            OutputScenario scenario;

            // "create" and "update" are case-sensitive; a missing attribute (default "") or any
            // other text falls through to NOTHING.
            if (scenarioStr.equals("create")) {
                scenario = OutputScenario.CREATE;
            } else if (scenarioStr.equals("update")) {
                scenario = OutputScenario.UPDATE;
            } else {
                scenario = OutputScenario.NOTHING;
            }

            Mapping mapping = new Mapping(xr.getAttribute(DATA_SOURCE_NAME), scenario, supportsCheckpoints);

            xr.enterRequiredElement(MAPPINGS);

            parseAdapterMappings(xr, mapping);

            // Audit mappings are looked for only after the mappings element has been left, back at
            // the root level.
            xr.leaveElement();

            parseAuditMappings(xr, mapping, rb);

            xr.leaveElement(); //root

            return mapping;
        }
        catch (XMLStreamException e){
            // Stream errors keep their cause, while a factory configuration error passes on only
            // its message.
            throw new MappingException(e.getMessage(), e);
        }
        catch (FactoryConfigurationError e) {
            throw new MappingException(e.getMessage());
        }
        finally {
            // Closing failures are ignored, so they cannot replace the mapping being returned or
            // the exception already propagating.
            try {
                if (mappingFileStr != null)
                    mappingFileStr.close();
                if (xr != null) xr.close();
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * The audit section is optional; each attribute is looked up by id within its entity, and an
     * unknown pair aborts the whole import.
     */
    private static void parseAuditMappings(XMLWalker xr, Mapping mapping, Rulebase rb) {

        if (xr.enterElement(AUDIT_MAPPINGS)) {

            while (xr.enterElement(ATTR)) {

                String attrId = xr.getAttribute(ID);
                String entId = xr.getAttribute(ENT);
                Attribute attr = rb.getAttribute(attrId, entId);

                if (attr == null)
                    throw new MappingException("Audit mapping attribute '" + attrId + "' does not exist in entity '" + entId + "'.");

                mapping.addAuditAttr(attr);

                xr.leaveElement();
            }

            xr.leaveElement();
        }
    }

    private static void parseAdapterMappings(XMLWalker xr, Mapping mapping) throws XMLStreamException {

        while (xr.enterElement(MAPPING)) {

            // Parse and add mapping context
            xr.enterRequiredElement(MAPPING_CONTEXT);
            String dirStr = xr.getString();
            xr.leaveElement();

            // Any context text other than exactly "Input" or "Query" is treated as OUTPUT,
            // including misspellings and other casings.
            MappingType dir = dirStr.equals(INPUT) ? MappingType.INPUT
                : dirStr.equals(MappingType.QUERY.getText()) ? MappingType.QUERY : MappingType.OUTPUT;

            // addMappingContext throws on a second context of the same direction, so two contexts
            // with unrecognised text both become OUTPUT and fail as multiple output mappings.
            AdapterMapping ctx = mapping.addMappingContext(dir);

            // A context may have no entity mappings at all, leaving it empty.
            if (xr.enterElement(ENTITY_MAPPINGS)) {

                // Parse and add each entity mapping
                while (xr.enterElement(ENTITY_MAPPING)) {

                    xr.enterRequiredElement(OPM_ID);
                    String opaId = xr.getString();
                    xr.leaveElement();

                    xr.enterRequiredElement(HUB_ID);
                    String hubId = xr.getString();
                    xr.leaveElement();

                    // The hub id is passed first although the OPM id is read first.
                    EntityMapping entMapping = ctx.addEntity(hubId, opaId);

                    // Parse and add attri&rel mappings
                    String el = null;

                    // Every child of an entity must be an attribute block or a list relationship
                    // block; these may repeat, and any other element aborts the import.
                    while ((el = xr.enterElement())!=null) {

                        if (el.equals(ATTRIBUTE_MAPPINGS)) {
                            parseAttributes(xr, entMapping);
                        }

                        else if (el.equals(LIST_RELATIONSHIP_MAPPINGS)) {
                            parseRelationships(xr, entMapping);
                        }

                        else {
                            throw new MappingException("Unexpected element in entity: " + el);
                        }

                        xr.leaveElement(); // attri or rel mappings
                    }

                    xr.leaveElement(); // entity
                }

                xr.leaveElement(); // entities
            }

            xr.leaveElement(); // mapping
        }
    }

    private static void parseAttributes(XMLWalker xr, EntityMapping entity) {

        while (xr.enterElement(ATTRIBUTE_MAPPING)) {

            xr.enterRequiredElement(OPM_ID);
            String opaId = xr.getString();
            xr.leaveElement(); // opm id

            xr.enterRequiredElement(HUB_ID);
            String hubId = xr.getString();
            xr.leaveElement(); // hub id

            // Populate-after-submit is optional and defaults to false; unlike supportsCheckpoints
            // it is case-insensitive, so "TRUE" enables it.
            boolean popAfterSubmit = false;

            if (xr.enterElement(POPULATE_AFTER_SUBMIT)) {
                popAfterSubmit = xr.getString().equalsIgnoreCase("true");
                xr.leaveElement(); // populate after submit
            }

            entity.addAttr(hubId, opaId, popAfterSubmit);

            xr.leaveElement(); // attr
        }
    }

    /**
     * Each relationship reads all four ids before adding it, in the order source OPM, source hub,
     * target hub and target OPM, then passes the hub ids ahead of the OPM ids.
     */
    private static void parseRelationships(XMLWalker xr, EntityMapping sourceEntity) {

        while (xr.enterElement(ELEM_RELATIONSHIP_MAPPING)) {

            // Add relationship mapping

            xr.enterRequiredElement(OPM_ID);
            String relOpaId = xr.getString();
            xr.leaveElement();

            xr.enterRequiredElement(HUB_ID);
            String relHubId = xr.getString();
            xr.leaveElement();

            xr.enterRequiredElement(REL_TARGET_HUB_ID);
            String targetHubId = xr.getString();
            xr.leaveElement();

            xr.enterRequiredElement(REL_TARGET_OPM_ID);
            String targetOpaId = xr.getString();
            xr.leaveElement();

            sourceEntity.addRel(relHubId, relOpaId, targetHubId, targetOpaId);

            xr.leaveElement(); // relationship
        }
    }
}

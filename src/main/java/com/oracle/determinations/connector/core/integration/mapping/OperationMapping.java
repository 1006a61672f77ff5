/*
 * Builds the operation models of a generic integration policy model from its mapping XML, checking
 * each mapped entity, attribute and relationship against the rulebase. The ByteBuffer overload
 * pulls the mapping entry out of a compiled model's zip, loads the rulebase from the same bytes,
 * and hands both to the stream overload. Each operation element becomes one OperationModel keyed
 * by its MappingType, with entity trees built by the recursive parseEntity. Read and parse
 * failures surface as MappingException.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import static com.oracle.determinations.connector.core.mapping.XmlMappingConstants.DATA_SOURCE_TYPE;
import static com.oracle.determinations.connector.core.mapping.XmlMappingConstants.OPA_CONNECTOR_MAPPING;

import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import com.oracle.determinations.engine.RulebaseLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The operations of a generic integration policy model, one per mapping type, read from its
 * mapping file:
 *
 * <pre>
 * &lt;opa-connector-mapping endpoint-type="GenericProvider"&gt;
 *   &lt;operation type="Input" name="load"&gt;
 *     &lt;request&gt;&lt;entity name="case" id="global"&gt; ... &lt;/entity&gt;&lt;/request&gt;
 *     &lt;response&gt;&lt;entity name="case" id="global"&gt;
 *       &lt;attribute name="name" id="name"/&gt;
 *       &lt;entity name="children" id="child" relationship="children"&gt; ... &lt;/entity&gt;
 *       &lt;reference name="friends" relationship="friends"/&gt;
 *     &lt;/entity&gt;&lt;/response&gt;
 *   &lt;/operation&gt;
 * &lt;/opa-connector-mapping&gt;
 * </pre>
 *
 * Attribute types are those of the rulebase's attributes.
 */
public final class OperationMapping
{
    /**
     * The root's data source type attribute must equal this value; any other endpoint type makes
     * load return null rather than fail.
     */
    public static final String DATA_SOURCE_TYPE_GENERIC = "GenericProvider";

    /** The mapping file in a policy model. */
    static final String MAPPING_FILE = "rulebase-mapping.xml";

    /**
     * Keyed by mapping type, so a second operation element of the same type replaces the first,
     * and getMappingTypes iterates in enum order.
     */
    private final EnumMap<MappingType, OperationModel> models = new EnumMap<MappingType, OperationModel>(MappingType.class);

    private OperationMapping() {}

    /**
     * The operations of the mapping file, or null when there is no mapping file or it is not a
     * generic integration mapping. The stream is closed.
     */
    public static OperationMapping load(Rulebase rulebase, InputStream mappingFile)
    {
        if (mappingFile == null)
            return null;
        // The try-with-resources closes the caller's stream and the walker even on the early null
        // return. A leading byte-order mark is stripped first so the root element can be found.
        try (InputStream in = mappingFile; XMLWalker xr = new XMLWalker(StreamUtils.toUTF8String(in).replaceFirst("^\uFEFF", "")))
        {
            xr.enterRequiredElement(OPA_CONNECTOR_MAPPING);
            // A mapping of another endpoint type is not an error; null tells the caller this is
            // not a generic integration model.
            if (!DATA_SOURCE_TYPE_GENERIC.equals(xr.getAttribute(DATA_SOURCE_TYPE, null)))
                return null;
            OperationMapping mapping = new OperationMapping();
            String el;
            while ((el = xr.enterElement()) != null)
            {
                if (el.equals("operation"))
                {
                    MappingType type = MappingType.fromString(xr.getAttribute("type"));
                    String name = xr.getAttribute("name", type.getText());
                    OperationEntity request = null;
                    OperationEntity response = null;
                    String part;
                    // Each child must be request or response and hold one entity. A repeated part
                    // overwrites the earlier one, and a missing part stays null in the model.
                    while ((part = xr.enterElement()) != null)
                    {
                        // The top-level entity is parsed with no containment relationship, which
                        // marks it as the global object.
                        xr.enterRequiredElement("entity");
                        OperationEntity entity = parseEntity(xr, rulebase, null);
                        xr.leaveElement();
                        if (part.equals("request"))
                            request = entity;
                        else if (part.equals("response"))
                            response = entity;
                        else
                            throw new MappingException("Unexpected element in operation: " + part);
                        xr.leaveElement();
                    }
                    mapping.models.put(type, new OperationModel(name, request, response));
                }
                else
                {
                    xr.skip();
                }
                xr.leaveElement();
            }
            xr.leaveElement();
            return mapping;
        }
        catch (IOException | RuntimeException ex)
        {
            // MappingExceptions already carry a descriptive message and are rethrown as they are;
            // other failures, including IO and walker errors, are wrapped.
            if (ex instanceof MappingException)
                throw (MappingException) ex;
            throw new MappingException("Invalid integration mapping: " + ex.getMessage(), ex);
        }
    }

    /**
     * The operations of a compiled policy model (its zip): its rulebase and its mapping file; null
     * when it has no generic integration mapping.
     */
    public static OperationMapping load(ByteBuffer compiledRulebase)
    {
        // duplicate() leaves the caller's buffer position untouched while its remaining bytes are
        // copied.
        byte[] zip = new byte[compiledRulebase.remaining()];
        compiledRulebase.duplicate().get(zip);
        byte[] mappingFile = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
        {
            // Scans every entry, so if the mapping file name appears more than once, the last copy
            // wins.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
            {
                if (entry.getName().equals(MAPPING_FILE))
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n = in.read(buf); n > 0; n = in.read(buf))
                        out.write(buf, 0, n);
                    mappingFile = out.toByteArray();
                }
            }
        }
        catch (IOException ex)
        {
            throw new MappingException("Can not read the policy model: " + ex.getMessage(), ex);
        }
        // A policy model without a mapping file is not an error, and its rulebase is then never
        // loaded.
        if (mappingFile == null)
            return null;
        // The whole zip is passed on so the rulebase is read from the same archive.
        return load(RulebaseLoader.loadRulebase(zip), new ByteArrayInputStream(mappingFile));
    }

    /**
     * Recursively builds the entity tree. The walker sits on an entity element on entry and is
     * left there for the caller to leave. relationshipId is null at the top level.
     */
    private static OperationEntity parseEntity(XMLWalker xr, Rulebase rulebase, String relationshipId)
    {
        String entityId = xr.getAttribute("id");
        Entity entity = rulebase.getEntity(entityId);
        if (entity == null)
            throw new MappingException("Entity '" + entityId + "' does not exist.");
        OperationEntity opEntity = new OperationEntity(xr.getAttribute("name"), entityId, relationshipId);
        String el;
        while ((el = xr.enterElement()) != null)
        {
            String name = xr.getAttribute("name");
            if (el.equals("attribute"))
            {
                // An attribute's rulebase id defaults to its property name; for example, attribute
                // name="name" looks up attribute name. The type string comes from the rulebase,
                // not the XML.
                Attribute attr = entity.getAttribute(xr.getAttribute("id", name));
                if (attr == null)
                    throw new MappingException("Attribute '" + xr.getAttribute("id", name) + "' does not exist in entity '" + entityId + "'.");
                opEntity.addProperty(new OperationAttribute(name, attr.getName(), AttributeType.toString(attr.getValueType())));
            }
            else if (el.equals("entity"))
            {
                // Recursion handles nested contained entities to any depth; each nested id is
                // checked against the rulebase on entry.
                opEntity.addProperty(parseEntity(xr, rulebase, xr.getAttribute("relationship")));
            }
            else if (el.equals("reference"))
            {
                Relationship rel = entity.getRelationship(xr.getAttribute("relationship"));
                if (rel == null)
                    throw new MappingException("Relationship '" + xr.getAttribute("relationship") + "' does not exist in entity '" + entityId + "'.");
                // The target entity comes from the rulebase relationship; containment is optional
                // and stays null when absent.
                opEntity.addProperty(new OperationReference(name, rel.getName(), rel.getTargetEntity().getName(), xr.getAttribute("containment", null)));
            }
            else
            {
                // Unknown child elements fail the whole load instead of being skipped as they are
                // at the root.
                throw new MappingException("Unexpected element in entity: " + el);
            }
            xr.leaveElement();
        }
        return opEntity;
    }

    public OperationModel getOperationModel(MappingType type)
    {
        return models.get(type);
    }

    public Set<MappingType> getMappingTypes()
    {
        return models.keySet();
    }
}

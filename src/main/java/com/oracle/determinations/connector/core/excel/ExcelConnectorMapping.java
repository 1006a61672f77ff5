/*
 * Reads the connector mapping XML of an Excel policy model into its identity, input and query
 * adapter mappings, plus the data source name and the workbook's last-updated time. The static
 * load method walks the document with one XMLWalker, and parseEntities and readChild share that
 * walker's position. Each enterElement or enterRequiredElement is paired with a leaveElement, so
 * the walker always stands in the right parent for the next step. Every failure reaches the caller
 * as a MappingException: any other IOException or RuntimeException is wrapped with its message.
 */
package com.oracle.determinations.connector.core.excel;

import static com.oracle.determinations.connector.core.mapping.XmlMappingConstants.*;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;

/**
 * The mapping of a policy model to the tables of its test data workbook (TestConnectorData.xlsx):
 * the identity, input and query mappings of the rulebase mapping file, and the time the workbook
 * was last updated, which tells whether workbook data read earlier is still current.
 *
 * <pre>
 * &lt;opa-connector-mapping endpoint-type="Excel" data-source-name="..." excel-last-updated="millis"&gt;
 *   &lt;adapter-mappings&gt;
 *     &lt;adapter-mapping&gt;
 *       &lt;mapping-context&gt;Input&lt;/mapping-context&gt;   (Identity, Input or Query)
 *       &lt;list-entity-mappings&gt;
 *         &lt;entity-mapping&gt;&lt;opm-id&gt;global&lt;/opm-id&gt;&lt;hub-id&gt;Contact&lt;/hub-id&gt;
 *           &lt;list-attribute-mappings&gt;
 *             &lt;attribute-mapping&gt;&lt;opm-id&gt;name&lt;/opm-id&gt;&lt;hub-id&gt;Name&lt;/hub-id&gt;&lt;/attribute-mapping&gt;
 *           &lt;/list-attribute-mappings&gt;
 *           &lt;list-relationship-mappings&gt;
 *             &lt;relationship-mapping&gt;&lt;opm-id&gt;..&lt;/opm-id&gt;&lt;hub-id&gt;..&lt;/hub-id&gt;
 *               &lt;target-hub-id&gt;..&lt;/target-hub-id&gt;&lt;target-opm-id&gt;..&lt;/target-opm-id&gt;&lt;/relationship-mapping&gt;
 *           &lt;/list-relationship-mappings&gt;
 *         &lt;/entity-mapping&gt;
 *       &lt;/list-entity-mappings&gt;
 *     &lt;/adapter-mapping&gt;
 *   &lt;/adapter-mappings&gt;
 * &lt;/opa-connector-mapping&gt;
 * </pre>
 */
public final class ExcelConnectorMapping
{
    /**
     * Name of the root attribute holding the workbook time; an absent attribute reads as "0", so
     * getExcelLastUpdated returns 0L.
     */
    public static final String EXCEL_LAST_UPDATED = "excel-last-updated";
    static final String TARGET_HUB_ID = "target-hub-id";
    static final String TARGET_OPM_ID = "target-opm-id";

    private final String dataSourceName;
    private final long excelLastUpdated;
    /**
     * At most one adapter mapping per MappingType, because load rejects a second mapping-context
     * of the same type.
     */
    private final EnumMap<MappingType, AdapterMapping> mappings = new EnumMap<MappingType, AdapterMapping>(MappingType.class);

    private ExcelConnectorMapping(String dataSourceName, long excelLastUpdated)
    {
        this.dataSourceName = dataSourceName;
        this.excelLastUpdated = excelLastUpdated;
    }

    /**
     * Reads the mapping file of an Excel policy model; the stream is closed. A file of another
     * endpoint type throws InvalidMappingTypeException, a malformed one MappingException.
     */
    public static ExcelConnectorMapping load(InputStream mappingFile)
    {
        // The whole stream is read as UTF-8 text and a leading byte order mark is removed before
        // parsing, since the walker works on a string. Both the stream and the walker are closed
        // however the block ends.
        try (InputStream in = mappingFile; XMLWalker xr = new XMLWalker(StreamUtils.toUTF8String(in).replaceFirst("^\uFEFF", "")))
        {
            xr.enterRequiredElement(OPA_CONNECTOR_MAPPING);
            // An absent data-source-type attribute yields null, which fails the equals check and
            // is passed on as the found type.
            String dsType = xr.getAttribute(DATA_SOURCE_TYPE, null);
            if (!DATA_SOURCE_TYPE_EXCEL.equals(dsType))
                throw new InvalidMappingTypeException(new String[] {DATA_SOURCE_TYPE_EXCEL}, dsType);

            // A non-numeric excel-last-updated throws NumberFormatException here, which the
            // RuntimeException catch below turns into a MappingException.
            ExcelConnectorMapping mapping = new ExcelConnectorMapping(xr.getAttribute(DATA_SOURCE_NAME, null),
                                                                      Long.parseLong(xr.getAttribute(EXCEL_LAST_UPDATED, "0")));
            String el;
            // Walks every child of the root; only the adapter-mappings list is parsed and all
            // other children are skipped whole.
            while ((el = xr.enterElement()) != null)
            {
                if (el.equals(ADAPTER_MAPPINGS))
                {
                    while (xr.enterElement(ADAPTER_MAPPING))
                    {
                        // mapping-context must be the first child of each adapter-mapping, because
                        // the walker reads forward and it is entered before the entity list.
                        xr.enterRequiredElement(MAPPING_CONTEXT);
                        MappingType type = MappingType.fromString(xr.getString().trim());
                        xr.leaveElement();
                        // A second mapping of the same context, for example two Input blocks, is
                        // rejected rather than silently replacing the first.
                        if (mapping.mappings.containsKey(type))
                            throw new MappingException("Multiple " + type.getText() + " mappings specified");
                        AdapterMapping adapterMapping = new AdapterMapping(type);
                        mapping.mappings.put(type, adapterMapping);
                        // The entity list is optional; without it the adapter mapping is still
                        // registered, with no entities.
                        if (xr.enterElement(ENTITY_MAPPINGS))
                        {
                            parseEntities(xr, adapterMapping);
                            xr.leaveElement();
                        }
                        xr.leaveElement();
                    }
                }
                else
                {
                    // the hub data model and audit mappings are not used by the test connector
                    xr.skip();
                }
                // Closes the root child just handled, whether it was parsed or skipped, so the
                // loop's next enterElement sees its sibling.
                xr.leaveElement();
            }
            xr.leaveElement();
            return mapping;
        }
        catch (MappingException ex)
        {
            // MappingException instances pass through unchanged, so their own message is kept and
            // not wrapped again by the catch below.
            throw ex;
        }
        catch (IOException | RuntimeException ex)
        {
            // Covers read failures of the stream and runtime failures such as a bad number,
            // wrapping them with their message and cause.
            throw new MappingException("Invalid Excel connector mapping: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads each entity-mapping: opm-id and then hub-id must come first, in that order, and
     * addEntity takes them hub id first.
     */
    private static void parseEntities(XMLWalker xr, AdapterMapping adapterMapping)
    {
        while (xr.enterElement(ENTITY_MAPPING))
        {
            xr.enterRequiredElement(OPM_ID);
            String opaId = xr.getString().trim();
            xr.leaveElement();
            xr.enterRequiredElement(HUB_ID);
            String hubId = xr.getString().trim();
            xr.leaveElement();
            EntityMapping entMapping = adapterMapping.addEntity(hubId, opaId);
            String el;
            // After the two ids an entity may hold only attribute and relationship lists; any
            // other element ends loading with a MappingException.
            while ((el = xr.enterElement()) != null)
            {
                if (el.equals(LIST_ATTRIBUTE_MAPPINGS))
                {
                    while (xr.enterElement(ATTRIBUTE_MAPPING))
                    {
                        // Each attribute-mapping must list opm-id before hub-id, since readChild
                        // reads forward; addAttr takes the hub id first.
                        String attrOpaId = readChild(xr, OPM_ID);
                        String attrHubId = readChild(xr, HUB_ID);
                        entMapping.addAttr(attrHubId, attrOpaId);
                        xr.leaveElement();
                    }
                }
                else if (el.equals(LIST_RELATIONSHIP_MAPPINGS))
                {
                    while (xr.enterElement(ELEM_RELATIONSHIP_MAPPING))
                    {
                        // A relationship-mapping needs exactly this order: opm-id, hub-id,
                        // target-hub-id, target-opm-id.
                        String relOpaId = readChild(xr, OPM_ID);
                        String relHubId = readChild(xr, HUB_ID);
                        String targetHubId = readChild(xr, TARGET_HUB_ID);
                        String targetOpaId = readChild(xr, TARGET_OPM_ID);
                        entMapping.addRel(relHubId, relOpaId, targetHubId, targetOpaId);
                        xr.leaveElement();
                    }
                }
                else
                {
                    throw new MappingException("Unexpected element in entity: " + el);
                }
                xr.leaveElement();
            }
            xr.leaveElement();
        }
    }

    /**
     * Enters a required child, returns its text with surrounding whitespace trimmed and leaves it,
     * so the walker ends up ready for the next sibling.
     */
    private static String readChild(XMLWalker xr, String name)
    {
        xr.enterRequiredElement(name);
        String value = xr.getString().trim();
        xr.leaveElement();
        return value;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    /** When the workbook was last updated (milliseconds since 1970), 0 when the mapping does not say. */
    public long getExcelLastUpdated()
    {
        return excelLastUpdated;
    }

    public AdapterMapping getIdentityMapping()
    {
        // Null when the file had no Identity mapping; the input and query getters below behave the
        // same way for their types.
        return mappings.get(MappingType.IDENTITY);
    }

    public AdapterMapping getInputMapping()
    {
        return mappings.get(MappingType.INPUT);
    }

    public AdapterMapping getQueryMapping()
    {
        return mappings.get(MappingType.QUERY);
    }
}

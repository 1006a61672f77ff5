package com.oracle.determinations.connector.core.mapping;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the connector mapping of a rulebase (its rulebase-mapping.xml).
 */
public final class RulebaseMappingReader
{
    private RulebaseMappingReader()
    {
    }

    /**
     * The mapping's data source type (its endpoint-type, RightNow when the attribute is absent),
     * or null when there is no mapping or its root is no connector mapping. The stream is closed.
     */
    public static String getDataSourceType(InputStream mappingFile)
    {
        if (mappingFile == null)
            return null;
        try
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(mappingFile);
            try
            {
                while (reader.hasNext() && reader.next() != XMLStreamConstants.START_ELEMENT)
                {
                    // skip to the root element
                }
                if (!reader.isStartElement() || !XmlMappingConstants.OPA_CONNECTOR_MAPPING.equals(reader.getLocalName()))
                    return null;
                String type = reader.getAttributeValue(null, XmlMappingConstants.DATA_SOURCE_TYPE);
                return type != null ? type : XmlMappingConstants.DATA_SOURCE_TYPE_SC;
            }
            finally
            {
                reader.close();
            }
        }
        catch (XMLStreamException ex)
        {
            throw new IllegalArgumentException("Invalid rulebase mapping: " + ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                mappingFile.close();
            }
            catch (IOException ex)
            {
                // nothing more to read
            }
        }
    }
}

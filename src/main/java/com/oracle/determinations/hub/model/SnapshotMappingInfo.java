/*
 * Reads the connector mapping out of a compiled rulebase zip: the mapping type and the data source
 * name from the root element of its mapping XML entry. Byte array and buffer inputs are wrapped as
 * a zip container and passed to the container overload, which looks for the entry and parses it.
 * Each step returns null when its input is null, when the entry is absent, or when the root
 * element has another name. Instances come only from that parsing, as the constructor is private.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class SnapshotMappingInfo
{   
    
    private final String    mappingType;
    private final String    dataSourceName;

    
    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  PUBLIC METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    private SnapshotMappingInfo(String mappingType, String dataSourceName)
    {
        super();
        this.mappingType    = mappingType;
        this.dataSourceName = dataSourceName;
    }

    public String getMappingType()
    {
        return mappingType;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    /**
     * An empty name counts the same as a missing attribute.
     */
    public boolean hasDataSourceName()
    {
        return dataSourceName != null && dataSourceName.length() > 0;
    }
    
    @Override
    public String toString()
    {
        StringBuilder   sb = new StringBuilder("SnapshotMappingInfo { ");
        sb.append("mappingType = '").append(mappingType);
        sb.append("', dataSourceName = '").append(dataSourceName);
        sb.append("' }");
        return sb.toString();
    }
    
    public static SnapshotMappingInfo findRulebaseMappings(byte[] compiledRulebase)
        throws IOException
    {
        if (compiledRulebase != null)
            return findRulebaseMappings(new FilesContainerWithZip(compiledRulebase));
        return null;
    }
    
    public static SnapshotMappingInfo findRulebaseMappings(ByteBuffer compiledRulebase)
        throws IOException
    {
        if (compiledRulebase != null)
            return findRulebaseMappings(new FilesContainerWithZip(compiledRulebase));
        return null;
    }
    
    public static SnapshotMappingInfo findRulebaseMappings(FilesContainer compiledRulebase)
        throws IOException
    {
        // Unlike the two overloads above, this one does not check its argument for null, so
        // callers must pass a container.
        if (compiledRulebase.hasFile("rulebase-mapping.xml"))
            return parseRulebaseMapping(compiledRulebase.getFileStream("rulebase-mapping.xml"));
        return null;
    }

    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  PRIVATE METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    private static SnapshotMappingInfo parseRulebaseMapping(InputStream mappingStream)
        throws IOException
    {
        XMLWalker   parser      = new XMLWalker(mappingStream);
        // The name that enterElement gives back decides the result; nothing beyond the root's
        // attributes is read.
        String      elementName = parser.enterElement();
        
        // When the endpoint-type attribute is absent, a fixed default type is used; the data
        // source name has no default.
        if ("opa-connector-mapping".equals(elementName))
            return new SnapshotMappingInfo(parser.getAttribute("endpoint-type", "RightNow"),
                                           parser.getAttribute("data-source-name"));
        return null;
    }
    
    
}

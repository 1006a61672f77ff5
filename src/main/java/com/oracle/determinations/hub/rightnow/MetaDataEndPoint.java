/*
 * Holds the metadata of one data service endpoint, its enumerations keyed by id and its tables
 * keyed by type name, and writes it out as an EndPointMetaData XML element. Callers fill it
 * through addEnumeration, addTable and the checkpoint and mobile setters, then call writeXML.
 * writeXML writes the header attributes first, then every enumeration, then every table. Both maps
 * are LinkedHashMaps, so enumerations and tables appear in the order they were first added.
 */
package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Endpoint metadata
 *
 */
public class MetaDataEndPoint implements XMLObject
{
    private final String name;
    private final DataServiceType type;
    /**
     * Keyed by table type name. A later table with the same type name replaces the earlier one but
     * keeps the earlier one's position in iteration and XML order.
     */
    private final LinkedHashMap<String, MetaDataTable> tables = new LinkedHashMap<>();
    /**
     * Keyed by enumeration id; addEnumeration rejects a second enumeration with an id already
     * present.
     */
    private final LinkedHashMap<String, MetaDataEnumeration> enumsById = new LinkedHashMap<>();
    /**
     * May be null, in which case the constructor skips the release check.
     */
    private final String callingOpmReleaseVersion;
    private final boolean supportsAudits;
    /**
     * These three flags default to false and are only changed through their setters, so writeXML
     * emits "false" unless a setter was called first.
     */
    private boolean supportsCheckpoints = false;
    private boolean supportsAgentCheckpoints = false;
    private boolean supportsMobile = false;
    private String m_ApiVersion;
    
    public MetaDataEndPoint(final String name, final DataServiceType type, 
            final String callingOpmReleaseVersion, final boolean supportsAudits, final String apiVersion)
    {
        this.name = name;
        this.type = type;
        // A null version bypasses the check. A non-null version below 12.2.13 throws, so no
        // endpoint is ever built for an older caller.
        if(callingOpmReleaseVersion!=null && !VersionUtils.isVersionOrHigher(callingOpmReleaseVersion, "12.2.13")) {
            throw new IllegalArgumentException("callingOpmReleaseVersion must be 12.2.13 or later");
        }
        this.callingOpmReleaseVersion = callingOpmReleaseVersion;
        this.supportsAudits = supportsAudits;
        this.m_ApiVersion = apiVersion;
    }

    public String getName()
    {
        return name;
    }

    public DataServiceType getType()
    {
        return type;
    }

    /**
     * Returns the live map rather than a copy, so entries a caller adds here also appear in later
     * writeXML output and bypass the duplicate-id check.
     */
    public HashMap<String, MetaDataEnumeration> getEnumerations()
    {
        return enumsById;
    }
    
    public MetaDataEnumeration getEnumeration(final String id)
    {
        return enumsById.get(id);
    }
    
    public void addEnumeration(final MetaDataEnumeration e)
    {
        // put returns the value previously stored under the id, so a non-null result means the id
        // was already defined.
        if(enumsById.put(e.getId(), e)!=null)
            throw new IllegalArgumentException("Multiple enumerations defined with the same id: "+e.getId());
    }

    public void addTable(final MetaDataTable table)
    {
        tables.put(table.getTypeName(), table);
    }

    public LinkedHashMap<String, MetaDataTable> getTables()
    {
        return tables;
    }

    public MetaDataTable getTable(final String tableName)
    {
        return tables.get(tableName);
    }

    public String getElementName()
    {
        return "DataModel";
    }
    
    @Override
    public void writeXML(final XMLWriter out) throws IOException
    {                                                                                                           
      // Attribute names and values are parallel arrays and must stay in the same order. The
      // timestamp is taken at write time, so each call writes the current date and time rather
      // than a creation time.
      out.openElement("EndPointMetaData", new String[]{"timestamp","type","endpoint","support-audit-out",
      "supports-checkpoints","supports-agent-checkpoints","supports-mobile","api-version"},
      new String[]{SOAPUtil.getCurrentDateTime(),type.toString(),name, this.supportsAudits?"true":"false",
        (this.supportsCheckpoints?"true":"false"),(this.supportsAgentCheckpoints?"true":"false"), (this.supportsMobile?"true":"false"), this.m_ApiVersion});
      // Enumerations are written before tables, giving the element a fixed child order of
      // Enumerations then Tables.
      writeEnumerations(out,this);
      writeEndPointTables(out, this);                                                              
      out.closeElement("EndPointMetaData");
    }    

    private void writeEnumerations(XMLWriter out, MetaDataEndPoint endPoint) throws IOException
    {
        out.openElement("Enumerations");
        for(MetaDataEnumeration metaEnum : endPoint.getEnumerations().values())
            metaEnum.writeXML(out);
        out.closeElement("Enumerations");
    }                                                      

    /**
     * Writes an empty Tables element when no table was added; writeEnumerations behaves the same
     * way for enumerations.
     */
    private static void writeEndPointTables(XMLWriter out, MetaDataEndPoint endPoint) throws IOException
    {
        out.openElement("Tables");
        for(MetaDataTable actualTable : endPoint.getTables().values())
            actualTable.writeXML(out);
        out.closeElement("Tables");
    }

    public void setSupportsCheckpoints(boolean supportsCheckpoints){
        this.supportsCheckpoints = supportsCheckpoints;
    }

    public void setSupportsAgentCheckpoints(boolean supportsAgentCheckpoints){
        this.supportsAgentCheckpoints = supportsAgentCheckpoints;
    }

    public void setSupportsMobile(boolean supportsMobile){
        this.supportsMobile = supportsMobile;
    }
}

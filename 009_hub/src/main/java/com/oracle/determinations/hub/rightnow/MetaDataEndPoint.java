/*
 * Collects the enumerations and tables of one RightNow endpoint and writes them as a single
 * EndPointMetaData XML element. Callers construct it with the fixed identity values, add
 * enumerations and tables, set the checkpoint and mobile flags, and then call writeXML. Both
 * collections are LinkedHashMaps, so the XML lists enumerations and tables in the order they were
 * added. Enumerations are written before tables, and each one writes itself through its own
 * writeXML.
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
 * RightNow-specific meta data model for a single WSDL for a RightNow Endpoint
 */
public class MetaDataEndPoint
	implements XMLObject
{
    private final String                             name;
    private final DataServiceType                    type;
    private final String                             callingOpmVersion;
    /**
     * Keyed by each table's type name; a second table with the same type name replaces the first
     * and keeps the first one's position in the order.
     */
    private final LinkedHashMap<String,MetaDataTable> tables = new LinkedHashMap<String,MetaDataTable>();
    /**
     * Keyed by enumeration id; unlike tables, a duplicate id is rejected by addEnumeration.
     */
    private final LinkedHashMap<String,MetaDataEnumeration> enumsById = new LinkedHashMap<String,MetaDataEnumeration>();
    private final boolean                            supportsAudits;
    /**
     * These three flags default to false and change only through their setters, so they must be
     * set before writeXML is called to appear as true in the output.
     */
    private       boolean                            supportsCheckpoints = false;
    private       boolean                            supportsAgentCheckpoints = false;
    private       boolean                            supportsMobile = false;
    private       String m_ApiVersion;

    public MetaDataEndPoint(String name, DataServiceType type, String callingOpmVersion, boolean supportsAudits,String apiVersion)
    {
        this.name = name;
        this.type = type;

        // A null calling version is accepted as is; any other value must pass
        // VersionUtils.isVersionOrHigher against 12.2.13, otherwise construction fails with
        // IllegalArgumentException.
        if (callingOpmVersion == null || VersionUtils.isVersionOrHigher(callingOpmVersion, "12.2.13")) {
	        this.callingOpmVersion = callingOpmVersion;
        } else {
	        throw new IllegalArgumentException("callingOPMVersion must be 12.2.13 or later");
        }

	    this.supportsAudits = supportsAudits;
		m_ApiVersion = apiVersion;
    }

    public String getName() { return name; }

    public DataServiceType getType() {
    		return type;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect what writeXML
     * emits.
     */
    public HashMap<String,MetaDataEnumeration> getEnumerations() {
	    	return this.enumsById;
    }

    public MetaDataEnumeration getEnumeration( String id ) {
	    	return this.enumsById.get(id);
    }

    public void addEnumeration( MetaDataEnumeration  e ){
        // Uses the return value of put to detect an id already present, and then throws
        // IllegalArgumentException naming that id.
        if(this.enumsById.put(e.getId(), e)!=null)
		    	throw new IllegalArgumentException("Multiple enumerations defined with the same id: " + e.getId());
    	}

    public void addTable(MetaDataTable table)
    {
        this.tables.put(table.getTypeName(), table);
    }

    /**
     * Also returns the live map; writeEndPointTables iterates its values in insertion order.
     */
    public LinkedHashMap<String,MetaDataTable> getTables()
    {
        return this.tables;
    }

    public MetaDataTable getTable(String tableName)
    {
        return this.tables.get(tableName);
    }

    public String getElementName()
    {
        return "DataModel";
    }

    @Override
    public void writeXML(XMLWriter writer) throws IOException
    {
        // The timestamp is taken at write time, so writing the same endpoint twice gives different
        // timestamp attributes.
        final String datetime = SOAPUtil.getCurrentDateTime();
        // Attribute names and values are parallel arrays matched by index, so a new attribute
        // needs an entry at the same position in both. Booleans are spelled out as the strings
        // true and false.
        writer.openElement("EndPointMetaData",
                           new String[] { "timestamp", "type", "endpoint","support-audit-out","supports-checkpoints","supports-agent-checkpoints","supports-mobile","api-version" },
                           new String[] { datetime, this.type.toString(), this.name, this.supportsAudits?"true":"false", this.supportsCheckpoints?"true":"false", this.supportsAgentCheckpoints?"true":"false", this.supportsMobile?"true":"false",this.m_ApiVersion});

	    	writeEnumerations( writer, this );

	    	writeEndPointTables( writer, this );

	    	writer.closeElement("EndPointMetaData");
    }

    /**
     * Always writes an Enumerations wrapper, even when there are none;
     * MetaDataEnumeration.writeXML emits nothing for an enumeration that has no values.
     */
    private void writeEnumerations( XMLWriter writer, MetaDataEndPoint endPoint ) throws IOException {
	    	writer.openElement("Enumerations");

    		for( MetaDataEnumeration metaEnum : endPoint.getEnumerations().values() ) {
    			metaEnum.writeXML(writer);
    		}

    		writer.closeElement("Enumerations");
    }

    /**
     * Writes every table in insertion order inside a Tables wrapper, which is present even when
     * the map is empty.
     */
    private static void writeEndPointTables(XMLWriter writer, MetaDataEndPoint endPoint) throws IOException {
        writer.openElement("Tables");

        for (MetaDataTable actualTable : endPoint.getTables().values()) {
            actualTable.writeXML(writer);
        }

        writer.closeElement("Tables");
    }


    /**
     * Sets whether this endpoint supports checkpoints
     * @param supportsCheckpoints
     */
	public void setSupportsCheckpoints(boolean supportsCheckpoints) {
		this.supportsCheckpoints = supportsCheckpoints;
	}

	/**
	 * Sets whether this endpoint supports agent checkpoints
	 * @param supportsAgentCheckpoints
	 */
	public void setSupportsAgentCheckpoints(boolean supportsAgentCheckpoints) {
		this.supportsAgentCheckpoints = supportsAgentCheckpoints;
	}

	/**
	 * Sets whether this endpoint supports mobile deployment
	 * @param supportsMobile
	 */
	public void setSupportsMobile(boolean supportsMobile) {
		this.supportsMobile = supportsMobile;
	}

}

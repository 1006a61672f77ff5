package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.rightnow.MetaDataEndPoint;
import com.oracle.determinations.hub.rightnow.MetaDataEnumeration;
import com.oracle.determinations.hub.rightnow.MetaDataField;
import com.oracle.determinations.hub.rightnow.MetaDataLink;
import com.oracle.determinations.hub.rightnow.MetaDataTable;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.util.Collection;

/**
 * Wrapper for parsing the get-metadata-response reply from
 * OPA Web Data Services.
 */
public class GetMetaDataResponseParser1229 implements GetMetaDataResponseParser
{

    // Fields
    private final String callingOpmVersion;

    private MetaDataEndPoint endPoint = null;
    private boolean isError = false;
    private String  faultCode = null;
    private String  faultString = null;

    // Parameters to assign to the endpoint object which are not part of the metadata response
    private final String connectionName;
    private final WebDataServiceVersion version;
    private final boolean metadataOnly;

    /**
     * <b>Description:</b>
     * Constructor.
     *
     * @param connectionName name of the connection
     * @param version web data service version of the service
     * @param metadataOnly true iff endpoint is metadata-only OPM endpoint
     * @param callingOpmVersion OPM version of the implementation invoking the service
     */
    @SuppressWarnings("deprecation")
    GetMetaDataResponseParser1229(final String connectionName, WebDataServiceVersion version,
        final boolean metadataOnly, final String callingOpmVersion)
    {

        this.connectionName = connectionName;
        this.version = version;
        this.metadataOnly = metadataOnly;
        this.callingOpmVersion = callingOpmVersion;

    }


    /**
     * <b>Description:</b>
     * Parses a table element
     *
     * @param xr XMLWalker positioned at Table element
     * @param endPoint end point, needed for references to enumerations
     */
    static MetaDataTable parseTable(final XMLWalker xr, final MetaDataEndPoint endPoint)
    {

        // The table's type name always equals its name.
        MetaDataTable table = new MetaDataTable(xr.getAttribute("name"));
        table.setTypeName(table.getName());
        // can-be-input and can-be-output have no default, while not-queryable defaults to "false".
        boolean canBeInput = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("can-be-input"), null);
        boolean canBeOutput  = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("can-be-output"), null);
        boolean noQuery =  (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("not-queryable","false"), null);

        // Root input/output user flags: all users when enabled, none otherwise.
        table.setRootInputUser(canBeInput ? MetaDataTable.ROOT_USER_ALL : MetaDataTable.ROOT_USER_NONE);
        table.setRootOutputUser(canBeOutput ? MetaDataTable.ROOT_USER_ALL : MetaDataTable.ROOT_USER_NONE);

        table.setDescription(xr.getAttribute("description", null));
        // The stored flag is the inverse of the not-queryable attribute.
        table.setCanQuery(!noQuery);

        // Check whether we need to create a link to file attachments.
        if (AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("accepts-attachments"), null).equals(true))
        {
            MetaDataLink link = new MetaDataLink();
            link.setName("FileAttachments");
            table.addAttachmentsLink(link);
        }

        String childEl;
        // A Table may hold Field and Link children in any order; any other element aborts the
        // parse.
        while ((childEl = xr.enterElement()) != null)
        {
            if (childEl.equals("Field"))
            {
                // Fields are parsed here; links use the shared parser from
                // GetMetaDataResponseParser1222.
                parseField(xr, endPoint, table);
            }
            else if (childEl.equals("Link"))
            {
                GetMetaDataResponseParser1222.parseLink(xr, table);
            }
            else
            {
                throw new DataServiceAccessException("Unexpected element in Table: " + childEl);
            }

            // Leave this Table child element
            xr.leaveElement();
        }

        // Done
        return table;

    }

    /**
     * <b>Description:</b>
     * Parses a field element
     *
     * @param xr XMLWalker positioned at Field element
     * @param endPoint end point, needed for references to enumerations
     * @param table table the field is added to
     */
    static void parseField(final XMLWalker xr, final MetaDataEndPoint endPoint, final MetaDataTable table)
    {
        // Read in name and type
        String name = xr.getAttribute("name");
        String type = xr.getAttribute("type", null);
        String enumType = xr.getAttribute("enum-type", null);
        // A field must give exactly one of type or enum-type; giving both fails the same way as
        // giving neither.
        if ((type == null && enumType == null) || (type != null && enumType != null))
        {
            throw new DataServiceAccessException("Field \"" + name + "\" must specify either the type or enum-type attributes");
        }

        MetaDataField field;
        if (type != null)
        {
            field = new MetaDataField(name, GetMetaDataResponseParser1222.parseFieldType(type));

            // We need to get and set the OPA compatibility types
            field.setOPACompatibiltyTypes(GetMetaDataResponseParser1222.getOPAFieldType(field.getType()));
        }
        else
        {
            // The enumeration must already be registered on endPoint. This is why
            // parseMetadataContent reads MetadataEnumerations before any Table.
            MetaDataEnumeration metaEnum = endPoint.getEnumeration(enumType);
            if (metaEnum == null)
            {
                throw new DataServiceAccessException("The specified enumeration \"" + enumType + "\" for field \"" + name + "\" does not exist.");
            }
            field = new MetaDataField(name, metaEnum);
        }

        // Add field to table and read in the rest of the properties
        table.addField(field);
        field.setCanBeInput((Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("can-be-input"), null));
        field.setCanBeOutput((Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("can-be-output"), null));
        // is-required and not-queryable default to "false"; can-be-input and can-be-output have no
        // default.
        field.setIsRequired((Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("is-required","false"), null));

        // Read in can query
        Boolean noQuery = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("not-queryable","false"), null);
        field.setCanQuery(!noQuery);
        field.setDescription(xr.getAttribute("description", null));

    }

    /**
     * Returns an XML object generated by the parser.
     *
     * @return XML Object
     */
    @Override
    public XMLObject getXmlObject()
    {

        if (endPoint == null)
        {
            throw new RuntimeException("GetMetaDataResponse was invalid");
        }
        return endPoint;

    }

    /**
     * Parses the response, ensuring that all values are read in as appropriate.
     *
     * @param response stream containing the response to parse
     */
    @Override
    public void parseResponse(final InputStream response)
    {

        XMLWalker xr = new XMLWalker(response);
        xr.enterRequiredElement("Envelope");
        if (xr.enterElement("Header"))
        {
            xr.skip();
            xr.leaveElement(); // Leave Header
        }
        xr.enterRequiredElement("Body");
        parseMetadataContent(xr);
        xr.leaveElement(); // Leave Body
        xr.leaveElement(); // Leave Envelope

    }

    /**
     * Parses the metadata content.
     *
     * @param xr XMLWalker containing content
     */
    @SuppressWarnings( { "deprecation", "unchecked" })
    @Override
    public void parseMetadataContent(final XMLWalker xr)
    {

        // The get-metadata-response element is entered outside the try, so a missing element
        // leaves endPoint as it was rather than clearing it.
        xr.enterRequiredElement("get-metadata-response");
        try
        {
            endPoint = new MetaDataEndPoint(connectionName, metadataOnly ? DataServiceType.METADATA_ONLY_SERVICE : DataServiceType.WEB_SERVICE, callingOpmVersion, true, version.getVersion());
            endPoint.setSupportsCheckpoints
            (
                xr.getAttribute("supports-checkpoints","false").toLowerCase().equals("true")
            );
            if (xr.enterElement("MetadataEnumerations"))
            {
                // Enumerations are parsed by the shared routine in GetMetaDataResponseParser1225;
                // tables use this class's own parseTable.
                Collection<MetaDataEnumeration> enums = GetMetaDataResponseParser1225.parseEnumerations(xr);
                for (MetaDataEnumeration e : enums)
                {
                    endPoint.addEnumeration(e);
                }
                xr.leaveElement();
            }

            while (xr.enterElement("Table"))
            {
                endPoint.addTable(parseTable(xr, endPoint));
                xr.leaveElement();
            }
        }
        catch (RuntimeException ex)
        {
            endPoint = null;

            // We want to rethrow this as well.
            throw ex;
        }
        xr.leaveElement(); // Leave Get MetaData response

    }

    /**
     * Parses any returned SOAP error
     *
     * @param errorStream steam containing the error to parse
     * @param code the HTTP error code received
     */
    @Override
    public void parseError(final InputStream errorStream, final int code)
    {

        // Set before parsing, so isError reports true even when the fault body itself cannot be
        // read.
        isError = true;
        try
        {
            XMLWalker walker = new XMLWalker(errorStream);
            walker.enterRequiredElement("Envelope");
            if (walker.enterElement("Header"))
            {
                walker.skip();
                walker.leaveElement();
            }
            walker.enterRequiredElement("Body");
            walker.enterRequiredElement("Fault");
            walker.enterRequiredElement("faultcode");
            faultCode = walker.getString();
            walker.leaveElement();

            walker.enterRequiredElement("faultstring");
            faultString = walker.getString();
        }
        catch (XMLWalkerException e)
        {
            // Fallback text is stored before rethrowing, so a caller that catches the exception
            // still gets readable output from getErrorText.
            faultCode = "SOAPENV:Client";
            faultString = "Error parsing fault from SOAP response";
            throw new HubRuntimeException("Error parsing soapFault", e);
        }

    }

    /**
     * Checks whether an error response was parsed.
     *
     * @return true iff there is an error
     */
    @Override
    public boolean isError()
    {

        return isError;

    }

    /**
     * Returns the error as a simple text string.
     *
     * @return error text
     */
    @Override
    public String getErrorText()
    {
        // Only meaningful after parseError; until then both parts are null and the text is "null:
        // null".
        return faultCode + ": " + faultString;

    }

}

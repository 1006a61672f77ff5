/*
 * Converts a get-metadata SOAP response into EndPointMetaData XML in the same way as
 * GetMetaDataResponseParser120, except that attachment links are written only for tables marked
 * accepts-attachments. parseResponse steps through the envelope wrappers and delegates to
 * parseMetadataContent. That method reads the root element, then each Table's Field and Link
 * children, and writes them into the in-memory writer returned by getXmlObject. parseError records
 * a SOAP fault's code and text so that isError and getErrorText can report it.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.rightnow.MetaDataField;
import com.oracle.determinations.hub.rightnow.MetaDataFieldType;
import com.oracle.determinations.hub.rightnow.MetaDataTable;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLObjectWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class handling the metadata response from a data service, and producing the
 * equivalent RightNowMetaData file.
 *
 */
public class GetMetaDataResponseParser122 implements GetMetaDataResponseParser {

    // The output XML that we're going to generate
    private XMLObjectWriter xmlObject = new XMLObjectWriter();
    private final String connectionName;
    private final WebDataServiceVersion version;
    private final boolean metadataOnly;
    /**
     * When null, parseResponse returns without reading the stream, and the writer gets no content.
     */
    private final String callingOpmReleaseVersion;

    private boolean error = false;
    private String faultCode = null;
    private String faultString = null;

    public GetMetaDataResponseParser122(String connectionName, WebDataServiceVersion version, boolean metadataOnly, String callingOpmReleaseVersion) {
        this.connectionName = connectionName;
        this.version = version;
        this.metadataOnly = metadataOnly;
        this.callingOpmReleaseVersion = callingOpmReleaseVersion;
    }

    /**
     * Parses the metadata SOAP response read from the given stream.
     *
     * @param response
     */
    @Override
    public void parseResponse(InputStream response) {

        // Without a calling OPM version there is nothing to parse
        if(callingOpmReleaseVersion == null){
            return;
        }

        // If the OPM version that's calling the metadata web service is 12.2.13 or above then return full metadata response to the caller
        if (VersionUtils.isVersionOrHigher(callingOpmReleaseVersion, "12.2.13")) {

            // Only callers at 12.2.13 or above get the metadata converted. For older callers
            // nothing is written and the stream is left unread.
            try {
                XMLWalker walker = new XMLWalker(response);

                // Ignore the <Envelope> and <Header> elements
                walker.enterRequiredElement("Envelope");
                if (walker.enterElement("Header")) {
                    walker.skip();
                    walker.leaveElement();
                }

                // <Body>
                walker.enterRequiredElement("Body");

                // With the walker positioned inside Body, its next element is the root that
                // parseMetadataContent requires.
                parseMetadataContent(walker);
            } catch (XMLWalkerException e) {
                throw new HubRuntimeException("Error parsing", e);
            }
        }
    }

    @Override
    public void parseMetadataContent(XMLWalker walker) {
        // The metadata is written to an in-memory XMLObjectWriter, whose IOException never occurs.
        try {
            // The timestamp attribute reflects when the conversion ran, not anything in the
            // response. The root entered next uses GetMetaDataResponseParser120's constant, so
            // both parsers require the same element name.
            String timestamp = SOAPUtil.getCurrentDateTime();
    
            //	<get-metadata-response xmlns="http://oracle.com/determinations/web-data-service/">
            walker.enterRequiredElement(GetMetaDataResponseParser120.RESPONSE_ROOT_ELEMENT);
    
            // Only VERSION_12_0 turns audit output off. Checkpoints are always reported as
            // unsupported, and api-version echoes the configured version.
            boolean supportsAuditReports = version != WebDataServiceVersion.VERSION_12_0;
            // Add meta data to resultant EndPointMetaData XML
            xmlObject.openElement("EndPointMetaData",
                    new String[]{"timestamp", "type", "endpoint", "support-audit-out", "supports-checkpoints", "api-version"},
                    new String[]{timestamp, metadataOnly ? DataServiceType.METADATA_ONLY_SERVICE.toString() : DataServiceType.WEB_SERVICE.toString(), connectionName,
                        supportsAuditReports ? "true" : "false", "false", version.getVersion()});
    
            // If the root has no children, or its first child is not a Table, no Tables element is
            // written.
            String tableEl = walker.enterElement();
    
            if ("Table".equals(tableEl)) {
                xmlObject.openElement("Tables");
    
                // Reading stops at the first sibling that is not a Table, so any Table elements
                // after it are never reached.
                while ("Table".equals(tableEl)) {
                    /**
                     * <Table name="Incident" can-be-input="False" can-be-output="True" description="An incident...">
                     */
                    String tableName = walker.getAttribute("name");
    
                    // Case is folded, so True maps to ROOT_USER_ALL. Anything not equal to true,
                    // such as False, maps to ROOT_USER_NONE.
                    String canBeInput = walker.getAttribute("can-be-input").toLowerCase();
                    String canBeOutput = walker.getAttribute("can-be-output").toLowerCase();
                    String tableDescription = walker.getAttribute("description", null);
                    // A missing attribute defaults to false. When deciding on attachment links
                    // below, the value is compared to true as received, without lowercasing.
                    String acceptsAttachments = walker.getAttribute("accepts-attachments", "false");
    
                    xmlObject.openElement("Table",
                            new String[]{"name", "description", "name-space", "input-root-users", "output-root-users"},
                            new String[]{tableName, tableDescription, "http://oracle.com/determinations/web-data-service/", MetaDataTable.rootUserToString(canBeInput.equals("true") ? MetaDataTable.ROOT_USER_ALL : MetaDataTable.ROOT_USER_NONE), MetaDataTable.rootUserToString(canBeOutput.equals("true") ? MetaDataTable.ROOT_USER_ALL : MetaDataTable.ROOT_USER_NONE)});
    
                    String fieldOrLinkEl = walker.enterElement();
    
                    // Buffering lets all Fields be written before all Links, regardless of the
                    // order they appear in within the table.
                    List<String[]> fields = new ArrayList<String[]>();
                    List<String[]> links = new ArrayList<String[]>();
    
                    while (fieldOrLinkEl != null) {
                        if ("Field".equals(fieldOrLinkEl)) {
                            // Example:
                            // <Field name="AccessibilityLevel"
                            // type="IntegerType"
                            // can-be-input="False"
                            // can-be-output="True" is-required="False"
                            // description="This controls...">
    
                            String name = walker.getAttribute("name");
                            String type = walker.getAttribute("type");
    
                            // Per-field flags are passed through unchanged, so their casing in the
                            // output matches the response.
                            canBeInput = walker.getAttribute("can-be-input");
                            canBeOutput = walker.getAttribute("can-be-output");
    
                            // is-required defaults to false and description to null when the
                            // attribute is absent.
                            String isRequired = walker.getAttribute("is-required", "false");
                            String description = walker.getAttribute("description", null);
    
                            // A two-step mapping: the raw type string becomes a MetaDataFieldType,
                            // whose OPA types are then serialised into the opa-types value.
                            MetaDataFieldType fieldType = GetMetaDataResponseParser1222.parseFieldType(type);
                            String opaType = MetaDataField.serialiseCompatTypes(GetMetaDataResponseParser1222.getOPAFieldType(fieldType));
    
                            // Positions here line up with the attribute names written for each
                            // Field, so both arrays must change together.
                            fields.add(new String[]{name, type, canBeInput, canBeOutput, isRequired, description, opaType});
    
                        } else if ("Link".equals(fieldOrLinkEl)) {
                            // Example:
                            // <Link name="Queue" cardinality="ZERORATORMANY" target="Queue" can-be-input="True" can-be-output="True" description="The queue to which the incident is submitted."/>
    
                            String name = walker.getAttribute("name");
                            String target = walker.getAttribute("target");
                            String cardinality = walker.getAttribute("cardinality");
                            String description = walker.getAttribute("description", null);
    
                            // The order matches the name, target, cardinality, description
                            // attribute list used when each Link is written.
                            links.add(new String[]{name, target, cardinality, description});
                        } else {
                            // The whole unknown subtree is skipped, so the following leaveElement
                            // closes the element just entered.
                            walker.skip();
                        }
                        walker.leaveElement();
                        fieldOrLinkEl = walker.enterElement();
                    }
    
                    // A table with no fields gets no empty Fields element; the same holds for
                    // Links below.
                    if (fields.size() > 0) {
                        xmlObject.openElement("Fields");
    
                        for (String[] field : fields) {
                            xmlObject.writeElement(
                                    "Field",
                                    new String[]{"name", "type", "can-be-input", "can-be-output", "is-required", "description", "opa-types"},
                                    field, null);
                        }
    
                        xmlObject.closeElement("Fields");
                    }
    
                    if (links.size() > 0) {
                        xmlObject.openElement("Links");
    
                        for (String[] link : links) {
                            xmlObject.writeElement("Link", new String[]{"name",
                                "target", "cardinality", "description"}, link, null);
                        }
    
                        xmlObject.closeElement("Links");
                    }
    
                    //Add attachment links only if this table accepts attachments
                    if (acceptsAttachments.equals("true")) {
                        // For example, accepts-attachments set to true adds one FileAttachments
                        // link, while an absent attribute or True adds no AttachmentsLinks
                        // element.
                        xmlObject.openElement("AttachmentsLinks");
                        xmlObject.writeElement("AttachmentsLink", new String[]{"name"}, new String[]{"FileAttachments"}, null);
                        xmlObject.closeElement("AttachmentsLinks");
                    }
    
                    // Closes the input Table, then fetches the next sibling name that the while
                    // loop tests.
                    walker.leaveElement();
                    tableEl = walker.enterElement();
                    xmlObject.closeElement("Table");
                }
    
                xmlObject.closeElement("Tables");
            }
    
            xmlObject.closeElement("EndPointMetaData");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public XMLObject getXmlObject() {
        return xmlObject;
    }

    @Override
    public void parseError(InputStream errorStream, int code) {
        // Marked as an error before parsing, so isError is true even if the fault body is
        // malformed.
        error = true;
        try {
            XMLWalker walker = new XMLWalker(errorStream);

            // Ignore the <Envelope> and <Header> elements
            walker.enterRequiredElement("Envelope");
            if (walker.enterElement("Header")) {
                walker.skip();
                walker.leaveElement();
            }

            // <Body>
            walker.enterRequiredElement("Body");
            walker.enterRequiredElement("Fault");

            // faultcode is mandatory here, and its text is kept for getErrorText.
            walker.enterRequiredElement("faultcode");
            faultCode = walker.getString();
            walker.leaveElement();

            walker.enterRequiredElement("faultstring");
            faultString = walker.getString();

        } catch (XMLWalkerException e) {
            // These fallbacks are set before the exception is thrown, so a caller that catches it
            // still gets a readable getErrorText.
            faultCode = "SOAPENV:Client";
            faultString = "Error parsing fault from SOAP response";
            throw new HubRuntimeException("Error parsing soapFault", e);
        }
    }

    @Override
    public boolean isError() {
        return error;
    }

    @Override
    public String getErrorText() {
        // Joins code and string with a colon and a space, for example soap:Client: Bad table. If
        // no fault was parsed, both parts are null and the result is null: null.
        return faultCode + ": " + faultString;
    }
}

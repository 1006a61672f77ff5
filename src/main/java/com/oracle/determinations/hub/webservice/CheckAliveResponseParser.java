/*
 * Parses SOAP replies to a data service liveness check. parseResponse accepts a Body whose first
 * child is either the check-alive root or the metadata root. For Engagement Cloud services not
 * already on the latest version, it also scans any supported-versions list and raises
 * latestSupportedVersion to the highest recognised entry. parseError reads the fault string from a
 * SOAP fault and records the given code, and isError and getErrorText then report them.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckAliveResponseParser implements ServiceResponseParser {

    private static final String RESPONSE_ROOT_ELEMENT = "check-alive-response";

    private static final Logger LOG = LogManager.getLogger(CheckAliveResponseParser.class);

    /**
     * -1 means no error has been recorded. parseError replaces it with the caller's code, so a
     * code of -1 would still read as no error.
     */
    private int errorCode = -1;
    private String errorText = null;

    private final DataService dataService;
    private final boolean parseSupportedVersions;
    /**
     * Starts at the service's configured version, and this class only ever raises it. It therefore
     * ends as the highest of that version and every recognised entry in supported-versions.
     */
    WebDataServiceVersion latestSupportedVersion;

    public CheckAliveResponseParser(DataService dataService) {
        this.dataService = dataService;
        this.latestSupportedVersion = dataService.getVersion();
        // For every other service the list is not read, and latestSupportedVersion stays equal to
        // getVersion().
        this.parseSupportedVersions = dataService.isEngagementCloudType() && dataService.getVersion() !=
                WebDataServiceVersion.getLatest();
    }

    @Override
    public void parseResponse(InputStream response) {
        try {
            XMLWalker walker = new XMLWalker(response);
            walker.enterRequiredElement("Envelope");
            if (walker.enterElement("Header")) {
                walker.skip();
                walker.leaveElement();
            }

            walker.enterRequiredElement("Body");

            // Takes the Body's first child. An empty Body leaves elementName null, and the
            // response is accepted with nothing more read.
            String elementName = walker.enterElement();
            if (elementName != null) {
                if (!elementName.equals(RESPONSE_ROOT_ELEMENT) &&
                        !elementName.equals(GetMetaDataResponseParser120.RESPONSE_ROOT_ELEMENT)) {
                    throw new HubRuntimeException(String.format("Unexpected root element '%s' in CheckAlive " +
                            "response. Expected '%s'.", elementName, RESPONSE_ROOT_ELEMENT));
                }

                // A get-metadata-response root passes the check above but is never scanned for
                // versions.
                if (parseSupportedVersions && elementName.equals(RESPONSE_ROOT_ELEMENT) &&
                        walker.enterElement("supported-versions")) {
                    while (walker.enterElement("version")) {
                        String version = walker.getString();
                        // Entries that fromString rejects are logged and skipped. The finally
                        // block leaves each version element in every case, so the walker stays
                        // positioned for the next sibling.
                        try {
                            WebDataServiceVersion v = WebDataServiceVersion.fromString(version);
                            if (WebDataServiceVersion.COMPARATOR.compare(v, latestSupportedVersion) > 0) {
                                latestSupportedVersion = v;
                            }
                        } catch (IllegalArgumentException ex) {
                            LOG.info("Unknown data service version '" + version +
                                    "' in CheckAlive supported-versions list from data service " +
                                    dataService.getName());
                        } finally {
                            walker.leaveElement();
                        }
                    }
                    walker.leaveElement(); // supported-versions
                }
            }
        } catch (XMLWalkerException ex) {
            throw new HubRuntimeException("Error parsing, expected CheckAlive response not received. ", ex);
        }
    }

    @Override
    public void parseError(InputStream errorStream, int code) {
        try {
            XMLWalker walker = new XMLWalker(errorStream);
            walker.enterRequiredElement("Envelope");
            if (walker.enterElement("Header")) {
                walker.skip();
                walker.leaveElement();
            }

            walker.enterRequiredElement("Body");
            walker.enterRequiredElement("Fault");
            if (walker.enterElement("faultcode")) {
                walker.skip();
                walker.leaveElement();
            }

            walker.enterRequiredElement("faultstring");
            errorText = walker.getString();
        } catch (XMLWalkerException ex) {
            throw new HubRuntimeException("Error parsing, expected CheckAlive fault response not received. ", ex);
        }

        // Set only after the fault parses, so a malformed fault throws and leaves isError false.
        errorCode = code;
    }

    @Override
    public boolean isError() {
        return errorCode != -1;
    }

    @Override
    public String getErrorText() {
        return errorText;
    }

}

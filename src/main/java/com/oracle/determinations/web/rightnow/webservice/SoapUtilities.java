package com.oracle.determinations.web.rightnow.webservice;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalkerException;
import com.oracle.determinations.web.rightnow.ConnectorContext;
import com.oracle.determinations.web.rightnow.exception.RNLoggingUtil;
import com.oracle.determinations.web.rightnow.exception.ServiceCloudConnectorError;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

/**
 * Utility methods to write basic SOAP requests to the Service Cloud. 
 */
public class SoapUtilities {
    private static final Logger viewableLogs = Logger.getLogger("DataAdapterErrorLogger");
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, used for both the connect and the read timeout.
     */
    private static final int timeout = 5 * 60 * 1000; // 5 minute timeout

    /**
     * Create an HTTP connection to the Service Cloud, using the given request string as the
     * post data.
     * @param context       ConnectorContext to get connection properties
     * @param soapMethod    SOAP method to call
     * @param soapRequest   String containing the SOAP request xml to post to Service Cloud
     * @return              HttpResponse from Service Cloud
     * @throws IOException  If Java errors occur while creating the connection
     */
    public static HttpResponse openConnAndWriteSoap(ConnectorContext context, String soapMethod, 
            String soapRequest) throws IOException {
        HttpResponse response;
        try {
            HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
            // The user agent carries the engine version, e.g. "WSC-Core/" followed by
            // Version.VERSION_ID.
            String userAgent = "WSC-Core/" + Version.VERSION_ID;

            builder.withLocation(context.getConnectorProperties().getUrl())
                .withMethod(HttpMethod.POST).withConnectTimeout(timeout)
                .withReadTimeout(timeout).withUserAgent(userAgent)
                .withContentType(HttpContentType.XML_UTF8).withSOAPAction(soapMethod)
                .withInputString(soapRequest);

            // The returned response is closeable; callers open it in try-with-resources so it is
            // always released.
            response = builder.build();
        } catch (MalformedURLException e) {
            // Only a malformed URL is wrapped here, as OPA-RN-110; any other IOException goes to
            // the caller unchanged.
            throw new ServiceCloudConnectorError("OPA-RN-110", e.getMessage(), e);
        }

        return response;
    }

    /**
     * Open an envelope and body for SOAP requests. Includes credentials for creating authentication
     * token.
     * @param context                   Connector context for authentication
     * @param writer                    XMLStringBufferWriter to write SOAP to
     */
    public static void openSoapBody(ConnectorContext context, XMLStringBufferWriter writer)
    {
        //Envelope
        String[] attrs = {SoapConstants.XMLNSC + SoapConstants.ENVELOPE_PREFIX};
        String[] vals = {SoapConstants.SOAPNS};
        // The prefix is set before the Envelope is opened so that Envelope, Header and Body are
        // all written as "s:" elements.
        writer.setCurrentPrefix(SoapConstants.ENVELOPE_PREFIX);
        writer.openElement(SoapConstants.ENVELOPE, attrs, vals);

        //Header
        writeSoapHeader(context, writer);

        //Body
        String[] bodyAttrs = {SoapConstants.XMLNSC + SoapConstants.XSI, 
                SoapConstants.XMLNSC + SoapConstants.XSD};
        String[] bodyVals = {SoapConstants.XSI_VAL, SoapConstants.XSD_VAL};
        // xsi and xsd are declared on Body so that xsi:type attributes in the body content
        // resolve.
        writer.openElement(SoapConstants.BODY, bodyAttrs, bodyVals);
    }

    /**
     * Write the SOAP header, which includes client info, application ID and security credentials.
     * @param context                   Connector context for authentication
     * @param writer                    XMLStringBufferWriter to write SOAP to
     */
    public static void writeSoapHeader(ConnectorContext context, XMLStringBufferWriter writer)
    {
        writer.openElement(SoapConstants.HEADER);
        // The messages namespace is bound both to the "h" prefix and as the default namespace, so
        // both forms resolve to the same URI.
        String[] attrs = {SoapConstants.XMLNSC + SoapConstants.HEADER_PREFIX, SoapConstants.XMLNS, 
                SoapConstants.XMLNSC + SoapConstants.XSI, SoapConstants.XMLNSC + SoapConstants.XSD};
        String[] vals = {context.xmlNsMessages(), context.xmlNsMessages(), 
                SoapConstants.XSI_VAL, SoapConstants.XSD_VAL};
        // The caller's prefix is saved so the closing Header tag gets the same prefix as the
        // opening one.
        String parentPrefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix(SoapConstants.HEADER_PREFIX);
        writer.openElement(SoapConstants.CI_HEADER, attrs, vals);
        writer.writeElement(SoapConstants.APP_ID, context.getConnectorProperties().getApplicationName());
        writer.closeElement(SoapConstants.CI_HEADER);
        // Security follows ClientInfoHeader inside Header; writeSecurity saves and restores the
        // prefix on its own.
        writeSecurity(context, writer);
        
        // Must run before closing Header, or the closing tag would be written as "h:Header" and
        // not match.
        writer.setCurrentPrefix(parentPrefix);
        writer.closeElement(SoapConstants.HEADER);
    }

    private static void writeSecurity(ConnectorContext context, XMLStringBufferWriter writer)
    {
        String parentPrefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix(SoapConstants.SECURITY_PREFIX);
        // mustUnderstand is qualified with the envelope prefix, so it needs the "s" declaration
        // from the Envelope. The value "1" tells the server it must process this header block.
        String[] attrs = {SoapConstants.ENVELOPE_PREFIX + ":" + SoapConstants.MUST_UNDERSTAND, 
                SoapConstants.XMLNSC + SoapConstants.SECURITY_PREFIX};
        String[] vals = {"1", SoapConstants.OASIS};
        writer.openElement(SoapConstants.SECURITY, attrs, vals);
        writer.openElement(SoapConstants.USERNAME_TOKEN);
        writer.writeElement(SoapConstants.USERNAME, context.getConnectorProperties().getUsername());
        writer.writeElement(SoapConstants.PASSWORD, context.getConnectorProperties().getPassword());
        writer.closeElement(SoapConstants.USERNAME_TOKEN);
        writer.closeElement(SoapConstants.SECURITY);
        writer.setCurrentPrefix(parentPrefix);
    }

    /**
     * Start CSV Query
     * @param context                   Connector context for authentication
     * @param writer                    XMLStringBufferWriter to write SOAP to
     */
    public static void openSoapQuery(ConnectorContext context, XMLStringBufferWriter writer)
    {
        openSoapBody(context, writer);

        // A null prefix writes the query elements unqualified, so they take the messages namespace
        // from the default xmlns declared on them.
        writer.setCurrentPrefix(null);
        String[] queryAttrs = {"xmlns"};
        String[] queryVals = {context.xmlNsMessages()};
        writer.openElement(SoapConstants.QUERY_CSV, queryAttrs, queryVals);
        // Query repeats the same default namespace declaration as QueryCSV.
        writer.openElement(SoapConstants.QUERY, queryAttrs, queryVals);
    }

    /**
     * Finish the Query and close the body and envelope.
     * @param writer                    XMLStringBufferWriter to write SOAP to
     */
    public static void closeSoapQuery(XMLStringBufferWriter writer)
    {
        // Elements are closed in reverse order of opening. Call this only after the query text has
        // been written.
        writer.closeElement(SoapConstants.QUERY);
        writer.closeElement(SoapConstants.QUERY_CSV);

        closeSoapBody(writer);
    }

    /**
     * Close the SOAP body and envelope.
     * @param writer                    XMLStringBufferWriter to write SOAP to
     */
    public static void closeSoapBody(XMLStringBufferWriter writer)
    {
        // The prefix is reset because query writing leaves it null; the closing tags must be
        // "s:Body" and "s:Envelope".
        writer.setCurrentPrefix(SoapConstants.ENVELOPE_PREFIX);
        writer.closeElement(SoapConstants.BODY);
        writer.closeElement(SoapConstants.ENVELOPE);
    }

    /**
     * Turns any exception into a ServiceCloudConnectorError and logs it. It always logs to the
     * class logger. It logs to the viewable log and records the error only while the result is
     * null or still successful, so only the first error of a transaction is recorded. With a null
     * result the error is logged but not recorded anywhere.
     */
    public static void handleException(String operationFailureMessage, Logger classLogger, 
            RulebaseIdentifier rulebaseIdentifier, TransactionResult result, Exception e)
    {
        ServiceCloudConnectorError err = null;
        if(e instanceof ServiceCloudConnectorError) {
            err = (ServiceCloudConnectorError) e;
        } else if(e instanceof SSLException) {
            err = new ServiceCloudConnectorError("OPA-RN-111", e.getMessage(), e);
        } else if(e instanceof XMLWalkerException) {
            // XML parse failures get a fixed message instead of the walker's own message.
            err = new ServiceCloudConnectorError("OPA-RN-108", "XML Error parsing response from Service Cloud", e);
        } else {
            err = new ServiceCloudConnectorError("OPA-RN-108", e.getMessage(), e);
        }

        // operationFailureMessage is joined directly to the error message, so callers end it with
        // a separator, e.g. "Failed to get Checkpoint from Service Cloud: ".
        String msg = RNLoggingUtil.getLoggableErrorMessage(err.getErrorCode(),
                operationFailureMessage + err.getMessage(), rulebaseIdentifier);
        classLogger.error(msg);
        if(result == null || result.isSuccess()) {
            viewableLogs.error(msg);
            if(result != null) {
                result.addError(err);
            }
        }
    }
}

package com.oracle.determinations.connector.core.servicecloud.webservice;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.engine.Version;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple soap utility methods.
 */
public class SoapUtilities {

    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");
    
    /**
     * Time out in millis (5 minutes).
     */
    private static final int timeout = 5 * 60 * 1000;

    /**
     * This method will create that process for sending a soap request.
     * 
     * @param context adaptor context
     * @param soapMethod method to invoke on the Service Cloud instance
     * @param soapRequest request that should be sent off
     * @return HttpResponse
     * @throws IOException in case of connectivity problems
     */
    public static HttpResponse openConnAndWriteSoap(final ConnectorContext context, final String soapMethod, final String soapRequest) throws IOException {
        try {
            HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
            final String userAgent = "WSC-Core/" + Version.VERSION_ID;

            builder.withLocation(context.getConnectorProperties().getUrl()).withMethod(HttpMethod.POST).withConnectTimeout(timeout).withReadTimeout(timeout).withUserAgent(userAgent).withContentType(HttpContentType.XML_UTF8)
                    .withSOAPAction(soapMethod).withInputString(soapRequest);

            return builder.build();

        } catch (MalformedURLException e) {
            // Only a malformed URL is turned into CONNECTIVITY_ERROR. Other IOExceptions reach the
            // caller unchanged.
            throw new ServiceCloudConnectorError(ServiceCloudConnectorError.CONNECTIVITY_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Opens Soap Body element. Writes initial soap elements and attributes
     * 
     * @param context adaptor context
     * @param writer XMLBufferWriter for writing the soap
     */
    public static void openSoapBody(final ConnectorContext context, final XMLStringBufferWriter writer) {
        String[] attrs = { SoapConstants.XMLNSC + SoapConstants.ENVELOPE_PREFIX };
        String[] vals = { SoapConstants.SOAPNS };

        writer.setCurrentPrefix(SoapConstants.ENVELOPE_PREFIX);
        writer.openElement(SoapConstants.ENVELOPE, attrs, vals);

        // The Header must be written after Envelope is opened and before Body, because SOAP
        // requires that order.
        writeSoapHeader(context, writer);

        attrs = new String[] { SoapConstants.XMLNSC + SoapConstants.XSI, SoapConstants.XMLNSC + SoapConstants.XSD };
        vals = new String[] { SoapConstants.XSI_VAL, SoapConstants.XSD_VAL };

        // Body is left open for the caller, which must finish with closeSoapBody, or with
        // closeSoapQuery or closeSoapBatch.
        writer.openElement(SoapConstants.BODY, attrs, vals);
    }

    /**
     * Writes the Soap Header element.
     * @param context adaptor context, used for Service Cloud credentials
     * @param writer XMLBufferWriter for writing the soap
     */
    public static void writeSoapHeader(final ConnectorContext context, final XMLStringBufferWriter writer) {
        writer.openElement(SoapConstants.HEADER);

        String[] attrs = { SoapConstants.XMLNSC + SoapConstants.HEADER_PREFIX, SoapConstants.XMLNS, SoapConstants.XMLNSC + SoapConstants.XSI, SoapConstants.XMLNSC + SoapConstants.XSD };
        // The messages namespace is bound both to "h" and as the default namespace inside
        // ClientInfoHeader.
        String[] vals = { context.xmlNsMessages(), context.xmlNsMessages(), SoapConstants.XSI_VAL, SoapConstants.XSD_VAL };

        // The caller's prefix is saved and restored so that Header closes under the same prefix it
        // was opened with.
        String parentPrefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix(SoapConstants.HEADER_PREFIX);
        writer.openElement(SoapConstants.CI_HEADER, attrs, vals);
        writer.writeElement(SoapConstants.APP_ID, context.getConnectorProperties().getApplicationName());
        writer.closeElement(SoapConstants.CI_HEADER);

        writeSecurity(context, writer);

        writer.setCurrentPrefix(parentPrefix);

        writer.closeElement(SoapConstants.HEADER);
    }

    /**
     * Writes the Security element for the Header.
     * @param context adaptor context, used for Service Cloud credentials
     * @param writer XMLBufferWriter for writing the soap
     */
    private static void writeSecurity(final ConnectorContext context, final XMLStringBufferWriter writer) {

        String parentPrefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix(SoapConstants.SECURITY_PREFIX);

        // mustUnderstand uses the "s" prefix, which is declared only on the Envelope that
        // openSoapBody opens. This method must therefore be called inside that Envelope.
        String[] attrs = new String[] { SoapConstants.ENVELOPE_PREFIX + ":" + SoapConstants.MUST_UNDERSTAND, SoapConstants.XMLNSC + SoapConstants.SECURITY_PREFIX };
        String[] vals = new String[] { "1", SoapConstants.OASIS };

        writer.openElement(SoapConstants.SECURITY, attrs, vals);
        writer.openElement(SoapConstants.USERNAME_TOKEN);

        writer.writeElement(SoapConstants.USERNAME, context.getConnectorProperties().getUsername());
        writer.writeElement(SoapConstants.PASSWORD, context.getConnectorProperties().getPassword());

        writer.closeElement(SoapConstants.USERNAME_TOKEN);
        writer.closeElement(SoapConstants.SECURITY);

        writer.setCurrentPrefix(parentPrefix);
    }

    /**
     * Writes open Query elements, uses an prefix-less xml namespace.
     * 
     * @param context adaptor context, used for Service Cloud credentials
     * @param writer XMLBufferWriter for writing the soap
     */
    public static void openSoapQuery(final ConnectorContext context, final XMLStringBufferWriter writer) {
        openSoapBody(context, writer);
        // A null prefix writes QueryCSV and Query unprefixed, in the default namespace declared on
        // QueryCSV.
        writer.setCurrentPrefix(null);

        String[] attrs = { SoapConstants.XMLNS };
        String[] vals = { context.xmlNsMessages() };
        writer.openElement(SoapConstants.QUERY_CSV, attrs, vals);
        // Query is left open so the caller can write the query text before calling closeSoapQuery.
        writer.openElement(SoapConstants.QUERY);

    }

    /**
     * Finishes writing query elements. Closes Query, QueryCSV and then the Body soap elements.
     * 
     * @param writer XMLBufferWriter for writing the soap
     */
    public static void closeSoapQuery(final XMLStringBufferWriter writer) {
        writer.closeElement(SoapConstants.QUERY);
        writer.closeElement(SoapConstants.QUERY_CSV);
        closeSoapBody(writer);
    }

    /**
     * Closes body soap elements.
     * 
     * @param writer XMLBufferWriter for writing the soap
     */
    public static void closeSoapBody(final XMLStringBufferWriter writer) {
        // The prefix is reset to "s" because the query and batch openers leave it null. Without
        // this, Body and Envelope would be closed without the prefix they were opened with.
        writer.setCurrentPrefix(SoapConstants.ENVELOPE_PREFIX);
        writer.closeElement(SoapConstants.BODY);
        writer.closeElement(SoapConstants.ENVELOPE);
    }

    /**
     * Opens the opening batch soap elements.
     * 
     * @param context adaptor context, used for Service Cloud credentials
     * @param writer XMLBufferWriter for writing the soap 
     */
    public static void openSoapBatch(final ConnectorContext context, final XMLStringBufferWriter writer) {
        openSoapBody(context, writer);
        // Batch items are written in the default messages namespace declared on Batch.
        writer.setCurrentPrefix(null);

        String[] attrs = { SoapConstants.XMLNS };
        String[] vals = { context.xmlNsMessages() };

        writer.openElement(SoapConstants.BATCH, attrs, vals);
    }

    /**
     * Closes the batch soap elements.
     * 
     * @param writer XMLBufferWriter for writing the soap
     */
    public static void closeSoapBatch(final XMLStringBufferWriter writer) {
        writer.closeElement(SoapConstants.BATCH);

        closeSoapBody(writer);
    }

    /**
     * Opens the open batch item element.
     * @param writer XMLBufferWriter for writing the soap
     * @param saveType batch save type create, update or destroy
     */
    public static void openBatchRequestItem(final XMLStringBufferWriter writer, final SoapWriter.BatchMessageType saveType) {
        writer.openElement(SoapConstants.BATCH_ITEM);
        writer.openElement(RNObject.getMessageForBatchType(saveType));
    }

    /**
     * Closes the opened batch item element.
     * @param writer XMLBufferWriter for writing the soap
     * @param messageType batch save type create, update or destroy
     */
    public static void closeBatchRequestItem(final XMLStringBufferWriter writer, final SoapWriter.BatchMessageType messageType) {
        writer.closeElement(RNObject.getMessageForBatchType(messageType));
        
        // CommitAfter is written only for destroy items. It goes after the message element and
        // inside BatchRequestItem.
        if(messageType == SoapWriter.BatchMessageType.DESTROY) {
            writer.writeElement(SoapConstants.COMMIT_AFTER, "true");
        }

        writer.closeElement(SoapConstants.BATCH_ITEM);
    }

    /**
     * Error handler for exceptions that may occur when making a Service Cloud
     * request.
     * 
     * @param operationFailureMessage message to specify which operation was taking place
     * @param classLogger logger of the class where the exception was originally caught
     * @param rulebaseIdentifier Rulebase identifier
     * @param result the transaction result instance
     * @param e exception that was caught
     */
    public static void handleException(final String operationFailureMessage, final Logger classLogger, 
            final RulebaseIdentifier rulebaseIdentifier, final TransactionResult result, final Exception e) {
        final ServiceCloudConnectorError err;
        
        if (e instanceof ServiceCloudConnectorError) {
            err = (ServiceCloudConnectorError) e;
        } else if (e instanceof SSLException) {
            err = new ServiceCloudConnectorError(ServiceCloudConnectorError.SSL_ERROR, e.getMessage(), e);
        } else if (e instanceof XMLWalkerException) {
            // The parser's message is replaced with fixed text. The original exception stays
            // available as the cause.
            err = new ServiceCloudConnectorError(ServiceCloudConnectorError.INTERNAL_ERROR, "XML Error parsing response from Service Cloud", e);
        }
        else {
            err = new ServiceCloudConnectorError(ServiceCloudConnectorError.INTERNAL_ERROR, e.getMessage(), e);
        }

        // operationFailureMessage is joined directly to the error message with no separator, so
        // callers should end it with their own. Example: "OPA-RN-111:Query failed: handshake
        // error. Deployment: <id>".
        final String msg = RNLoggingUtil.getLoggableErrorMessage(err.getErrorCode(), operationFailureMessage + err.getMessage(), rulebaseIdentifier);
        classLogger.error(msg);
        // log error as well using logger for viewable logs
        if (result == null || result.isSuccess()) {
            viewableLogs.error(msg);
            if (result != null) {
                result.addError(err);
            }
        }
    }
}

package com.oracle.determinations.hub.mobile.rightnow;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.hub.mobile.AssessmentInfo;
import com.oracle.determinations.hub.mobile.MobileAssessment;
import com.oracle.determinations.hub.mobile.ParsingUtilities;
import com.oracle.determinations.hub.rightnow.plugin.HubDataSourceConnectorProperties;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The StatusUpdateHandler is responsible for notifying Service Cloud when the status of an OPA mobile assessment changes.
 * To do this it utilizes a {@see ConnectorContext}. It maps each OPA mobile assessment status to an integer value
 * (its ordinal plus one) and sends a SOAP request to {@code OSvC} using {@see SoapUtilites}, so that the changes will be
 * reflected within {@code Service Cloud}.
 */
public class StatusUpdateHandler
{



    /**
     * Creates a SOAP request that updates the status of assessment information held in RightNow Service cloud
     * Connectors context.
     * A {@see ServiceCloudConnectorError} is thrown if the response http status code isn't ok.
     */

        public void updateAssessmentStatuses(  Map<AssessmentInfo, MobileAssessment.Status> assessmentStatusUpdates) throws Exception
        {

            final HubDataSourceConnectorProperties connectorProperties = new HubDataSourceConnectorProperties();
            final String apiVersion = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_ConnectApiVersionString();
            final boolean allowDupEmails = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_AllowDuplicateEmails();
            final int maxFileNameLength = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_MaxFileNameLength();
            // The first three constructor arguments are null. This context supplies the API
            // version, duplicate-email and file-name-length settings and the connector properties
            // for building and sending the request.
            final ConnectorContext context = new ConnectorContext(null, null, null, apiVersion, allowDupEmails, maxFileNameLength, connectorProperties);

            // Every status change goes into a single UpdateMsg inside one BatchRequestItem, so the
            // whole map is sent in one SOAP call. An empty map still sends an UpdateMsg with no
            // RNObjects.
            final XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();
            SoapUtilities.openSoapBatch(context, batchWriter);
            batchWriter.openElement("BatchRequestItem");
            batchWriter.openElement("UpdateMsg");

            for(Map.Entry<AssessmentInfo, MobileAssessment.Status> entry : assessmentStatusUpdates.entrySet())
            {
                final MobileAssessment.Status status = entry.getValue();
                // The remote status id is the enum ordinal plus one, so the first constant is sent
                // as "1" and ordinal 2 as "3". Reordering or inserting Status constants changes
                // the ids sent.
                writeMobileMappingStatusUpdate(context, batchWriter, entry.getKey().getRowId(), Integer.toString(status.ordinal() + 1));
            }

            batchWriter.closeElement("UpdateMsg");
            batchWriter.closeElement("BatchRequestItem");

            sendAndParseSoapRequest(context, batchWriter.getContents());
        }




        /**
         * Applies updates to Service Cloud for an individual MobileAssessment
         * @param context the ConnectorContext encapsulating information about the current Service Cloud session
         * @param batchWriter A writer that writes the remote object information to be targeted by the SOAP request
         * @param mobileMappingId the OSvC identifier for the mobilemapping object being updated
         * @param newStatus the new status of the mobile assessment, represented as an integer
         */
        private void writeMobileMappingStatusUpdate(ConnectorContext context, XMLStringBufferWriter batchWriter, String mobileMappingId, String newStatus) {
            // The caller's prefix is kept so the ID elements and the closing RNObjects tag can be
            // written outside the q1 prefix.
            final String parentPrefix = batchWriter.getCurrentPrefix();
            final String[] rnObjectsAttrs = new String[] { "xsi:type", "xmlns:q1" };
            final String[] rnObjectsVals = new String[] { "q1:GenericObject", context.xmlNsGeneric() };
            // RNObjects element
            batchWriter.openElement("RNObjects", rnObjectsAttrs, rnObjectsVals);

            // ID element
            final String[] idAttrs = new String[] { "xmlns", "id" };
            // The row id is written as the id attribute, and the element declares the base
            // namespace itself.
            final String[] idVals = new String[] { context.xmlNsBase(), mobileMappingId };
            batchWriter.writeElement("ID", idAttrs, idVals, null);

            // ObjectType element
            batchWriter.setCurrentPrefix("q1");
            // The ObjectType, GenericFields, DataValue and NamedIDValue elements are written with
            // the q1 prefix declared on RNObjects.
            batchWriter.openElement("ObjectType");
            batchWriter.openElement("Namespace");
            batchWriter.writeString("OPA");
            batchWriter.closeElement("Namespace");
            batchWriter.openElement("TypeName");
            batchWriter.writeString("MobileAssessment");
            batchWriter.closeElement("TypeName");
            batchWriter.closeElement("ObjectType");

            // GenericField element
            final String[] genericFieldsAttrs = new String[] { "dataType", "name" };
            // A NAMED_ID field takes its value from the ID inside NamedIDValue below, not from
            // text content.
            final String[] genericFieldsVals = new String[] { "NAMED_ID", "Status" };
            batchWriter.openElement("GenericFields", genericFieldsAttrs, genericFieldsVals);

            // DataValue element
            batchWriter.openElement("DataValue");

            // NamedIDValue element
            batchWriter.openElement("NamedIDValue");

            // ID element
            batchWriter.setCurrentPrefix(parentPrefix);
            // This ID is written under the caller's prefix in the base namespace, like the object
            // ID above.
            final String[] id2Attrs = new String[] { "xmlns", "id" };
            final String[] id2Vals = new String[] { context.xmlNsBase(), newStatus };
            batchWriter.writeElement("ID", id2Attrs, id2Vals, null);
            // Switch back to q1 so the closing tags below match their q1-prefixed opening tags.
            batchWriter.setCurrentPrefix("q1");

            // Close out
            batchWriter.closeElement("NamedIDValue");
            batchWriter.closeElement("DataValue");
            batchWriter.closeElement("GenericFields");
            // RNObjects was opened under the caller's prefix, and restoring it here leaves the
            // writer ready for the next entry.
            batchWriter.setCurrentPrefix(parentPrefix);
            batchWriter.closeElement("RNObjects");
        }

        /**
     * Writes a SOAP request to RightNow Service Cloud, and parses any request error messages contained in the response.
     * A {@see ServiceCloudConnectorError} is thrown if the response http status code isn't ok.
     * @param context the ConnectorContext encapsulating properties of the current service cloud session
     * @param soapRequest the body of the SOAP request, as a {@see String}
     */
    public void sendAndParseSoapRequest(ConnectorContext context, String soapRequest) throws IOException {
        InputStream response = null;

        try {
            // Try-with-resources closes the connection, and the finally block below closes the
            // response stream on its own.
            try (final HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", soapRequest))
            {
                // Parse the response
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Only a 500 response body is parsed for a fault message. Other non-200 codes
                    // report just the code and reason phrase.
                    if(connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        response = connection.getInputStream();

                        final String error = ResponseParser.parseError(response);
                        throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to list cases from RightNow. " + error);
                    } else {
                        throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }

                // Package the response
                response = connection.getInputStream();
                final XMLWalker walker = new XMLWalker(connection.getInputStream());

                // Iterate through BatchResponseItem elements, handling only RequestErrorFault
                ParsingUtilities.enterBatchResponse(walker);
                // Each batch item is entered in turn, and only a RequestErrorFault child is acted
                // on. Other result elements are skipped.
                while (walker.enterElement("BatchResponseItem"))
                {
                    final String elementName = walker.enterElement();
                    if (elementName.equals("RequestErrorFault"))
                    {
                        // The response contains request error messages
                        ParsingUtilities.parseAndHandleRequestErrorFault(walker);
                    }
                }

            }
        }finally{
            if(response != null){
                // Close failures are ignored so they cannot hide an exception thrown from the try
                // block.
                try{response.close();}catch(IOException e){/*Do nothing*/}
            }
        }
    }
}

/*
 * Builds one SOAP batch request that sets the Status field of MobileAssessment generic objects in
 * Service Cloud, sends it, and checks the reply. updateAssessmentStatuses loads runtime
 * configuration and the Service Cloud data service into a ConnectorContext, then opens a batch
 * with a single BatchRequestItem holding a single UpdateMsg. It calls
 * writeMobileMappingStatusUpdate once per map entry, and each call appends one RNObjects element
 * to that message. The finished request string goes to sendAndParseSoapRequest, which checks the
 * HTTP status and walks the batch response for request faults. The writer's current prefix is
 * shared state between these calls: each per-object write must leave it as it found it.
 */
package com.oracle.determinations.hub.mobile.rightnow;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.hub.mobile.AssessmentInfo;
import com.oracle.determinations.hub.mobile.MobileAssessment;
import com.oracle.determinations.hub.mobile.ParsingUtilities;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.MobileConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class StatusUpdateHandler {

  public StatusUpdateHandler() {

  }
  /**
   * Sends a single batch update request setting the status of each given mobile assessment.
   * @param assessmentStatusUpdates the new status for each assessment
   * @throws Exception
   */
    public void updateAssessmentStatuses(Map<AssessmentInfo, MobileAssessment.Status> assessmentStatusUpdates) throws Exception {
      final RuntimeConfigurationProvider configurationProvider = new MobileConfigurationProvider(ServiceLocator.getInstance().getRuntimeConfigurationService(), ServiceLocator.getInstance()._getRulebaseDAO());
      final RuntimeConfigurationProperties props = configurationProvider.getRuntimeConfiguration();
      final RuntimeDataService dataService = configurationProvider.getDataServices().getSingleServiceCloudService();
      // Only the configuration properties and the data service are supplied; the first three
      // constructor arguments are left null.
      ConnectorContext context = new ConnectorContext(null, null, null, props, dataService);
      XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();
      SoapUtilities.openSoapBatch(context, batchWriter);
      batchWriter.openElement("BatchRequestItem");
      batchWriter.openElement("UpdateMsg");
      
      // Entries are written in the map's iteration order. An empty map still produces and sends a
      // batch whose UpdateMsg has no objects.
      for (Map.Entry<AssessmentInfo, MobileAssessment.Status> assessmentId: assessmentStatusUpdates.entrySet()) {
        MobileAssessment.Status status = assessmentId.getValue();
        // The status id sent is the enum ordinal plus one, so the first declared Status constant
        // is sent as "1" and the third as "3". Reordering or inserting constants in
        // MobileAssessment.Status changes the ids written.
        writeMobileMappingStatusUpdate(context, batchWriter, assessmentId.getKey().getRowId(), Integer.toString(status.ordinal() + 1));
      }

      batchWriter.closeElement("UpdateMsg");
      batchWriter.closeElement("BatchRequestItem");

      // The batch is closed only after both inner elements are closed, so the envelope nests
      // correctly around every RNObjects element.
      SoapUtilities.closeSoapBatch(batchWriter);
      
      sendAndParseSoapRequest(context, batchWriter.getContents());
    }

    /**
     * Writes request for a single mapping.
     * The current prefix is saved, switched to 'q1' for the generic object elements,
     * and restored afterwards.
     * 
     * @param batchWriter
     */
    private void writeMobileMappingStatusUpdate(ConnectorContext context, XMLStringBufferWriter batchWriter, String mobileMappingId, String newStatus) {
      // The prefix is saved so it can be restored before RNObjects is closed. The next object in
      // the batch then starts from the same prefix.
      String parentPrefix = batchWriter.getCurrentPrefix();
      
      // <RNObjects xsi:type="q1:GenericObject" xmlns:q1="...">
      String[] rnObjectsAttrs = { "xsi:type", "xmlns:q1" };
      String[] rnObjectsVals = { "q1:GenericObject", context.xmlNsGeneric() };
      // RNObjects is written under the parent prefix and declares the q1 namespace that the
      // elements below it use.
      batchWriter.openElement("RNObjects", rnObjectsAttrs, rnObjectsVals);
      // <ID xmlns="..." id="..."/>
      String[] idAttrs = { "xmlns", "id" };
      String[] idVals = { context.xmlNsBase(), mobileMappingId }; 
      batchWriter.writeElement("ID", idAttrs, idVals, null);
      
      // ObjectType, GenericFields and their children are written under the q1 prefix.
      batchWriter.setCurrentPrefix("q1");
      // <ObjectType>
      batchWriter.openElement("ObjectType");
      // <Namespace>OPA</Namespace>
      batchWriter.openElement("Namespace");
      batchWriter.writeString("OPA");
      batchWriter.closeElement("Namespace");
      // <TypeName>MobileAssessment</TypeName>
      batchWriter.openElement("TypeName");
      batchWriter.writeString("MobileAssessment");
      batchWriter.closeElement("TypeName");
      // </ObjectType>
      batchWriter.closeElement("ObjectType");
      
      // <GenericFields dataType="NAMED_ID" name="Status">
      String[] genericFieldsAttrs = { "dataType", "name" };
      String[] genericFieldsVals = { "NAMED_ID", "Status" };
      batchWriter.openElement("GenericFields", genericFieldsAttrs, genericFieldsVals);
      
      //   <DataValue>
      batchWriter.openElement("DataValue");
      //    <NamedIDValue>
      batchWriter.openElement("NamedIDValue");
      // This inner ID element goes back to the parent prefix, matching the ID written directly
      // under RNObjects.
      batchWriter.setCurrentPrefix(parentPrefix);
      //     <ID xmlns="..." id="newStatus"/>
      String[] id2Attrs = { "xmlns", "id" };
      String[] id2Vals = { context.xmlNsBase(), newStatus };
      batchWriter.writeElement("ID", id2Attrs, id2Vals, null);
      // The writer switches back to q1 before closing NamedIDValue, DataValue and GenericFields,
      // because all three were opened under q1.
      batchWriter.setCurrentPrefix("q1");
      //     </NamedIDValue>
      batchWriter.closeElement("NamedIDValue");
      //   </DataValue>
      batchWriter.closeElement("DataValue");
      // </GenericFields>
      batchWriter.closeElement("GenericFields");
      // The writer is restored to the saved prefix, under which RNObjects was opened, before that
      // element is closed.
      batchWriter.setCurrentPrefix(parentPrefix);
      // </RNObjects>
      batchWriter.closeElement("RNObjects");
    }
    
    /**
     * Sends a batch SOAP request and parses the response.
     * @param context
     * @param batchRequest Full SOAP request body.
     * @throws IOException In the event of IO errors
     * @throws ServiceCloudConnectorError If RightNow returns an error response or a request error fault.
     */
    public void sendAndParseSoapRequest(ConnectorContext context, String batchRequest) throws IOException {
      // The stream is declared outside the inner try so that the finally block can still close it
      // after an exception.
      InputStream is = null;
      try {
        // The try-with-resources closes the HTTP response whether the body is parsed or an error
        // is thrown.
        try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", batchRequest)) {
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // A 500 response carries a SOAP error body, which is parsed into the exception text.
            // Any other non-200 code is reported with its status code and message, for example
            // "404 Not Found".
            if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {    
              is = connection.getInputStream();
              String error = ResponseParser.parseError(is);
              throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to list cases from RightNow. " + error);
            } else {
              throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
            }
          }
          
    
          is = connection.getInputStream();
          XMLWalker walker = new XMLWalker(connection.getInputStream());
    
          // The walker is positioned inside the batch response before the items are read.
          ParsingUtilities.enterBatchResponse(walker);
          
          // There may be multiple BatchResponseItems.
          while (walker.enterElement("BatchResponseItem")) {
  
            // Only the first child element of each BatchResponseItem is examined. A
            // RequestErrorFault there is handed to ParsingUtilities, and any other element name is
            // passed over.
            String elementName = walker.enterElement();
            if (elementName.equals("RequestErrorFault")) {
              ParsingUtilities.parseAndHandleRequestErrorFault(walker);
            }
          }
        }
    
      } finally {
        // A failure while closing is ignored, so it cannot replace an exception already thrown
        // from the try block.
        if (is != null) {
          try {
            is.close();
          } catch (IOException e2) {
          }
        }
      }
    }
  
  
}

/*
 * Saves an interview assessment sent by a mobile client through a RightNow connector mapping.
 * submit reads the rulebase name, an optional assessment ID, the saved interview data as XML and a
 * JSON string of connection context. It looks up the current mobile deployment and rejects it
 * unless it has a mapping and its connector type is exactly "RightNow". saveRightNowAssessment
 * builds a ConnectorContext and submits the imported data to a new interview session. It writes
 * one SOAP batch holding the data items and, when the ID carries a mobile mapping, a state update,
 * then sends it. If the mapping has load-after-submit attributes, it returns the resulting data as
 * XML and fills the persisted-state map, which submit echoes back to the client.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveModel;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveService;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.mobile.rightnow.InterviewUserDataExporter;
import com.oracle.determinations.hub.mobile.rightnow.InterviewUserDataImporter;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.rightnow.plugin.HubDataSourceConnectorProperties;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.MobileDeployment;
import com.oracle.determinations.hub.util.MobileRulebaseCache;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonSaveMobileAssessment
  extends JsonAction {

  /**
   * Named logger that receives connector errors, formatted through LoggingUtil with their error
   * code.
   */
  private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

  @Override
  public void submit()
    throws ServletException, IOException {

    final HttpServletResponse response = getResponse();
    // Read before the try block, so a failure here is not handled by this method's catch clauses.
    final AuthenticationToken authToken = WebUtil.getAuthenticationToken(getRequest());
    JSONObject responseJson = new JSONObject();
    try {
      final JSONObject requestData = getRequestData();

      final String rulebaseName = requestData.getString("rulebaseName");
      // Stays null for a new assessment and is echoed back as null in the response.
      String assessmentId = null;
      if (requestData.has("assessmentId")) {
        assessmentId = requestData.getString("assessmentId");
      }
      final String saveDataXml = requestData.getString("saveData");
      // The connection context arrives as a JSON string inside the request, so it is parsed a
      // second time. Each value is read with getString into a flat string map.
      final String jsonDataConnectorContext = requestData.getString("dataConnectionContext");
      JSONObject objDataConnectorContext = new JSONObject(jsonDataConnectorContext);
      Map<String, String> mapDataConnectorContext = new HashMap<String, String>();
      for (String key : objDataConnectorContext.keySet()){
        mapDataConnectorContext.put(key, objDataConnectorContext.getString(key));
      }
    
      final MobileDeployment deployment = MobileRulebaseCache.getCurrentMobileDeployment(rulebaseName);
      // A deployment without a data mapping has nothing to save against, so the request fails
      // before any connector work starts.
      if (deployment.getMapping() == null) {
        throw new IllegalArgumentException("Error saving assessment - policy model has no data mapping defined.");
      }

      final String loggedInUsername = authToken.getUserName();      
      // Only the exact type "RightNow" passes this check, and that is what makes the
      // ConnectorMapping cast below valid.
      if (!deployment.getConnectorType().equals("RightNow")){
        throw new IllegalArgumentException("Web service connector mappings are not currently supported");
      }

      // Output parameter filled by saveRightNowAssessment. It stays empty when nothing is loaded
      // after submit, so the returned dataConnectionContext is then "{}".
      Map<String, String> persistedState = new HashMap<String, String>();
      final String responseData = saveRightNowAssessment(loggedInUsername, assessmentId, (ConnectorMapping)deployment.getMapping(),
                                                   deployment.getRulebase(), saveDataXml, mapDataConnectorContext, persistedState);
      responseJson.put("rulebaseName", rulebaseName);
      responseJson.put("assessmentId", assessmentId);
      // Holds exported session XML, or an empty string when the mapping has no load-after-submit
      // attributes.
      responseJson.put("loadAfterSubmitData", responseData);
      responseJson.put("dataConnectionContext", new JSONObject(persistedState).toString());
      JSONUtil.writeJSONSuccess(response, responseJson); 
    } catch (final ServiceCloudConnectorError ex) {
      //Log the information from error and convert it to a viewable message.
      viewableLogs.error(LoggingUtil.getLoggableErrorMessage(ex.getErrorCode(), ex.getMessage()));
      handleException(ex);
    } 
    catch (final Exception ex) {
      //Convert it to a viewable Runtime Error and attempt to display it to the user.
      ex.printStackTrace();
      handleException(ex);
    }
  }
  

  /**
   * Runs the whole RightNow save for one assessment and returns the data to reload after submit as
   * UTF-8 XML, or "" if the mapping loads nothing back. As a side effect it copies the mobile
   * persisted state into retPersistedState.
   */
  private String saveRightNowAssessment(final String loggedInUsername, final String assessmentId, final ConnectorMapping dataMapping, 
                                        final InterviewRulebase rulebase, final String saveDataXml, final Map<String, String> dataConnectorContext, final Map<String, String> retPersistedState)
    throws IOException, XMLStreamException, HubRuntimeException{

      //Get connector ids. they are concatenated. Split them. A new assessment has no id: it has no
      //mobile mapping and nothing to preseed.
      String[] idTokens = assessmentId == null ? new String[] {null, "NONE"} : assessmentId.split("\\|");
      // An existing ID has the form "mappingId|objectId". For example "12|345" gives
      // mobileMappingId "12" and objectId "345". The "|" is escaped because split takes a regular
      // expression, and an existing ID must contain one so that two tokens exist.
      String objectId = idTokens[1];
      String mobileMappingId = idTokens[0];
      //Get the ConnectorContext.
      final HubDataSourceConnectorProperties connectorProperties = new HubDataSourceConnectorProperties();
      // The connector settings are read from configuration on each call rather than cached in the
      // action.
      final String apiVersion = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_ConnectApiVersionString();
      final boolean allowDupEmails = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_AllowDuplicateEmails();
      final int maxFileNameLength = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_MaxFileNameLength();
      final ConnectorContext context = new ConnectorContext(dataMapping, rulebase, MobileRulebaseCache.getVelocityEngine(),
                                                            apiVersion, allowDupEmails, maxFileNameLength, connectorProperties);
      // "NONE" marks a new assessment; only a real object ID is set as the preseed ID.
      if (!objectId.equals("NONE")){
        context.setPreseedId(objectId);
      }
      //set the logged in username
      context.setAgentLogin(loggedInUsername);

      //Get the account id for the user.
      final AuthenticationToken authToken = WebUtil.getAuthenticationToken(getRequest());
      final PermissionContext ctx = new PermissionContext(authToken, null, isMobileContext());
      // The second element of the returned array is the user's account ID, used as the agent ID;
      // the first element is not used here.
      Object[] assessmentsAndRightnowId = JsonGetMobileAssessments.getMobileAssessments(ctx);
      String accountId = (String)assessmentsAndRightnowId[1];
      context.setAgentId(accountId);
      // The client's connection context is added to the parameter cache after the agent login and
      // ID have been set.
      context.getParamCache().putAll(dataConnectorContext);

      InterviewUserDataImporter importer;
      // The importer is built inside try-with-resources, so the byte stream is closed right after
      // construction; only the importer is used after that.
      try(ByteArrayInputStream bais = new ByteArrayInputStream(saveDataXml.getBytes(StandardCharsets.UTF_8))) {
        importer = new InterviewUserDataImporter(bais, rulebase.getRulebase());
      }

      InterviewSession session = MobileRulebaseCache.getInterviewEngine().createSession(rulebase,  rulebase.getDefaultLocale());
      TransactionResult result = session.submit(importer.getUserData());
      // Only the first error is reported. A RuntimeException is rethrown unchanged, and any other
      // error is wrapped in a HubRuntimeException that carries its message.
      if (!result.isSuccess()){
        if (result.getErrors().get(0) instanceof RuntimeException) {
          throw (RuntimeException)result.getErrors().get(0);
        }
        throw new HubRuntimeException(result.getErrors().get(0).getMessage());
      }
      // The model ties together the connector context, the session holding the submitted data and
      // any extra files the importer found.
      SaveModel model = new SaveModel(context, session, importer.getAdditionalSubmitFiles());

      //For email import, we need to check for duplication of emails.
      SaveService.checkForEmailDuplication(model);
      
      XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();
      SentMessages sentMessages = new SentMessages();

      // The mapping state update, when the assessment has a mapping, is written inside the same
      // batch as the data items, so both go out in one request.
      SoapUtilities.openSoapBatch(context, batchWriter);
      // Writing the items also records them in sentMessages, which the parser below is given.
      SoapWriter.writeBatchItems(context, model, sentMessages, batchWriter);
      
      //Update the state of the mobile mapping for this assessment.
      if (mobileMappingId != null) {
        // These elements are opened and closed in nested order inside the batch, before
        // closeSoapBatch ends it, so the state update is one more item in the same request.
        batchWriter.openElement("BatchRequestItem");
        batchWriter.openElement("UpdateMsg");
        JsonLoadMobileAssessments.writeMobileMappingStateUpdate(context, batchWriter, mobileMappingId, "3");
        batchWriter.closeElement("UpdateMsg");
        batchWriter.closeElement("BatchRequestItem");
      }
      SoapUtilities.closeSoapBatch(batchWriter);

      String request = batchWriter.getContents();

      // Built after the batch is written, with the SentMessages that writeBatchItems filled.
      SoapParser parser = new SoapParser(context, sentMessages);

      InterviewUserData retData = SaveService.sendBatchSaveRequest(context, model, parser, request);
      
      // True if either the output mapping or the identity output mapping has load-after-submit
      // attributes on its global entity. Either mapping may be null and is then skipped.
      boolean hasLoadAfterSubmit = false;
      if (dataMapping.getOutputMapping() != null) {
        hasLoadAfterSubmit = dataMapping.getOutputMapping().getGlobalEntityMapping().hasLoadAfterSubmitAttributes();
      }
      if (dataMapping.getIdentityOutputMapping() != null) {
        hasLoadAfterSubmit = hasLoadAfterSubmit || dataMapping.getIdentityOutputMapping().getGlobalEntityMapping().hasLoadAfterSubmitAttributes();
      }
      if (hasLoadAfterSubmit){
        // Only the persisted state for the Mobile persistence context is handed back to the
        // caller.
        retPersistedState.putAll(context.getPersistedState(PersistenceContext.Mobile));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(out, "UTF-8");
       
        InterviewUserDataExporter exporter = new InterviewUserDataExporter();        
        exporter.writeInterviewUserData(xmlWriter, retData, rulebase.getRulebase()); 
             
        // Flushed and closed before the buffer is read, so the exported XML is complete when it is
        // turned into a string.
        xmlWriter.flush();
        xmlWriter.close();

        String sessionXML = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return sessionXML;
      }
      return "";
    }

}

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
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.MobileConfigurationProvider;
import com.oracle.determinations.hub.util.MobileDeployment;
import com.oracle.determinations.hub.util.MobileRulebaseService;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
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

/**
 * Class to handle requests to Save an assessment in mobile. This will call the correct api underneath
 * in order to save mobile data back.
 */
public class JsonSaveMobileAssessment extends JsonAction {
    
    /**
     * Connector errors are logged here with their error code. Other failures only get a printed
     * stack trace.
     */
    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

    /**
     * Reads rulebaseName, saveData and dataConnectionContext (all required) and assessmentId
     * (optional) from the request JSON, then saves through the deployment's connector mapping.
     * Every failure goes to handleException, so no success JSON is written after an error.
     */
    public void submit() throws ServletException, IOException {
        
        HttpServletResponse response = getResponse();
        AuthenticationToken authToken = WebUtil.getAuthenticationToken(getRequest());
        
        JSONObject responseJson = new JSONObject();

        try {
            // Unmarshal data from the mobile client.  
            JSONObject requestData = getRequestData();
            // Get the rulebase name.   
            String rulebaseName = requestData.getString( "rulebaseName" );
            // Stays null when the client sends no assessmentId, and is echoed back unchanged in
            // the response.
            String assessmentId = null;
            //In case of new Assessment, there will not be an assessment id.
            if ( requestData.has( "assessmentId" ) ) {
                assessmentId = requestData.getString( "assessmentId" ); 
            }
            // Get the save data xml
            String saveDataXml = requestData.getString( "saveData" );
            // Extract the Mobile Data Context
            String jsonDataConnectorContext = requestData.getString( "dataConnectionContext" );
            // dataConnectionContext arrives as a JSON string nested inside the request JSON, so it
            // is parsed a second time here.
            JSONObject objDataConnectorContext = new JSONObject(jsonDataConnectorContext);
            
            // Map data connector context to a string map, that will be inserted into the connector context
            Map<String, String> mapDataConnectorContext = new HashMap<>();
            // Each value is read as a string. The resulting map is later merged into the
            // connector's parameter cache.
            for ( String key : objDataConnectorContext.keySet() ) {
                mapDataConnectorContext.put( key, objDataConnectorContext.getString( key ));
            }
            
            MobileDeployment deployment = MobileRulebaseService.getCurrentMobileDeployment( rulebaseName );
            
            // Checked before the connector type, so a deployment without a mapping fails with this
            // message whatever its type.
            if ( deployment.getMapping() == null ) {
                throw new IllegalArgumentException("Error saving assessment - policy model has no data mapping defined.");
            }
            
            String loggedInUsername = authToken.getUserName();
            
            // Only this connector type is saved and every other type is rejected. The cast to
            // ConnectorMapping below relies on this branch.
            if ( deployment.getConnectorType().equals("RightNow") ) {
                // Do a rightnow save.  
                Map<String, String> persistedState = new HashMap<>();
            	String responseData = saveRightNowAssessment( loggedInUsername, assessmentId,
                        (ConnectorMapping)deployment.getMapping(), deployment.getRulebase(), saveDataXml, mapDataConnectorContext,
                        persistedState);

                // loadAfterSubmitData is an empty string when the mapping has no load-after-submit
                // attributes. dataConnectionContext goes back as a JSON string, the same form the
                // client sent, so it can be passed in on the next save.
                responseJson.put( "rulebaseName", rulebaseName );
                responseJson.put( "assessmentId", assessmentId );
                responseJson.put( "loadAfterSubmitData", responseData );
                responseJson.put( "dataConnectionContext", new JSONObject(persistedState).toString() );
            } else {
                throw new IllegalArgumentException("Web service connector mappings are not currently supported");
            }
            
            JSONUtil.writeJSONSuccess( response, responseJson );
        } catch ( ServiceCloudConnectorError ex ) {
        	
            // The error code is kept in the log entry before the generic handling.
            viewableLogs.error( LoggingUtil.getLoggableErrorMessage( ex.getErrorCode(), ex.getMessage() ) );
            handleException( ex );
        } catch (Exception ex) {
        	ex.printStackTrace();
        	handleException( ex );
        }
    }

    /**
     * Save RightNow assessement data into RightNow SC.
     * @param loggedInUsername Name of the logged in agent
     * @param assessmentId Id of the assessment that will be saved, in the form mappingId|objectId ("NONE" as object id when there is nothing to preseed), or null for a new assessment
     * @param dataMapping Service Cloud Mapping that allows us to do the save
     * @param rulebase Rulebase that we are saving
     * @param saveDataXml Data coming from Mobile, in serialised xml form, to be saved
     * @param dataConnectorContext Extra context information, used for the Data Connector context
     * @param retPersistedState Persisted State is a map of string key values that can be used to reconstruct the connector context on later saves
     * @return XML Return data string. Will not be empty if any Load after submit attributes are defined. 
     * @throws IOException Exceptions
     * @throws XMLStreamException Exceptions
     * @throws HubRuntimeException Exceptions
     */
    private String saveRightNowAssessment(String loggedInUsername, String assessmentId, ConnectorMapping dataMapping, InterviewRulebase rulebase, 
            String saveDataXml, Map<String,String> dataConnectorContext, Map<String, String> retPersistedState ) throws IOException, XMLStreamException, HubRuntimeException {
        
        // Expected form is mappingId|objectId. The pipe is escaped because split takes a regex.
        // For example, "12|345" gives mobileMappingId "12" and objectId "345". An id with no text
        // after the pipe ("12" or "12|") yields one token, so idTokens[1] throws. A new assessment
        // has no id: it has no mobile mapping and nothing to preseed.
        String[] idTokens = assessmentId == null ? new String[] { null, "NONE" } : assessmentId.split("\\|");
        
        String objectId = idTokens[1];
        String mobileMappingId = idTokens[0];
        
        // 3) Create a session.
        // 4) Load the data from xml.
        // 5) Run the connector save.
        RuntimeConfigurationProvider configurationProvider =
                new MobileConfigurationProvider(ServiceLocator.getInstance().getRuntimeConfigurationService(),
					    ServiceLocator.getInstance()._getRulebaseDAO());
        RuntimeConfigurationProperties props = configurationProvider.getRuntimeConfiguration();
        RuntimeDataService dataService = configurationProvider.getDataServices().getSingleServiceCloudService();
        ConnectorContext context = new ConnectorContext(
					  dataMapping,
					  rulebase,
					  MobileRulebaseService.getVelocityEngine(),
					  props,
					  dataService);
        // "NONE" means there is nothing to preseed, so the preseed id is left unset.
        if (!objectId.equals( "NONE" )) {
            context.setPreseedId(objectId);
        }
        context.setAgentLogin( loggedInUsername );
        
        // Get the custom IV id to set the context agent Id.
        AuthenticationToken authToken = WebUtil.getAuthenticationToken( getRequest() );
        PermissionContext ctx = new PermissionContext( authToken, null, isMobileContext() );
        // Only element 1 of the returned array is used. It is cast to String and becomes the
        // context's agent id.
        Object[] assessmentsAndRightnowId = JsonGetMobileAssessments.getMobileAssessments( ctx );
        String accountId = (String)assessmentsAndRightnowId[ 1 ];
        
        context.setAgentId( accountId );
        
        // Client-supplied entries are added last. Keys already in the parameter cache are
        // overwritten.
        context.getParamCache().putAll(dataConnectorContext);
        
        // create an importer and import the data into the session.
        InterviewUserDataImporter importer;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(saveDataXml.getBytes(StandardCharsets.UTF_8))) {
            
            importer = new InterviewUserDataImporter( bais, rulebase.getRulebase());
        }
        
        InterviewSession session = MobileRulebaseService.createSession(rulebase,
                					   rulebase.getDefaultLocale());
        // Only the first error is rethrown. A ServiceCloudConnectorError is rethrown as is so that
        // submit logs its error code. An error of another type reaches the generic catch with its
        // message.
        TransactionResult result = session.submit( importer.getUserData() );
        if (!result.isSuccess()) {
            if (result.getErrors().get(0) instanceof RuntimeException) {
                throw (RuntimeException)result.getErrors().get(0);
            }
            throw new HubRuntimeException(result.getErrors().get(0).getMessage());
        } 
        SaveModel model = new SaveModel(
                        context,
                        session,
                        importer.getAdditionalSubmitFiles() );
        
        // Runs before any batch is built, so an exception here stops the save before a request is
        // sent.
        SaveService.checkForEmailDuplication(model);
        
        // Now update the mapping.
        XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();
        SentMessages sentMessages = new SentMessages();
        // Order matters: open the batch, write the connector items, add the mobile mapping state
        // update (when the assessment has a mapping) as the last BatchRequestItem, then close.
        // The same SentMessages is handed to the parser that reads the reply.
        SoapUtilities.openSoapBatch(context, batchWriter);
        SoapWriter.writeBatchItems(
                   context,
                   model,
                   sentMessages,
                   batchWriter);
        
        // Finally update the mobile ci status to submitted.
        if (mobileMappingId != null) {
            batchWriter.openElement("BatchRequestItem");
            batchWriter.openElement("UpdateMsg");
            // The mapping id is the first token of assessmentId.
            JsonLoadMobileAssessments.writeMobileMappingStateUpdate( context, batchWriter, mobileMappingId,
                    "3");
            batchWriter.closeElement("UpdateMsg");
            batchWriter.closeElement("BatchRequestItem");
        }
        
        SoapUtilities.closeSoapBatch(batchWriter);
        String request = batchWriter.getContents();
        SoapParser parser = new SoapParser(context, sentMessages);
        // retData is only used when load-after-submit attributes exist.
        InterviewUserData retData = SaveService.sendBatchSaveRequest(
                      context,
                      model,
                      parser,
                      request);
    
        // Detect whether the mapping has can be further loaded after submit.  If there 
        // are no more load after submit atributes then we return a blank string.
        boolean hasLoadAfterSubmit = false;
        // Either output mapping may be null. Load after submit is needed if either one has such
        // attributes.
        if ( dataMapping.getOutputMapping() != null ) {
            hasLoadAfterSubmit = dataMapping.getOutputMapping().getGlobalEntityMapping().hasLoadAfterSubmitAttributes();
        }
        if ( dataMapping.getIdentityOutputMapping() != null ) {
            hasLoadAfterSubmit = hasLoadAfterSubmit ||
                dataMapping.getIdentityOutputMapping().getGlobalEntityMapping().hasLoadAfterSubmitAttributes();
        }
        
        if ( hasLoadAfterSubmit ) {
            // Grab the uses connector context from the Save.  Any persitent state not needed will be discarded in the Mobile
            // processing.  BTW it's a string map anyway.
            retPersistedState.putAll(context.getPersistedState(PersistenceContext.Mobile));
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            // The writer encodes as UTF-8 and the bytes are decoded as UTF-8 below. The two must
            // match.
            XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(out, "UTF-8");
           
            InterviewUserDataExporter exporter = new InterviewUserDataExporter();
            exporter.writeInterviewUserData(xmlWriter, retData, rulebase.getRulebase());
            // Flushed so all buffered XML reaches the byte stream before toByteArray is read.
            xmlWriter.flush();
            xmlWriter.close();
            String sessionXML = new String(out.toByteArray(), StandardCharsets.UTF_8);
            return sessionXML;
        }
       // An empty string, never null, signals that there is nothing to load after submit.
       return "";
    }
    
}

/*
 * Saves one mobile assessment's submitted data to RightNow and can return freshly loaded session
 * data. `saveRightNowAssessment` turns the JSON context parameters into a map and builds a
 * connector context. It replays the submitted XML into a new interview session and collects
 * attachments, then builds a `SaveModel`. It runs the duplicate email check, writes one batch SOAP
 * request and sends it through `sendBatchSaveRequest`. When either output mapping has
 * load-after-submit attributes, the returned user data is exported as session XML and the
 * persisted state is copied into the caller's map.
 */
package com.oracle.determinations.hub.mobile.rightnow;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveModel;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveService;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.mobile.MobileAssessment;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.MobileConfigurationProvider;
import com.oracle.determinations.hub.util.MobileRulebaseService;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Holds no fields; every call builds its own context, session and writers, so calls share no
 * state.
 */
public class SaveHandler {

    /**
     * This method takes data from the mobile client and saves it to rightnow using the connector.
     * 
     * @param loggedInUsername
     *            The login of the agent
     * @param accountId
     *            The account id of the agent
     * @param assessment
     *            The assessment to save
     * @param dataMapping
     *            The mapping associated with the client
     * @param apiVersion
     *            The version of the mobile API
     * @param rulebase
     *            The rulebase file
     * @param submitData
     *            The submit data of the assessment
     * @param dataConnectorContext
     *            JSON object of parameters added to the connector context
     * @param retPersistedState
     *            Receives the persisted state when data is loaded after submit
     * @return The session xml when data is loaded after submit, otherwise an empty string.
     * @throws IOException
     *             If an I/O exception occurs.
     * @throws XMLStreamException
     *             If the XML stream writer could not be created.
     * @throws HubStorageException
     *             If the runtime configuration could not be read.
     */
    public String saveRightNowAssessment(String loggedInUsername, String accountId, MobileAssessment assessment, ConnectorMapping dataMapping, String apiVersion, InterviewRulebase rulebase, String submitData, String dataConnectorContext, Map<String, String> retPersistedState)
            throws IOException, XMLStreamException, HubStorageException {

        // The argument must be a JSON object string; each value is read as a string and later
        // copied into the context's parameter cache.
        JSONObject objDataConnectorContext = new JSONObject(dataConnectorContext);
        
        Map<String, String> mapDataConnectorContext = new HashMap<String, String>();
        
        for(String key : objDataConnectorContext.keySet()) {
            mapDataConnectorContext.put(key, objDataConnectorContext.getString(key));
        }
        
        // Configuration and the Service Cloud data service are read fresh on each save.
        RuntimeConfigurationProvider configurationProvider = new MobileConfigurationProvider(ServiceLocator.getInstance().getRuntimeConfigurationService(), ServiceLocator.getInstance()._getRulebaseDAO());
        RuntimeConfigurationProperties props = configurationProvider.getRuntimeConfiguration();
        RuntimeDataService dataService = configurationProvider.getDataServices().getSingleServiceCloudService();
        ConnectorContext context = new ConnectorContext(dataMapping, rulebase, MobileRulebaseService.getVelocityEngine(), props, dataService);

        // As in loading, the preseed id is set only when the assessment has a non-empty object id.
        if (!StringUtils.isEmpty(assessment.getObjectId())) {
            context.setPreseedId(assessment.getObjectId());
        }        

        InterviewUserDataImporter importer;
        // The submit data is decoded as UTF-8 bytes. Closing a ByteArrayInputStream has no effect,
        // so the importer can still be used after the block.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(submitData.getBytes(StandardCharsets.UTF_8))) {
            importer = new InterviewUserDataImporter(bais, rulebase.getRulebase());
        }
        String locale = importer.getLocale();
        // A submit without a locale falls back to the rulebase default locale.
        if (locale == null)
            locale = rulebase.getDefaultLocale();
        // May be null; it decides below where the attachments come from.
        String goalState = importer.getGoalState();

        InterviewSession session = MobileRulebaseService.createSession(rulebase, locale);
        // Replaying the imported data into a new session checks it against the rulebase. On
        // failure the messages are joined with ", ", so errors A and B read "A, B".
        TransactionResult result = session.submit(importer.getUserData());
        if (!result.isSuccess()) {
            List<String> errorMessages = new ArrayList<>();
            for (com.oracle.determinations.interview.engine.data.error.Error err : result.getErrors())
                errorMessages.add(err.getMessage());
            throw new ServiceCloudConnectorError("OPA-RN-108", "Error(s) de-serializing assessment submit data: " + StringUtils.join(errorMessages, ", "));
        }

        // Agent details and client parameters are set after the session replay but before the
        // SaveModel is built and the batch is written, both of which receive this context.
        context.setAgentLogin(loggedInUsername);
        context.setAgentId(accountId);
        
        // putAll overwrites any existing cache entry whose key also appears in the client's JSON.
        context.getParamCache().putAll(mapDataConnectorContext);

        // Extract attachments
        List<InterviewAttachment> attachmentList = null;
        // With a goal state, attachments are generated from that goal's screen; without one, the
        // importer's additional submit files are used.
        if (goalState != null) {
            InterviewGoal goal = InterviewGoal.getGoalFromState(session, goalState);
            attachmentList = session.generateScreenSubmitFiles(goal.getScreen());
        } else {
            attachmentList = importer.getAdditionalSubmitFiles();
        }

        SaveModel model = new SaveModel(context, session, attachmentList);

        // Runs before any SOAP is written or sent.
        checkForEmailDuplication(model);

        XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();

        // The same instance is filled when the batch items are written and then handed to the
        // parser that reads the response.
        SentMessages sentMessages = new SentMessages();

        SoapUtilities.openSoapBatch(context, batchWriter);

        SoapWriter.writeBatchItems(context, model, sentMessages, batchWriter);

        SoapUtilities.closeSoapBatch(batchWriter);

        String request = batchWriter.getContents();

        SoapParser parser = new SoapParser(context, sentMessages);

        // The user data parsed from the save response is what gets exported below when a load
        // after submit is needed.
        InterviewUserData retData = sendBatchSaveRequest(context, model, parser, request);

        // Now send the session back out.
        boolean hasLoadAfterSubmit = false;
        
        // Becomes true when either the output mapping or the identity output mapping has
        // load-after-submit attributes. For example, a null output mapping with an identity output
        // mapping that has such attributes gives true.
        if (dataMapping.getOutputMapping() != null) {
            hasLoadAfterSubmit = dataMapping.getOutputMapping().getGlobalEntityMapping().hasLoadAfterSubmitAttributes();
        }
        
        if (dataMapping.getIdentityOutputMapping() != null) {
            hasLoadAfterSubmit = hasLoadAfterSubmit || dataMapping.getIdentityOutputMapping().getGlobalEntityMapping().hasLoadAfterSubmitAttributes();
        }
        
        if (hasLoadAfterSubmit) {
        
            // Read after the save so that the state reflects what the save produced.
            retPersistedState.putAll(context.getPersistedState(PersistenceContext.Mobile));
        
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(out, "UTF-8");
            InterviewUserDataExporter exporter = new InterviewUserDataExporter();
            exporter.writeInterviewUserData(xmlWriter, retData, rulebase.getRulebase());
            // Flushing before reading the buffer ensures no session XML is lost.
            xmlWriter.flush();
            xmlWriter.close();
            String sessionXML = new String(out.toByteArray(), StandardCharsets.UTF_8);
            return sessionXML;
        } else 
            return "";

    }

    /**
     * Public wrapper that hands the whole save round trip to SaveService and returns its parsed
     * user data.
     */
    public InterviewUserData sendBatchSaveRequest(ConnectorContext context, SaveModel model, SoapParser parser, String request) throws IOException {
        // Send batched SOAP request to RightNow
        InterviewUserData retData = SaveService.sendBatchSaveRequest(context, model, parser, request);

        return retData;
    }

    /**
     * Public wrapper around SaveService's duplicate email check for the given model.
     */
    public void checkForEmailDuplication(SaveModel model) throws IOException {
        // Check for duplicate email addresses.
        SaveService.checkForEmailDuplication(model);
    }
}

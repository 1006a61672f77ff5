/*
 * Loads seed data for a set of mobile assessments from the SOAP service set up for a policy
 * model's connector mapping, and returns it as JSON. submit parses the rulebase name and a
 * semicolon-separated list of assessment ids, checks the current mobile deployment, looks up the
 * caller's account id and calls loadRightnowData. That method gives each assessment its own
 * ConnectorContext and may first run one batch to resolve contact ids. It then sends a second
 * batch holding all seed-data queries plus a status update for each mobile mapping id. The
 * response is read back in the order the queries were written, giving seed XML and persisted
 * connector state for each assessment.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ContactLookupService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ROQLBuilder;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ROQLQuery;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.SoapParser;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.mobile.rightnow.InterviewUserDataExporter;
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
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonLoadMobileAssessments extends JsonAction {

    /**
     * Connector errors are written to this named logger before they are passed to the base
     * handler.
     */
    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

    @Override
    public void submit() throws ServletException, IOException {

        HttpServletResponse response = getResponse();

        // get user details from request
        AuthenticationToken authToken = WebUtil.getAuthenticationToken(getRequest());

        JSONObject responseJson = new JSONObject();

        try {

            JSONObject requestData = getRequestData();

            // extract rulebase name and assessment ids from request
            String rulebaseName = requestData.getString("rulebaseName");
            // Ids are separated by semicolons; for example "12|500;13|NONE" gives two ids.
            // String.split drops trailing empty strings, so a trailing semicolon adds no entry.
            List<String> assessmentIds =
                    Arrays.asList(requestData.getString("assessmentIds").split(";"));

            MobileDeployment deployment =
                    MobileRulebaseService.getCurrentMobileDeployment(rulebaseName);

            String loggedInUsername = authToken.getUserName();

            // Both checks run before any remote work; any connector type other than the one string
            // accepted here is refused before the mapping is cast to ConnectorMapping.
            if (deployment.getMapping() == null)
                throw new IllegalArgumentException(
                        "Error loading assessments - policy model has no data mapping defined.");

            if (!deployment.getConnectorType().equals("RightNow"))
                throw new IllegalArgumentException(
                        "Web service connector mappings are not currently supported");

            // The flag from isMobileContext is carried into the context used to fetch the caller's
            // assessments and account id.
            PermissionContext ctx = new PermissionContext(authToken, null, isMobileContext());
            Object[] assessmentsAndRightnowId = JsonGetMobileAssessments.getMobileAssessments(ctx);

            // The second element of the returned array is used as the account id; the first
            // element is not used here.
            String accountId = (String) assessmentsAndRightnowId[1];

            // loadRightnowData fills this map as an output parameter, with persisted connector
            // state for each assessment whose seed data it parsed.
            Map<String, Map<String, String>> persistedStateMap = new HashMap<String, Map<String, String>>();
            Map<String, String> seedDataMap =
                    loadRightnowData(loggedInUsername, accountId, assessmentIds,
                            (ConnectorMapping) deployment.getMapping(), deployment.getRulebase(),
                            persistedStateMap);

            responseJson.put("rulebaseName", rulebaseName);

            // Generate the seed data map to be returned
            JSONObject seedDataObject = new JSONObject();
            // Each value is the seed XML string for that assessment, or an empty string when the
            // mapping has neither an input mapping nor an identity mapping.
            for (String assessmentId : seedDataMap.keySet()) {
                seedDataObject.put(assessmentId, seedDataMap.get(assessmentId));
            }
            responseJson.put("seedData", seedDataObject);

            // serialize the data connector state of each assessment to pass to the client
            JSONObject dataConnectorStateObject = new JSONObject();
            for (String assessmentId : persistedStateMap.keySet()) {
                // Each state map is sent as a JSON string inside the object, not as a nested
                // object, so the client must parse it a second time.
                dataConnectorStateObject.put(assessmentId, new JSONObject(
                        persistedStateMap.get(assessmentId)).toString());
            }
            responseJson.put("dataConnectionContext", dataConnectorStateObject);

            // Written only after every remote call has succeeded; any exception skips it and goes
            // to the handlers below.
            JSONUtil.writeJSONSuccess(response, responseJson);

        } catch (ServiceCloudConnectorError ex) {
            // Connector errors get a log line with their error code, then the same generic
            // handling that all other exceptions get.
            viewableLogs.error(LoggingUtil
                                       .getLoggableErrorMessage(ex.getErrorCode(), ex.getMessage()));
            handleException(ex);
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * @return a map keyed by assessmentId with value given by the seed data XML
     */
    public static Map<String, String> loadRightnowData(String loggedInUsername, String accountId,
                                                       List<String> assessmentIds,
                                                       ConnectorMapping dataMapping,
                                                       InterviewRulebase rulebase,
                                                       Map<String, Map<String, String>> retPersistedStateMap)
            throws IOException, XMLStreamException, HubStorageException {

        // Holds one entry per assessment in request order, repeats included, because each entry
        // later gets its own status update in the batch.
        List<String> mobileMappingIds = new ArrayList<String>();
        Map<String, String> assessmentIdToObjectId = new HashMap<String, String>();

        // This will be the return value
        Map<String, String> sessionDataXmlMap = new HashMap<String, String>();

        RuntimeConfigurationProvider configurationProvider =
                new MobileConfigurationProvider(
                        ServiceLocator.getInstance().getRuntimeConfigurationService(),
                        ServiceLocator.getInstance()._getRulebaseDAO());

        // The properties and data service come from the mobile configuration provider and are
        // shared by the template context and every per-assessment context.
        RuntimeConfigurationProperties props = configurationProvider.getRuntimeConfiguration();

        final RuntimeDataService dataService =
                configurationProvider.getDataServices().getSingleServiceCloudService();

        // This context belongs to no single assessment. It supplies the mapping and connection
        // settings used to open and send both batches, and the contact lookup reuses it by
        // changing its preseed id for each assessment.
        final ConnectorContext dummyContext =
                new ConnectorContext(dataMapping,
                                     rulebase,
                                     MobileRulebaseService.getVelocityEngine(),
                                     props,
                                     dataService);

        dummyContext.setAgentLogin(loggedInUsername);
        dummyContext.setAgentId(accountId);

        // This map will be keyed by assessmentId, and value will be
        // the ConnectorContext for that assessment
        Map<String, ConnectorContext> assessmentConnectorContextMap =
                new HashMap<String, ConnectorContext>();

        // For each assessment, prime the connector context
        for (String assessmentId : assessmentIds) {

            // Each id has the form mappingId|objectId; for "12|500" the mapping id is 12 and the
            // object id is 500. The bar is escaped because split takes a regular expression, and
            // an unescaped bar would split between every character.
            final String[] tokens = assessmentId.split("\\|");
            final String mobileMappingId = tokens[0];
            final String objectId = tokens[1];

            mobileMappingIds.add(mobileMappingId);
            assessmentIdToObjectId.put(assessmentId, tokens[1]);

            // Set up a new connector context
            ConnectorContext context =
                    new ConnectorContext(dataMapping,
                                         rulebase,
                                         MobileRulebaseService.getVelocityEngine(),
                                         props,
                                         dataService);

            context.setAgentLogin(loggedInUsername);
            context.setAgentId(accountId);

            // The literal NONE marks an assessment with no object to preseed from, so its context
            // gets no preseed id.
            if (!objectId.equals("NONE"))
                context.setPreseedId(objectId);

            assessmentConnectorContextMap.put(assessmentId, context);
        }

        // If the assessment is context-by-contact, we need to do an initial
        // batch query to get the contact IDs
        if (dummyContext.getConnectorMapping().isContactContextInterview() &&
                dummyContext.getConnectorMapping().getInputMapping() != null &&
                dummyContext.getGlobalInputRelationship() != null) {

            // The lookup runs first and stores each resolved contact id in the per-assessment
            // contexts, so those contexts already hold it when the seed queries are built below.
            doBatchContactLookup(dummyContext, assessmentIds, assessmentIdToObjectId,
                                 assessmentConnectorContextMap);

        }

        // Now, do the main data queries in a second batch
        final XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();
        // Keeps the exact query list written for each assessment, so the response can be parsed
        // with the same queries in the same order.
        final Map<String, List<ROQLQuery>> queriesMap = new HashMap<String, List<ROQLQuery>>();

        SoapUtilities.openSoapBatch(dummyContext, batchWriter);

        // All seed queries for all assessments go into a single Query element of one QueryCSVMsg,
        // and the parsing below reads their tables back in this same assessment order.
        if (dataMapping.getInputMapping() != null || dataMapping.getIdentityMapping() != null) {
            batchWriter.openElement("BatchRequestItem");
            batchWriter.openElement("QueryCSVMsg");
            batchWriter.openElement("Query");

            for (String assessmentId : assessmentIds) {

                ConnectorContext assessmentContext =
                        assessmentConnectorContextMap.get(assessmentId);

                // Queries are built from the per-assessment context, which by now holds its
                // preseed id and, when the lookup ran, its parsed contact id.
                List<ROQLQuery> queries = ROQLBuilder.buildSeedDataQueries(assessmentContext);
                queriesMap.put(assessmentId, queries);

                for (ROQLQuery q : queries) {
                    batchWriter.writeString(q.toROQL());
                }
            }

            batchWriter.closeElement("Query");
            batchWriter.closeElement("QueryCSVMsg");
            batchWriter.closeElement("BatchRequestItem");
        }

        // The status update item is sent even when no seed queries were written; it holds one
        // RNObjects entry per mobile mapping id, each setting the status to "2".
        batchWriter.openElement("BatchRequestItem");
        batchWriter.openElement("UpdateMsg");
        for (String mobileMappingId : mobileMappingIds) {
            writeMobileMappingStateUpdate(dummyContext, batchWriter, mobileMappingId, "2");
        }
        batchWriter.closeElement("UpdateMsg");
        batchWriter.closeElement("BatchRequestItem");

        SoapUtilities.closeSoapBatch(batchWriter);
        // The whole batch is built in memory and sent in one call, so nothing reaches the service
        // before this point.
        final String soapRequest = batchWriter.getContents();

        try (HttpResponse connection =
                     SoapUtilities.openConnAndWriteSoap(dummyContext,
                                                        "Batch",
                                                        soapRequest)) {

            if (connection.getResponseCode() == 200) {

                // With neither an input mapping nor an identity mapping, no query item was sent,
                // so each assessment gets an empty seed string and no persisted state is recorded.
                if (dataMapping.getInputMapping() == null &&
                        dataMapping.getIdentityMapping() == null) {

                    for (String assessmentId : assessmentIds) {
                        sessionDataXmlMap.put(assessmentId, "");
                    }

                } else {

                    XMLWalker walker = new XMLWalker(connection.getInputStream());

                    enterBatchResponse(walker);

                    // Only the first BatchResponseItem is entered, the one that answers the query
                    // item; the item that answers the status updates is not read.
                    walker.enterRequiredElement("BatchResponseItem");

                    // GET THE SEED DATA FOR TASK EVAL QUERY (first query)
                    walker.enterRequiredElement("QueryCSVResponseMsg");

                    walker.enterRequiredElement("CSVTableSet");
                    walker.enterRequiredElement("CSVTables");

                    // The same walker is passed for every assessment, so this loop depends on
                    // visiting assessments in the order their queries were written into the batch.
                    for (String assessmentId : assessmentIds) {

                        ConnectorContext assessmentContext =
                                assessmentConnectorContextMap.get(assessmentId);

                        // Each assessment gets a fresh UTF-8 stream writer, which keeps each seed
                        // document separate.
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        final javax.xml.stream.XMLOutputFactory factory =
                                javax.xml.stream.XMLOutputFactory.newInstance();

                        final javax.xml.stream.XMLStreamWriter xmlWriter =
                                factory.createXMLStreamWriter(out, "UTF-8");

                        List<ROQLQuery> queries = queriesMap.get(assessmentId);

                        InterviewUserData userData = new InterviewUserData();
                        SoapParser.extractQueryData(assessmentContext, userData, walker, queries);

                        new InterviewUserDataExporter().writeInterviewUserData(xmlWriter, userData,
                                                                               rulebase.getRulebase());

                        // Flushing and closing before reading the bytes ensures all the buffered
                        // XML is in the output stream.
                        xmlWriter.flush();
                        xmlWriter.close();

                        // finally add the seed data to return map
                        String sessionXml = new String(out.toByteArray(), StandardCharsets.UTF_8);
                        sessionDataXmlMap.put(assessmentId, sessionXml);

                        // Now add the persisted state map to return variable
                        Map<String, String> persistedState =
                                assessmentContext.getPersistedState(PersistenceContext.Mobile);

                        retPersistedStateMap.put(assessmentId, persistedState);
                    }
                }

            } else if (connection.getResponseCode() == 500) {
                // A 500 response carries an error body that is parsed into the message; any other
                // status other than 200 is reported with its code and message.
                throw new ServiceCloudConnectorError(
                        "OPA-RN-109",
                        "Failed to load assessment data from RightNow. " +
                                ResponseParser.parseError(connection.getInputStream()));

            } else {
                throw new ServiceCloudConnectorError("OPA-RN-110",
                                                     connection.getResponseCode() + " " +
                                                             connection.getResponseMessage());
            }
        }

        return sessionDataXmlMap;
    }

    /**
     * Moves the walker past the SOAP envelope and header so it sits inside BatchResponse, ready
     * for the first BatchResponseItem; both batch readers depend on this position.
     */
    private static void enterBatchResponse(XMLWalker walker) {

        walker.enterRequiredElement("Envelope");
        walker.enterRequiredElement("Header");
        walker.skip();

        // Skip end of header and header content
        walker.leaveElement();

        walker.enterRequiredElement("Body");
        walker.enterRequiredElement("BatchResponse");

    }

    /**
     * Writes one RNObjects element that sets the Status field of the generic object with the given
     * id to the given named id value. The writer's current prefix is saved at the start and
     * restored before RNObjects closes, so the caller's prefix is unchanged afterwards.
     */
    public static void writeMobileMappingStateUpdate(ConnectorContext context,
                                                     XMLStringBufferWriter batchWriter,
                                                     String mobileMappingId, String newState) {

        final String parentPrefix = batchWriter.getCurrentPrefix();

        final String[] rnObjectsAttrs = { "xsi:type", "xmlns:q1"};
        final String[] rnObjectsVals = { "q1:GenericObject", context.xmlNsGeneric()};

        batchWriter.openElement( "RNObjects", rnObjectsAttrs, rnObjectsVals);

        final String[] idAttrs = { "xmlns", "id"};
        final String[] idVals = { context.xmlNsBase(), mobileMappingId};
        batchWriter.writeElement( "ID", idAttrs, idVals, null);

        // The child elements of the generic object are written with the q1 prefix bound on
        // RNObjects.
        batchWriter.setCurrentPrefix( "q1");

        batchWriter.openElement( "ObjectType");

        	batchWriter.openElement( "Namespace");
        		batchWriter.writeString( "OPA");
        	batchWriter.closeElement( "Namespace");

        	batchWriter.openElement( "TypeName");
        		batchWriter.writeString( "MobileAssessment");
        	batchWriter.closeElement( "TypeName");

        batchWriter.closeElement( "ObjectType");

        final String[] genericFieldsAttrs = { "dataType", "name"};
        final String[] genericFieldsVals = { "NAMED_ID", "Status"};
        batchWriter.openElement( "GenericFields", genericFieldsAttrs, genericFieldsVals);

        	batchWriter.openElement( "DataValue");
        		batchWriter.openElement( "NamedIDValue");

        			// The inner ID uses the base namespace, so the parent prefix is restored just
        			// for this element and q1 is set again after it.
        			batchWriter.setCurrentPrefix( parentPrefix);

        			final String[] id2Attrs = { "xmlns", "id"};
        			final String[] id2Vals = { context.xmlNsBase(), newState};

        			batchWriter.writeElement( "ID", id2Attrs, id2Vals, null);

        			batchWriter.setCurrentPrefix( "q1");

        		batchWriter.closeElement( "NamedIDValue");
        	batchWriter.closeElement( "DataValue");

        batchWriter.closeElement( "GenericFields");

        batchWriter.setCurrentPrefix( parentPrefix);

        batchWriter.closeElement( "RNObjects");
    }

    /**
     * Sends one query item per assessment, each a contact lookup built from that assessment's
     * object id. It then reads one id from each response item and stores it in the matching
     * per-assessment context. The template context's preseed id changes for each assessment and
     * keeps the last one afterwards.
     */
    public static void doBatchContactLookup(ConnectorContext dummyContext,
                                            List<String> assessmentIds,
                                            Map<String, String> assessmentIdToObjectId,
                                            Map<String, ConnectorContext> assessmentConnectorContextMap)
            throws IOException {

        final XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();

        SoapUtilities.openSoapBatch(dummyContext, batchWriter);

        for (String assessmentId : assessmentIds) {

            String objectId = assessmentIdToObjectId.get(assessmentId);
            // The shared context is pointed at each assessment's object id just before its lookup
            // query is written; unlike the per-assessment contexts, this also sets the literal
            // NONE.
            dummyContext.setPreseedId(objectId);

            batchWriter.openElement("BatchRequestItem");
            batchWriter.openElement("QueryCSVMsg");
            batchWriter.openElement("Query");

            ContactLookupService.writeLookupQuery(dummyContext, batchWriter);

            batchWriter.closeElement("Query");
            batchWriter.closeElement("QueryCSVMsg");
            batchWriter.closeElement("BatchRequestItem");
        }

        SoapUtilities.closeSoapBatch(batchWriter);
        final String soapRequest = batchWriter.getContents();

        try (HttpResponse connection =
                     SoapUtilities.openConnAndWriteSoap(dummyContext,
                                                        "Batch",
                                                        soapRequest)) {

            if (connection.getResponseCode() == 200) {

                List<String> contactIds = new ArrayList<String>();

                XMLWalker walker = new XMLWalker(connection.getInputStream());

                enterBatchResponse(walker);

                // Each response item is walked down to its first row, and only that row's string
                // is kept, so one contact id is collected per item.
                while (walker.enterElement("BatchResponseItem")) {

                    // Walk down to the first row of the contact lookup result
                    walker.enterRequiredElement("QueryCSVResponseMsg");
                    walker.enterRequiredElement("CSVTableSet");
                    walker.enterRequiredElement("CSVTables");
                    walker.enterRequiredElement("CSVTable");
                    walker.enterRequiredElement("Name");
                    // Name and Columns are entered and left at once, only to step over them on the
                    // way to Rows.
                    walker.leaveElement();
                    walker.enterRequiredElement("Columns");
                    walker.leaveElement();
                    walker.enterRequiredElement("Rows");
                    walker.enterRequiredElement("Row");

                    contactIds.add(walker.getString());

                    // leave Row, Rows, CSVTable, CSVTables, CSVTableSet,
                    // QueryCSVResponseMsg, BatchResponseItem
                    walker.leaveElement();
                    walker.leaveElement();
                    walker.leaveElement();
                    walker.leaveElement();
                    walker.leaveElement();
                    walker.leaveElement();
                    walker.leaveElement();
                }

                // Contact ids are matched to assessments by position: the i-th response item
                // belongs to the i-th assessment id, the order in which the items were written.
                for (int i = 0; i < assessmentIds.size(); i++) {
                    String assessmentId = assessmentIds.get(i);
                    String contactId = contactIds.get(i);
                    ConnectorContext assessmentContext =
                            assessmentConnectorContextMap.get(assessmentId);
                    assessmentContext.setParsedContactId(contactId);
                }
            } else {
                throw new ServiceCloudConnectorError("OPA-RN-110",
                                                     connection.getResponseCode() + " " +
                                                             connection.getResponseMessage());
            }
        }
    }
}

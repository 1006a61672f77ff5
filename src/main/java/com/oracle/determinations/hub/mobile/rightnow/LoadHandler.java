/*
 * Loads seed data from RightNow for a list of mobile assessments and turns it into one session XML
 * document per assessment. `loadRightnowData` gives each assessment its own `ConnectorContext`.
 * For contact context interviews it first calls `doBatchContactLookup` to set each context's
 * parsed contact id. It then writes all seed queries into one batch SOAP request, sends it through
 * `sendLoadRequest` and walks the single response. Assessments are matched to results purely by
 * list order, in both the lookup and the load response. Results go to the caller in two maps keyed
 * by row id: session XML in the returned map, persisted state in the map passed in.
 */
package com.oracle.determinations.hub.mobile.rightnow;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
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
import com.oracle.determinations.hub.mobile.MobileAssessment;
import com.oracle.determinations.hub.mobile.ParsingUtilities;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.MobileConfigurationProvider;
import com.oracle.determinations.hub.util.MobileRulebaseService;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * LoadHandler loads RightNow data for mobile assessments through the RightNow connector library.
 * 
 */
public class LoadHandler {

    /**
     * This method calls the rightnow connector api to load rightnow data to be added into interview sessions.
     * 
     * @param loggedInUsername
     *            The login of the agent.
     * @param accountId
     *            The account id of the agent.
     * @param assessments
     *            The assessments to load data for.
     * @param dataMapping
     *            The connector mapping for the data model
     * @param apiVersion
     *            The api version
     * @param rulebase
     *            The rulebase wrapper
     * @param retPersistedStateMap
     *            Receives the persisted state of each assessment, keyed by row id.
     * @return A map of row ids to session xml strings, or null if there is nothing to load.
     * @throws IOException
     *             If there's an I/O exception.
     * @throws XMLStreamException
     *             If the session xml could not be written.
     * @throws HubStorageException
     *             If the runtime configuration could not be read.
     */
    public Map<String, String> loadRightnowData(String loggedInUsername, String accountId, List<MobileAssessment> assessments, ConnectorMapping dataMapping, String apiVersion, InterviewRulebase rulebase, Map<String, Map<String,String>> retPersistedStateMap)
            throws IOException, XMLStreamException, HubStorageException {
      
        // Returns null, meaning nothing to load, when there is no input mapping and either there
        // is no identity mapping or its global entity has neither attributes nor relationships.
        if (dataMapping.getInputMapping() == null)
        {
          if (dataMapping.getIdentityMapping() == null)
          {
            return null;
          }
          else
          {
            AdapterMapping identityMapping = dataMapping.getIdentityMapping();
            EntityMapping globalEntityMapping = identityMapping.getGlobalEntityMapping();
            
            // If both attributes and relationships are empty, exit early.
            if (globalEntityMapping.getAttributes().isEmpty() && globalEntityMapping.getRelationships().isEmpty())
              return null;
          }
        }
            
        // Filled only when the response holds query data; stays empty if a request fault is
        // handled without an exception.
        Map<String, String> sessionDataXmlMap = new HashMap<String, String>();

        // The runtime configuration and the single Service Cloud data service are read once here
        // and shared by the dummy context and every per-assessment context.
        RuntimeConfigurationProvider configurationProvider = new MobileConfigurationProvider(ServiceLocator.getInstance().getRuntimeConfigurationService(), ServiceLocator.getInstance()._getRulebaseDAO());
        RuntimeConfigurationProperties props = configurationProvider.getRuntimeConfiguration();
        RuntimeDataService dataService = configurationProvider.getDataServices().getSingleServiceCloudService();
        // This context belongs to no single assessment; it supplies the batch envelope and the
        // connection settings, and serves as the scratch context for the contact lookup, whose
        // preseed id is rewritten per assessment.
        ConnectorContext dummyContext = new ConnectorContext( dataMapping, rulebase, MobileRulebaseService.getVelocityEngine(), props, dataService);
        dummyContext.setAgentLogin(loggedInUsername);
        dummyContext.setAgentId(accountId);
        
        Map<MobileAssessment, ConnectorContext> assessmentConnectorContextMap = new HashMap<MobileAssessment, ConnectorContext>();
        
        // Each assessment gets its own context so that preseed ids, parsed contact ids and
        // persisted state of different assessments never mix.
        for (MobileAssessment assessment : assessments) {
            ConnectorContext context = new ConnectorContext(dataMapping, rulebase, MobileRulebaseService.getVelocityEngine(), props, dataService);
            context.setAgentLogin(loggedInUsername);
            context.setAgentId(accountId);

            // The preseed id is set only for a non-empty object id; otherwise the context keeps no
            // preseed id.
            if (!StringUtils.isEmpty(assessment.getObjectId())) {
                context.setPreseedId(assessment.getObjectId());
            }
            
            // The map is keyed by the assessment object itself, so a later assessment equal to an
            // earlier one replaces that one's context.
            assessmentConnectorContextMap.put(assessment, context);
        }
        
        // For contact context interviews with input data and a global input relationship,
        // look up the contact id of each assessment first.
        if (dummyContext.getConnectorMapping().isContactContextInterview() && dummyContext.getConnectorMapping().getInputMapping() != null && dummyContext.getGlobalInputRelationship() != null) {
            // Runs before the seed queries are built so each context already carries its parsed
            // contact id when its queries are generated.
            doBatchContactLookup(dummyContext, assessments, assessmentConnectorContextMap);
        }
        
        XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();
        
        Map<MobileAssessment, List<ROQLQuery>> queriesMap = new HashMap<MobileAssessment, List<ROQLQuery>>();
        
        // Create a single batch request with multiple queries to extract data from rightnow for
        // each assessment
        SoapUtilities.openSoapBatch(dummyContext, batchWriter);
        // All assessments' queries go into one Query element of a single BatchRequestItem, so the
        // response carries one item whose CSV tables cover every assessment in list order.
        if (dataMapping.getInputMapping() != null || dataMapping.getIdentityMapping() != null)
        {
          batchWriter.openElement("BatchRequestItem");
          batchWriter.openElement("QueryCSVMsg");
          batchWriter.openElement("Query");
          for (MobileAssessment assessment : assessments) {
              ConnectorContext assessmentContext = assessmentConnectorContextMap.get(assessment);
  
              // The query list is kept per assessment because the parser below needs the same list
              // to read that assessment's result tables.
              List<ROQLQuery> queries = ROQLBuilder.buildSeedDataQueries(assessmentContext);
              queriesMap.put(assessment, queries);
              for (ROQLQuery q : queries)
                  batchWriter.writeString(q.toROQL());
          }
          batchWriter.closeElement("Query");
          batchWriter.closeElement("QueryCSVMsg");
          batchWriter.closeElement("BatchRequestItem");
        }
        SoapUtilities.closeSoapBatch(batchWriter);

        // Send batched SOAP request to RightNow
        String soapRequest = batchWriter.getContents();
        // Try-with-resources closes the response stream once parsing ends, whether or not an
        // exception is thrown.
        try (InputStream loadResponse = sendLoadRequest(dummyContext, soapRequest)) {
        
        // Parse the batch response and build a session for each assessment
        XMLWalker walker = new XMLWalker(loadResponse);
        ParsingUtilities.enterBatchResponse(walker);
        // Only one response item is entered, matching the single request item written above.
        walker.enterRequiredElement("BatchResponseItem");
        // The first child of the item tells whether RightNow returned a fault or query results.
        String elementName = walker.enterElement();
                
        // If the fault handler returns instead of throwing, no sessions are built and the empty
        // map is returned.
        if (elementName.equals("RequestErrorFault")) {
            ParsingUtilities.parseAndHandleRequestErrorFault(walker);
        } else if (elementName.equals("QueryCSVResponseMsg")) {
            walker.enterRequiredElement("CSVTableSet");
            walker.enterRequiredElement("CSVTables");
            // The loop runs in the same list order used to write the queries and passes the one
            // shared walker to each extraction. Each assessment's tables are therefore read where
            // the previous assessment's ended.
            for (MobileAssessment assessment : assessments) {
                ConnectorContext assessmentContext = assessmentConnectorContextMap.get(assessment);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                // A fresh writer per assessment makes each session XML a standalone UTF-8
                // document; the bytes are decoded with the same charset below.
                XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(out, "UTF-8");
                
                List<ROQLQuery> queries = queriesMap.get(assessment);
                
                InterviewUserData userData = new InterviewUserData();
                SoapParser.extractQueryData(assessmentContext, userData, walker, queries);
                
                InterviewUserDataExporter exporter = new InterviewUserDataExporter();
                exporter.writeInterviewUserData(xmlWriter, userData, rulebase.getRulebase());
                // Flushing before reading the byte array ensures no buffered output is lost from
                // the session XML.
                xmlWriter.flush();
                xmlWriter.close();
                String sessionXml = new String(out.toByteArray(), StandardCharsets.UTF_8);
                sessionDataXmlMap.put(assessment.getRowId(), sessionXml);
                // Persisted state is read after extraction has filled the context, and is stored
                // under the same row id as the session XML.
                Map<String, String> persistedState = assessmentContext.getPersistedState(PersistenceContext.Mobile);
                retPersistedStateMap.put(assessment.getRowId(), persistedState);
            }        
        } else {
            // Any element other than a fault or a query response aborts the whole load.
            throw new ServiceCloudConnectorError("OPA-RN-109", "Unexpected element " + elementName);
        }
        }

        return sessionDataXmlMap;
    }
    
    /**
     * Posts the batch SOAP request with the "Batch" action and maps the HTTP status to a result.
     * On 200 the open response stream is returned and the caller must close it. On 500 the error
     * body is parsed into an OPA-RN-109 error. Any other status becomes OPA-RN-110 with the status
     * code and message, for example "503 Service Unavailable".
     */
    public InputStream sendLoadRequest(ConnectorContext dummyContext, String soapRequest) throws IOException {
        
      HttpResponse connection = SoapUtilities.openConnAndWriteSoap(dummyContext, "Batch", soapRequest);
        
      if (connection.getResponseCode() == 200) {
          return connection.getInputStream();
      } else if (connection.getResponseCode() == 500) {
          // Declared outside the try so it can be used in the exception after the connection is
          // closed.
          String error;
          try {
              // The finally block closes the connection even when parsing the error body itself
              // fails.
              error = ResponseParser.parseError(connection.getInputStream());
          } finally {
              connection.close();
          }
          throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to load assessment data from RightNow. " + error);
      } else {
          String message = connection.getResponseCode() + " " + connection.getResponseMessage();
          // Closed before throwing because no stream is handed back on this path.
          connection.close();
          throw new ServiceCloudConnectorError("OPA-RN-110", message);
      }
    }
    
    /**
     * This method performs a batch SOAP query to find the contact id for the each mobile assessment.
     * 
     * @param dummyContext The connector context to use.
     * @param assessments The assessments from which we want to do the contact lookup.
     * @param assessmentConnectorContextMap The iterable collection of assessment contexts.
     * @throws IOException If there is an I/O error.
     */
    public void doBatchContactLookup(ConnectorContext dummyContext, List<MobileAssessment> assessments, Map<MobileAssessment, ConnectorContext> assessmentConnectorContextMap) throws IOException {
        // Unlike the load request, each assessment gets its own BatchRequestItem here. The
        // response thus holds one item per assessment, in the same order.
        XMLStringBufferWriter batchWriter = new XMLStringBufferWriter();

        SoapUtilities.openSoapBatch(dummyContext, batchWriter);
        // The dummy context's preseed id is overwritten on every pass, even with an empty object
        // id. After the loop it still holds the last assessment's object id.
        for (MobileAssessment assessment:  assessments) {
            // update ConnectorContext with each assessment's object id to use.
            dummyContext.setPreseedId(assessment.getObjectId());
            
            batchWriter.openElement("BatchRequestItem");
            batchWriter.openElement("QueryCSVMsg");
            batchWriter.openElement("Query");
            
            ContactLookupService.writeLookupQuery(dummyContext, batchWriter);
            
            batchWriter.closeElement("Query");
            batchWriter.closeElement("QueryCSVMsg");
            batchWriter.closeElement("BatchRequestItem");
        }
        SoapUtilities.closeSoapBatch(batchWriter);
        // Send batched SOAP request to RightNow
        String soapRequest = batchWriter.getContents();
        
        // Try-with-resources closes the connection on every branch, including the two that throw.
        try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(dummyContext, "Batch", soapRequest)) {
            if (connection.getResponseCode() == 200) {
                List<String> contactIds = new ArrayList<String>();
                XMLWalker walker = new XMLWalker(connection.getInputStream());
                ParsingUtilities.enterBatchResponse(walker);
                // Each response item is walked in order; a query response adds exactly one contact
                // id to the list.
                while (walker.enterElement("BatchResponseItem")) {
                    String elementName = walker.enterElement();
                    if (elementName.equals("RequestErrorFault")) {
                        ParsingUtilities.parseAndHandleRequestErrorFault(walker);
                    } else if (elementName.equals("QueryCSVResponseMsg")){
                        walker.enterRequiredElement("CSVTableSet");
                        walker.enterRequiredElement("CSVTables");
                        // Name and Columns are entered and left at once only to skip past them to
                        // the rows.
                        walker.enterRequiredElement("CSVTable");
                        walker.enterRequiredElement("Name");
                        walker.leaveElement();
                        walker.enterRequiredElement("Columns");
                        walker.leaveElement();
                        walker.enterRequiredElement("Rows");
                        walker.enterRequiredElement("Row");
                        // Only the first row of the first table is read; any further rows are
                        // ignored.
                        contactIds.add(walker.getString());
                        // Seven leaves back out of Row, Rows, CSVTable, CSVTables, CSVTableSet,
                        // QueryCSVResponseMsg and BatchResponseItem. This returns the walker to
                        // the level where the next item can be entered.
                        walker.leaveElement();
                        walker.leaveElement();
                        walker.leaveElement();
                        walker.leaveElement();
                        walker.leaveElement();
                        walker.leaveElement();
                        walker.leaveElement();
                    } else {
                        throw new ServiceCloudConnectorError("OPA-RN-109", "Unexpected element " + elementName);
                    }
                }
                // Ids pair with assessments by index, so item i's id goes to assessment i. With
                // fewer ids than assessments, contactIds.get throws IndexOutOfBoundsException.
                for (int i=0; i < assessments.size(); i++) {
                    MobileAssessment assessment = assessments.get(i);
                    String contactId = contactIds.get(i);
                    ConnectorContext assessmentContext = assessmentConnectorContextMap.get(assessment);
                    assessmentContext.setParsedContactId(contactId);                
                }
            } else if (connection.getResponseCode() == 500){
                throw new ServiceCloudConnectorError("OPA-RN-109", "Failed batch contact lookup for mobile assessments." + ResponseParser.parseError(connection.getInputStream()));
            } else {
                throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
            }            
        }
    }

}

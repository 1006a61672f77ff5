/*
 * Fetches the mobile assessments of one account from a Service Cloud data service and turns them
 * into MobileAssessment objects. Both public entry points build a ConnectorContext the same way,
 * write a two-query SOAP batch, send it through sendSoapRequest and parse the CSV reply, in which
 * row 0 holds the account ID and later rows hold assessments. Each assessment gets a deployment,
 * and filterAssessments then drops those whose configuration cannot support them. listAssessments
 * matches deployments by rulebase name and logs what it drops. getAssessments looks deployments up
 * by the name and version the caller supplied, and fails if any requested assessment is missing
 * from the result.
 */
package com.oracle.determinations.hub.mobile.rightnow;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.hub.mobile.AssessmentInfo;
import com.oracle.determinations.hub.mobile.MobileAssessment;
import com.oracle.determinations.hub.mobile.SimpleSoapParser;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.MobileConfigurationProvider;
import com.oracle.determinations.hub.util.MobileDeployment;
import com.oracle.determinations.hub.util.MobileRulebaseService;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListAssessmentsHandler {

    /**
     * Configuration problems found while filtering go to this named category as errors.
     */
    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");
    
    /**
     * Returns the account's assessments that pass filtering, in reply order. Errors OPA-RN-119 and
     * OPA-RN-121 raised while reading the reply become an empty list, and all other errors
     * propagate. HTTP errors from sendSoapRequest are thrown before the try block, so they are
     * never turned into an empty list.
     */
    public List<MobileAssessment> listAssessments(String accountName) throws Exception {
        
        RuntimeConfigurationProvider configurationProvider =
                new MobileConfigurationProvider(ServiceLocator.getInstance().getRuntimeConfigurationService(), 
                                                ServiceLocator.getInstance()._getRulebaseDAO());
        RuntimeConfigurationProperties props = configurationProvider.getRuntimeConfiguration();
        
        RuntimeDataService dataService = configurationProvider.getDataServices().getSingleServiceCloudService();
        
        // note: the UserNameToken is unknown at this point so use null params for creating the ConnectorContext
        ConnectorContext context =
            new ConnectorContext(null, null, null, props, dataService);
        
        String getAssessmentsSoapRequest = writeGetAssessmentsSoapRequest(context, accountName);
        
        // A stream comes back only for HTTP 200, and the finally block below owns closing it.
        InputStream listAssessmentsResponse =
                sendSoapRequest(context, getAssessmentsSoapRequest);
        
        try {
            SimpleSoapParser parser = new SimpleSoapParser();
            
            List<List<String>> parsedResponse = SimpleSoapParser.parseReponse(listAssessmentsResponse);
            
            // get all rows except the account ID row
            List<List<String>> assessmentRecords = parsedResponse.subList(1, parsedResponse.size());
            
            List<MobileAssessment> assessments = processAssessmentRecords(assessmentRecords);
            
            // get the currently deployed rulebases by name
            Map<String, MobileDeployment> deployments = MobileRulebaseService.getCurrentDeploymentsByName();
            
            // set the deployment for each assessment
            for (MobileAssessment a : assessments) {
                // Rulebases with no current deployment get null here, and filterAssessments later
                // removes them.
                a.setDeployment(deployments.get(a.getRulebaseName()));
            }
            
            // filter and log the assessments 
            return filterAssessments(assessments, true, accountName);
        } catch (ServiceCloudConnectorError err) {
            // Only these two codes mean an empty result; any other connector error is rethrown
            // unchanged.
            if (err.getErrorCode().equals("OPA-RN-119")
                || err.getErrorCode().equals("OPA-RN-121")) {
                // these errors mean there is no data: return an empty list
                return Collections.emptyList();
            } else {
                throw err;
            }
        } finally {
            // Runs on every exit path, including the empty-list return and a rethrown error.
            listAssessmentsResponse.close();
        }
        
        
    }
    
    /**
     * Returns a two-element array: the account ID string from the reply's first row, then the
     * filtered List of MobileAssessment. Requested assessments are queried by row ID but matched
     * back by assessment ID. If any requested assessment is missing from the result or filtered
     * out, an IllegalArgumentException names the assessment IDs that were not returned.
     */
    public Object[] getAssessments(String accountName, List<AssessmentInfo> assessmentInfoList) throws Exception {
        
        RuntimeConfigurationProvider configurationProvider =
                new MobileConfigurationProvider(ServiceLocator.getInstance().getRuntimeConfigurationService(), 
                                                ServiceLocator.getInstance()._getRulebaseDAO());
        RuntimeConfigurationProperties props = configurationProvider.getRuntimeConfiguration();
        
        RuntimeDataService dataService = configurationProvider.getDataServices().getSingleServiceCloudService();
        
        // note: the UserNameToken is unknown at this point so use null params for creating the ConnectorContext
        ConnectorContext context =
            new ConnectorContext(null, null, null, props, dataService);
        
        // For example, infos with row IDs "5" and "9" later produce the query condition "ID = 5 OR
        // ID = 9".
        List<String> rowIds = new ArrayList<>(assessmentInfoList.size());
        // If two infos share an assessment ID, the later one replaces the earlier one in this map.
        HashMap<String, AssessmentInfo> infoById = new HashMap<>(assessmentInfoList.size());
        for (AssessmentInfo info : assessmentInfoList) {
            infoById.put(info.getAssessmentId(), info);
            rowIds.add(info.getRowId());
        }
        
        String getAssessmentsSoapRequest = writeGetSpecificAssessmentsSoapRequest(context, accountName, rowIds);
        
        InputStream getAssessmentsResponse =
                sendSoapRequest(context, getAssessmentsSoapRequest);
        
        SimpleSoapParser parser = new SimpleSoapParser();
        
        List<List<String>> parsedResponse;
        String accountId;
        try {
            parsedResponse = SimpleSoapParser.parseReponse(getAssessmentsResponse);
            
            // Read inside the try block so the stream is closed before the rows are processed.
            accountId = parsedResponse.get(0).get(0);
        } finally {
            getAssessmentsResponse.close();
        }
        
        // get all rows except the account ID row
        List<List<String>> assessmentRecords = parsedResponse.subList(1, parsedResponse.size());
        
        List<MobileAssessment> assessments = processAssessmentRecords(assessmentRecords);
        
        Map<String, MobileAssessment> dbAssessments = new HashMap<String, MobileAssessment>();
        
        for(MobileAssessment a : assessments) {
            // Every returned row must match one requested assessment ID, because the info it finds
            // is used without a null check to pick the deployment by name and version.
            AssessmentInfo info = infoById.get(a.getCanonicalId());
            MobileDeployment md = MobileRulebaseService.getMobileDeployment(info.getDeploymentName(), info.getDeploymentVersion());
            
            a.setDeployment(md);
        }
        
        // Logging is off here because dropped assessments are reported to the caller through the
        // exception below.
        List<MobileAssessment> filteredAssessments = filterAssessments(assessments, false, accountName);
        
        // For example, if ids A, B and C are requested and only A and C survive, the message is
        // "Invalid assessment ID(s): B".
        if (filteredAssessments.size() != assessmentInfoList.size()) {
                                    
            List<String> invalidAssessmentIds = new ArrayList<String>(infoById.keySet());
            List<String> filteredAssessmentIds = new ArrayList<String>();
            
            for (MobileAssessment assessment : filteredAssessments) {
                filteredAssessmentIds.add(assessment.getCanonicalId());
            }
            // What remains are the requested assessment IDs that did not come back or were
            // filtered out.
            invalidAssessmentIds.removeAll(filteredAssessmentIds);
            throw new IllegalArgumentException("Invalid assessment ID(s): " + StringUtils.join(invalidAssessmentIds, ","));    
        }
        
        return new Object[] {accountId, filteredAssessments};
    }
    
    /**
     * Reads each row by position in the column order of the SELECT: ID, ObjectID, Description,
     * Deployment, Status.LookupName. So every row needs at least five cells, and the Deployment
     * column becomes the rulebase name. The RIGHT_NOW data service ID is looked up once and stored
     * as a string on every assessment.
     */
    private List<MobileAssessment> processAssessmentRecords(List<List<String>> assessmentRecords) throws Exception {
        
            List<MobileAssessment> retList = new ArrayList<MobileAssessment>();
            
            Integer dataServiceId = ServiceLocator.getInstance().getDataServiceService()._getByType(DataServiceType.RIGHT_NOW).getId();
            
            // process each row into a MobileAssessment
            for (List<String> assessmentRecord : assessmentRecords) {
                
                String assessmentId = assessmentRecord.get(0);
                String objectId = assessmentRecord.get(1);
                String description = assessmentRecord.get(2);
                String policyModel = assessmentRecord.get(3);
                String status = assessmentRecord.get(4);
                
                MobileAssessment assessment = new MobileAssessment();
                assessment.setRowId(assessmentId);
                assessment.setObjectId(objectId);
                assessment.setDescription(description);
                // An unrecognized status throws and aborts the whole list rather than skipping the
                // row.
                assessment.setStatus(statusFromString(status));
                assessment.setRulebaseName(policyModel);
                assessment.setDataServiceId(dataServiceId.toString());
                
                retList.add(assessment);
            }
            return retList;
    }

    /**
     * First gathers the assessments to drop into a set, then copies the input and removes them, so
     * survivors keep their input order. When logFilteredIds is true, each dropped assessment is
     * logged under OPA-RN-120. userId appears only in those log messages.
     */
    private List<MobileAssessment> filterAssessments(List<MobileAssessment> assessments, boolean logFilteredIds, String userId) {
        
        Set<MobileAssessment> assessmentsToRemove = new HashSet<MobileAssessment>();
        
        // filter out the ones with invalid deployments
        for (MobileAssessment assessment : assessments) {            
            // the only checks we do here are for missing configuration that should cause an assessment to be excluded
            MobileDeployment md = assessment.getDeployment();
            // An assessment is dropped if it has no deployment, has an empty description, or its
            // deployment's connector type is not exactly "RightNow".
            if (md == null || StringUtils.isEmpty(assessment.getDescription()) 
                    || md.getConnectorType() == null 
                    || !md.getConnectorType().equals("RightNow") ) {
                
                assessmentsToRemove.add(assessment);
            } else {
                // The cast expects every RightNow deployment to carry a ConnectorMapping.
                ConnectorMapping dataMapping = (ConnectorMapping)md.getMapping();
                AdapterMapping inputMapping = dataMapping.getInputMapping();
                // getObjectId must not be null; an empty string means no ObjectID was set.
                if (assessment.getObjectId().isEmpty()) {
                    // no ObjectID is set. But this is only a problem if we have a GUID assessment 
                    // or the input mapping is not optional and thus an ObjectID is required
                    if (dataMapping.isContactContextInterview()) {
                        // invalid ObjectID for a GUID based assessment
                        assessmentsToRemove.add(assessment);
                    } else if (inputMapping != null && !inputMapping.isOptional()) {
                        // input mapping is non-optional and no ObjectID is set
                        assessmentsToRemove.add(assessment);
                    }
                } // else ObjectID is set. Nothing to do
            }
        }
        
        // construct the retList
        List<MobileAssessment> retList = new ArrayList<MobileAssessment>(assessments);
        // Removal and the set above both depend on MobileAssessment equality.
        retList.removeAll(assessmentsToRemove);

        // log invalid assessments and remove them from the list
        if (logFilteredIds && ! assessmentsToRemove.isEmpty()) {
            
            for (MobileAssessment assessment : assessmentsToRemove) {
                
                // A missing description cannot name the assessment, so that message identifies
                // only the user.
                if (StringUtils.isEmpty(assessment.getDescription())) {
                    // no description for log message. Use different message
                    viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-120", 
                            MessageFormat.format("Mobile assessment for user ''{0}'' with no description set ignored due to incorrect configuration", userId)));
                } else {
                    viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-120",
                                        MessageFormat.format("Mobile assessment ''{0}'' for user ''{1}'' ignored due to incorrect configuration", assessment.getDescription(), userId)));
                }
                
                retList.remove(assessment);
            }
        }  
        
        return retList;
    }
    
    private String getAccountIdQuery(String accountName) {
        
        // escape the account name so it cannot break out of the quoted literal
        String escapedName = accountName == null ? null
                : accountName.replace("\\", "\\\\").replace("'", "\\'");
        // The selected ID is aliased to @accountId, which the second query of the batch filters
        // on. For example, the login O'Neil becomes the literal 'O\'Neil'.
        String queryString = String.format("SELECT ID as '@accountId' from Account WHERE login = '%s';", escapedName);
        return queryString;
    }
    
    private String writeGetAssessmentsSoapRequest(ConnectorContext context, String accountName) {
        
        String accountIdQuery = getAccountIdQuery(accountName);
        
        // The column order here must match the indices read in processAssessmentRecords.
        String assessmentsQuery = "SELECT ID, ObjectID, Description, Deployment, Status.LookupName from OPA.MobileAssessment WHERE Account.ID = @accountId";
        
        return writeBatch(context, accountIdQuery, assessmentsQuery);
    }
    
    /**
     * Each row ID is trimmed and parsed as a long, so only the numeric value reaches the query;
     * for example, " 42" becomes "ID = 42". A null or non-numeric ID makes parseLong throw
     * NumberFormatException, which is rethrown as IllegalArgumentException naming that ID. The ID
     * terms are ORed inside parentheses so they cannot weaken the account condition.
     */
    private String writeGetSpecificAssessmentsSoapRequest(ConnectorContext context, String accountName, Collection<String> rowIds) {
        
        StringBuilder assessmentIdQueryPartBuilder = new StringBuilder();
        for (String id : rowIds) {
            long rowId;
            try {
                rowId = Long.parseLong(id == null ? null : id.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid assessment ID(s): " + id);
            }
            // The separator goes only between terms, never before the first.
            if (assessmentIdQueryPartBuilder.length() > 0)
                assessmentIdQueryPartBuilder.append(" OR ");
            assessmentIdQueryPartBuilder.append("ID = ").append(rowId);
        }
        
        String accountIdQuery = getAccountIdQuery(accountName);
        
        String assessmentsQueryString = 
                String.format("SELECT ID, ObjectID, Description, Deployment, Status.LookupName from OPA.MobileAssessment WHERE Account.ID = @accountId AND (%s)", 
                              assessmentIdQueryPartBuilder.toString());
        
        return writeBatch(context, accountIdQuery, assessmentsQueryString);
    }
    
    private String writeBatch(ConnectorContext context, String accountIdQuery, String assessmentsQuery) {
        
        StringBuffer buffer = new StringBuffer();
        XMLStringBufferWriter batchWriter = new XMLStringBufferWriter(buffer, true);
        
        // The envelope opened here is closed by closeSoapBatch at the end, after both items are
        // written.
        SoapUtilities.openSoapBatch(context, batchWriter);
        
        // write query to get account ID
        batchWriter.openElement("BatchRequestItem");
        batchWriter.openElement("QueryCSVMsg");
        batchWriter.openElement("Query");
        batchWriter.writeString(accountIdQuery);
        batchWriter.closeElement("Query");
        batchWriter.closeElement("QueryCSVMsg");
        batchWriter.closeElement("BatchRequestItem");
        
        // write query to get all the data we need
        batchWriter.openElement("BatchRequestItem");
        batchWriter.openElement("QueryCSVMsg");
        batchWriter.openElement("Query");
        batchWriter.writeString(assessmentsQuery);
        batchWriter.closeElement("Query");
        batchWriter.closeElement("QueryCSVMsg");
        batchWriter.closeElement("BatchRequestItem");
        
        SoapUtilities.closeSoapBatch(batchWriter);
        return buffer.toString();
    }

    /**
     * Posts the request as a "Batch" operation and handles three outcomes. HTTP 200 returns the
     * open response stream, which the caller must close. HTTP 500 parses the error text from the
     * body, closes the stream and throws OPA-RN-109. Any other code closes the connection and
     * throws OPA-RN-110 with the code and reason, such as "503 Service Unavailable".
     */
    public InputStream sendSoapRequest(ConnectorContext context, String soapRequest) throws IOException {
                
        InputStream response = null;
        
        HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", soapRequest);

        // response code established, act accordingly
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            response = connection.getInputStream();
            return response;
        } else if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR ) {
            response = connection.getInputStream();
            String error;
            try {
                error = ResponseParser.parseError(response);
            } finally {
                response.close();
            }
            throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to list cases from RightNow. " + error);
        }
        else {
            // The message is built before close so the code and reason are read while the
            // connection is still open.
            String message = connection.getResponseCode() + " " + connection.getResponseMessage();
            connection.close();
            throw new ServiceCloudConnectorError("OPA-RN-110", message);
        }
    }
    
    /**
     * Matches the Status.LookupName values exactly and case-sensitively, so "open" is rejected. A
     * null value fails with a NullPointerException from the String switch, and any other text
     * throws IllegalArgumentException.
     */
    public static MobileAssessment.Status statusFromString(String strStatus) {
        switch (strStatus) {
            case "Open":
                return MobileAssessment.Status.OPEN;
            case "In Progress":
                return MobileAssessment.Status.IN_PROGRESS;
            case "Complete":
                return MobileAssessment.Status.COMPLETED;
            case "Cancelled":
                return MobileAssessment.Status.CANCELLED;
            default:
                throw new IllegalArgumentException("Unrecognized status: " + strStatus);
        }
    }
}

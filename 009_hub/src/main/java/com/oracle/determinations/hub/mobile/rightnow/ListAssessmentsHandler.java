/*
 * Lists and loads mobile assessments for a Service Cloud account login by sending one SOAP batch
 * of two CSV queries: the first resolves the login to an account ID bound to @accountId, and the
 * second selects assessment rows for that ID. SimpleSoapParser turns the response into rows, where
 * the first row holds the account ID and the rest become MobileAssessment objects. Each assessment
 * is then linked to a MobileDeployment from MobileRulebaseCache and passed through
 * filterAssessments, which drops badly configured ones. listAssessments matches deployments by
 * rulebase name and logs what it drops, while getAssessments fetches chosen rows with explicit
 * deployment versions and fails if any requested ID is dropped.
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
import com.oracle.determinations.hub.rightnow.plugin.HubDataSourceConnectorProperties;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.MobileDeployment;
import com.oracle.determinations.hub.util.MobileRulebaseCache;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListAssessmentsHandler {

    /**
     * Receives one error entry per assessment dropped by filterAssessments when logging is
     * requested.
     */
    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

    /**
     * Returns every usable assessment of the account, each with the current deployment of its
     * rulebase attached.
     */
    public List<MobileAssessment> listAssessments(String accountName) throws Exception {
        HubDataSourceConnectorProperties connectorProperties = new HubDataSourceConnectorProperties();
        String apiVersion = ServiceLocator.getInstance().getConfigPropertyService()
                .getOSvC_ConnectApiVersionString();
        boolean allowDupEmails = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_AllowDuplicateEmails();
        int maxFileNameLength = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_MaxFileNameLength();
        ConnectorContext context = new ConnectorContext(null, null, null, apiVersion, allowDupEmails, maxFileNameLength, connectorProperties);
        String getAssessmentsSoapRequest = writeGetAssessmentsSoapRequest(context, accountName);
        InputStream listAssessmentsResponse = sendSoapRequest(context, getAssessmentsSoapRequest);
        // The parsed response must contain at least the account ID row, or the subList call below
        // throws.
        List<List<String>> parsedResponse = new SimpleSoapParser().parseReponse(listAssessmentsResponse);
        listAssessmentsResponse.close();
        // Row 0 is the result of the account ID query, so only the rows after it are assessment
        // records.
        List<List<String>> assessmentRecords = parsedResponse.subList(1, parsedResponse.size());
        List<MobileAssessment> assessments = processAssessmentRecords(assessmentRecords);
        Map<String, MobileDeployment> deployments = MobileRulebaseCache.getCurrentDeploymentsByName();

        for (MobileAssessment assessment : assessments) {
            // A rulebase name with no current deployment sets null, and filterAssessments later
            // removes that assessment.
            assessment.setDeployment(deployments.get(assessment.getRulebaseName()));
        }
        return filterAssessments(assessments, true, accountName);
    }

    /**
     * Returns a two-element array: the account ID string at index 0 and the filtered assessment
     * list at index 1.
     */
    public Object[] getAssessments(String accountName, List<AssessmentInfo> assessmentInfoList) throws Exception {
        HubDataSourceConnectorProperties connectorProperties = new HubDataSourceConnectorProperties();
        String apiVersion = ServiceLocator.getInstance().getConfigPropertyService()
                .getOSvC_ConnectApiVersionString();
        boolean allowDupEmails = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_AllowDuplicateEmails();
        int maxFileNameLength = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_MaxFileNameLength();
        ConnectorContext context = new ConnectorContext(null, null, null, apiVersion, allowDupEmails, maxFileNameLength, connectorProperties);

        List<String> rowIds = new ArrayList<String>(assessmentInfoList.size());
        HashMap<String, AssessmentInfo> infoById = new HashMap<String, AssessmentInfo>(assessmentInfoList.size());
        for(AssessmentInfo info : assessmentInfoList) {
            // Infos are keyed by assessment ID for the deployment lookup, while the query itself
            // is built from row IDs.
            infoById.put(info.getAssessmentId(), info);
            rowIds.add(info.getRowId());
        }

        String getAssessmentsSoapRequest = writeGetSpecificAssessmentsSoapRequest(context, accountName, rowIds);
        InputStream getAssessmentsResponse = sendSoapRequest(context, getAssessmentsSoapRequest);
        List<List<String>> parsedResponse = new SimpleSoapParser().parseReponse(getAssessmentsResponse);
        // The first cell of the first row is the value selected by the account ID query.
        String accountId = parsedResponse.get(0).get(0);
        List<List<String>> assessmentRecords = parsedResponse.subList(1, parsedResponse.size());

        getAssessmentsResponse.close();
        List<MobileAssessment> assessments = processAssessmentRecords(assessmentRecords);

        HashMap<String, MobileDeployment> deploymentById = new HashMap<String, MobileDeployment>();
        // make mobileDeployment objects only from the used  deployments
        for(MobileAssessment assessment : assessments) {
            // Each returned assessment is matched to its requested info by canonical ID to find
            // the deployment name and version.
            AssessmentInfo info = infoById.get(assessment.getCanonicalId());
            // Name and version form the cache key, so "Benefits" version 3 becomes "Benefits:3".
            String rbId = info.getDeploymentName() + ":" + info.getDeploymentVersion();
            MobileDeployment md = deploymentById.get(rbId);
            // A deployment shared by several assessments is loaded from MobileRulebaseCache only
            // once per call.
            if (md == null) {
                md = MobileRulebaseCache.getMobileDeployment(info.getDeploymentName(), info.getDeploymentVersion());
                deploymentById.put(rbId, md);
            }
            assessment.setDeployment(md);
        }

        List<MobileAssessment> filteredAssessments = filterAssessments(assessments, false, accountName);
        // Any requested assessment that is missing from the response or was filtered out makes the
        // sizes differ. For example, if 3 IDs are requested and 2 pass, the third ID is reported
        // in the exception.
        if(filteredAssessments.size() != assessmentInfoList.size()) {
            List<String> invalidAssessmentIds = new ArrayList<String>(infoById.keySet());
            List<String> filteredAssessmentIds = new ArrayList<String>();
            for(MobileAssessment assessment : filteredAssessments) {
                filteredAssessmentIds.add(assessment.getCanonicalId());
            }
            invalidAssessmentIds.removeAll(filteredAssessmentIds);
            throw new IllegalArgumentException("Invalid assessment ID(s): " + StringUtils.join(invalidAssessmentIds, ","));
        }
        return new Object[]{accountId, filteredAssessments};
    }


    /**
     * Column indexes follow the SELECT order ID, ObjectID, Description, Deployment,
     * Status.LookupName, so a change to either query must keep that order.
     */
    private List<MobileAssessment> processAssessmentRecords(List<List<String>> assessmentRecords) throws Exception {
        List<MobileAssessment> retList = new ArrayList<MobileAssessment>();
        // The RightNow data service ID is the same for every record, so it is read once before the
        // loop.
        Integer dataServiceId = ServiceLocator.getInstance().getDataServiceService()._getByType(DataServiceType.RIGHT_NOW).getId();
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
            // An unrecognized status throws and aborts the whole list, not just this record.
            assessment.setStatus(statusFromString(status));
            assessment.setRulebaseName(policyModel);
            assessment.setDataServiceId(dataServiceId.toString());
            retList.add(assessment);
        }
        return retList;
    }

    /**
     * Keeps an assessment only if it has a deployment, a non-empty description and a "RightNow"
     * connector type. When its object ID is empty, the interview must also not be contact-context
     * and the input mapping must be absent or optional.
     */
    private List<MobileAssessment> filterAssessments(List<MobileAssessment> assessments, boolean logFilteredIds, String userId) {
        Set<MobileAssessment> assessmentsToRemove = new HashSet<MobileAssessment>();
        for (MobileAssessment assessment : assessments) {
            MobileDeployment md = assessment.getDeployment();
            if (md == null || StringUtils.isEmpty(assessment.getDescription()) || md.getConnectorType() == null || !md.getConnectorType().equals("RightNow")) {
                assessmentsToRemove.add(assessment);
            } else {
                // The cast assumes that deployments with the RightNow connector type carry a
                // ConnectorMapping.
                ConnectorMapping dataMapping = (ConnectorMapping) md.getMapping();
                AdapterMapping inputMapping = dataMapping.getInputMapping();

                // An empty object ID means no contact or anonymous record is linked to the
                // assessment.
                if (assessment.getObjectId().isEmpty()) {
                    // neither anon nor contact param was configured and the contact is not optional.
                    // currently we can't handle this scenario so we'll need to tell the customer
                    // that that they have an invalid model in hub.
                    if (dataMapping.isContactContextInterview()) {
                        assessmentsToRemove.add(assessment);
                    } else if (inputMapping != null && !inputMapping.isOptional()) {
                        assessmentsToRemove.add(assessment);
                    }
                }
            }
        }

        // Works on a copy so the caller's list is left unchanged; removal depends on
        // MobileAssessment equality.
        List<MobileAssessment> retList = new ArrayList<MobileAssessment>(assessments);
        retList.removeAll(assessmentsToRemove);
        if (logFilteredIds && !assessmentsToRemove.isEmpty()) {
            for (MobileAssessment assessment : assessmentsToRemove) {
                // Without a description the message cannot name the assessment, so it names only
                // the user.
                if (StringUtils.isEmpty(assessment.getDescription())) {
                    viewableLogs.error(
                            LoggingUtil.getLoggableErrorMessage("OPA-RN-120",
                                    MessageFormat.format("Mobile assessment for user ''{0}'' with no description set ignored due to incorrect configuration", userId)));
                } else {
                    viewableLogs.error(
                            LoggingUtil.getLoggableErrorMessage("OPA-RN-120",
                                    MessageFormat.format("Mobile assessment ''{0}'' for user ''{1}'' ignored due to incorrect configuration", assessment.getDescription(), userId)));
                }
                retList.remove(assessment);
            }
        }
        return retList;
    }


    private String getAccountIdQuery(String accountName) {
        // escape backslashes and quotes so the login cannot break out of the string literal
        String escapedName = accountName == null ? null : accountName.replace("\\", "\\\\").replace("'", "\\'");
        String queryString =
                String.format("SELECT ID as '@accountId' from Account WHERE login = '%s';", escapedName);
        return queryString;
    }

    private String writeGetAssessmentsSoapRequest(ConnectorContext context, String accountName) {
        String accountIdQuery = getAccountIdQuery(accountName);
        // Selects every assessment of the account, with no filter on status or deployment.
        String assessmentsQuery = "SELECT ID, ObjectID, Description, Deployment, Status.LookupName from OPA.MobileAssessment WHERE Account.ID = @accountId";
        return writeBatch(context, accountIdQuery, assessmentsQuery);
    }

    /*
     * Several assessments of the same account are fetched in one query by OR-joining their IDs.
     */
    private String writeGetSpecificAssessmentsSoapRequest(ConnectorContext context, String accountName, Collection<String> rowIds) {
        // Builds a clause such as "ID = 12 OR ID = 15", which is wrapped in parentheses so the OR
        // does not escape the account condition.
        StringBuilder assessmentIdQueryPartBuilder = new StringBuilder();
        for (String id : rowIds) {
            if (assessmentIdQueryPartBuilder.length() > 0) {
                assessmentIdQueryPartBuilder.append(" OR ");
            }
            long numericId;
            try {
                // Parsing to long lets only numeric IDs reach the query text; a non-numeric ID
                // fails before any request is sent.
                numericId = Long.parseLong(id);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid assessment ID(s): " + id);
            }
            assessmentIdQueryPartBuilder.append("ID = ").append(numericId);
        }
        String accountIdQuery = getAccountIdQuery(accountName);
        String assessmentsQueryString =
                String.format("SELECT ID, ObjectID, Description, Deployment, Status.LookupName from OPA.MobileAssessment WHERE " +
                        "Account.ID = @accountId AND (%s)", assessmentIdQueryPartBuilder.toString());

        return writeBatch(context, accountIdQuery, assessmentsQueryString);
    }

    private String writeBatch(ConnectorContext context, String accountIdQuery, String assessmentsQuery) {
        StringBuffer buffer = new StringBuffer();
        XMLStringBufferWriter batchWriter = new XMLStringBufferWriter(buffer, true);

        SoapUtilities.openSoapBatch(context, batchWriter);

        // Query for Account Id
        batchWriter.openElement("BatchRequestItem");
        batchWriter.openElement("QueryCSVMsg");
        batchWriter.openElement("Query");
        batchWriter.writeString(accountIdQuery);
        batchWriter.closeElement("Query");
        batchWriter.closeElement("QueryCSVMsg");
        batchWriter.closeElement("BatchRequestItem");


        // Query for assessments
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
     * On status 200 it returns the response stream, which the caller must close. On 500 it reads
     * the fault text from the body and throws OPA-RN-109, and on any other status it throws
     * OPA-RN-110 with the code and message.
     */
    public InputStream sendSoapRequest(ConnectorContext context, String soapRequest) throws IOException {
        InputStream inputStream = null;
        HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", soapRequest);
        if (connection.getResponseCode() == 200) {
            inputStream = connection.getInputStream();
        } else if (connection.getResponseCode() == 500) {
            inputStream = connection.getInputStream();
            String error = ResponseParser.parseError(inputStream);
            throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to list cases from RightNow. " + error);
        } else {
            throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        return inputStream;
    }

    /**
     * Matching is exact and case-sensitive, "Complete" maps to COMPLETED, and a null status throws
     * NullPointerException from the string switch.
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

/*
 * Lists the Service Cloud mobile assessments that are open or cancelled for the logged-in mobile
 * user and returns them as JSON. For each current mobile deployment whose mapping is a RightNow
 * connector allowed for mobile users, it sends two QueryCSV SOAP queries: one looks up the account
 * ID by login, and the other fetches that account's assessments for the deployment's rulebase.
 * Each response is parsed into rows of CSV strings, and the account ID is prepended as row zero.
 * getMobileAssessments turns the remaining rows into MobileAssessment objects, and submit writes
 * the id, rulebase name, description and status of each one.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryCSVResponseParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.mobile.MobileAssessment;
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
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StrTokeniser;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonGetMobileAssessments extends JsonAction {
    private static final Logger log = LogManager.getLogger(JsonGetMobileAssessments.class);
    /**
     * Named logger for connector errors; submit writes the error code and message here as well as
     * running the usual exception handling.
     */
    private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("Submit called");
        HttpServletResponse response = getResponse();
        AuthenticationToken authToken = WebUtil.getAuthenticationToken(getRequest());
        PermissionContext ctx = new PermissionContext(authToken, null, isMobileContext());

        try {
            JSONObject responseJson = new JSONObject();
            // Index 0 holds the assessment list; index 1, the account id, is not used by this
            // action.
            Object[] assessmentsAndRightnowId = getMobileAssessments(ctx);
            List<MobileAssessment> assessments = (List<MobileAssessment>)assessmentsAndRightnowId[0];
            JSONArray assessmentsArray = new JSONArray();

            for (MobileAssessment assessment : assessments) {
                JSONObject assessmentObject = new JSONObject();
                assessmentObject.put("id", assessment.getRowId());
                assessmentObject.put("rulebaseName", assessment.getRulebaseName());
                assessmentObject.put("description", assessment.getDescription());
                assessmentObject.put("status", assessment.getStatus().name());
                assessmentsArray.put(assessmentObject);
            }
            responseJson.put("assessments", assessmentsArray);
            JSONUtil.writeJSONSuccess(response, responseJson);
        }
        catch (ServiceCloudConnectorError ex) {
            viewableLogs.error(LoggingUtil.getLoggableErrorMessage(ex.getErrorCode(), ex.getMessage()));
            handleException(ex);
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Returns a two-element array: the assessments from all qualifying deployments, and the
     * account id from the last deployment that produced a response, or null if none did.
     * Deployments with no mapping, with a connector type other than "RightNow", or whose mapping
     * is not allowed for mobile users are skipped with no SOAP call.
     */
    public static Object[] getMobileAssessments(PermissionContext ctx) throws HubRuntimeException, IOException {
        List<MobileAssessment> retList = new ArrayList<>();
        String rightnowAccountId = null;

        List<MobileDeployment> deployments = MobileRulebaseCache.getCurrentMobileDeployments();
        for (MobileDeployment deployment : deployments) {
            String rulebaseName = deployment.getName();
            Object objConnectorMapping = deployment.getMapping();
            if (objConnectorMapping == null)
                continue;

            String endpointType = deployment.getConnectorType();
            if (endpointType == null || !endpointType.equals("RightNow"))
                continue;

            ConnectorMapping connectorMapping = (ConnectorMapping)objConnectorMapping;
            // The user name is the login matched by the Account query.
            String loggedInUsername = ctx.getUserRoles().getUserName();
            if (!connectorMapping.isAllowedForMobileUser())
                continue;

            AdapterMapping inputMapping = connectorMapping.getInputMapping();
            // Row 0 of the result is the account id; every later row holds the four query columns
            // ID, ObjectID, Description and Status.LookupName, in that order.
            List<List<String>> responseData = getRulebaseAssessmentDetails(loggedInUsername, connectorMapping, deployment.getRulebase());

            for (int i = 0; i < responseData.size(); i++) {
                List<String> assessmentData = responseData.get(i);
                if (i == 0)
                    // this is the Account ID
                    rightnowAccountId = assessmentData.get(0);
                else {
                    String mobileMappingId = assessmentData.get(0);
                    String objectId = assessmentData.get(1);
                    String description = assessmentData.get(2);
                    String status = assessmentData.get(3);

                    // A row is kept only if it has a non-empty description and either an object id
                    // or, lacking one, a mapping that fits the interview type: contact-context
                    // interviews need an input mapping, and others need none. For example,
                    // description "Claim" with an empty ObjectID is kept for a non-contact mapping
                    // only when getInputMapping() returned null.
                    if ((!description.isEmpty()) && 
                        ((!objectId.isEmpty()) || (connectorMapping.isContactContextInterview() ? inputMapping != null : inputMapping == null))) {
                        MobileAssessment assessment = new MobileAssessment();
                        // The row id joins the assessment ID and the object id with a pipe, so ID
                        // 12 with ObjectID 345 gives "12|345", and an empty ObjectID gives
                        // "12|NONE".
                        assessment.setRowId(mobileMappingId + "|" + (objectId.isEmpty() ? "NONE" : assessmentData.get(1)));

                        assessment.setRulebaseName(rulebaseName);
                        assessment.setDescription(assessmentData.get(2));

                        // The assessments query filters on these same two status names.
                        if (status.equals("Open"))
                            assessment.setStatus(MobileAssessment.Status.OPEN);
                        else if (status.equals("Cancelled"))
                            assessment.setStatus(MobileAssessment.Status.CANCELLED);
                        retList.add(assessment);
                    }
                }
            }
        }

        return new Object[]{retList, rightnowAccountId};
    }

    /**
     * Runs the two queries in order, since the second needs the account id from the first. Throws
     * OPA-RN-119 when the login matches no account; otherwise it returns the assessment rows with
     * a one-element row holding the account id inserted at index 0.
     */
    private static List<List<String>> getRulebaseAssessmentDetails(String accountName, ConnectorMapping dataMapping, InterviewRulebase rulebase) throws IOException, HubStorageException {
        HubDataSourceConnectorProperties connectorProperties = new HubDataSourceConnectorProperties();
        // Connector settings are read from the configuration service on each call.
        String apiVersion = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_ConnectApiVersionString();
        boolean allowDupEmails = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_AllowDuplicateEmails();
        int maxFileNameLength = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_MaxFileNameLength();
        ConnectorContext context = new ConnectorContext(dataMapping, rulebase, MobileRulebaseCache.getVelocityEngine(),
                apiVersion, allowDupEmails, maxFileNameLength, connectorProperties);
        String getAccountIdSoapRequest = writeGetAccountIdSoapRequest(context, accountName);
        List<List<String>> getAccountIdResponse = sendAndParseSoapRequest(context, getAccountIdSoapRequest);
        if (getAccountIdResponse.isEmpty())
            throw new ServiceCloudConnectorError("OPA-RN-119", "No associated account in Service Cloud for mobile user '" + accountName + "'.");

        String accountId = getAccountIdResponse.get(0).get(0);
        String getAssessmentsSoapRequest = writeGetAssessmentsSoapRequest(context, rulebase.getName(), accountId);
        // Copied into a fresh ArrayList so that the account id row can be inserted at the front.
        List<List<String>> accountIdAndAssessmentsData = new ArrayList<List<String>>(sendAndParseSoapRequest(context, getAssessmentsSoapRequest));
        List<String> listForAccountId = new ArrayList<String>();
        listForAccountId.add(accountId);
        accountIdAndAssessmentsData.add(0, listForAccountId);

        return accountIdAndAssessmentsData;
    }
    /**
     * Sends one QueryCSV request and parses the rows. A 500 status becomes OPA-RN-109, carrying
     * the error parsed from the body; any other non-200 status becomes OPA-RN-110, with the status
     * code and message.
     */
    private static List<List<String>> sendAndParseSoapRequest(ConnectorContext context, String soapRequest) throws IOException {
        SoapParser parser = new SoapParser();
        InputStream response = null;
        try {
            try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", soapRequest)) {
                if (connection.getResponseCode() != 200) {
                    if (connection.getResponseCode() == 500)
                        throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to list cases from RightNow. " + ResponseParser.parseError(connection.getInputStream()));
                    throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + 
                                                                        " " + connection.getResponseMessage());
                }
                // The stream is held in a variable so the finally block can close it after the
                // connection's try-with-resources has ended; a failure on that close is ignored.
                response = connection.getInputStream();
                List<List<String>> responseData = parser.parseGetAssessmentsReponse(response);
                return responseData;
            }
        }
        finally {
            if (response != null)
                try {
                    response.close();
                } catch (IOException ioe) { 
                    // nothing we can do about it - fine to ignore the exception
                }
        }
    }

    private static String writeGetAccountIdSoapRequest(ConnectorContext context, String accountName) {
        StringBuffer buffer = new StringBuffer();
        XMLStringBufferWriter writer = new XMLStringBufferWriter(buffer, true);

        SoapUtilities.openSoapQuery(context, writer);

        // The login is inserted as a quoted literal, so it is escaped first; the returned ID is
        // aliased as @accountId.
        String queryString = String.format("SELECT ID as '@accountId' from Account WHERE login = '%s';", escapeQueryLiteral(accountName));
        writer.writeString(queryString);

        SoapUtilities.closeSoapQuery(writer);
        return buffer.toString();
    }


    private static String writeGetAssessmentsSoapRequest(ConnectorContext context, String rulebaseName, String accountId) {
        StringBuffer buffer = new StringBuffer();
        XMLStringBufferWriter writer = new XMLStringBufferWriter(buffer, true);

        SoapUtilities.openSoapQuery(context, writer);

        // The rulebase name is escaped and quoted, while the account id from the first query's
        // response is inserted unquoted.
        String queryString = String.format("SELECT ID, ObjectID, Description, Status.LookupName from OPA.MobileAssessment WHERE Deployment = '%s' AND Account.ID = %s AND (Status.LookupName = 'Open' OR Status.LookupName = 'Cancelled')", escapeQueryLiteral(rulebaseName), accountId);
        writer.writeString(queryString);

        SoapUtilities.closeSoapQuery(writer);
        return buffer.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped, because the reverse order would double
     * the backslash added for each quote. For example, O'Brien\x becomes O\'Brien\\x.
     */
    private static String escapeQueryLiteral(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * A response parser that'll handle specific SOAP response parsing.
     *
     */
    private static class SoapParser extends QueryCSVResponseParser
    {
        /**
         * Moves the walker into the CSV tables and past the column-name header, then splits each
         * Row element on commas, treating double quotes as quoting.
         */
        public List<List<String>> parseGetAssessmentsReponse(InputStream response) {
            List<List<String>> retList = new ArrayList<List<String>>();

            XMLWalker walker = new XMLWalker(response);
            enterCSVTables(walker);
            enterTableAndGetColumnNames(walker);

            while (walker.enterElement("Row")) {
                String rowData = walker.getString();
                List<String> rowElements = new ArrayList<String>();
                StrTokeniser tokenizer = new StrTokeniser(rowData, ',', '\"');
                // Empty tokens are kept so that columns stay at fixed positions: the row
                // "12,,Claim,Open" yields four elements with an empty ObjectID at index 1, which
                // getMobileAssessments relies on.
                tokenizer.setIgnoreEmptyTokens(false);
                for (String element : tokenizer.getTokenList())
                    rowElements.add(element);
    
                retList.add(rowElements);
                walker.leaveElement();
            }

            return retList;
        }
    }
}

/*
 * Lists the mobile assessments a logged-in mobile user can see and writes them as a JSON array of
 * id, rulebase name, description and status. Only current mobile deployments with a RightNow
 * connector mapping that allows mobile users are queried. For each of these, two Service Cloud
 * QueryCSV SOAP requests are sent: one resolves the user's login to an account ID, then one
 * fetches that account's Open or Cancelled assessments for the deployment. The raw CSV rows come
 * back with the account ID prepended as row zero, and getMobileAssessments turns the remaining
 * rows into MobileAssessment objects. Connector errors are also written to a separate error log.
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
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.MobileConfigurationProvider;
import com.oracle.determinations.hub.util.MobileDeployment;
import com.oracle.determinations.hub.util.MobileRulebaseService;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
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

public class JsonGetMobileAssessments
extends JsonAction
{
  private static final Logger log         = LogManager.getLogger(JsonGetMobileAssessments.class);
  /**
   * Separate named logger that receives Service Cloud connector errors, formatted with their error
   * code, in addition to the normal handleException path.
   */
  private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");

  @Override
  public void submit()
  throws ServletException, IOException
  {
    log.debug("Submit called");
    HttpServletResponse response = getResponse();
    AuthenticationToken authToken = WebUtil.getAuthenticationToken(getRequest());
    PermissionContext ctx = new PermissionContext(authToken, null, isMobileContext());
    try
    {
      JSONObject responseJson = new JSONObject();
      // Element 0 holds the assessment list and element 1 the account ID; this response uses only
      // the list.
      Object[] assessmentsAndRightnowId = getMobileAssessments(ctx);
      @SuppressWarnings("unchecked")
      List<MobileAssessment> assessments = (List<MobileAssessment>)assessmentsAndRightnowId[0];

      JSONArray assessmentsArray = new JSONArray();
      for (MobileAssessment assessment : assessments)
      {
        JSONObject assessmentObject = new JSONObject();
        // The id is the composite "mappingId|objectId" row key built in getMobileAssessments.
        assessmentObject.put("id", assessment.getRowId());
        assessmentObject.put("rulebaseName", assessment.getRulebaseName());
        assessmentObject.put("description", assessment.getDescription());
        assessmentObject.put("status", assessment.getStatus().name());
        assessmentsArray.put(assessmentObject);
      }
      responseJson.put("assessments", assessmentsArray);
      JSONUtil.writeJSONSuccess(response, responseJson);
    }
    catch (ServiceCloudConnectorError ex)
    {
      viewableLogs.error(LoggingUtil.getLoggableErrorMessage(ex.getErrorCode(), ex.getMessage()));
      handleException(ex);
    }
    catch (Exception ex)
    {
      handleException(ex);
    }
  }

  /**
   * Returns a two-element array: the assessments from every qualifying deployment, and the account
   * ID from the last RightNow deployment processed, or null if none was queried. Deployments with
   * no mapping, a connector type other than RightNow, or a mapping not allowed for mobile users
   * are skipped without any request.
   */
  public static Object[] getMobileAssessments(PermissionContext ctx) throws HubRuntimeException, IOException
  {
    List<MobileAssessment> retList = new ArrayList<MobileAssessment>();
    String rightnowAccountId = null;

    for (MobileDeployment deployment : MobileRulebaseService.getCurrentMobileDeployments())
    {
      String rulebaseName = deployment.getName();
      Object objConnectorMapping = deployment.getMapping();

      if (objConnectorMapping == null)
      {
        continue;
      }

      String endpointType = deployment.getConnectorType();

      // The null check guards the comparison; any other connector type is passed over without a
      // query.
      if (endpointType != null && endpointType.equals("RightNow"))
      {
        ConnectorMapping connectorMapping = (ConnectorMapping)objConnectorMapping;
        String loggedInUsername = ctx.getUserRoles().getUserName();

        if (!connectorMapping.isAllowedForMobileUser())
        {
          continue;
        }

        AdapterMapping inputMapping = connectorMapping.getInputMapping();

        // Row 0 of the result is the single-column account ID row; each later row is ID, ObjectID,
        // Description, Status in the order of the SELECT.
        List<List<String>> responseData = getRulebaseAssessmentDetails(loggedInUsername, connectorMapping, deployment.getRulebase());
        for (int i = 0; i < responseData.size(); i++)
        {
          List<String> assessmentData = responseData.get(i);

          if (i == 0)
          {//account id data
            // Overwritten for each RightNow deployment, so with several deployments the last one's
            // account ID is the one returned.
            rightnowAccountId = assessmentData.get(0);
          }
          else
          {
            String mobileMappingId = assessmentData.get(0);
            String objectId = assessmentData.get(1);
            String description = assessmentData.get(2);
            String status = assessmentData.get(3);

            //Skip rows without a description, or without an object unless the mapping allows that
            if (description.isEmpty()
                || (objectId.isEmpty()
                    && !(connectorMapping.isContactContextInterview() ? inputMapping != null : inputMapping == null)))
            {
              // For example, a row with an empty ObjectID is kept when the mapping is a
              // contact-context interview with an input mapping, or is not contact-context and has
              // no input mapping; in the other two combinations it is dropped here.
              continue;
            }

            MobileAssessment assessment = new MobileAssessment();
            // The mapping row ID and object ID are joined with a bar, with NONE for a missing
            // object: ID 12 with object 345 gives "12|345", and with no object "12|NONE".
            assessment.setRowId(mobileMappingId + "|" + (objectId.isEmpty() ? "NONE" : assessmentData.get(1)));
            assessment.setRulebaseName(rulebaseName);
            assessment.setDescription(assessmentData.get(2));
            // The assessment query filters on these two lookup names, which map onto the two enum
            // values.
            if (status.equals("Open"))
            {
              assessment.setStatus(MobileAssessment.Status.OPEN);
            }
            else if (status.equals("Cancelled"))
            {
              assessment.setStatus(MobileAssessment.Status.CANCELLED);
            }
            retList.add(assessment);
          }
        }
      }
    }

    return new Object[]
    { retList, rightnowAccountId };
  }

  /**
   * Builds a ConnectorContext from the mobile runtime configuration and the single Service Cloud
   * data service, then runs the account query followed by the assessment query. Throws OPA-RN-119
   * when the login matches no account, so no assessment query is sent in that case.
   */
  private static List<List<String>> getRulebaseAssessmentDetails(String accountName, ConnectorMapping dataMapping, InterviewRulebase rulebase)throws IOException, HubStorageException
  {
    RuntimeConfigurationProvider configurationProvider = new MobileConfigurationProvider(ServiceLocator.getInstance().getRuntimeConfigurationService(),
        ServiceLocator.getInstance()._getRulebaseDAO());
    RuntimeConfigurationProperties props = configurationProvider.getRuntimeConfiguration();
    RuntimeDataService dataService = configurationProvider.getDataServices().getSingleServiceCloudService();
    ConnectorContext context = new ConnectorContext(dataMapping, rulebase, MobileRulebaseService.getVelocityEngine(), props, dataService);

    //First get the account id
    String getAccountIdSoapRequest = writeGetAccountIdSoapRequest(context, accountName);
    List<List<String>> getAccountIdResponse = sendAndParseSoapRequest(context, getAccountIdSoapRequest);
    if (getAccountIdResponse.isEmpty())
    {
      throw new ServiceCloudConnectorError("OPA-RN-119",
                                           "No associated account in Service Cloud for mobile user '" + accountName + "'.");
    }
    // Only the first column of the first row is used; any further matching rows are ignored.
    String accountId = getAccountIdResponse.get(0).get(0);

    //now get assessments
    String getAssessmentsSoapRequest = writeGetAssessmentsSoapRequest(context, rulebase.getName(), accountId);
    // Copied into a new list so the account ID row can be inserted at index 0 below.
    List<List<String>> accountIdAndAssessmentsData = new ArrayList<List<String>>(sendAndParseSoapRequest(context, getAssessmentsSoapRequest));


    //prime the list with the account id
    List<String> listForAccountId = new ArrayList<String>();
    listForAccountId.add(accountId);
    accountIdAndAssessmentsData.add(0, listForAccountId);

    return accountIdAndAssessmentsData;
  }

  /**
   * Sends one QueryCSV request and parses its CSV rows. A 500 response becomes OPA-RN-109 with the
   * parsed fault text; any other non-200 code becomes OPA-RN-110 with the code and message, e.g.
   * "403 Forbidden".
   */
  private static List<List<String>> sendAndParseSoapRequest(ConnectorContext context, String soapRequest) throws IOException
  {
    SoapParser parser = new SoapParser();
    InputStream response = null;
    try
    {
      try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", soapRequest))
      {
        if (connection.getResponseCode() != HttpServletResponse.SC_OK)
        {
          if (connection.getResponseCode() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
          {
            throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to list cases from RightNow. " +
                ResponseParser.parseError(connection.getInputStream()));
          }
          throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        // Kept in the outer variable so the finally block can close it; an IOException from that
        // close is swallowed and does not replace the returned data or an error already thrown.
        response = connection.getInputStream();
        List<List<String>> responseData = parser.parseGetAssessmentsReponse(response);
        return responseData;
      }
    }
    finally
    {
      if (response != null)
      {
        try
        {
          response.close();
        }
        catch (IOException e)
        {
          // failure to close the response stream is ignored
        }
      }
    }
  }

  private static String writeGetAccountIdSoapRequest(ConnectorContext context, String accountName)
  {
    StringBuffer buffer = new StringBuffer();
    XMLStringBufferWriter writer = new XMLStringBufferWriter(buffer, true);

    SoapUtilities.openSoapQuery(context, writer);

    // Quotes and backslashes in the login are escaped so it stays inside the single-quoted
    // literal, e.g. O'Neil becomes O\'Neil.
    String queryString = String.format("SELECT ID as '@accountId' from Account WHERE login = '%s';",
                                       escapeQueryLiteral(accountName));
    writer.writeString(queryString);

    SoapUtilities.closeSoapQuery(writer);
    return buffer.toString();
  }

  private static String writeGetAssessmentsSoapRequest(ConnectorContext context, String rulebaseName, String accountId)
  {
    StringBuffer buffer = new StringBuffer();
    XMLStringBufferWriter writer = new XMLStringBufferWriter(buffer, true);

    SoapUtilities.openSoapQuery(context, writer);

    // The deployment name is escaped as a literal, while the account ID is inserted unquoted as
    // returned by the account query.
    String queryString = String.format("SELECT ID, ObjectID, Description, Status.LookupName from OPA.MobileAssessment " +
                                       "WHERE Deployment = '%s' AND Account.ID = %s AND (Status.LookupName = 'Open' OR Status.LookupName = 'Cancelled')",
                                       escapeQueryLiteral(rulebaseName), accountId);
    writer.writeString(queryString);

    SoapUtilities.closeSoapQuery(writer);
    return buffer.toString();
  }

  /**
   * Backslashes are doubled before quotes are escaped; in the reverse order the backslash added
   * before a quote would itself be doubled, turning ' into \\' and ending the literal. Null passes
   * through as null.
   */
  private static String escapeQueryLiteral(String value)
  {
    if (value == null)
    {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Reads QueryCSV results into lists of strings, one list per Row element.
   */
  private static class SoapParser extends QueryCSVResponseParser
  {
    public List<List<String>> parseGetAssessmentsReponse(InputStream response)
    {
      List<List<String>> retList = new ArrayList<List<String>>();
      final XMLWalker walker = new XMLWalker(response);

      // The two inherited calls run before the Row loop, which reads Row elements from wherever
      // they leave the walker.
      enterCSVTables(walker);
      enterTableAndGetColumnNames(walker);

      while (walker.enterElement("Row"))
      {
        String rowData = walker.getString();
        List<String> rowElements = new ArrayList<String>();
        StrTokeniser tokenizer = new StrTokeniser(rowData, ',', '"');
        // Empty fields are kept so each column stays at its position: "5,,Desc,Open" yields four
        // elements with an empty ObjectID, which getMobileAssessments tests with isEmpty().
        tokenizer.setIgnoreEmptyTokens(false);

        for (Object oElement : tokenizer.getTokenList())
        {
          String element = (String)oElement;
          rowElements.add(element);
        }
        retList.add(rowElements);
        walker.leaveElement();
      }
      return retList;
    }
  }
}

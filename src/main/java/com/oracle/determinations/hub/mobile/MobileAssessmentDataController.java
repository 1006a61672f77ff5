package com.oracle.determinations.hub.mobile;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.hub.mobile.rightnow.ListAssessmentsHandler;
import com.oracle.determinations.hub.mobile.rightnow.LoadHandler;
import com.oracle.determinations.hub.mobile.rightnow.SaveHandler;
import com.oracle.determinations.hub.mobile.rightnow.StatusUpdateHandler;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.MobileDeployment;
import com.oracle.determinations.hub.util.MobileRulebaseService;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller which coordinates data retrieval from, and saving data to,
 * respective sources (e.g. Right Now) and returns
 * {@link MobileAssessment} related information.
 */
public class MobileAssessmentDataController
{
    /**
     * Data service lookups run with the internal system permission context, not the caller's.
     */
    private PermissionContext ctx = PermissionContext.getInternalSystemPermissionContext();
    private ListAssessmentsHandler listAssessmentsHandler;
    private LoadHandler loadHandler;
    private SaveHandler saveHandler;
    private StatusUpdateHandler statusUpdateHandler;


    public MobileAssessmentDataController()
    {
        listAssessmentsHandler = new ListAssessmentsHandler();
        loadHandler = new LoadHandler();
        saveHandler = new SaveHandler();
        statusUpdateHandler = new StatusUpdateHandler();
    }
    
    /**
     * Provide custom handlers.
     * @param listAssessmentsHandler
     * @param loadHandler
     * @param saveHandler
     * @param statusUpdateHandler
     */
    public MobileAssessmentDataController(ListAssessmentsHandler listAssessmentsHandler,
                                          LoadHandler loadHandler,
                                          SaveHandler saveHandler,
                                          StatusUpdateHandler statusUpdateHandler)
    {
        this.listAssessmentsHandler = listAssessmentsHandler;
        this.loadHandler = loadHandler;
        this.saveHandler = saveHandler;
        this.statusUpdateHandler = statusUpdateHandler;
    }

    /**
     * Retrieves assessment info for the given operator.
     *
     * @param loggedInUsername
     *                            the username of the operator performing the
     *                            retrieval
     * @return list of assessment info, empty if no RightNow data service is configured
     * @throws Exception
     *                       if an error has occured during retrieval
     */
    public List<MobileAssessment> listAssessments(String loggedInUsername) throws Exception
    {
        //look up the RightNow data service
        DataService rnDataService = ServiceLocator.getInstance().getDataServiceService()
                                           .getByType(DataServiceType.RIGHT_NOW, ctx);
        // Without a RightNow data service the handler is never called. Collections.EMPTY_LIST
        // cannot be modified by the caller.
        if (rnDataService == null) {
            return Collections.EMPTY_LIST;
        }
        return listAssessmentsHandler.listAssessments(loggedInUsername);
    }

    /**
     * Retrieves the mobile assessments matching the given list of assessments
     * for a given operator.
     *
     * @param assessmentList
     *                         the list of assessments to retrieve
     * @param loggedInUsername
     *                         the username of the operator performing the action
     * @return an object containing the RightNow account ID first (String) and
     *         then a list of the matching assessments
     *         (List<MobileAssessment>)
     * @throws Exception
     */
    private Object[] getAssessmentsById(List<AssessmentInfo> assessmentList, String loggedInUsername) throws Exception
    {

        // The handler returns {account ID, assessment list} in that order, and the casts below
        // depend on that layout.
        Object[] accountIdAndAssessments = listAssessmentsHandler
                                                   .getAssessments(loggedInUsername, assessmentList);

        String rightNowAccountId = (String)accountIdAndAssessments[0];
        List<MobileAssessment> rnAssessements = (List<MobileAssessment>)accountIdAndAssessments[1];

        return new Object[] { rightNowAccountId, rnAssessements };
    }

    /**
     * Updates the statuses of the given assessments.
     *
     * @param idToStatus
     *                                mapping of assessment to its new status
     * @throws Exception
     */
    public void updateStatuses(Map<AssessmentInfo, MobileAssessment.Status> idToStatus) throws Exception
    {

        // The statuses are passed straight to the handler. Unlike listAssessments, there is no
        // check here for a RightNow data service.
        statusUpdateHandler.updateAssessmentStatuses(idToStatus);
    }

    /**
     * Loads the seed data for the given assessments
     *
     * @param assessmentList
     *                                 a list of assessment IDs
     * @param loggedInUsername
     *                                 the RightNow user name of the logged in operator
     * @return an object containing a mapping of assessment ID to seed data and a
     *         mapping of assessment ID to retrieve persisted state
     * @throws Exception
     */
    public Object[] loadAssessmentsSeedData(List<AssessmentInfo> assessmentList, String loggedInUsername) throws Exception
    {

        Object[] accountIdAndAssessments = getAssessmentsById(assessmentList, loggedInUsername);
        String rightNowAccountId = (String)accountIdAndAssessments[0];
        List<MobileAssessment> assessments = (List<MobileAssessment>)accountIdAndAssessments[1];

        // Maps deployment name to version. If a name appears twice, the later version wins.
        Map<String, Integer> rulebaseVersions = new HashMap<String, Integer>();
        for (AssessmentInfo assessmentInfo : assessmentList)
        {
            rulebaseVersions.put(assessmentInfo.getDeploymentName(), assessmentInfo.getDeploymentVersion());
        }

        Map<String, String> masterSeedDataMap = new HashMap<String, String>();
        Map<String, Map<String, String>> masterRetPersistedStateMap = new HashMap<String, Map<String, String>>();

        //Separate the assessments into lists differentiated by rulebase
        Map<String, List<MobileAssessment>> assessmentsByRulebase = new HashMap<String, List<MobileAssessment>>();
        for (MobileAssessment assessment : assessments)
        {
            // Assessments are grouped so that seed data is loaded once per rulebase rather than
            // once per assessment.
            if (assessmentsByRulebase.containsKey(assessment.getRulebaseName()))
            {
                assessmentsByRulebase.get(assessment.getRulebaseName()).add(assessment);
            }
            else
            {
                List<MobileAssessment> assessmentsForRulebase = new ArrayList<MobileAssessment>();
                assessmentsForRulebase.add(assessment);
                assessmentsByRulebase.put(assessment.getRulebaseName(), assessmentsForRulebase);
            }
        }

        //For each rulebase, retrieve seed data for the assessments using that rulebase
        for (String rulebaseName : assessmentsByRulebase.keySet())
        {
            // Each rulebase name must also appear as a deployment name in assessmentList.
            // Otherwise get returns null and unboxing it throws NullPointerException.
            int rulebaseVersion = rulebaseVersions.get(rulebaseName);
            MobileDeployment md = MobileRulebaseService.getMobileDeployment(rulebaseName, rulebaseVersion);

            List<MobileAssessment> assessmentsForRulebase = assessmentsByRulebase.get(rulebaseName);

            // The load handler fills this map keyed by row ID, alongside the returned seed data.
            Map<String, Map<String, String>> retPersistedStateMap = new HashMap<String, Map<String, String>>();
            Map<String, String> seedData =  loadHandler.loadRightnowData(loggedInUsername, rightNowAccountId, assessmentsForRulebase,
                                                                    (ConnectorMapping)md.getMapping(), md.getScApiVersion(), md.getRulebase(), retPersistedStateMap);

            //No seed data: map every assessment of this rulebase to null
            if (seedData == null)
            {
                // The keys are still added with null values, so every requested assessment appears
                // in both result maps.
                for (MobileAssessment assessment : assessmentsForRulebase)
                {
                    masterSeedDataMap.put(assessment.getCanonicalId(), null);
                    masterRetPersistedStateMap.put(assessment.getCanonicalId(), null);
                }
            }
            else //(seedData != null)
            {
                for (MobileAssessment assessment : assessmentsForRulebase)
                {
                    // The handler's results are keyed by row ID but re-keyed here by canonical ID.
                    // A row missing from either map becomes a null value.
                    masterSeedDataMap.put(assessment.getCanonicalId(), seedData.get(assessment.getRowId()));
                    masterRetPersistedStateMap.put(assessment.getCanonicalId(),
                                        retPersistedStateMap.get(assessment.getRowId()));
                }

            }
        }


        // Result layout: {canonical ID to seed data, canonical ID to persisted state}.
        return new Object[] { masterSeedDataMap, masterRetPersistedStateMap };
    }

    /**
     * Saves the data of the given assessment submissions to RightNow and loads
     * those assessments after submission.
     *
     * @param assessmentUpdates
     *                                    the array of assessment submissions
     * @param loggedInUsername
     *                                    the RightNow user name of the logged in
     *                                    operator
     * @return an object containing a mapping of assessment ID to data loaded after
     *         save, a mapping of assessment ID to persisted state and a mapping
     *         of assessment ID to "error code : error message" for failed submissions
     * @throws Exception
     */
    public Object[] saveAssessmentsSubmitData(JSONArray assessmentUpdates, String loggedInUsername) throws Exception
    {
        Map<String, String> submitDataMap = new HashMap<String, String>();
        Map<String, String> dataConnectionContextMap = new HashMap<String, String>();
        List<AssessmentInfo> updates = new ArrayList<AssessmentInfo>();

        // Each element must be a JSONObject with all five keys. If an assessmentId repeats, the
        // later submitData and context replace the earlier ones, but both entries stay in updates.
        for (Object objAssessmentUpdate : assessmentUpdates)
        {
            JSONObject assessmentUpdate = (JSONObject)objAssessmentUpdate;

            String assessmentId = assessmentUpdate.getString("assessmentId");
            String policyModel = assessmentUpdate.getString("policyModel");
            int version = assessmentUpdate.getInt("policyModelVersion");
            String dataConnectionContext = assessmentUpdate.getString("dataConnectionContext");
            String submitData = assessmentUpdate.getString("submitData");

            updates.add(new AssessmentInfo(assessmentId, policyModel, version));
            submitDataMap.put(assessmentId, submitData);
            dataConnectionContextMap.put(assessmentId, dataConnectionContext);
        }


        Object[] accountIdAndAssessments = getAssessmentsById(updates, loggedInUsername);

        String rightNowAccountId = (String)accountIdAndAssessments[0];
        List<MobileAssessment> assessments = (List<MobileAssessment>)accountIdAndAssessments[1];

        Map<String, String> masterLoadAfterSubmitData = new HashMap<String, String>();
        Map<String, Map<String, String>> masterPersistedState = new HashMap<String, Map<String, String>>();
        Map<String, String> failedSubmissions = new HashMap<String, String>();

        for (MobileAssessment assessment : assessments)
        {
            // These maps are keyed by the client's assessmentId. The lookup only finds the entries
            // when getCanonicalId returns that same string; otherwise null is passed on.
            String submitData = submitDataMap.get(assessment.getCanonicalId());
            String dataConnectionContext = dataConnectionContextMap.get(assessment.getCanonicalId());
            MobileDeployment deployment = assessment.getDeployment();

            // The save handler fills this map for this assessment only. A fresh map per assessment
            // keeps states separate.
            Map<String, String> retPersistedState = new HashMap<String, String>();

            try
            {
                   // A ServiceCloudConnectorError is recorded per assessment and the loop
                   // continues. Any other exception propagates and stops the remaining saves.
                   String loadAfterSubmitData = saveHandler.saveRightNowAssessment(loggedInUsername, rightNowAccountId, assessment,
                                                        (ConnectorMapping)deployment.getMapping(), deployment.getScApiVersion(),
                                                        deployment.getRulebase(), submitData, dataConnectionContext, retPersistedState);

                    masterLoadAfterSubmitData.put(assessment.getCanonicalId(), loadAfterSubmitData);
                    masterPersistedState.put(assessment.getCanonicalId(), retPersistedState);
            }
            catch(ServiceCloudConnectorError error)
            {
                // Return an error to the client
                failedSubmissions.put(assessment.getCanonicalId(), error.getErrorCode() + " : " + error.getMessage());
            }
        }

        // Result layout: {loaded-after-submit data, persisted state, "code : message" per failed
        // canonical ID}.
        return new Object[] { masterLoadAfterSubmitData, masterPersistedState, failedSubmissions };
    }
}

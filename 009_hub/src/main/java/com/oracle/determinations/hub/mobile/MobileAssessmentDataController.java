/*
 * Lists, loads and saves mobile assessments held in the Right Now data store, passing each store
 * operation to one of four handlers. listAssessments first checks that a RIGHT_NOW data service
 * exists, looked up with the internal system permission context, and returns an empty list if none
 * does. Loading and saving both turn AssessmentInfo descriptors into MobileAssessment objects plus
 * an account id through getAssessmentsById. They return Object arrays of maps keyed by each
 * assessment's canonical id. Loading calls the load handler once per rulebase, while saving calls
 * the save handler once per assessment and collects connector errors instead of stopping.
 */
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
import com.oracle.determinations.hub.util.MobileRulebaseCache;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides methods for retrieving and saving assessment data. 
 */
public class MobileAssessmentDataController {
    /** For accessing the hub database.*/
    private PermissionContext ctx = PermissionContext.getInternalSystemPermissionContext();
    
    // Handler for the relevant data store
    private ListAssessmentsHandler listAssessmentsHandler;
    private LoadHandler loadHandler;
    private SaveHandler saveHandler;
    private StatusUpdateHandler statusUpdateHandler;
    
    /**
     * Builds its own handler of each kind; the four-argument constructor below takes them from the
     * caller instead.
     */
    public MobileAssessmentDataController() {
        this.listAssessmentsHandler = new ListAssessmentsHandler();
        this.loadHandler = new LoadHandler();
        this.saveHandler = new SaveHandler();
        this.statusUpdateHandler = new StatusUpdateHandler();
    }
    
    /**
     * Stores the given handlers as they are, without null checks, so a null handler fails only
     * when the method that uses it runs.
     */
    public MobileAssessmentDataController(ListAssessmentsHandler listAssessmentsHandler,
            LoadHandler loadHandler, SaveHandler saveHandler, StatusUpdateHandler statusUpdateHandler) {
        this.listAssessmentsHandler = listAssessmentsHandler;
        this.loadHandler = loadHandler;
        this.saveHandler = saveHandler;
        this.statusUpdateHandler = statusUpdateHandler;
    }
    
    
    /**
     * List all the assessments that the user can see
     * @param loggedInUsername the logged in user
     * @return list of assessments
     * @throws Exception 
     */
    public List<MobileAssessment> listAssessments(String loggedInUsername) throws Exception {
        // The data service is only tested for existence; it is not passed to the handler that
        // follows.
        DataService rnDataService = ServiceLocator.getInstance().getDataServiceService().getByType(DataServiceType.RIGHT_NOW, ctx);
        if (rnDataService == null) {
        	// No Right Now data service configured
            return Collections.<MobileAssessment> emptyList();
        }
        return this.listAssessmentsHandler.listAssessments(loggedInUsername);
    }
    
    /**
     * Obtain a list of assessments from their AssessmentInfos.
     * @param assessmentInfoList List of assessment descriptors
     * @param loggedInUsername the logged in user
     * @return An object containing the rightNowAccountId and the matching assessments
     * @throws Exception 
     */ 
    private Object[] getAssessmentsById(List<AssessmentInfo> assessmentInfoList, String
    		loggedInUsername) throws Exception {
        // The handler returns a two-element array: index 0 is the account id String and index 1 is
        // the List of MobileAssessment, both cast here without checks.
        Object[] accountIdAndAssessments = this.listAssessmentsHandler.getAssessments
        		(loggedInUsername, assessmentInfoList);
        String rightNowAccountId = (String)accountIdAndAssessments[0];
        List<MobileAssessment> rnAssessements = (List<MobileAssessment>)accountIdAndAssessments[1];
        // Repackages the same two values in a new array with the same order, which both public
        // callers rely on when they unpack it.
        return new Object[] {rightNowAccountId, rnAssessements};
    }
    
    /**
     * Update assessment statuses on the Right Now data store
     * @param idToStatus Assessment id mapped to its status
     * @throws Exception 
     */
    public void updateStatuses(Map<AssessmentInfo, MobileAssessment.Status> idToStatus) throws Exception {
        // Passes the whole map to the status handler in one call; this class does no filtering or
        // grouping.
        this.statusUpdateHandler.updateAssessmentStatuses(idToStatus);
    }
    
    /**
     * Load the seed data for a list of assessments specified by their ids. 
     * @param assessmentIds List of assessment descriptors
     * @param loggedInUsername the logged in user
     * @return An object array with the master seed data map and the master persisted state map
     * @throws Exception 
     */
    public Object[] loadAssessmentsSeedData(List<AssessmentInfo> assessmentIds, String loggedInUsername) throws Exception {
        Object[] accountIdAndAssessments = this.getAssessmentsById(assessmentIds, loggedInUsername);
        String rightNowAccountId = (String)accountIdAndAssessments[0];
        List<MobileAssessment> assessments = (List<MobileAssessment>)accountIdAndAssessments[1];
        Map<String, String> masterSeedDataMap = new HashMap<String, String>();
        Map<String, Map<String, String>> masterRetPersistedStateMap = new HashMap<String, Map<String, String>>();
        
        // Groups assessments by rulebase name so that one load call can serve every assessment
        // sharing a rulebase.
        Map<String, List<MobileAssessment>> assessmentsByRulebase = new HashMap<String, List<MobileAssessment>>();
        
        // Example: assessments a1 and a2 on rulebase A and b1 on rulebase B give A→[a1, a2] and
        // B→[b1], so the load handler is called twice.
        for (MobileAssessment assessment : assessments) {
        	if (assessmentsByRulebase.containsKey(assessment.getRulebaseName())) {
        		assessmentsByRulebase.get(assessment.getRulebaseName()).add(assessment);
        	} else {
        		List<MobileAssessment> assessmentsForRulebase = new ArrayList<MobileAssessment>();
        		assessmentsForRulebase.add(assessment);
        		assessmentsByRulebase.put(assessment.getRulebaseName(), assessmentsForRulebase);
        	}
        }
        
        for (String rulebaseName : assessmentsByRulebase.keySet()) {
        	// Uses the current deployment for the rulebase name, not the version carried in each
        	// AssessmentInfo.
        	MobileDeployment md = MobileRulebaseCache.getCurrentMobileDeployment(rulebaseName);
        	List<MobileAssessment> assessmentsForRulebase = assessmentsByRulebase.get(rulebaseName);
            // A fresh map for each rulebase, which the load handler fills with persisted state
            // keyed by row id.
            Map<String, Map<String, String>> retPersistedStateMap = new HashMap<String, Map<String, String>>();
            // The returned seed data is keyed by row id, not canonical id, so it is re-keyed
            // below.
            Map<String, String> seedData = this.loadHandler.loadRightnowData(loggedInUsername, rightNowAccountId,
                															 assessmentsForRulebase, (ConnectorMapping)md.getMapping(),
                															 md.getRulebase(), retPersistedStateMap);
            // When the handler returns null, every assessment in the group still gets a key in
            // both master maps, with a null value.
            if (seedData == null) {
            	for (MobileAssessment assessment : assessmentsForRulebase) {
            		masterSeedDataMap.put(assessment.getCanonicalId(), null);
            		masterRetPersistedStateMap.put(assessment.getCanonicalId(), null);
            	}
            	continue;
            }
            for (MobileAssessment assessment : assessmentsForRulebase) {
            	// Re-keys from row id to canonical id; a row that the handler did not return comes
            	// out as null through get.
            	masterSeedDataMap.put(assessment.getCanonicalId(), seedData.get(assessment.getRowId()));
            	masterRetPersistedStateMap.put(assessment.getCanonicalId(), retPersistedStateMap.get(assessment.getRowId()));
            }
        }

        
        // Index 0 holds seed data and index 1 holds persisted state, both keyed by canonical id.
        return new Object[] {masterSeedDataMap, masterRetPersistedStateMap};
    }
    
    /**
     * Saves the list of assessments specified by their ids. 
     * @param assessmentUpdates A json array of assessments and updates.
     * @param loggedInUsername the logged in user
     * @return an object array with the loadAfterSubmit data, the persisted state data and the failed submissions.
     * @throws Exception 
     */
    public Object[] saveAssessmentsSubmitData(JSONArray assessmentUpdates, String loggedInUsername) throws Exception {
        
        // Keyed by the assessmentId string from the JSON; a duplicate id overwrites the earlier
        // entry's data, although both AssessmentInfo objects are still added to updates.
        Map<String, String> submitDataMap = new HashMap<String, String>();
        Map<String, String> dataConnectionContextMap = new HashMap<String, String>();
        List<AssessmentInfo> updates = new ArrayList<AssessmentInfo>();
        for (Object objAssessmentUpdate : assessmentUpdates) {
            JSONObject assessmentUpdate = (JSONObject)objAssessmentUpdate;
            String assessmentId = assessmentUpdate.getString("assessmentId");
            String policyModel = assessmentUpdate.getString("policyModel");
            int version = assessmentUpdate.getInt("policyModelVersion");
            String dataConnectionContext = assessmentUpdate.getString("dataConnectionContext");
            String submitData = assessmentUpdate.getString("submitData");
            
            // The AssessmentInfo constructor throws IllegalArgumentException unless the id has
            // exactly two '|' parts, so one bad entry aborts the whole call before anything is
            // saved.
            updates.add(new AssessmentInfo(assessmentId, policyModel, version));
            
            submitDataMap.put(assessmentId, submitData);
            dataConnectionContextMap.put(assessmentId, dataConnectionContext);
        }
        
        Object[] accountIdAndAssessments = this.getAssessmentsById(updates, loggedInUsername);
        String rightNowAccountId = (String)accountIdAndAssessments[0];
        List<MobileAssessment> assessments = (List<MobileAssessment>)accountIdAndAssessments[1];
        Map<String, String> masterLoadAfterSubmitData = new HashMap<String, String>();
        Map<String, Map<String, String>> masterPersistedState = new HashMap<String, Map<String, String>>();
        Map<String, String> failedSubmissions = new HashMap<String, String>();
        for (MobileAssessment assessment : assessments) {
            // Submit data and context are found only when the canonical id equals the assessmentId
            // string sent in the JSON; otherwise null is passed to the save handler.
            String submitData = submitDataMap.get(assessment.getCanonicalId());
            String dataConnectionContext = dataConnectionContextMap.get(assessment.getCanonicalId());
            // Unlike loading, saving uses the deployment attached to each assessment rather than
            // looking up the current one by rulebase name.
            MobileDeployment deployment = assessment.getDeployment();
            // A fresh map for each assessment, filled by the save handler and stored as that
            // assessment's persisted state.
            Map<String, String> retPersistedState = new HashMap<String, String>();
            // Only ServiceCloudConnectorError is caught, so any other exception aborts the method
            // and discards the results gathered so far.
            try {
            	String loadAfterSubmitData = this.saveHandler.saveRightNowAssessment(loggedInUsername, rightNowAccountId,
            		assessment, (ConnectorMapping)deployment.getMapping(), deployment.getRulebase(),
            		submitData, dataConnectionContext, retPersistedState);
            	masterLoadAfterSubmitData.put(assessment.getCanonicalId(), loadAfterSubmitData);
            	masterPersistedState.put(assessment.getCanonicalId(), retPersistedState);
            } catch (ServiceCloudConnectorError error) {
            	// Records the failure as "code : message", for example "OPA-RN-119 : No associated
            	// account in Service Cloud for mobile user.", and moves on to the next assessment.
            	failedSubmissions.put(assessment.getCanonicalId(), error.getErrorCode() + " : " + error.getMessage());	
            }
            
        }
        // Order is load-after-submit data, persisted state, then failures; an assessment appears
        // either in the first two maps or in the third.
        return new Object[] {masterLoadAfterSubmitData, masterPersistedState, failedSubmissions};
    }

}

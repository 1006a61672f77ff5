/*
 * Base class for sync strategies. It supplies default Hub operations that pass straight through to
 * HubUpdateService, parses the JSON replies for assessment downloads and uploads, and leaves
 * executeSync abstract. Subclasses such as DefaultHubUpdateStrategy call these methods from
 * executeSync and may override them to change how each Hub call is made.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.error.AssessmentSubmissionException;
import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubNotLoggedInException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.AssessmentUpdate;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.model.PolicyModelUpdate;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HubUpdateStrategy {
	
	/**
	 * Returns the Hub's list of policy model changes unchanged.
	 */
	public List<PolicyModelUpdate> getPolicyModelUpdates(HubUpdateService hubUpdateService) throws HubException, HubNotLoggedInException, HubPermissionException {
		return hubUpdateService.getPolicyModelUpdates();
	}
	
	public List<AssessmentUpdate> getAssessmentUpdates(HubUpdateService hubUpdateService) throws HubException, HubNotLoggedInException, HubPermissionException {
		return hubUpdateService.getAssessmentUpdates();
	}
	
	/**
	 * Returns the raw deployment bytes for the given model id and version.
	 */
	public byte[] downloadPolicyModel (HubUpdateService hubUpdateService, String id, int version) throws HubException, HubNotLoggedInException, HubPermissionException {
		return hubUpdateService.downloadDeployment(id, version);
	}
	
	/**
	 * The reply JSON holds two objects keyed by assessment id: "seedData" and
	 * "dataConnectionContext". Seed data strings are returned, and context strings are put into
	 * retDataConnectionContexts, which the caller must supply non-null.
	 */
	public Map<String, String> downloadAssessments (HubUpdateService hubUpdateService, String policyModelId, List<String> assessmentIds, Map<String, String> retDataConnectionContexts) throws HubException, HubNotLoggedInException, HubPermissionException {

		String downloadPayloadJson = hubUpdateService.downloadAssessmentSeedDataJson(policyModelId, assessmentIds);
			
		JSONObject downloadPayload = new JSONObject(downloadPayloadJson);
		
		JSONObject jsonObjectSeedData = downloadPayload.getJSONObject("seedData");
		
		Map<String, String> retMap = new HashMap();
		
		for (String assessmentId : jsonObjectSeedData.keySet())
		{
			retMap.put (assessmentId, jsonObjectSeedData.getString(assessmentId));
		}
		
		JSONObject jsonObjectDataConnectorStates = downloadPayload.getJSONObject("dataConnectionContext");
		
		for (String assessmentId : jsonObjectDataConnectorStates.keySet())
		{
			retDataConnectionContexts.put (assessmentId, jsonObjectDataConnectorStates.getString(assessmentId));
		}
		
		return retMap;
	}
	
	/**
	 * Sends the stored submit data and data connection context. It returns {loadAfterSubmitData,
	 * dataConnectionContext}, read from the reply JSON in that order.
	 */
	public String[] uploadAssessment (HubUpdateService hubUpdateService, Assessment assessment) throws HubException, HubNotLoggedInException, HubPermissionException, AssessmentSubmissionException {
		
		String responseJsonString = hubUpdateService.uploadAssessment(assessment.getPolicyModelId(), assessment.getId(), assessment.getSubmitData(), assessment.getDataConnectionContext());
		
		JSONObject responseJsonObj = new JSONObject(responseJsonString);
		
		String loadAfterSubmitData = responseJsonObj.getString("loadAfterSubmitData");
		String dataConnectionContext = responseJsonObj.getString("dataConnectionContext");
		
		return new String[]{ loadAfterSubmitData, dataConnectionContext };
	}
	
	/**
	 * Implementations add each failed submission to retFailedAssessmentSubmissions and return the
	 * updates they processed.
	 */
	public abstract List<HubUpdate> executeSync (HubUpdateService hubUpdateService, PersistenceService persistenceService,
	                                             SyncProgressListener progressListener,
	                                             List<AssessmentSubmissionFailure> retFailedAssessmentSubmissions) throws HubException, HubNotLoggedInException, HubPermissionException;
}

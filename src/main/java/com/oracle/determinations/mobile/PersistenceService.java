/*
 * Local storage contract for policy models and assessments, keyed by their string ids. The sync
 * strategy calls it to create, update and delete records as Hub changes arrive. updateAssessment
 * takes every field at once, so callers in the sync code re-read the assessment and pass its
 * current values for the fields they mean to keep. getAssessmentsForPolicyModel lets a model
 * update find the assessments whose submit data must be regenerated.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.PolicyModel;

import java.util.List;
import java.util.Set;

public interface PersistenceService {
	
	PolicyModel createPolicyModel (String policyModelId, int version, byte[] data, boolean isDataConnected);
	void updatePolicyModel (String policyModelId, int version, byte[] data, boolean isDataConnected);
	void deletePolicyModel (String policyModelId);
	List<String> getPolicyModelIds ();
	Set<PolicyModel> getAllPolicyModels ();
	PolicyModel getPolicyModelById (String policyModelId);
	
	Assessment createAssessment (String id, String description,
	                             String policyModelId, byte[] interviewSnapshot,
	                             long interviewLastModified, Assessment.Status status,
	                             String seedData, String submitData, String dataConnectionContext);
	
	void updateAssessment (String id, String description, String policyModelId, 
	                       byte[] interviewSnapshot, long interviewLastModified, 
	                       Assessment.Status status, String seedData, 
	                       String submitData, String dataConnectionContext);
	
	void deleteAssessment (String assessmentId);
	List<String> getAssessmentIds ();
	Set<Assessment> getAllAssessments ();
	Set<Assessment> getAssessmentsForPolicyModel (String policyModelId);
	Assessment getAssessmentById (String assessmentId);
}

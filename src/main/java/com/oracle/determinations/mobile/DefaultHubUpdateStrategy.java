/*
 * Runs one sync pass between the Hub and local storage. It fetches the policy model and assessment
 * change lists, then applies policy model adds, updates and removals. It then downloads seed data
 * for new and re-downloaded assessments in one batch per policy model, deletes cancelled
 * assessments and uploads submitted ones last. The Hub and persistence services given to
 * executeSync are kept in fields so the private handlers can reach them. Progress goes to an
 * optional listener, with the first 20 points used by the two status fetches. Failed uploads are
 * recorded in the caller's list and left out of the returned updates.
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
import com.oracle.determinations.mobile.platform.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultHubUpdateStrategy extends HubUpdateStrategy {

	// used by multiple methods in the class so instance variable
	// assigned at start of executeSync
	private HubUpdateService hubUpdateService;
	/**
	 * Only the private handlers read these two fields, and they are called only from executeSync
	 * after both fields are assigned.
	 */
	private PersistenceService persistenceService;

	/**
	 * The order of the steps matters. Updated data-connected policy models regenerate stored
	 * submit data before any upload runs, so uploads send data built against the new model
	 * version. Any HubException, HubNotLoggedInException or HubPermissionException aborts the pass
	 * partway, leaving the steps already done in place.
	 */
	@Override
	public List<HubUpdate> executeSync (HubUpdateService hubUpdateService, PersistenceService persistenceService,
	                                    SyncProgressListener progressListener,
	                                    List<AssessmentSubmissionFailure> retFailedAssessmentSubmissions) throws HubException, HubNotLoggedInException, HubPermissionException {
		
		// The fields must be set before any handler runs, because the handlers reach both services
		// only through them.
		this.hubUpdateService = hubUpdateService;
		this.persistenceService = persistenceService;
		
		if (progressListener != null)
		{
			progressListener.started();
		}

		// get policy model and assessment updates from the Hub
		updateSyncStatus(progressListener, "Retrieving status of policy models");
		// If either fetch throws, nothing has been persisted yet.
		List<PolicyModelUpdate> policyModelUpdates = getPolicyModelUpdates(hubUpdateService);
		if (progressListener != null)
		{
			progressListener.progress(10);
		}

		updateSyncStatus(progressListener, "Retrieving status of assessments");
		List<AssessmentUpdate> assessmentUpdates = getAssessmentUpdates(hubUpdateService);
		if (progressListener != null)
		{
			progressListener.progress(20);
		}

		// calculate the total number of update tasks (used for progress indicator)
		final int updateTasksCount = policyModelUpdates.size() + assessmentUpdates.size();
		int updateTasksCompleted = 0;

		updateSyncStatus(progressListener, "Downloading new and updated policy models");
		
		// first process policy model updates
		for (PolicyModelUpdate policyModelUpdate : policyModelUpdates)
		{
			switch (policyModelUpdate.getChangeType())
			{
				case ADD:
					handleAddPolicyModel(policyModelUpdate);
					break;

				case UPDATE:
					handleUpdatePolicyModel(policyModelUpdate);
					break;

				case REMOVE:
					handleRemovePolicyModel(policyModelUpdate);
					break;
			}


			updateTasksCompleted++;
			// +0.0 is to force double arithmetic
			if (progressListener != null)
			{
				// Example: with 3 policy model updates and 2 assessment updates the total is 5, so
				// after the first task progress is 20 + (int)(1/5 × 80) = 36.
				progressListener.progress(20 + (int) (((updateTasksCompleted + 0.0) / updateTasksCount) * 80.0));
			}
		}

		// then process assessment updates - processing of
		// add and update assessment changes is deferred until after
		// seed data is downloaded
		Map<String, AssessmentUpdate> assessmentUpdatesById = new HashMap();
		// Maps a policy model id to the assessment ids to download for it, so downloadAssessments
		// is called once per model rather than once per assessment.
		Map<String, List<String>> assessmentIdsForDownload = new HashMap();
		List<AssessmentUpdate> reDownloadUpdates = new ArrayList();
		List<AssessmentUpdate> uploadUpdates = new ArrayList();
		List<AssessmentUpdate> cancelUpdates = new ArrayList();

		// we process assessment update differently depending if
		// the assessment is being 
		// downloaded / redownloaded
		// uploaded
		// deleted in persistence store
		for (AssessmentUpdate assessmentUpdate : assessmentUpdates)
		{
			switch (assessmentUpdate.getChangeType())
			{
				case ADD:
				case UPDATE:
					// This map lets the download loop look up whether each returned id was an ADD
					// or an UPDATE.
					assessmentUpdatesById.put(assessmentUpdate.getAssessmentId(), assessmentUpdate);

					// split the assesments by policy model id so we can do a batch
					// download call per policy model - build up the map now
					if (assessmentIdsForDownload.containsKey(assessmentUpdate.getPolicyModelId()))
					{
						assessmentIdsForDownload.get(assessmentUpdate.getPolicyModelId()).add(assessmentUpdate.getAssessmentId());
					}
					else
					{
						List<String> assessmentIdsForPolicyModel = new ArrayList();
						assessmentIdsForPolicyModel.add(assessmentUpdate.getAssessmentId());
						assessmentIdsForDownload.put(assessmentUpdate.getPolicyModelId(), assessmentIdsForPolicyModel);
					}

					// we also keep a record of the updates that
					// re-download an existing assessment
					if (assessmentUpdate.getChangeType() == AssessmentUpdate.AssessmentChangeType.UPDATE)
					{
						// Only UPDATE entries go here, so an upload is dropped below when its id
						// is being re-downloaded or cancelled, not when it is being added.
						reDownloadUpdates.add(assessmentUpdate);
					}

					break;

				case UPLOAD:
					uploadUpdates.add(assessmentUpdate);
					break;

				case CANCEL:
					cancelUpdates.add(assessmentUpdate);
					break;
			}
		}

		// uploads for assessments that are also being re-downloaded
		// or cancelled are not performed
		List<AssessmentUpdate> cancelledUploads = new ArrayList();

		// A linear scan of the re-download and cancel lists for each upload. An id found in either
		// list marks the upload as skipped.
		for (AssessmentUpdate uploadUpdate : uploadUpdates)
		{
			String assessmentId = uploadUpdate.getAssessmentId();

			boolean found = false;

			for (AssessmentUpdate redownloadUpdate : reDownloadUpdates)
			{
				if (redownloadUpdate.getAssessmentId().equals(assessmentId))
				{
					found = true;
					break;
				}
			}

			for (AssessmentUpdate cancelUpdate : cancelUpdates)
			{
				if (cancelUpdate.getAssessmentId().equals(assessmentId))
				{
					found = true;
					break;
				}
			}

			if (found)
			{
				cancelledUploads.add(uploadUpdate);
			}
		}
		
		// Skipped uploads are also removed from the returned list further down, so the caller does
		// not treat them as processed.
		uploadUpdates.removeAll(cancelledUploads);

		// download our new/updated assessments split into the number of policy models they
		// correspond to making one call per policy model to download
		updateSyncStatus(progressListener, "Downloading new and updated assessments");
		
		// One Hub round trip per policy model. Progress then advances by the number of ids
		// requested, whatever number of entries comes back.
		for (String policyModelId : assessmentIdsForDownload.keySet()) {

			List<String> assessmentIds = assessmentIdsForDownload.get(policyModelId);

			Map<String, String> dataConnectionContextMap = new HashMap();
			// downloadAssessments fills dataConnectionContextMap as an output parameter and
			// returns the seed data keyed by assessment id.
			Map<String, String> seedDataMap = downloadAssessments(hubUpdateService, policyModelId, assessmentIds, dataConnectionContextMap);

			// Only ids present in the returned seed data are stored. A requested id with no seed
			// data entry is not created or updated locally.
			for (String assessmentId : seedDataMap.keySet())
			{
				String assessmentSeedData = seedDataMap.get(assessmentId);
				String dataConnectionContext = dataConnectionContextMap.get(assessmentId);

				AssessmentUpdate update = assessmentUpdatesById.get(assessmentId);

				if (update.getChangeType() == AssessmentUpdate.AssessmentChangeType.ADD)
				{
					handleAddAssessment(update, assessmentSeedData, dataConnectionContext);
				}
				else if (update.getChangeType() == AssessmentUpdate.AssessmentChangeType.UPDATE)
				{
					handleUpdateAssessment(update, assessmentSeedData, dataConnectionContext);
				}
				else
				{
					// shouldn't happen due to previous loop splitting different
					// types of assessment update
					throw new IllegalArgumentException("Processing seed data for invalid assessment update type");
				}
			}
			
			updateTasksCompleted += assessmentIds.size();
			
			// +0.0 is to force double arithmetic
			if (progressListener != null)
			{
				progressListener.progress(20 + (int) (((updateTasksCompleted + 0.0) / updateTasksCount) * 80.0));
			}
		}
		
		// Cancels are applied after downloads, and any upload for a cancelled id was already
		// removed above.
		for (AssessmentUpdate cancelUpdate : cancelUpdates)
		{
			handleRemoveAssessment(cancelUpdate);
			
			updateTasksCompleted++;
			
			// +0.0 is to force double arithmetic
			if (progressListener != null)
			{
				progressListener.progress(20 + (int) (((updateTasksCompleted + 0.0) / updateTasksCount) * 80.0));
			}
		}
		
		updateSyncStatus(progressListener, "Uploading submitted assessments");
		
		// and upload action all remaining upload notices
		List<HubUpdate> failedUploads = new ArrayList();
		
		// An AssessmentSubmissionException only skips its own upload. Other Hub exceptions
		// propagate and end the pass.
		for (AssessmentUpdate uploadUpdate : uploadUpdates)
		{
			try
			{
				handleUploadAssessment(uploadUpdate);
				
				updateTasksCompleted++;
				
				// +0.0 is to force double arithmetic
				if (progressListener != null)
				{
					progressListener.progress(20 + (int) (((updateTasksCompleted + 0.0) / updateTasksCount) * 80.0));
				}
			}
			catch (AssessmentSubmissionException ex)
			{
				// mark the assessment as failed to submit
				handleFailedAssessmentSubmission(ex.getAssessmentId());
								
				failedUploads.add(uploadUpdate);
				
				// add the failure details to the list of failed assessment submissions
				retFailedAssessmentSubmissions.add (new AssessmentSubmissionFailure (ex.getAssessmentId(), ex.getMessage(), new Date()));
			}
		}

		// return all the updates that were processed in this sync
		List<HubUpdate> retList = new ArrayList();
		
		// The result holds every fetched update except uploads that were skipped or that failed.
		retList.addAll(policyModelUpdates);
		retList.addAll(assessmentUpdates);
		retList.removeAll(cancelledUploads);
		retList.removeAll(failedUploads);
		
		if (progressListener != null)
		{
			progressListener.progress(100);
			progressListener.finished();
		}

		return retList;
	}

	/**
	 * Sends a status message only when a listener was supplied.
	 */
	private void updateSyncStatus (SyncProgressListener progressListener, String message) {
		
		if (progressListener != null)
		{
			progressListener.status(message);
		}
	}
	
	/**
	 * Downloads the deployment at the version given in the update and stores it as a new local
	 * policy model with its data-connected flag.
	 */
	private void handleAddPolicyModel (PolicyModelUpdate addUpdate) throws HubException, HubNotLoggedInException, HubPermissionException  {

		int version = addUpdate.getVersion();
		String id = addUpdate.getPolicyModelId();
		boolean isDataConnected = addUpdate.isDataConnected();
		
		byte[] policyModelData = downloadPolicyModel(hubUpdateService, id, version);
		
		persistenceService.createPolicyModel(id, version, policyModelData, isDataConnected);
	}

	private void handleUpdatePolicyModel (PolicyModelUpdate updateUpdate) throws HubException, HubNotLoggedInException, HubPermissionException  {

		int version = updateUpdate.getVersion();
		String policyModelId = updateUpdate.getPolicyModelId();
		boolean isDataConnected = updateUpdate.isDataConnected();
		
		byte[] policyModelData = downloadPolicyModel(hubUpdateService, policyModelId, version);
		
		// The stored model is replaced before any submit data is regenerated, and regeneration
		// uses the freshly downloaded bytes.
		persistenceService.updatePolicyModel(policyModelId, version, policyModelData, isDataConnected);

		// for a data connected model, regenerate the submit data of assessments
		// awaiting submission against the new version of the model
		if (isDataConnected)
		{
			// Only assessments that already have submit data and are QUEUED_FOR_SUBMISSION or
			// COMPLETE are regenerated. Every other field is written back unchanged.
			Set<Assessment> assessments = persistenceService.getAssessmentsForPolicyModel(policyModelId);

			for (Assessment assessment : assessments)
			{
				if (assessment.isHasSubmitData())
				{
					if (assessment.getStatus() == Assessment.Status.QUEUED_FOR_SUBMISSION ||
					    assessment.getStatus() == Assessment.Status.COMPLETE)
					{
						try
						{
							String regeneratedSubmitData = InterviewRuntime.regenerateInterviewSubmitData(policyModelId, policyModelData, assessment.getInterviewSnapshot());

							persistenceService.updateAssessment(assessment.getId(), assessment.getDescription(), assessment.getPolicyModelId(), assessment.getInterviewSnapshot(), assessment.getInterviewLastModified(), assessment.getStatus(), assessment.getSeedData(), regeneratedSubmitData, assessment.getDataConnectionContext());
						}
						catch (Exception ex)
						{
							// A regeneration failure is logged and that assessment keeps its old
							// submit data. The loop and the sync go on.
							Log.severe (this,ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes only the model record through the persistence service; no assessments are touched
	 * here.
	 */
	private void handleRemovePolicyModel (PolicyModelUpdate removeUpdate) {
		
		persistenceService.deletePolicyModel(removeUpdate.getPolicyModelId());
	}
	
	/**
	 * Creates the assessment with no interview snapshot or submit data, status NOT_STARTED, and
	 * the current time as its last-modified time, using the downloaded seed data and data
	 * connection context.
	 */
	private void handleAddAssessment (AssessmentUpdate addUpdate, String seedData, String dataConnectorState) {
	
		String id = addUpdate.getAssessmentId();
		String description = addUpdate.getDescription();
		String policyModelId = addUpdate.getPolicyModelId();
	
		persistenceService.createAssessment(id, description, policyModelId, null, System.currentTimeMillis(), Assessment.Status.NOT_STARTED, seedData, null, dataConnectorState);
	}

	/**
	 * Overwrites the existing assessment the same way a new one is created. The snapshot and
	 * submit data become null and the status returns to NOT_STARTED, so any local interview
	 * progress is replaced by the new seed data.
	 */
	private void handleUpdateAssessment (AssessmentUpdate updateUpdate, String seedData, String dataConnectorState) {
	
		String id = updateUpdate.getAssessmentId();
		String description = updateUpdate.getDescription();
		String policyModelId = updateUpdate.getPolicyModelId();
	
		persistenceService.updateAssessment(id, description, policyModelId, null, System.currentTimeMillis(), Assessment.Status.NOT_STARTED, seedData, null, dataConnectorState);
	}

	/**
	 * Uploads the stored submit data and marks the assessment SUBMITTED, clearing its submit data
	 * either way.
	 */
	private void handleUploadAssessment (AssessmentUpdate uploadUpdate) throws HubException, HubNotLoggedInException, HubPermissionException, AssessmentSubmissionException  {

		// retrieve the assessment to upload
		Assessment assessmentToUpdate = persistenceService.getAssessmentById(uploadUpdate.getAssessmentId());

		String[] uploadResponse = uploadAssessment(hubUpdateService, assessmentToUpdate);
		// uploadAssessment returns a two-element array: index 0 is the load-after-submit data and
		// index 1 is the data connection context.
		String loadAfterSubmitData = uploadResponse[0];
		String dataConnectionContext = uploadResponse[1];

		// With no load-after-submit data, the seed data and context are cleared too. Otherwise the
		// returned data becomes the new seed data together with the returned context.
		if (loadAfterSubmitData.isEmpty() == true) {
			persistenceService.updateAssessment(assessmentToUpdate.getId(), assessmentToUpdate.getDescription(),
			                                    assessmentToUpdate.getPolicyModelId(), assessmentToUpdate.getInterviewSnapshot(),
			                                    assessmentToUpdate.getInterviewLastModified(), Assessment.Status.SUBMITTED, null, null, null);
		}
		else {
			persistenceService.updateAssessment(assessmentToUpdate.getId(), assessmentToUpdate.getDescription(),
			                                    assessmentToUpdate.getPolicyModelId(), assessmentToUpdate.getInterviewSnapshot(),
			                                    assessmentToUpdate.getInterviewLastModified(), Assessment.Status.SUBMITTED, loadAfterSubmitData, null, dataConnectionContext);
		}
	}

	/**
	 * Only the status changes. Seed data, submit data and context are written back as stored, so
	 * the submit data is still there for a later upload.
	 */
	private void handleFailedAssessmentSubmission (String assessmentId) {

		// retrieve the assessment and update its status to show
		// that its submission failed
		Assessment assessment = persistenceService.getAssessmentById(assessmentId);

		persistenceService.updateAssessment(assessment.getId(), assessment.getDescription(),
		                                    assessment.getPolicyModelId(), assessment.getInterviewSnapshot(),
		                                    assessment.getInterviewLastModified(), Assessment.Status.SUBMISSION_FAILED, assessment.getSeedData(),
		                                    assessment.getSubmitData(), assessment.getDataConnectionContext());
	}

	/**
	 * Deletes the local assessment named by the cancel update.
	 */
	private void handleRemoveAssessment (AssessmentUpdate removeUpdate) {
		
		persistenceService.deleteAssessment(removeUpdate.getAssessmentId());
	}

}

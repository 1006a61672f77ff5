/*
 * Abstract base that holds the persistence service given at construction for subclasses.
 * Subclasses implement separate policy model and assessment synchronization, each reporting to a
 * progress listener and returning policy model updates.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.PolicyModelUpdate;

import java.util.List;
import java.util.Set;

public abstract class UpdateService {
	
	protected PersistenceService persistenceService;
	
	public UpdateService (PersistenceService persistenceService) {
		
		this.persistenceService = persistenceService;
	}
	
	public abstract List<PolicyModelUpdate> synchronizePolicyModels (Set<String> policyModelIds, SyncProgressListener progressListener);
	
	public abstract List<PolicyModelUpdate> synchronizeAssessments (SyncProgressListener progressListener);
}

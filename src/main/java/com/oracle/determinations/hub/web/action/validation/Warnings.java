/*
 * Decides whether a named tab should show a warning for the given user, working out each warning
 * by scanning deployment summaries fetched for that user. The services come from the
 * ServiceLocator singleton when the instance is created. Each warning keeps a per-instance Boolean
 * cache, so repeated calls can skip the deployment query. Checked hub exceptions from the services
 * are rethrown as RuntimeException.
 */
package com.oracle.determinations.hub.web.action.validation;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;

import java.util.List;

public class Warnings {

    AuthenticationToken user;
    ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();
    DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
    
	public Warnings (AuthenticationToken user) {
		this.user = user;
	}

	/**
	 * Only users and deployments have warnings. Any other tab name gives false, and tabname must
	 * not be null.
	 */
	public boolean tabHasWarnings(String tabname) {
		if (tabname.equals("users")) {
			return warnAboutPublicWebServiceAPI();
		}
		if (tabname.equals("deployments")) {
			return warnAboutCompatibilityMode();
		}
		return false;
	}

	/**
	 * Null means the value has not been computed yet.
	 */
	private Boolean cached_warnAboutPublicWebServiceAPI = null;
    
    public boolean warnAboutPublicWebServiceAPI() {

    	// Only a true result is stored, so a false answer is recomputed on every call.
    	if (cached_warnAboutPublicWebServiceAPI != null) return cached_warnAboutPublicWebServiceAPI;
    	
        try {
        	// only administrators are warned
        	if (!user.isAdmin()) return false;
        	// no warning unless the web service API status is 0
        	if (configService.getWebServiceAPIStatus() != ConfigPropertyService.WEB_SERVICE_API_ALLOW_ANONYMOUS_FOR_COMPATIBILITY) return false;
        	// finally, if there are any deployments with assessServices enabled, then warn about public web service APIs
        	PermissionContext ctx = new PermissionContext(user, null);
        	// The summaries are fetched under a permission context built from this user.
        	List<Deployment> deployments = deploymentService.getAllDeploymentSummaries(ctx);
        	for (Deployment dep: deployments) {
        		if (dep.isAssessServicesActive()) {
                	cached_warnAboutPublicWebServiceAPI = true;
        			return true;
        		}
        	}
        	return false;
        	
        } catch (HubPermissionException e) {
            // Wraps the checked exception so the boolean method needs no throws clause.
            throw new RuntimeException(e);
        } catch (HubRuntimeException e) {
            throw new RuntimeException(e);
        }
        
    }

    private Boolean cached_warnAboutCompatibilityMode = null;
    
    public boolean warnAboutCompatibilityMode() {

    	if (cached_warnAboutCompatibilityMode == null) {
        	// The flag is set to false before the scan, so the loop only has to switch it to true,
        	// and a completed scan's result is cached either way.
        	cached_warnAboutCompatibilityMode = false;        	
        
	        try {
	        	// if there are any deployments that have been activated and don't have the latest
	        	// compatibility mode, then warn.
	        	PermissionContext ctx = new PermissionContext(user, null);
	        	List<Deployment> deployments = deploymentService.getAllDeploymentSummaries(ctx);
	        	for (Deployment dep: deployments) {
	        		// A deployment counts only if it is activated and its compatibility mode is
	        		// anything other than LATEST. The first match ends the scan.
	        		if (dep.isActivated() &&
	        			(dep.getCompatibilityMode() != CompatibilityType.LATEST))
	        		{
	                	cached_warnAboutCompatibilityMode = true;
	        			break;
	        		}
	        	}
	        } catch (HubPermissionException e) {
	            throw new RuntimeException(e);
	        } catch (HubRuntimeException e) {
	            throw new RuntimeException(e);
	        }
        }
        
        return cached_warnAboutCompatibilityMode;
    }    
	
}

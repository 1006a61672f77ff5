/*
 * Sets the compatibility mode of a named deployment from a JSON request. submit maps the request's
 * compatibility string to a CompatibilityType and rejects unknown values with a client fault
 * before touching the deployment. For a known value it looks up the deployment to get the identity
 * for the audit record, asks the deployment service to apply the mode as the caller, marks the
 * audit a success and writes an empty JSON object. Permission failures are recorded on the audit;
 * other errors are logged and passed to the base handler.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonDeploymentSetCompatibility extends JsonAction
{
    private static final Logger log     = LogManager.getLogger(JsonDeploymentSetCompatibility.class);
    
    /**
     * Resolved once in the constructor; used for the summary lookup and for setting the mode.
     */
    private final DeploymentService service;
    private final String            deploymentName;
    private final Audit             audit;
    
    public JsonDeploymentSetCompatibility (String deploymentName)
    {
        this.service = ServiceLocator.getInstance().getDeploymentService();
        
        this.deploymentName = deploymentName;
        // Messages embed the deployment name given at construction, so they are fixed for the life
        // of the action.
        this.audit          = new Audit(String.format("Set compatibility for deployment '%s'",
                                                      deploymentName),
                                        String.format("Cannot set compatibility for deployment '%s'",
                                                      deploymentName),
                                        AuditObjectType.DEPLOYMENT,
                                        AuditOperation.UPDATE,
                                        log);
        this.setAudit(this.audit);
    }
    
    @Override
    public void submit()
            throws ServletException,
                   IOException
    {
        // The caller's context; in this method it is passed only to the call that sets the mode.
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(this.getRequest()),
                                                      null);
        this.audit.setAuthentication(ctx);
        
        try
        {
            JSONObject        requestData           = this.getRequestData();
            CompatibilityType newCompatibilityMode  = null;
            // Read with getString, so the compatibility field is required rather than optional.
            String            compatibilityModeName = requestData.getString("compatibility");
            // Matching is exact and case-sensitive against three literals: "latest" maps to
            // LATEST, while "Latest" falls through to the fault branch.
            if (compatibilityModeName.equals("latest"))
                newCompatibilityMode = CompatibilityType.LATEST;
            else if (compatibilityModeName.equals("previous"))
                newCompatibilityMode = CompatibilityType.PREVIOUS;
            else if (compatibilityModeName.equals("current"))
                newCompatibilityMode = CompatibilityType.CURRENT;
            else
            {
                // Returns before any lookup, so for a bad mode the audit has no object id and no
                // outcome.
                JSONUtil.writeJsonFault(getResponse(), localize(new LocalizableMessage("Bad compatibility mode")), JSONUtil.JSON_ERROR_CLIENT);
                
                return;
            }
            
            // This lookup uses the internal system permission context rather than the caller's,
            // and its result serves only to supply the identity for the audit.
            Deployment deployment = this.service.getDeploymentSummary(this.deploymentName,
                                                                      PermissionContext.getInternalSystemPermissionContext());
            
            this.audit.setObjectID(deployment.getIdentity());
            // Recorded as the enum's string form, not the raw request value.
            this.audit.addDetail("compatibility",
                                 newCompatibilityMode.toString());
            
            // The mode is set by deployment name, with the caller's context.
            this.service.setDeploymentCompatibilityMode(deploymentName,
                                                        newCompatibilityMode,
                                                        ctx);
            
            // Marked before the response body is written, so a writer failure after this point
            // still leaves the audit marked a success.
            this.audit.setSuccess();

            try(JSONWriter writer = JSONUtil.createJSONSuccessWriter(this.getResponse()))
            {
                writer.object()
                      .endObject();
            }
        }
        catch (HubPermissionException ex)
        {
            this.audit.setFail(ex);
            handlePermissionsException(ex);
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            
            handleException(ex);
        }
    }
}

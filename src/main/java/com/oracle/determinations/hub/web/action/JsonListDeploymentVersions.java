/*
 * Lists the versions of one named deployment as JSON rows, each a positional array rather than an
 * object. The deployment name given at construction scopes both the permission context and the
 * audit messages. The deployment with its versions and the data services available to the caller
 * are loaded first. Each row then carries its version number, a localized friendly snapshot date,
 * the raw timestamp in milliseconds, the creator, the description, whether it is the activated
 * version, the compatibility-mode flag, and the linked data service name or null.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * action for listing the versions of a deployment.
 *
 */
public final class JsonListDeploymentVersions extends JsonAction
{
  private static final Logger log = LogManager.getLogger(JsonListDeploymentVersions.class);
  
  /** deployment service */
  private final DeploymentService service;
  /**
   * Used only to resolve each version's data service id to a name the caller may see.
   */
  private final DataServiceService dataServiceService;

  private final String deploymentName;
  private final Audit audit;
  
  /**
   * Instantiates a JsonListDeploymentVersions.
   */
  public JsonListDeploymentVersions(String deploymentName)
  {
    this.service = ServiceLocator.getInstance().getDeploymentService();
    this.dataServiceService = ServiceLocator.getInstance().getDataServiceService();
    this.deploymentName = deploymentName;
    this.audit = new Audit(String.format("Read all deployment versions of deployment '%s'", deploymentName), String.format("Cannot read all deployment versions of deployment '%s'", deploymentName), AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
    setAudit(audit);
  }
  
  @Override
  public void submit() throws ServletException, IOException
  {
    HttpServletRequest request = getRequest();
    HttpServletResponse response = getResponse();
    try    
    {
      log.debug("submit");
      final TimeZone tz = WebUtil.getTimezone(getRequest());
      final Locale locale = WebUtil.getLocale(getRequest());
      // The context is scoped to this deployment, so permissions are checked against it rather
      // than globally.
      PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), deploymentName);
      audit.setAuthentication(ctx);
      Deployment deployment = service.getDeploymentWithVersions(deploymentName, ctx);
      // get data services available for the current user
      List<DataService> ds = this.dataServiceService.getAll(ctx, null);
      
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
      {
        writer.object();
        // Clients read each row by position, so the order of the value calls below must not
        // change.
        writer.key("Versions").array();
        for(DeploymentVersion version : deployment.getVersions())
        {
          writer.array();
          writer.value(version.getDeploymentVersion());
          
          // Human-readable date in the request's timezone and locale; the next value gives the
          // same instant in epoch milliseconds for sorting or reformatting.
          writer.value(localize(DateUtil.formatFriendlyDate(version.getSnapshotDate(), tz, locale)));
          writer.value(version.getSnapshotDate().getTime());
          writer.value(version.getCreatorUserName());
          writer.value(version.getDescription());
          // The isActivated check comes first, so the activated id is unboxed only when the
          // deployment has an active version; the row is marked when that id equals this version's
          // id.
          boolean isActivated = deployment.isActivated() && deployment.getActivatedVersionId().intValue() == version.getId();
          writer.value(isActivated);
          writer.value(version.canUseCompatibilityMode());
          // Without a data service id, or when the id is not among the caller's visible data
          // services, the slot gets null, so every row keeps the same length.
          boolean writeDataService = false;
          if (version.getDataServiceId() != null)
          {
            int dsId = version.getDataServiceId();
            // This loop variable shadows the deployment service field inside the loop; the first
            // data service with a matching id supplies the name.
            for (DataService service: ds)
            {
              if (service.getId().intValue() == dsId)
              {
                writeDataService = true;
                writer.value(service.getName());
                break;
              }
            }
          }
          if (!writeDataService)
          {
            writer.value(null);
          }
          writer.endArray();
        }
        writer.endArray();
        writer.endObject();
      }
      // Reached only after every row has been written without an exception.
      audit.setSuccess();
    }
    catch(HubPermissionException ex)
    {
        audit.setFail(ex);
        log.error("Failed to retrieve user list", ex);
        handlePermissionsException(ex);
    }
    catch(Exception ex)
    {
        log.error(ex.getMessage(), ex);
        handleException(ex);
    }
  }
}

/*
 * Sends a deployment's rulebase to the client as a zip attachment, either the currently activated
 * one or a numbered version, optionally upgraded first. The constructors choose the mode, with a
 * version number of -1 standing for the live version, and set up the audit texts. submit fetches
 * the rulebase, names the file, optionally runs the bytes through RulebaseUpgrader and writes them
 * with Content-Disposition and Content-Length headers. Every failure ends as a ServletException,
 * and the audit is marked failed first for permission errors.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.upgrade.RulebaseUpgrader;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadInterviewAction extends Action 
{
   private static final Logger log = LogManager.getLogger(DownloadInterviewAction.class);
   
   private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
   private final String projectName;
   private final int versionNumber;
   /**
    * When true, the stored bytes pass through RulebaseUpgrader before sending; the flag is also
    * saved in the audit details.
    */
   private final boolean upgradeRulebase;
   private Audit audit;
 
   /**
    * Live-version form: versionNumber is fixed at -1, which submit reads as a request for the
    * activated rulebase.
    */
   public DownloadInterviewAction(String projectName, boolean upgradeRulebase)
   {
      super();
      this.projectName = projectName;
      this.versionNumber = -1;
      this.upgradeRulebase = upgradeRulebase;
      this.audit = new Audit(String.format("Downloaded live version of deployment '%s'", projectName), 
                             String.format("Cannot download live version of deployment '%s'", projectName),
                             AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.DOWNLOAD);
      this.audit.addDetail("upgrade", upgradeRulebase);
      this.setAudit(this.audit);
   }
   
   /**
    * Numbered form. A negative number here also selects the activated rulebase, since submit only
    * tests for a value below zero.
    */
   public DownloadInterviewAction(String projectName, int versionNumber, boolean upgradeRulebase)
   {
      super();
      this.projectName = projectName;
      this.versionNumber = versionNumber;
      this.upgradeRulebase = upgradeRulebase;
      this.audit = new Audit(String.format("Downloaded version %d of deployment '%s'", versionNumber, projectName), 
                             String.format("Cannot download version %d of deployment '%s'", versionNumber, projectName),
                             AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.DOWNLOAD);
      this.audit.addDetail("upgrade", upgradeRulebase);
      this.setAudit(this.audit);
   }

   @Override
   public void submit() throws ServletException, IOException
   {
      log.debug("download interview called");
      
      try
      {
         // Unlike the snapshot downloads, this context also records whether the request comes from
         // a mobile context.
         PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null, this.isMobileContext());
         audit.setAuthentication(ctx);
         
         RulebaseData rulebase;
         String rawFileName;
                  
         // Example names: a live download of project "Benefits" gives "Benefits.zip", and version
         // 3 gives "Benefits-3.zip".
         if (versionNumber < 0)
         {
            rulebase = deploymentService.getActivatedRulebase(projectName, ctx);
            rawFileName = projectName + ".zip";
         }
         else 
         {
            rulebase = deploymentService.getRulebase(projectName, versionNumber, ctx);
            if (rulebase == null)
            {
               // A numbered version the service cannot return becomes an exception, which the
               // general catch wraps in a ServletException.
               throw new HubRuntimeException("no activateable deployment with that name/version");
            }
            rawFileName = projectName + "-" + versionNumber + ".zip";
         }
         if (rulebase != null)
         {
            // The object ID is built from the project name and the version the rulebase reports,
            // so a live download is recorded against the concrete version it resolved to.
            audit.setObjectID(Audit.getDeploymentVersion(projectName, rulebase.getVersion()));
         }
         
         // The upgrade happens before the headers are set, so Content-Length reflects the upgraded
         // bytes.
         byte[] rulebaseBytes = upgradeRulebase ? RulebaseUpgrader.upgradeRulebaseBytes(rulebase.getData()) : rulebase.getData();
         
         HttpServletResponse response = getResponse();
         
         String fileNameUTF8 = WebUtil.urlPathEncode(rawFileName);
         String fileNameLegacy = WebUtil.urlFilenameEncode(rawFileName);
         
         response.setContentType("application/zip");
         // An unchanged length means the legacy encoding left the name as it was, so only filename
         // is sent. Otherwise filename* carries the UTF-8 percent-encoded name next to the legacy
         // one.
         if (fileNameLegacy.length() == rawFileName.length())
         {
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileNameLegacy + '"');
         }
         else {
            response.setHeader("Content-Disposition", 
                          "attachment; filename=\"" + fileNameLegacy 
                              + "\"; filename*=UTF-8''" + fileNameUTF8);
         }
         response.setHeader("Cache-Control", "must-revalidate");
      
         response.setContentLength(rulebaseBytes.length); 
         OutputStream responseStream = response.getOutputStream();
         responseStream.write(rulebaseBytes);
         // Success is marked once all bytes are written, before the stream is flushed and closed.
         audit.setSuccess();
         responseStream.flush();
         responseStream.close();
         
      }
      catch (HubPermissionException e)
      {
         // Permission errors are audited as failures and then rethrown, so this action shows no
         // redirect page for them.
         audit.setFail(e);
         throw new ServletException("Error downloading interview", e);
      }
      catch (Exception e)
      {
         throw new ServletException("Error downloading interview", e);
      }
   }
}

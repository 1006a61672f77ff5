/*
 * Streams the stored snapshot of one numbered deployment version to the client as a zip
 * attachment, and supports conditional requests from the snapshot's metadata. submit looks up the
 * deployment by name and then the version by the deployment's identity and number. It fetches the
 * snapshot bytes and then answers with 412, with 304, or with the full body plus ETag,
 * Last-Modified and Content-Disposition headers. getLastModified repeats the same lookups to
 * report only the upload time. Both methods share the name, number and audit fields set by the
 * constructor, and the audit collects the caller's authentication, the version ID and the outcome.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.SnapshotNotFoundException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadDeploymentSnapshotAction extends Action implements CachingAction
{
   private static final Logger log = LogManager.getLogger(DownloadDeploymentSnapshotAction.class);
   
   /**
    * Looked up once when the action is built and used by both submit and getLastModified.
    */
   private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
   
   private String projectName;
   private int versionNo;
   /**
    * Built with success and failure texts in the constructor; submit fills in the authentication,
    * the object ID and the result as it goes.
    */
   private Audit audit;
   
   public DownloadDeploymentSnapshotAction(String projectName, int versionNo) 
   {
      super();
      this.projectName = projectName;
      this.versionNo = versionNo;
      // The messages embed the requested number and name, e.g. version 4 of "Payroll" gives
      // "Downloaded version 4 of deployment 'Payroll'".
      this.audit = new Audit(String.format("Downloaded version %d of deployment '%s'", versionNo, projectName), 
                             String.format("Cannot download version %d of deployment '%s'", versionNo, projectName),
                             AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.DOWNLOAD);
      this.setAudit(this.audit);
   }

   @Override
   public void submit() throws ServletException, IOException
   {
      log.debug("download deployment version called");
      
      try
      {
         // The context carries the request's authentication token and is passed to every service
         // call. It goes to the audit first, so a later failure is recorded against this caller.
         PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
         audit.setAuthentication(ctx);
         
         // The version is found through the deployment's identity, so the name must resolve to a
         // deployment before the version number is used.
         Deployment deployment = deploymentService.getDeploymentSummary(projectName, ctx);
         DeploymentVersion deploymentVersion = deploymentService.getDeploymentVersion(
            deployment.getIdentity(), versionNo, ctx);
         
         if (deploymentVersion != null)
         {
            audit.setObjectID(deploymentVersion.getId());
         }
         else
         {
            // A missing version becomes a user-facing error with a redirect to the deployments
            // list rather than an exception, and nothing is written to the response.
            handleErrorRedirect(new WebMessage(
               new LocalizableMessage("The snapshot is not found. The snapshot may have been deleted, or a virus detected."), 
                  2), "/deployments");
            return;
         }
         ByteBuffer projectData = deploymentService.getDeploymentSnapshot(
            deploymentVersion, ctx);
      
         SnapshotMeta projectMeta = deploymentVersion.getSnapshotMeta();
         HttpServletResponse response = getResponse();
         
         String eTagValue = null;
         if (projectMeta != null)
         {
            // The SHA-256 fingerprint of the snapshot is used as the entity tag, so identical
            // snapshot content gets the same ETag.
            eTagValue = projectMeta.getSha256Fingerprint();
            // If the client sent If-Match and it does not match the fingerprint, the request ends
            // with 412 and no body or validator headers.
            if (hasIfMatchHeader() && !ifMatchETag(eTagValue))
            {
               response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
               return;
            }
            if (eTagValue != null)
            {
               // The tag is wrapped in double quotes, as HTTP requires for entity tags.
               response.setHeader("ETag", '"' + eTagValue +'"');
            }
            
            Date uploadDate = projectMeta.getUploadDate();
            if (uploadDate != null)
            {
               // Sent as epoch milliseconds, the same value getLastModified returns for this
               // version.
               response.setDateHeader("Last-Modified", uploadDate.getTime());
            }
         }
         
         // When If-None-Match matches, a 304 with only the ETag and Last-Modified headers is sent,
         // and the snapshot bytes are not written even though they were already fetched.
         if (ifNoneMatchETag(eTagValue))
         {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
         }
         else
         {
            response.setContentType("application/zip");
            String rawFileName = projectName + ".zip";
            String fileNameUTF8 = WebUtil.urlPathEncode(rawFileName);
            String fileNameLegacy = WebUtil.urlFilenameEncode(rawFileName);
            
            response.setContentType("application/zip");
            
            
            // If the legacy-encoded name has the same length as the raw name, the encoder changed
            // nothing and a plain filename parameter is enough. Otherwise the UTF-8
            // percent-encoded form is added as filename*, with the legacy name kept as the
            // fallback.
            if (fileNameLegacy.length() == rawFileName.length())
            {
               response.setHeader("Content-Disposition", "attachment; filename=\"" + fileNameLegacy + '"');
            }
            else 
            {
               response.setHeader("Content-Disposition", 
                              "attachment; filename=\"" + fileNameLegacy + "\"; filename*=UTF-8''" + fileNameUTF8);
            }
            
            // must-revalidate makes caches check back with the server, which then goes through the
            // ETag comparisons above.
            response.setHeader("Cache-Control", "must-revalidate");
         
            // The buffer's limit is taken as the snapshot size, so Content-Length matches the
            // bytes copied below.
            response.setContentLength(projectData.limit()); 
            OutputStream responseStream = response.getOutputStream();
            StreamUtils.copyStream(new ByteBufferInputStream(projectData), responseStream);
            // Success is recorded only after the full copy; an exception while copying leaves the
            // audit without a success mark.
            audit.setSuccess();
            responseStream.flush();
            responseStream.close();
            
         }
      }
      catch (VirusDetectedException e)
      {
         // The {0} placeholder in the message takes the name of the detected virus, and the user
         // is sent back to the deployments list.
         handleErrorRedirect(
            new WebMessage(
               new LocalizableMessage("The virus '{0}' has been detected. The snapshot is unavailable.", 
                  new Object[]{e.getVirusName()}), 2), "/deployments");
      }
      catch (HubPermissionException e)
      {
         // The audit records the permission failure before the base class handles it, with the
         // deployments list as the fallback page.
         audit.setFail(e);
         handlePermissionsException(e, "/deployments");
      }
      catch (SnapshotNotFoundException e)
      {
         // Uses the same message and redirect as a null version, so both ways of a missing
         // snapshot look alike to the user.
         handleErrorRedirect(new WebMessage(
            new LocalizableMessage("The snapshot is not found. The snapshot may have been deleted, or a virus detected."), 
               2), "/deployments");
      }
      catch (Exception e)
      {
         // Any other failure becomes a ServletException that carries the cause.
         throw new ServletException("Error downloading version", e);
      }
   }

   /**
    * Returns the snapshot's upload time in epoch milliseconds, repeating submit's lookups with a
    * fresh permission context and without auditing. It returns -1 when there is no metadata or no
    * upload date, and also when any step throws, because every exception is logged and turned into
    * -1.
    */
   @Override
   public long getLastModified()
   {
      log.debug("download deployment version lastModified called");
      
      try
      {
         PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
         
         Deployment deployment = deploymentService.getDeploymentSummary(projectName, ctx);
         
         DeploymentVersion deploymentVersion = deploymentService.getDeploymentVersion(
            deployment.getIdentity(),versionNo, ctx);
      
         SnapshotMeta projectMeta = deploymentVersion.getSnapshotMeta();
         if (projectMeta == null)
         {
            return -1;
         }
         
         Date uploadDate = projectMeta.getUploadDate();
         if (uploadDate == null)
         {
            return -1;
         }
         return uploadDate.getTime();
      }
      catch (Exception e)
      {
         log.error("Error determining lastModified time", e);
         return -1;
      }
   }
}

/*
 * Streams the stored snapshot of one project version to the client as a zip attachment, with ETag
 * and Last-Modified handling for conditional requests. submit finds the project by name and the
 * version by project ID and number. It fetches the snapshot as a ByteBuffer and answers with 412,
 * 304 or the full file. getLastModified repeats the lookups to report only the upload time.
 * Permission, virus and not-found errors redirect back to the project's page; any other exception
 * is rethrown as a ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.SnapshotNotFoundException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.service.ProjectService;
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

public class DownloadProjectVersionAction extends Action implements CachingAction
{
   private static final Logger log = LogManager.getLogger(DownloadProjectVersionAction.class);
   /**
    * Resolved once per action instance and shared by submit and getLastModified.
    */
   private final ProjectService projectService = ServiceLocator.getInstance().getProjectService();
   
   private String projectName;
   private int versionNumber;
   /**
    * Set up in the constructor; submit adds the authentication, version ID, file name and outcome.
    */
   private Audit audit;
 
   public DownloadProjectVersionAction(String projectName, int versionNumber) 
   {
      super();
      this.projectName = projectName;
      this.versionNumber = versionNumber;
      this.audit = new Audit(String.format("Downloaded version %d of project '%s'", versionNumber, projectName), 
                             String.format("Cannot download version %d of project '%s'", versionNumber, projectName),
                             AuditObjectType.PROJECT_VERSION, AuditOperation.DOWNLOAD);
      this.setAudit(this.audit);
   }

   @Override
   public byte requiresFeatures()
   {
      return 2;
   }

   @Override
   public void submit() throws ServletException, IOException
   {
      log.debug("download project version called");
      
      try
      {
         PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
         audit.setAuthentication(ctx);
         
         Project project = projectService.getProjectByName(projectName, ctx);
         // A missing project short-circuits to a null version, so an unknown name and an unknown
         // number both end in the same SnapshotNotFoundException below.
         ProjectVersion projectVersion = project == null ? null : projectService.findProjectVersion(project.getId(), versionNumber, ctx);
         if (projectVersion == null)
         {
            // Thrown rather than redirecting here, so that the not-found catch handles it with the
            // project page as the target.
            throw new SnapshotNotFoundException("Could not find version", versionNumber);
         }
         else
         {
            audit.setObjectID(projectVersion.getId());
         }
         // The buffer may be null; the code below then sends an empty body with Content-Length 0.
         ByteBuffer snapshotBuffer = projectService.getSnapshotAsByteBuffer(projectVersion, ctx);      
         SnapshotMeta snapshotMeta = projectVersion.getSnapshotMeta();
         HttpServletResponse response = getResponse();
         
         String eTagValue = null;
         if (snapshotMeta != null)
         {
            // The fingerprint serves as the entity tag. When If-Match is present and does not
            // match, the request stops with 412 before any header is set.
            eTagValue = snapshotMeta.getSha256Fingerprint();
            if (hasIfMatchHeader() && !ifMatchETag(eTagValue))
            {
               response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
               return;
            }
            if (eTagValue != null)
            {
               // Quoted, as HTTP entity tags must be.
               response.setHeader("ETag", '"' + eTagValue +'"');
            }
            
            Date uploadDate = snapshotMeta.getUploadDate();
            if (uploadDate != null)
            {
               response.setDateHeader("Last-Modified", uploadDate.getTime());
            }
         }
         
         // A matching If-None-Match gives 304 with only the validators already set; the snapshot
         // is fetched but not sent.
         if (ifNoneMatchETag(eTagValue))
         {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
         }
         else
         {
            response.setContentType("application/zip");
            // Example: project "Benefits" version 3 gives "Benefits v3.zip".
            String rawFileName = projectName + " v" + Integer.toString(versionNumber) + ".zip";
            String fileNameUTF8 = WebUtil.urlPathEncode(rawFileName);
            String fileNameLegacy = WebUtil.urlFilenameEncode(rawFileName);
            
            // An encoded name of unchanged length means nothing needed escaping, so a plain
            // filename is used. Otherwise filename* adds the UTF-8 percent-encoded form, and the
            // legacy name stays as the fallback.
            if (fileNameLegacy.length() == rawFileName.length())
            {
               response.setHeader("Content-Disposition", "attachment; filename=\"" + fileNameLegacy + '"');
            }
            else
            { 
               response.setHeader("Content-Disposition", 
                              "attachment; filename=\"" + fileNameLegacy + "\"; filename*=UTF-8''" + fileNameUTF8);
            }
            // The audit records the legacy-encoded name, which is the name every client receives.
            audit.addDetail("filename", fileNameLegacy);
            response.setHeader("Cache-Control", "must-revalidate");
         
            // With a null buffer, a Content-Length of 0 matches the empty body written below.
            response.setContentLength(snapshotBuffer == null ? 0 : snapshotBuffer.limit()); 
            OutputStream responseStream = response.getOutputStream();
            if (snapshotBuffer != null)
            {
               StreamUtils.copyStream(new ByteBufferInputStream(snapshotBuffer), responseStream);
            }
            responseStream.flush();
            responseStream.close();
            // Success is recorded only after the stream is closed, so a failure while writing
            // leaves the audit unmarked.
            audit.setSuccess();
         }
      }
      catch (HubPermissionException e)
      {
         audit.setFail(e);
         // Redirect targets use the path-encoded project name, so the name is encoded for use as a
         // URL path segment.
         handlePermissionsException(e, "/project/" + WebUtil.urlPathEncode(projectName));
      }
      catch (VirusDetectedException e)
      {
         // The {0} placeholder takes the name of the detected virus.
         handleErrorRedirect(
            new WebMessage(
               new LocalizableMessage("The virus '{0}' has been detected. The version is unavailable.", 
                  new Object[]{e.getVirusName()}), WebMessage.ERROR), "/project/" + WebUtil.urlPathEncode(projectName));
      }
      catch (SnapshotNotFoundException e)
      {
         // Covers both a version that was not found by the lookups above and a snapshot the
         // service reports as not found.
         handleErrorRedirect(new WebMessage(
            new LocalizableMessage("The version is not found. The version may have been deleted, or a virus detected."), 
               WebMessage.ERROR), "/project/" + WebUtil.urlPathEncode(projectName));
      }
      catch (Exception e)
      {
         throw new ServletException("Error downloading version", e);
      }
   }

   /**
    * Returns the upload time in epoch milliseconds. It returns -1 when the project, version,
    * metadata or upload date is missing, or when any lookup throws; unlike submit it does not
    * audit.
    */
   @Override
   public long getLastModified()
   {
      log.debug("download project version lastModified called");
      
      try
      {
         PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
         
         Project project = projectService.getProjectByName(projectName, ctx);
         ProjectVersion projectVersion = project == null ? null : projectService.findProjectVersion(project.getId(), versionNumber, ctx);
         SnapshotMeta snapshotMeta = projectVersion == null ? null : projectVersion.getSnapshotMeta();
         if (snapshotMeta == null)
         {
            return -1;
         }
         
         Date uploadDate = snapshotMeta.getUploadDate();
         if (uploadDate == null)
         {
            return -1;
         }
         return uploadDate.getTime();
      }
      catch (Exception e)
      {
         log.error("Error determining lastModified for version snapshot", e);
         return -1;
      }
   }
}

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

/**
 * Action which will pass the deployment (zip) of the requested deployment version from the database down to the HTTP stream
 */

public class DownloadDeploymentSnapshotAction extends Action implements CachingAction
{
	
	/* Static Objects */
	
	private static final Logger log = LogManager.getLogger(DownloadDeploymentSnapshotAction.class);
    
    /* Variables */
	
    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
	private final String projectName;
	private final int versionNo;
	private Audit audit;
	
	/* Constructors */
	
	public DownloadDeploymentSnapshotAction(String projectName, int versionNo)
	{
		this.projectName = projectName;
		this.versionNo = versionNo;
		// Audit messages are fixed at construction. For example, version 3 of deployment "Claims"
		// gives "Downloaded version 3 of deployment 'Claims'".
		audit = new Audit(String.format("Downloaded version %d of deployment '%s'",versionNo,projectName), 
				  String.format("Cannot download version %d of deployment '%s'",versionNo,projectName), 
				  AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.DOWNLOAD);
		setAudit(audit);
	}
	
	/* Implementation of inherited abstract method */
	
	@Override
	public void submit() throws ServletException, IOException
	{
		log.debug("download deployment version called");
		try
		{
			PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()),null);
			audit.setAuthentication(ctx);
			Deployment deployment = deploymentService.getDeploymentSummary(projectName, ctx);
			DeploymentVersion deploymentVersion = deploymentService.getDeploymentVersion(deployment.getIdentity(), versionNo, ctx);
			// The object id is recorded only when the version resolves. A failure before that is
			// audited without it.
			if (deploymentVersion != null) {
				audit.setObjectID(deploymentVersion.getId());
			}
			ByteBuffer projectData = deploymentService.getDeploymentSnapshot(deploymentVersion, ctx);

			SnapshotMeta projectMeta = deploymentVersion.getSnapshotMeta();
			HttpServletResponse response = getResponse();
			String eTagValue = null;
			// With no snapshot metadata, no ETag or Last-Modified header is sent and If-Match is
			// not checked.
			if (projectMeta != null) {
				eTagValue = projectMeta.getSha256Fingerprint();
				// The ETag is the snapshot's SHA-256 fingerprint. A client If-Match that differs
				// from it gets 412 and no body.
				if (hasIfMatchHeader() && (!ifMatchETag(eTagValue)))
				{
					// ETag does not match, don't send the file
					response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
					return;
				}
				if (eTagValue != null) {
					// The entity tag is sent quoted, as HTTP requires.
					response.setHeader("ETag", '"' + eTagValue + '"');
				}
				Date uploadDate = projectMeta.getUploadDate();
				if (uploadDate != null) {
					response.setDateHeader("Last-Modified", uploadDate.getTime());
				}
			}

			// When If-None-Match matches the current fingerprint, the client already has this
			// snapshot, so 304 is sent with no body. The ETag header was set above so the client
			// still receives it.
			if (ifNoneMatchETag(eTagValue))
			{
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			else
			{
				response.setContentType("application/zip");
				// Work out the filename to send to the remote end.  Try RFC6266, fall back on legacy values and set both in the header
				String rawFileName = projectName + ".zip";
				String fileNameUTF8   = WebUtil.urlPathEncode(rawFileName);
				String fileNameLegacy = WebUtil.urlFilenameEncode(rawFileName);
				response.setContentType("application/zip");
				// Equal lengths mean legacy encoding changed nothing. For example, "Claims.zip"
				// stays 10 characters, so only the plain filename is sent.
				if (fileNameLegacy.length() == rawFileName.length()) {
					// The legacy filename did not need encoding so just post the filename the user expects to get to save
					//  re-encoding if not needed.  Note that any chars with ASCII > 127 will have been encoded in the
					//  legacy filename
					response.setHeader("Content-Disposition","attachment; filename=\"" + fileNameLegacy + "\"");
				} else {
					// When encoding did change the name, both forms are sent: filename for older
					// clients and filename* (UTF-8) for clients that understand it.
					response.setHeader("Content-Disposition","attachment; filename=\"" + fileNameLegacy + "\"; filename*=UTF-8''" + fileNameUTF8);
				}
				response.setHeader("Cache-Control", "must-revalidate"  );
				// The content length is taken from the buffer's limit.
				response.setContentLength(projectData.limit());

				OutputStream responseStream = response.getOutputStream();
				StreamUtils.copyStream(new ByteBufferInputStream(projectData), responseStream);
				
				// Success is marked only after the whole snapshot has been copied, so a failure
				// during the copy leaves it unmarked.
				audit.setSuccess();
				
				responseStream.flush();
				responseStream.close();
			}
		} catch (VirusDetectedException e) {
			// Redirect the client with a webMessage
			handleErrorRedirect(new WebMessage(new LocalizableMessage("The virus '{0}' has been detected. The snapshot is unavailable.",e.getVirusName()),
											   WebMessage.ERROR),
							    "/deployments");
		} catch (HubPermissionException e) {
			// Permission failures are audited and redirect back to the deployments list.
			audit.setFail(e);
			handlePermissionsException(e, "/deployments");
		} catch (SnapshotNotFoundException e) {
			// Redirect the client with a webMessage
			handleErrorRedirect(new WebMessage(new LocalizableMessage("The snapshot is not found. The snapshot may have been deleted, or a virus detected."), WebMessage.ERROR),
						        "/deployments");
		} catch (Exception e) {
			// Virus and missing-snapshot cases redirect with a message before reaching here.
			// Anything else becomes a ServletException.
			throw new ServletException("Error downloading version", e);
		}
	}
	
	@Override
	public long getLastModified()
	{
		// This repeats the lookup from submit. It returns -1 when there is no metadata, no upload
		// date, or any error, meaning no modification time is known.
		log.debug("download deployment version lastModified called");
		// Try to get the last modified value from the snapshot item in the DB
		try {
			PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()),null);	
			Deployment deployment = deploymentService.getDeploymentSummary(projectName, ctx);
			DeploymentVersion deploymentVersion = deploymentService.getDeploymentVersion(deployment.getIdentity(), versionNo, ctx);

			SnapshotMeta projectMeta = deploymentVersion.getSnapshotMeta();
			if (projectMeta == null) {
				return -1;
			}
			Date uploadDate = projectMeta.getUploadDate();
			if (uploadDate == null) {
				return -1;
			}
			return uploadDate.getTime();
		} catch (Exception e) {
			log.error("Error determining lastModified time", e);
		}
		return -1;
	}
}

/*
 * Returns a project's snapshot, version history and collection names as a SOAP GetProjectResponse.
 * The request names the project and either an explicit SnapshotVersion or a LatestSnapshotVersion
 * element that may carry ignored-version and include-details attributes. submit parses these into
 * locals with -1 meaning unset, resolves the project and version under the caller's permission
 * context, points the audit at whatever was fetched, and only then writes the response. Fault
 * paths return before the OK status is set, so a caller receives either one fault or one complete
 * response.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.model.VirusScanStatus;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapGetProjectAction extends AuthorisedSoapAction
{
	private static final Logger log = LogManager.getLogger(SoapGetProjectAction.class);
	private final ProjectService service = ServiceLocator.getInstance().getProjectService();
	private Audit audit = new Audit("Retrieved information of a project", "Cannot retrieve information of a project", AuditObjectType.PROJECT, AuditOperation.READ);

	public SoapGetProjectAction()
	{
		setAudit(audit);
	}

	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/getproject\"";

	@Override
	public byte requiresFeatures()
	{
		return 2;
	}

	@Override
	public void submit() throws ServletException, IOException
	{
		log.debug("SoapGetProjectAction called");
		// parse the parameter values from the SOAP message
		XMLWalker reader = getXMLWalker();
		HttpServletResponse response = getResponse();
		String name = null;
		String projectName = null;

		// -1 is the unset marker for both: requestedVersion -1 means use the latest version, and
		// ignoreVersion -1 means nothing is ignored.
		int requestedVersion = -1;
		int ignoreVersion = -1;
		boolean requestVersionDetails = false;

		ByteBuffer snapshotBuffer;
		SnapshotMeta snapshotMeta;
		Set<String> collectionNames = null;
		List<ProjectVersion> responseVersions;
		try
		{
			reader.enterElement("Body");
			reader.enterElement("GetProjectRequest");

			reader.enterElement("ProjectName");
			projectName = reader.getString();
			reader.leaveElement();

			// SnapshotVersion and LatestSnapshotVersion are alternatives; ignored-version and
			// include-details are read only in the latter branch, so an explicit version never
			// returns version details.
			if (reader.enterElement("SnapshotVersion"))
			{
				String versionStr = reader.getString();
				requestedVersion = Integer.parseInt(versionStr);
				reader.leaveElement();
			}
			else if (reader.enterElement("LatestSnapshotVersion"))
			{
				String ignoreVersionStr = reader.getAttribute("ignored-version", null);
				if (ignoreVersionStr != null)
					ignoreVersion = Integer.parseInt(ignoreVersionStr);
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// value leaves details off.
				String requestDetailsStr = reader.getAttribute("include-details", null);
				if (requestDetailsStr != null)
				{
					requestVersionDetails = Boolean.parseBoolean(requestDetailsStr);
				}
				reader.leaveElement();
			}

			reader.leaveElement(); // exit top-level element

		}
		catch (Exception e)
		{
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getproject\" Error parsing request", e);
			log.error("Error parsing request ", e);

			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}

		// now process the request

		try
		{
			AuthenticationToken authToken = getAuthenticationToken();
			// name is never assigned in this method, so the context is built with a null second
			// argument.
			PermissionContext ctx = new PermissionContext(authToken, name);
			audit.setAuthentication(ctx);

			Project project = service.getProjectByName(projectName, ctx);
			// Collection names are taken from the project before any version handling, so they are
			// returned even when the snapshot is skipped.
			collectionNames = project.getCollectionNames();
			ProjectVersion projectVersion;

			// originally audit object type is project and object id is project ID
			if (requestedVersion == -1)
			{
				// With no explicit version, the latest version's number replaces -1, so the
				// ProjectVersion element is written for latest requests too.
				projectVersion = project.getLatestVersion();
				requestedVersion = projectVersion.getVersionNumber();
			}
			else
			{
				projectVersion = service.findProjectVersion(project.getId(), requestedVersion, ctx);
			}

			// The snapshot is skipped when the explicit version is not found or when the resolved
			// number equals ignored-version; for example, latest version 5 with ignored-version 5
			// sends ProjectVersion 5 with no fingerprint, scan or data, while latest 6 sends the
			// full snapshot of version 6.
			if ((projectVersion != null) && (requestedVersion != ignoreVersion))
			{
				snapshotMeta = projectVersion.getSnapshotMeta();
				snapshotBuffer = service.getSnapshotAsByteBuffer(projectVersion, ctx);
				audit.overrideMessages(String.format("Retrieved information and data in base 64 of project version %d of project '%s'", requestedVersion, projectName), String.format("Cannot retrieve information and data in base 64 of project version %d of project '%s'", requestedVersion, projectName));
				// override audit object ID to be project version and the type to be Project Version
				audit.setObjectIDAndType(projectVersion.getId(), AuditObjectType.PROJECT_VERSION);
			}
			else
			{
				snapshotBuffer = null;
				snapshotMeta = null;
				audit.overrideMessages(String.format("Retrieved information of project '%s'", projectName), String.format("Cannot retrieve information of project '%s'", projectName));
				// override the audit object type to be Project
				audit.setObjectIDAndType(project.getId(), AuditObjectType.PROJECT);
			}

			if (requestVersionDetails)
			{
				List<Integer> versionNumbers = new ArrayList<Integer>();
				responseVersions = new ArrayList<ProjectVersion>();
				List<ProjectVersion> versions = service.getAllProjectVersions(project.getId(), ctx);
				for (ProjectVersion v : versions)
				{
					// With ignored-version set, only versions numbered above it are listed; for
					// example, ignored-version 3 over versions 1 to 5 lists 4 and 5, and with -1
					// every version is listed.
					if ((v.getVersionNumber() <= ignoreVersion) && (ignoreVersion != -1))
					{
						continue;
					}
					responseVersions.add(v);
					versionNumbers.add(v.getVersionNumber());
				}
				// The listed version numbers are attached to the audit record as its versions
				// detail.
				audit.addDetail("versions", versionNumbers);
			}
			else
				responseVersions = null;
			// Success is recorded before any output is written, so a later write failure does not
			// change the audit outcome.
			audit.setSuccess();
		}
		catch (VirusDetectedException e)
		{
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getproject\" Error getting project snapshot: virus detected", e);
			log.error("Error getting project snapshot: " + e.getMessage());
			log.error("Virus found: " + e.getVirusName());
			SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
			return; // finish the HTTP response
		}
		catch (HubRuntimeException e)
		{
			// Other hub runtime errors go straight back as client faults, with no logging and no
			// audit failure.
			SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
			return; // finish the HTTP response
		}
		catch (HubPermissionException e)
		{
			// Permission failures mark the audit failed and, like the generic catch below, return
			// a server fault with a prefixed message.
			audit.setFail(e);
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getproject\" Error getting project snapshot", e);
			log.error("Error getting project snapshot.", e);
			SOAPUtil.writeSoapFault(response, "Error getting project snapshot. " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
			return; // finish the HTTP response
		}
		catch (Exception e)
		{
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getproject\" Error getting project snapshot", e);
			log.error("Error getting project snapshot.", e);
			SOAPUtil.writeSoapFault(response, "Error getting project snapshot. " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
			return; // finish the HTTP response
		}

		// successfully processed
		SOAPUtil.setSoapResponseOK(response);

		// write out the XML
		XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
		writer.writeProlog();
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

		writer.setCurrentPrefix("hub");
		writer.openElement("GetProjectResponse");
		if (requestedVersion != -1)
		{
			writer.writeElement("ProjectVersion", Integer.toString(requestedVersion));
			// snapshotMeta is non-null only when the snapshot branch above ran, so skipped or
			// missing versions produce just the ProjectVersion element.
			if (snapshotMeta != null)
			{
				// include a fingerprint only if it is present
				String sha256 = snapshotMeta.getSha256Fingerprint();
				if (sha256 != null)
				{
					writer.writeElement("Fingerprint", new String[] { "algorithm" }, new String[] { "SHA-256" }, sha256);
				}
				VirusScanStatus status = snapshotMeta.getScanStatus();
				String message = snapshotMeta.getScanMessage();
				// The scan element is written whenever metadata exists, with the status as an
				// attribute and the scan message as text only when one is set.
				writer.openElement("VirusScan", new String[] { "status" }, new String[] { status.toString() });
				if (message != null)
					writer.writeString(message);
				writer.closeElement("VirusScan");
			}
			if (snapshotBuffer != null)
			{
				writer.openElement("ProjectData");
				writer.writeBase64Buffer(snapshotBuffer);
				writer.closeElement("ProjectData");
			}
		}
		if (responseVersions != null)
		{
			writer.openElement("VersionDetails");
			for (ProjectVersion version : responseVersions)
			{
				writer.openElement("Version");
				writer.writeElement("VersionNumber", Integer.toString(version.getVersionNumber()));
				// Each listed version carries its number, its creation time formatted by
				// SOAPUtil.getDateTime, its creator's user name and its description.
				writer.writeElement("CreationDate", SOAPUtil.getDateTime(version.getCreationDate()));
				writer.writeElement("CreatedByUser", version.getCreatorUserName());
				writer.writeElement("Description", version.getDescription());
				writer.closeElement("Version");
			}
			writer.closeElement("VersionDetails");
		}
		if (collectionNames != null)
		{
			writer.openElement("Collections");
			for (String collName : collectionNames)
			{
				writer.writeElement("Collection", collName);
			}
			writer.closeElement("Collections");
		}
		writer.closeElement("GetProjectResponse");
		SOAPUtil.closeSoapBody(writer);
		writer.flush();
		response.flushBuffer();
		log.debug("SoapGetProjectAction finished");

	}

}

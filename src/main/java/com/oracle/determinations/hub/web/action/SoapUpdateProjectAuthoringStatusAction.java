/*
 * Handles a SOAP request that locks or unlocks named objects of a project for one work site, and
 * answers with the project's changed objects and its current locks. submit first parses the body
 * with an XMLWalker into a project name, optional baseline and last-known-snapshot versions, a
 * WorkSite and a list of ObjectAuthoringStatus requests. It then looks up the project through
 * ProjectService and applies each request whose object is absent from the change map. It records
 * named requests in the shared audit and reads back the lock map. The response lists changed
 * objects only when the client's snapshot number differs from the latest, followed by each locked
 * object with its WorkSite.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.ObjectAuthoringStatus;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.WorkSite;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapUpdateProjectAuthoringStatusAction
		extends AuthorisedSoapAction
{
	private static final Logger log = LogManager.getLogger(SoapUpdateProjectAuthoringStatusAction.class);
	
	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/updateauthoringstatus\"";

	/**
	 * Resolved once, when the action instance is constructed, and used for every service call in
	 * submit.
	 */
	private final ProjectService	projectService	= ServiceLocator.getInstance().getProjectService();
	/**
	 * Starts with generic messages that submit replaces once the project is found; the same
	 * instance is passed to setAudit in the constructor and later filled in by submit.
	 */
	private Audit audit = new Audit("Updated project object statuses",
									"Cannot update project object statuses", 
									AuditObjectType.PROJECT,
									AuditOperation.UPDATE);
    
    public SoapUpdateProjectAuthoringStatusAction() {
        setAudit(audit);
    }
	

    @Override
    public byte requiresFeatures() {
    	return 2;
    }
    
	/*
	<UpdateAuthoringStatusRequest>
		<OPAVersion>5.0.0</OPAVersion>
		<Project baseline="" last-known-snapshot="">projectname</Project>
		<WorkSite name="worksite name" type="xwiki" host="" />
		<LockRequests>
		<Object name="" lock="true" steal="true">
		</LockRequests>
	</UpdateAuthoringStatusRequest>
	*/
	
	@Override
	public void submit()
		throws ServletException, IOException
	{
		log.debug("SoapUpdateProjectAuthoringStatusAction called");

		XMLWalker reader = getXMLWalker();
		HttpServletResponse	response = getResponse();

		String projectName = null;
		String releaseVersion = null;
		// -1 marks an absent attribute; the audit details for baseline and known snapshot are
		// skipped when they hold -1.
		int knownSnapshotVersion = -1;
        int baselineVersion = -1;
		Map<String,ChangeType> latestSnapshotChanges = null;
		// Assigned only inside the second try block, and every path that skips the assignment
		// returns, so the response code can read it.
		int latestSnapshotVersion;
		// Like latestSnapshotVersion, set only when the second try block completes.
		Map<String,WorkSite> projectLocks;
		WorkSite		workSite;
		List<ObjectAuthoringStatus> statusRequests = new ArrayList<>();

		try
		{
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("UpdateAuthoringStatusRequest");
		
			reader.enterRequiredElement("OPAVersion");
			releaseVersion = reader.getString();
			reader.leaveElement();

			reader.enterRequiredElement("Project");
			String baselineVersionStr = reader.getAttribute("baseline", null);
            if (baselineVersionStr != null) {
                baselineVersion = Integer.parseInt(baselineVersionStr);
            }
			String knownSnapshotVersionStr = reader.getAttribute("last-known-snapshot", null);
            if (knownSnapshotVersionStr != null) {
                knownSnapshotVersion = Integer.parseInt(knownSnapshotVersionStr);
            }
			projectName = reader.getString();
			reader.leaveElement();

			reader.enterRequiredElement("WorkSite");
			workSite = WorkSite.readXml(reader);
			reader.leaveElement();

			// LockRequests is optional; without it statusRequests stays empty and only the
			// snapshot and lock state are reported.
			if (reader.enterElement("LockRequests")) {
				while (reader.enterElement("Object")) {
					String objectName = reader.getAttribute("name");
					// Any lock value other than exactly "true" means unlock, while steal defaults
					// to "false" when missing.
					boolean lock = reader.getAttribute("lock").equals("true");
					boolean override = reader.getAttribute("steal",  "false").equals("true");
					// A lock request carries the work site and an unlock request carries null; the
					// loop below recovers the lock flag from that null check.
					ObjectAuthoringStatus newStatus = new ObjectAuthoringStatus(objectName, lock? workSite: null);
					newStatus.setOverride(override);
					statusRequests.add(newStatus);
					reader.leaveElement();
				}
				reader.leaveElement();	// LockRequests
			}
			reader.leaveElement(); // UpdateAuthoringStatusRequest
			reader.leaveElement(); // Body
		}
		catch (XMLWalkerException | NumberFormatException e)
		{
			// A non-numeric baseline or last-known-snapshot attribute ends up here as well and is
			// reported as a client fault, like malformed XML.
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}

		try
		{
			PermissionContext	ctx = new PermissionContext(getAuthenticationToken(), getAuthenticatedUser().getIdentifier());
			audit.setAuthentication(ctx);

			Project project = projectService.findProjectByName(projectName, ctx);
			
			if (project == null)
				throw new HubRuntimeException("Unknown project: " + projectName);

			
			audit.overrideMessages(String.format("Updated project '%s' object statuses", project.getName()),
									String.format("Cannot update project '%s' object statuses", project.getName()));
			audit.setObjectID(project.getId());

			latestSnapshotVersion = project.getLatestVersionNumber();
			// Example: known 5 and latest 7 fetches the changes; known 7 and latest 7 with no
			// requests leaves the map null, which is harmless because the loop has nothing to do
			// and the response skips LatestSnapshot.
			if ((latestSnapshotVersion != knownSnapshotVersion) || statusRequests.size() > 0)
			{
				latestSnapshotChanges	= projectService.getChangedObjects(project.getId(), baselineVersion, latestSnapshotVersion, ctx);
			}
			JSONArray	auditObjects	= new JSONArray();
			boolean needsAudit = false;

			for (ObjectAuthoringStatus status: statusRequests)
			{
				// Requests for objects in the change map between baseline and latest snapshot are
				// skipped without error and are not audited.
				if (!latestSnapshotChanges.containsKey(status.getObjectName())) {
					boolean lock = status.getWorkSite() != null;
					String objectName = status.getObjectName();
					boolean override = status.isOverride();
					projectService.trySetObjectStatus(project.getId(), objectName, workSite, lock, override, ctx);
					// Only non-empty names are audited; a request with an empty name still reaches
					// trySetObjectStatus.
					if (objectName != null && objectName.length() > 0) {
						JSONObject auditObject = new JSONObject();
						auditObject.put("name", objectName);
						auditObject.put("lock", lock);
						auditObject.put("steal", override);
						auditObjects.put(auditObject);
						needsAudit = true;
					}
				}
			}

			// Success is recorded only when at least one named object was submitted; otherwise the
			// audit outcome is left unset.
			if(needsAudit) {
                if (baselineVersion != -1)
                    audit.addDetail("baselineVersion", baselineVersion);
                if (knownSnapshotVersion != -1)
                   audit.addDetail("knownSnapshotVersion", knownSnapshotVersion);
                
				audit.addDetail("workSite", workSite);
				audit.addDetail("statuses", auditObjects);
				audit.setSuccess();
			}

			
			// Read after the updates, so the returned locks include those made by this request.
			projectLocks = projectService.getAuthoringStatus(project.getId(), ctx);
			
			
		}
		catch (HubRuntimeException e)
		{
			// An unknown project or other HubRuntimeException gives a client fault without marking
			// the audit as failed, unlike the permission case below.
			SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}
		catch (HubPermissionException e)
		{
			audit.setFail(e);
			SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}

		// Reached only when parsing and the service calls both completed.
		SOAPUtil.setSoapResponseOK(response);

		XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
		writer.writeProlog();
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
		writer.setCurrentPrefix("hub");

		writer.openElement("UpdateAuthoringStatusResponse");
		// Same test as the fetch condition earlier, so latestSnapshotChanges is non-null whenever
		// this block runs.
		if (latestSnapshotVersion != knownSnapshotVersion) {
			writer.openElement("LatestSnapshot",
								new String[] { "version" },
								new String[] { Integer.toString(latestSnapshotVersion) } );
			for (String objectName: latestSnapshotChanges.keySet()) {
				ChangeType change = latestSnapshotChanges.get(objectName);
				writer.writeElement("Object", new String[] { "name", "change" },
									      new String[] { objectName, change.toString() }, null);
			}						
			writer.closeElement("LatestSnapshot");
		}
		
		writer.openElement("LockedObjects");
		for (Map.Entry<String,WorkSite> entry: projectLocks.entrySet()) {
			writer.openElement("Object", new String[] { "name" }, new String[] { entry.getKey() });
			// Each lock's WorkSite is written as a Lock child inside its Object element.
			entry.getValue().writeXml(writer, "Lock");
			writer.closeElement("Object");
		}		
		writer.closeElement("LockedObjects");
		
		writer.closeElement("UpdateAuthoringStatusResponse");
		SOAPUtil.closeSoapBody(writer);

		log.debug("SoapUpdateProjectAuthoringStatusAction finished");
	}

}

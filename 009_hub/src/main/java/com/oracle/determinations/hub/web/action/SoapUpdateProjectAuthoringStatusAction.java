/*
 * Handles a SOAP request that locks or unlocks named objects in a project for a work site, then
 * reports project changes and current locks. The request is parsed first: OPA version, project
 * name with optional baseline and last-known-snapshot attributes, the work site and optional lock
 * requests. Parse errors end the call with a fault before any service work. Next the project is
 * looked up, changes since the baseline are fetched when needed, and each lock request is applied
 * only for objects absent from those changes. The audit record is filled in, and the response
 * lists the changes (if the snapshot is newer than the client's) and all locked objects.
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

/**
 * A SOAP action to set the authoring status of one or more objects in a
 * project, and to query the current status of all objects in the project.
 */
public class SoapUpdateProjectAuthoringStatusAction extends AuthorisedSoapAction {

    /**
     * Logs the start and end of each call at debug level.
     */
    private static final Logger log = LogManager.getLogger(SoapUpdateProjectAuthoringStatusAction.class);

    public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/updateauthoringstatus\"";

    /**
     * Fetched once when the action is created, so every call on this instance uses the same
     * project service.
     */
    private final ProjectService projectService = ServiceLocator.getInstance().getProjectService();

    /**
     * The generic messages are replaced with project-specific text once the project has been
     * found.
     */
    private Audit audit = new Audit("Updated project object statuses", "Cannot update project object statuses",
            AuditObjectType.PROJECT, AuditOperation.UPDATE);

    public SoapUpdateProjectAuthoringStatusAction() {
        super();
        setAudit(audit);
    }

    @Override
    public byte requiresFeatures() {
        return 2;
    }

    @Override
    public void submit() throws ServletException, IOException {

        log.debug("SoapUpdateProjectAuthoringStatusAction called");

        XMLWalker reader = getXMLWalker();
        HttpServletResponse response = getResponse();

        String projectName = null;
        String productVersion = null;
        // -1 means the attribute was absent. It will differ from any real latest snapshot number,
        // so the client is sent the latest snapshot.
        int knownSnapshotVersion = -1;
        int baselineVersion = -1;
        // Stays null unless it is fetched below. When it is null, statusRequests is empty and the
        // snapshot versions match, so neither the lock loop nor the LatestSnapshot output reads
        // it.
        Map<String, ChangeType> latestSnapshotChanges = null;
        WorkSite workSite;
        List<ObjectAuthoringStatus> statusRequests = new ArrayList<ObjectAuthoringStatus>();
        try {
            reader.enterRequiredElement("Body");
            reader.enterRequiredElement("UpdateAuthoringStatusRequest");

            reader.enterRequiredElement("OPAVersion");
            productVersion = reader.getString();
            reader.leaveElement();

            reader.enterRequiredElement("Project");
            String version = reader.getAttribute("baseline", null);
            if (version != null) {
                // A non-numeric value throws NumberFormatException, which is turned into a SOAP
                // fault below.
                baselineVersion = Integer.parseInt(version);
            }
            version = reader.getAttribute("last-known-snapshot", null);
            if (version != null) {
                knownSnapshotVersion = Integer.parseInt(version);
            }
            projectName = reader.getString();
            reader.leaveElement();

            reader.enterRequiredElement("WorkSite");
            workSite = WorkSite.readXml(reader);
            reader.leaveElement();

            if (reader.enterElement("LockRequests")) {
                while (reader.enterElement("Object")) {
                    String objectName = reader.getAttribute("name");
                    boolean lock = reader.getAttribute("lock").equals("true");
                    boolean force = reader.getAttribute("steal", "false").equals("true");
                    // The lock flag is kept as the presence of a work site: the site for a lock,
                    // null for an unlock. The lock loop below reads it back that way.
                    ObjectAuthoringStatus newStatus = new ObjectAuthoringStatus(objectName, lock ? workSite : null);
                    newStatus.setOverride(force); // override any status
                    statusRequests.add(newStatus);
                    reader.leaveElement();
                }
                reader.leaveElement();
            }

            reader.leaveElement();
            reader.leaveElement();

        } catch (XMLWalkerException | NumberFormatException e) {
            // Any malformed request becomes a HubXMLException fault, and nothing is audited or
            // changed.
            SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e),
                    (byte) 2);
            return;
        }

        int latestSnapshotVersion;
        Map<String, WorkSite> projectLocks;

        try {
            PermissionContext ctx = new PermissionContext(getAuthenticationToken(), getAuthenticatedUser()
                    .getIdentifier());
            audit.setAuthentication(ctx);

            Project project = projectService.findProjectByName(projectName, ctx);
            if (project == null) {
                // Reported through the HubRuntimeException handler below, which writes a fault
                // without marking the audit failed.
                throw new HubRuntimeException("Unknown project: " + projectName);
            }
            audit.overrideMessages(String.format("Updated project '%s' object statuses", project.getName()),
                    String.format("Cannot update project '%s' object statuses", project.getName()));
            audit.setObjectID(project.getId());

            latestSnapshotVersion = project.getLatestVersionNumber();
            // Changes are fetched only if the client is behind the latest snapshot or asked for
            // lock changes. For example, known 5 and latest 7 fetch changes from the baseline to
            // 7. Known 7, latest 7 and no requests fetch nothing.
            if ((latestSnapshotVersion != knownSnapshotVersion) || (statusRequests.size() > 0)) {
                latestSnapshotChanges = this.projectService.getChangedObjects(project.getId(), baselineVersion,
                        latestSnapshotVersion, ctx);
            }

            JSONArray auditObjects = new JSONArray();
            boolean needsAudit = false;

            for (ObjectAuthoringStatus status : statusRequests) {
                // An object that changed between the baseline and the latest snapshot is skipped
                // without any error, so a client working from old content cannot lock it.
                if (!latestSnapshotChanges.containsKey(status.getObjectName())) {
                    boolean lock = status.getWorkSite() != null;
                    String objectName = status.getObjectName();
                    boolean isOverride = status.isOverride();
                    // The request's own work site is always passed. The lock flag alone tells the
                    // service whether to lock or release.
                    this.projectService.trySetObjectStatus(project.getId(), objectName, workSite, lock, isOverride, ctx);
                    // Only requests with a non-empty name are recorded in the audit details. The
                    // status call above still runs for the others.
                    if (objectName != null && objectName.length() > 0) {
                        JSONObject auditObject = new JSONObject();
                        auditObject.put("name", objectName);
                        auditObject.put("lock", lock);
                        auditObject.put("steal", isOverride);
                        auditObjects.put(auditObject);
                        needsAudit = true;
                    }
                }
            }

            // Audit details and success are set only if at least one named object was processed.
            // Otherwise the audit is not marked as successful here.
            if (needsAudit) {
                if (baselineVersion != -1) {
                    audit.addDetail("baselineVersion", baselineVersion);
                }
                if (knownSnapshotVersion != -1) {
                    audit.addDetail("knownSnapshotVersion", knownSnapshotVersion);
                }
                audit.addDetail("workSite", workSite);
                audit.addDetail("statuses", auditObjects);
                audit.setSuccess();
            }

            // Read after the updates, so the response shows the locks as they now stand.
            projectLocks = projectService.getAuthoringStatus(project.getId(), ctx);
        } catch (HubRuntimeException e) {
            SOAPUtil.writeSoapFault(response, e, (byte) 2);
            return;
        } catch (HubPermissionException e) {
            // Only permission failures mark the audit as failed before the fault is written.
            audit.setFail(e);
            SOAPUtil.writeSoapFault(response, e, (byte) 2);
            return;
        }

        SOAPUtil.setSoapResponseOK(response);
        XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());

        writer.writeProlog();
        SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

        writer.setCurrentPrefix("hub");
        writer.openElement("UpdateAuthoringStatusResponse");
        // Same test as the fetch above, so latestSnapshotChanges is non-null here.
        if (latestSnapshotVersion != knownSnapshotVersion) {
            writer.openElement("LatestSnapshot", new String[] { "version" },
                    new String[] { Integer.toString(latestSnapshotVersion) });
            for (String objectName : latestSnapshotChanges.keySet()) {
                ChangeType change = latestSnapshotChanges.get(objectName);
                writer.writeElement("Object", new String[] { "name", "change" }, new String[] { objectName,
                        change.toString() }, null);
            }
            writer.closeElement("LatestSnapshot");
        }
        writer.openElement("LockedObjects");
        // Every locked object in the project is listed, not just the ones in this request, each
        // with its holder written as a Lock element.
        for (Map.Entry<String, WorkSite> entry : projectLocks.entrySet()) {
            writer.openElement("Object", new String[] { "name" }, new String[] { entry.getKey() });
            entry.getValue().writeXml(writer, "Lock");
            writer.closeElement("Object");
        }
        writer.closeElement("LockedObjects");
        writer.closeElement("UpdateAuthoringStatusResponse");

        SOAPUtil.closeSoapBody(writer);

        log.debug("SoapUpdateProjectAuthoringStatusAction finished");
    }
}

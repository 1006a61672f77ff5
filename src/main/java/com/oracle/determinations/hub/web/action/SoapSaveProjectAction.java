/*
 * Handles a SOAP save-project request: it reads the request body with an XMLWalker, validates the
 * name, release compatibility string and description, then creates the project and a new version
 * through the project service and writes a SaveProjectResponse. Audit entries are appended to one
 * Audits list as each step starts, and currentAudit is moved to the newest entry, so a later
 * failure is attributed to the step in progress. A parse error ends the call with a client SOAP
 * fault, and service errors end it with faults chosen by exception type. A trial run sends no
 * snapshot data and creates nothing; it only reports the version, blocking locks and collections.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.CollectionAccessException;
import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.model.VirusScanStatus;
import com.oracle.determinations.hub.model.WorkSite;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapSaveProjectAction extends AuthorisedSoapAction {

    private static final Logger log = LogManager.getLogger(SoapSaveProjectAction.class);

    /**
     * The value includes the enclosing double quotes, the same form the literal takes in the log
     * messages of submit.
     */
    public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/saveproject\"";

    /**
     * Services are fetched once per action instance, when the instance is constructed, from the
     * ServiceLocator singleton.
     */
    private final ModuleService    moduleService   = ServiceLocator.getInstance().getModuleService();
    private final ProjectService   projectService = ServiceLocator.getInstance().getProjectService();
    private final UserService      userService     = ServiceLocator.getInstance().getUserService();
    
    /**
     * Sentinel shared by reconciledVersion (no baseline-version attribute) and latestVersion (no
     * stored project); the branch conditions in submit compare against it.
     */
    private static final int NO_VERSION = -1;

    private Audits audits = new Audits();
    private Audit currentAudit;
    
    
    {
        // Instance initializer: registers the audit list with the base action before submit runs,
        // and seeds it with the project-creation audit whose messages submit later overrides with
        // the project name.
        setAudit(audits);
        
        currentAudit = audits.add(new Audit("Created project or project version", "Cannot create project or project version", AuditObjectType.PROJECT, AuditOperation.CREATE));
    }
    

    @Override
    public byte requiresFeatures()
    {
        return 2;
    }


    @Override
    public void submit() throws ServletException, IOException {

        log.debug("SoapSaveProjectAction called");

        // Works in two phases: parse everything into locals, then call the services; the response
        // is written only if both phases finish without returning a fault.
        XMLWalker reader = getXMLWalker();
        HttpServletResponse response = getResponse();
        String              name  = null;
        String              projectName = null;
        WorkSite            requestSite;
        String              releaseVersionCompat = null;
        String              description = null;
        String              dataSourceName = null;
        ByteBuffer          projectData = null;
        // Baseline from the request's baseline-version attribute; compared below with
        // latestVersion, which is read from the stored project.
        int                 reconciledVersion = NO_VERSION;
        int                 latestVersion = NO_VERSION;
        Set<String>         collections = null;
        // Both maps are keyed by object name; if a name appears twice in Changes, the later entry
        // replaces the earlier one.
        Map<String, ChangeType> changes = new HashMap<String, ChangeType>();
        Map<String, String> auditChanges = new HashMap<String, String>();
        boolean             trialRun = false;
        // Written as the filteredByConnection attribute of the Collections element in the
        // response.
        boolean             collectionsFilteredByConnection = false;
        
        // initialised with default values that may be set below to parts of the response
        ProjectVersion      projectVersion;
        SnapshotMeta        snapshotMeta;
        boolean         incorrectVersion;
        List<String>    missingLock;
        Set<String>     collectionNames;

        // parse the incoming XML request
        try {
            // Elements must arrive in this order: Body, SaveProjectRequest, ProjectName, WorkSite,
            // OPAVersion and Description are required, then the optional Collections, Changes and
            // DataSource, then either TrialRun or SnapshotData.
            reader.enterRequiredElement("Body");

            reader.enterRequiredElement("SaveProjectRequest");

            String requiredVersionStr = reader.getAttribute("baseline-version", null);
            if (requiredVersionStr != null) {
                // A non-numeric value makes parseInt throw NumberFormatException, which the catch
                // below turns into a client fault; baseline-version="3" gives reconciledVersion 3.
                reconciledVersion = Integer.parseInt(requiredVersionStr);
            }

            // The caller's identifier is combined with the authentication token into the
            // PermissionContext used for every service call.
            name = getAuthenticatedUser().getIdentifier();

            reader.enterRequiredElement("ProjectName");
            projectName = reader.getString();
            reader.leaveElement();
    
            reader.enterRequiredElement("WorkSite");
            
            requestSite = WorkSite.readXml( reader );
            
            reader.leaveElement();

            reader.enterRequiredElement("OPAVersion");
            releaseVersionCompat = reader.getString();
            reader.leaveElement();

            reader.enterRequiredElement("Description"); 
            description = reader.getString();
            reader.leaveElement();

            
            if (reader.enterElement("Collections")) {
                
                // A TreeSet keeps names sorted and collapses duplicates, so two Collection
                // elements with the same name count once in the single-collection check below.
                collections = new TreeSet<String>();

                while (reader.enterElement("Collection")) {
                    String collName = reader.getString();
                    collections.add(collName);
                    reader.leaveElement();
                }

                reader.leaveElement();
            }


            if (reader.enterElement("Changes")) {

                while (reader.enterElement("Object")) {
                    ChangeType changeType = ChangeType.parse(reader.getAttribute("change"));
                    String item = reader.getAttribute("name");
                    changes.put(item, changeType);
                    // When ChangeType.parse yields null, the audit records an empty string while
                    // the changes map keeps the null.
                    auditChanges.put(item, changeType != null ? changeType.toString() : "");
                    reader.leaveElement();
                }

                reader.leaveElement();
            }

            if (reader.enterElement("DataSource")) {

                dataSourceName = reader.getAttribute("Name");

                reader.leaveElement();
            }

            // A TrialRun element replaces SnapshotData, so projectData stays null on a trial run.
            if (reader.enterElement("TrialRun")) {
                
                trialRun = true;

                reader.leaveElement();
            } else {
                
                reader.enterRequiredElement("SnapshotData");
                projectData = reader.getBase64Buffer();
                reader.leaveElement();
            }

            // Leaves SaveProjectRequest and then Body.
            reader.leaveElement();

            reader.leaveElement();

            // these will be populated with information from the call to the business logic
            
            projectVersion = null;
            // Assigned inside the try because every catch returns, so these locals are definitely
            // assigned when the response is written.
            snapshotMeta   = null;
            incorrectVersion = false;
            missingLock = null;
            collectionNames = null;
            
        } catch (Exception e) {
            messageLogError("SOAP Action " + "\"http://oracle.com/determinations/opahub/saveproject\"" + " Error parsing request", e);
            log.error("Error parsing request", e);

            // Any failure while parsing, such as a missing required element, a bad number or bad
            // base64 data, is reported as a client error.
            SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);

            return;
        }

        
        try {

            AuthenticationToken authToken = getAuthenticationToken();

            PermissionContext ctx = new PermissionContext(authToken, name);

            // The audit gets the permission context before validation, so a failure in any later
            // step is recorded against this caller.
            currentAudit.setAuthentication( ctx );
            
            validateProjectName(projectName);
            validateReleaseVersionCompat(releaseVersionCompat);
            validateDescription(description);
            
            currentAudit.overrideMessages(String.format("Created project '%s'", projectName), String.format("Cannot create project '%s'", projectName));

            // When the project exists, projectName is replaced by the stored name, so the audit
            // messages and the response use the stored form.
            Project project = projectService.findProjectByName(projectName, ctx);

            if (project != null) {
                latestVersion = project.getLatestVersionNumber();
                projectName = project.getName();
            }

            // && binds tighter than ||: the name is taken if no baseline was sent but a version
            // exists (baseline -1, latest 4 is rejected), or if a module has this name, checked
            // with the internal system context rather than the caller's.
            if (   (reconciledVersion == NO_VERSION) && (latestVersion != NO_VERSION)
                || (moduleService.findModule(PermissionContext.getInternalSystemPermissionContext(), projectName) != null))
            {
                throw new InputValidationException(new LocalizableMessage( "A project with this name already exists", new Object[]{ "ProjectName", projectName }), new String[]{ "parameter", "value" });
            }

            
            // A baseline version for a project that does not exist is a not-found error rather
            // than a name clash.
            if (reconciledVersion != NO_VERSION && latestVersion == NO_VERSION) {
                throw new ProjectNotFoundException( "Unknown project specified", projectName );
            }
            
            // Example: latest 5 and baseline 4 set incorrectVersion, skip the lock check and
            // create no version; the response then carries unmatched-version="true".
            if (latestVersion != NO_VERSION && reconciledVersion != NO_VERSION && latestVersion != reconciledVersion) {
                incorrectVersion = true;
            } else if (project != null) {
                missingLock = checkLockedObjects( project.getId(), requestSite, changes, ctx);
            }

            if (trialRun) {
                
                // Only a new project gets candidate collections from the user service, for the
                // CREATE_OPM_PROJECT operation; an existing project's collections are read after
                // this block.
                if (project == null) {              
                    collectionNames = userService.getCollectionsForNewObject(SecuredOperation.CREATE_OPM_PROJECT, ctx);
                }

            } else if (!incorrectVersion  &&  missingLock == null) {

                if (project == null) {
                   
                    // A new project needs exactly one distinct collection: none and two or more
                    // are both rejected.
                    if (collections == null || collections.isEmpty()) {
                        throw new CollectionNotFoundException("Collections not provided, or empty");
                    } else if (collections.size() > 1) {
                        throw new CollectionNotFoundException("Too many collections provided: " + collections.size());
                    }
 
                    // Details are added before createProject so they are present in the audit even
                    // if creation throws.
                    currentAudit.addDetail("description", description);
                    currentAudit.addDetail("collections", collections);

                    project = projectService.createProject(projectName, description, collections, ctx);
                    
                    if (project != null) {
                        currentAudit.setObjectID(project.getId());
                        currentAudit.setSuccess();
                    } 
                } 
                
                // From here on, failures are recorded against the version audit rather than the
                // project audit.
                currentAudit = audits.add(new Audit(String.format("Created a version of project '%s'", projectName), String.format("Cannot create a version of project '%s'", projectName), AuditObjectType.PROJECT_VERSION, AuditOperation.CREATE));
                
                currentAudit.addDetail("changes", auditChanges, false);
                currentAudit.addDetail("description", description);

                // For a new project reconciledVersion is always NO_VERSION here, because a
                // baseline sent for a missing project was rejected above.
                projectVersion = projectService.createVersion(project.getId(), reconciledVersion, projectData, changes, description, releaseVersionCompat, ctx);
                
                if (projectVersion != null) {
                    // Messages are rewritten to include the assigned version number, for example
                    // "Created version 6 of project 'X'".
                    currentAudit.overrideMessages(String.format("Created version %d of project '%s'", projectVersion.getVersionNumber(), projectName), String.format("Cannot create version %d of project '%s'", projectVersion.getVersionNumber(), projectName));
                    currentAudit.setObjectID(projectVersion.getId());
                    currentAudit.setSuccess();
                }

                // The snapshot metadata supplies the Fingerprint and VirusScan elements of the
                // response.
                snapshotMeta = projectVersion == null ? null : projectVersion.getSnapshotMeta();

                // The release audit has an empty success message; only its failure message names
                // the project.
                currentAudit = audits.add(new Audit("", String.format("Cannot release all objects of project '%s'", projectName), AuditObjectType.OBJECT, AuditOperation.RELEASE));
                projectService.releaseAllObjects( project.getId(), requestSite, ctx );

            }

            // At this point the project has either been created or not. Versions have been added or not. Collections might need to be read.

            if (project != null) {
                // Collections are read for every existing or newly created project, including
                // trial runs and saves rejected for version or locks; a trial run for a new
                // project keeps the user-service list.
                currentAudit = audits.add(new Audit("", String.format("Cannot read collections of project '%s'", projectName), AuditObjectType.COLLECTION, AuditOperation.READ));
                collectionNames = project.getCollectionNames();
            }
        } catch (VirusDetectedException e) {
            messageLogError("SOAP Action " + "\"http://oracle.com/determinations/opahub/saveproject\"" + " Error creating project snapshot: virus detected", e);
            log.error("Error creating project snapshot: " + e.getMessage());
            log.error("Virus found: " + e.getVirusName());
            SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
            return;
        } catch (CollectionAccessException e) {
            messageLogError("SOAP Action " + "\"http://oracle.com/determinations/opahub/saveproject\"" + " Error creating project snapshot: collection access to data service", e);
            log.error("Error creating project snapshot: " + e.getMessage() );
            SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
            return;
        } catch (CollectionNotFoundException e) {
            messageLogError("SOAP Action " + "\"http://oracle.com/determinations/opahub/saveproject\"" + " Error creating project snapshot: no collections specified", e);
            log.error("Error creating project snapshot: " + e.getMessage() );
            SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
            return;
        } catch (HubPermissionException e) {
            // The permission failure is recorded on whichever audit is current when it is thrown.
            currentAudit.setFail( e );
            messageLogError("SOAP Action " + "\"http://oracle.com/determinations/opahub/saveproject\"" + " Error creating project snapshot", e);
            log.error("Error creating project snapshot. ", e);
            SOAPUtil.writeSoapFault(response, e);
            return;
        } catch (Exception e) {
            messageLogError("SOAP Action " + "\"http://oracle.com/determinations/opahub/saveproject\"" + " Error creating project snapshot", e);
            log.error("Error creating project snapshot. ", e);
            SOAPUtil.writeSoapFault(response, e);
            return;
        }

        // Reached only when every step above succeeded; the body is written directly to the
        // response writer.
        SOAPUtil.setSoapResponseOK(response);

        XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
        writer.writeProlog();
        SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

        writer.setCurrentPrefix("hub");

        List<String> attributes = new ArrayList<String>();
        List<String> values     = new ArrayList<String>();

        // The unmatched-version attribute is emitted only on a baseline mismatch; otherwise both
        // arrays are empty and the element has no attributes.
        if (incorrectVersion) {
            attributes.add( "unmatched-version");
            values.add( "true" );
        }
        
        writer.openElement("SaveProjectResponse", attributes.toArray( new String[0] ), values.toArray( new String[0] ));

        writer.writeElement("ProjectName", projectName);

        // Lists the changed objects whose locks belong to a different work site.
        if (missingLock != null) {
            writer.openElement( "LockedObjects");

            for (String objectName : missingLock) {
                writer.writeElement("Object", new String[]{ "name" }, new String[]{ objectName }, null );
            }

            writer.closeElement( "LockedObjects");
        }

        // Prefers the newly created version number, then the stored latest version; WouldCreate
        // appears when neither exists, as on a trial run for a new project.
        if (projectVersion != null) {
            writer.writeElement("ProjectVersion", Integer.toString(projectVersion.getVersionNumber()));
        } else if (latestVersion != NO_VERSION) {
            writer.writeElement("ProjectVersion", Integer.toString(latestVersion));
        } else {
            writer.writeElement("WouldCreate", "");
        }

        if (collectionNames != null) {
            String filteredByCollection = collectionsFilteredByConnection ? "true" : "false";
            writer.openElement( "Collections", new String[]{ "filteredByConnection" }, new String[]{ filteredByCollection });

            for( String collName : collectionNames ) {
                writer.writeElement( "Collection", collName );
            }

            writer.closeElement( "Collections" );
        }

        // Fingerprint is written only when a SHA-256 value is present, while VirusScan is written
        // whenever metadata exists, with the scan message as text when it is non-null.
        if (snapshotMeta != null ) {
            String sha256 = snapshotMeta.getSha256Fingerprint();
            if (sha256 != null) {
                writer.writeElement("Fingerprint", new String[] { "algorithm" }, new String[] { "SHA-256" }, sha256);
            }
            VirusScanStatus status = snapshotMeta.getScanStatus();
            String message = snapshotMeta.getScanMessage();
            writer.openElement("VirusScan", new String[] { "status" }, new String[] { status.toString() });
            if (message != null) {
                writer.writeString( message );
            }
            writer.closeElement("VirusScan");
        }

        
        writer.closeElement("SaveProjectResponse");
        SOAPUtil.closeSoapBody(writer);
        // The XML writer is flushed before the servlet buffer so the whole body is committed.
        writer.flush();

        response.flushBuffer();

        log.debug("SoapSaveProjectAction finished");
    }


    /**
     * Compares the stored authoring locks with the objects named in the request's changes; objects
     * not in changes are ignored and locks held by the request's own work site do not block.
     * Returns null rather than an empty list when nothing blocks, and submit tests for null.
     */
    private List<String> checkLockedObjects(int projectId, WorkSite requestSite, Map<String, ChangeType> changes, PermissionContext ctx)
        throws InvalidBase64DataException, IOException, HubPermissionException, HubRuntimeException {

        Map<String, WorkSite> allLocks = projectService.getAuthoringStatus(projectId, ctx);
        List<String> blockingLocks = null;
        for( String objectName : changes.keySet() ) {

            WorkSite lockedSite = allLocks.get( objectName );

            if (lockedSite != null  &&  !lockedSite.isSameWorkSite(requestSite))
            {
                if (blockingLocks == null) {
                    blockingLocks = new ArrayList<String>();
                }

                blockingLocks.add( objectName );
            }
        }

        return blockingLocks;
    }
    
    /**
     * Checks, in order: no leading or trailing spaces, XSS text check, no consecutive whitespace,
     * no forbidden character, and at most 127 characters; the first failed rule decides the
     * message.
     */
    private static void validateProjectName(String projectName)  throws InputValidationException {
                
        int len = projectName.length();

        // trim() drops leading and trailing characters up to U+0020, so " abc" trims to length 3
        // against 4 and is rejected.
        if (projectName.trim().length() != len) {
            throw new InputValidationException(new LocalizableMessage( "Deployment name cannot contain leading or trailing spaces", new Object[]{ "ProjectID", projectName }), new String[]{ "parameter", "value" });
        }

        try {
            WebUtil.checkTextForXSS(projectName);
        } catch(HubRuntimeException e) {
            throw new InputValidationException(new LocalizableMessage( "Deployment name contained illegal characters", new Object[]{ "ProjectID", projectName }), new String[]{ "parameter", "value" });
        }

        // Counts the whitespace run: "a  b" reaches 2 at the second space and is rejected, while
        // "a b" passes.
        int consecutiveSpaces = 0;

        for (int i = 0; i < len; ++i) {
            
            char c = projectName.charAt(i);
            
            if (Character.isWhitespace(c)) {
                 if (++consecutiveSpaces > 1) {
                     throw new InputValidationException(new LocalizableMessage( "Deployment name cannot contain consecutive whitespace", new Object[]{ "ProjectID", projectName }), new String[]{ "parameter", "value" });
                 }
            } else {
                consecutiveSpaces = 0;
            }

            // Each character is checked against the forbidden list, and that list is also passed
            // to the message as its third argument.
            int invalid = "\\/:*?\"<>|;%".indexOf(c);
            if (invalid >= 0) {
                throw new InputValidationException(new LocalizableMessage( "Deployment name cannot contain any of the following characters: {2}", new Object[]{ "ProjectID", projectName, "\\/:*?\"<>|;%" }), new String[]{ "parameter", "value", "invalid" });
            }
        }

        // The length check follows the loop, so an over-long name containing a forbidden character
        // reports the character error first; exactly 127 characters passes.
        if (len > 127) {
            throw new InputValidationException(new LocalizableMessage( "Deployment name cannot be longer than {2} characters", new Object[]{ "ProjectID", projectName, Integer.valueOf(127) }), new String[]{ "parameter", "value", "length" });
        }
    }
    
    
    /**
     * A description of up to 255 characters is accepted; 256 is rejected.
     */
    private static void validateDescription(String description)  throws InputValidationException {

        int len = description.length();
        if (len > 255) {
            throw new InputValidationException(new LocalizableMessage( "Description cannot be longer than {2} characters", new Object[]{ "Description", description, Integer.valueOf(255) }), new String[]{ "parameter", "value", "length" });
        }
    }
    

    /**
     * Limits the OPAVersion value to 15 characters; 16 is rejected.
     */
    private static void validateReleaseVersionCompat(String releaseVersionCompat)  throws InputValidationException {
                
        int len = releaseVersionCompat.length();

        if (len > 15) {
            throw new InputValidationException(new LocalizableMessage( "Intelligent Advisor Version cannot be longer than {2} characters", new Object[]{ "OPAVersion", releaseVersionCompat, Integer.valueOf(15) }), new String[]{ "parameter", "value", "length" });
        }
    }

}

/*
 * Handles the SOAP "deploy project" request: it parses the request body, validates the deployment
 * name, OPA version, description and collection names, then either reports what would happen or
 * stores a new deployment version from the uploaded snapshot and can activate it. The deployment,
 * permission, data service and user services are used in sequence, and a chain of audits is
 * reopened as each step starts, so `currentAudit` always points at the step that is running. Any
 * failure is written back as a SOAP fault and ends the call. On success a `DeployProjectResponse`
 * is written that describes the outcome, the channels, the collections and the snapshot's
 * fingerprint and virus-scan result.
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
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SnapshotMappingInfo;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.model.VirusScanStatus;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SoapDeployProjectAction extends AuthorisedSoapAction {

  private static final Logger    log               = LogManager.getLogger(SoapDeployProjectAction.class);

  /**
   * Quoted SOAP action URI; here it only appears in the error messages passed to
   * `messageLogError`.
   */
  public final static String     SOAP_ACTION       = "\"http://oracle.com/determinations/opahub/deployproject\"";

  /**
   * All four services are fetched from the service locator once per action instance, when the
   * fields are initialised.
   */
  private final DeploymentService      deploymentService    = ServiceLocator.getInstance().getDeploymentService();
  private final PermissionService      permissionService    = ServiceLocator.getInstance().getPermissionService();
  private final DataServiceService       dataServiceService = ServiceLocator.getInstance().getDataServiceService();
  private final UserService           userService          = ServiceLocator.getInstance().getUserService();

  /**
   * Holds every audit this request opens; `currentAudit` is reassigned to each newly added audit
   * as processing moves from creating the deployment to creating the version, reading collections
   * and activating.
   */
  private Audits audits = new Audits();
  // This is the audit item that will need setting if the operation succeeds
  private Audit  currentAudit;

  /**
   * Requires API authentication and registers the audit list before any work starts, so that the
   * deployment-creation audit already exists when `submit` runs.
   */
  public SoapDeployProjectAction() {
    super(AuthType.API);
    setAudit(audits);
    currentAudit = audits.add(new Audit("Created a deployment", "Cannot create a deployment", AuditObjectType.DEPLOYMENT,
                      AuditOperation.CREATE));
  }

  @Override
  public void submit() throws ServletException, IOException {
    log.debug("SoapSaveProjectAction called");
    final XMLWalker reader = getXMLWalker();
    final HttpServletResponse response = getResponse();
    // Defaults for the request values: optional flags stay false and optional values stay null
    // unless their elements are present.
    String deploymentName = null, version = null, description = null;
    boolean activateImmediately = false, confirmCreate = false, confirmReplaceActive = false, trialRun = false;
    String  dataSourceName = null, mappingType = null;
    SortedSet<String> collections = null;
    ByteBuffer snapshotData = null;

    // Parse the SOAP request
    try {
      // Enters the SOAP Body and the request element, then reads the three required text
      // parameters in the order written here.
      reader.enterRequiredElement("Body"); // Soap Body
      reader.enterRequiredElement("DeployProjectRequest");
      {
        // Read parameters
        reader.enterRequiredElement("DeploymentName");
          deploymentName = reader.getString();
        reader.leaveElement();
        reader.enterRequiredElement("OPAVersion");
          version = reader.getString();
        reader.leaveElement();
        reader.enterRequiredElement("Description");
          description = reader.getString();
        reader.leaveElement();
        // The optional collections go into a `TreeSet`, so they are sorted and duplicates
        // collapse; for example, "B", "A", "B" becomes {A, B}.
        if (reader.enterElement("Collections")) {
          // optional array of "Collection" elements
          collections = new TreeSet<>();
          while (reader.enterElement("Collection")) {
            final String collName = reader.getString();
            collections.add(collName);
            reader.leaveElement();
          }
          reader.leaveElement();
        }
        // For `Activate`, `ConfirmCreate` and `ConfirmReplaceActive`, the presence of the element
        // alone sets the flag; any content inside it is ignored.
        if (reader.enterElement("Activate")) {
          activateImmediately = true;
          reader.leaveElement();
        }
        if (reader.enterElement("ConfirmCreate")) {
          confirmCreate = true;
          reader.leaveElement();
        }
        if (reader.enterElement("ConfirmReplaceActive")) {
          confirmReplaceActive = true;
          reader.leaveElement();
         }
        // Data source name and mapping type come from attributes of the optional `DataSource`
        // element; if the element is absent, both stay null.
        if (reader.enterElement("DataSource")) {
          // name of the data source
          dataSourceName = reader.getAttribute("Name");
          mappingType = reader.getAttribute("Type");
          reader.leaveElement();
        }
        // `TrialRun` and `SnapshotData` are alternatives: the snapshot is required only when no
        // trial run is requested, so `snapshotData` is null in every trial run.
        if (reader.enterElement("TrialRun")) {
          // if present then just react according to confirmation flags
          // but do not create a deployment version
          trialRun  = true;
          reader.leaveElement();
        } else {
          reader.enterRequiredElement("SnapshotData");
            snapshotData = reader.getBase64Buffer();
          reader.leaveElement();
        }
      }
      // Leaves the request element and then the Body, balancing the two `enterRequiredElement`
      // calls above.
      reader.leaveElement();
      reader.leaveElement();
    } catch (final Exception e) {
      messageLogError("SOAP Action " + SOAP_ACTION + " Error parsing request", e);
      log.error("Error parsing request", e);
      SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e),
          SOAPUtil.SOAP_ERROR_CLIENT);
      return;
    }

    // Outcome state filled in by the decision logic below and read afterwards when the response is
    // written; with its initial values the response reports no channels and no collections.
    boolean          wouldCreate            = false;
    boolean          wouldReplaceActive     = false;
    boolean          wouldTurnOffCompatMode = false;
    EnumSet<DeploymentChannel> activeChannels   = EnumSet.noneOf(DeploymentChannel.class);
    boolean          canActivateImmediately = false;
    DeploymentVersion deploymentVersion       = null;
    DeploymentVersion activeVersion           = null;
    SnapshotMeta     snapshotMeta           = null;
    HashMap<String,Set<DeploymentChannel>>  collectionActivations  = null;
    boolean          collectionsFilteredByConnection = false;
    Set<String>      collectionNames;

    try {
      // The authenticated user is attached to the audit and wrapped in a permission context that
      // every later service call receives.
      final AuthenticationToken authenticationToken = getAuthenticationToken();
      currentAudit.setAuthentication(authenticationToken);
      final PermissionContext perms = new PermissionContext(authenticationToken, authenticationToken.getUserName());
	  Deployment deployment = null;

      // Audit messages are personalised with the requested name before validation, so that a
      // failed validation still names the deployment in the audit.
      currentAudit.overrideMessages(String.format("Created deployment '%s'", deploymentName),
              String.format("Cannot create deployment '%s'", deploymentName));

      // Each validator throws `InputValidationException` on bad input, which ends processing
      // through the catch clauses below; `validateCollectionNames` accepts a null set.
      validateDeploymentName(deploymentName);
      validateOPAVersion(version);
      validateDescription(description);
      validateCollectionNames(collections);

      // A null summary means no visible deployment has this name; otherwise the stored name, its
      // active channels and its existing collections replace the values from the request.
      deployment = deploymentService.findDeploymentSummary(deploymentName, perms);
      if (deployment != null) {
        // Update details of deployment
        deploymentName     = deployment.getName();
        activeChannels     = deployment.getActiveChannels();
        // preselect the EXISTING deployment collections
        collectionNames = deployment.getCollectionNames();
      } else {
        collectionNames = collections;
      }

      // Room for one more active deployment is checked only when activation would add one, meaning
      // the deployment is new or not yet active. The permission is checked separately and only
      // when activation is requested, so `canActivateImmediately` can be true only if `Activate`
      // was sent.
      if (activateImmediately) {
        if (deployment == null || !deployment.isActivated()) {
          deploymentService.validateMaxActiveDeployments(1);
        }
        canActivateImmediately = permissionService.hasPermission(perms, SecuredOperation.ACTIVATE_DEPLOYMENT);
      }
      // A new deployment without `ConfirmCreate` only produces a preview, even without `TrialRun`:
      // no version is stored, and the response lists the collections the user could place the new
      // deployment in.
      if (deployment == null && !confirmCreate) {
        wouldCreate = true;
        if (activateImmediately && canActivateImmediately) {
		  // Candidate collections come from the operation the user would perform: activation when
		  // immediate activation is both requested and permitted, otherwise snapshot creation.
		  collectionNames = userService.getCollectionsForNewObject(SecuredOperation.ACTIVATE_DEPLOYMENT, perms);
        } else {
          collectionNames = userService.getCollectionsForNewObject(SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT, perms);
        }
        // now we need to check against the data source  if it exists!
        // create the skeleton map for the about to be created deployment
        collectionActivations = new HashMap<>(collectionNames.size());
        // With a known data source, the candidates are narrowed to the collections that the data
        // source also has. `retainAll` modifies the set returned by the user service in place,
        // because `retainedCollections` is the same reference. Example: candidates {A, B, C} with
        // data source collections {B, D} leave {B}, and the filtered flag becomes true; data
        // source collections {D} leave nothing, and the fault names A.
        if (dataSourceName != null) {
          final DataService dataService = dataServiceService._getByName(dataSourceName);
          if (dataService != null) {
            // remove any collections that are not in the data source from the collections
            final String firstCollection = collectionNames.isEmpty() ? null : collectionNames.iterator().next();
            final int collSize = collectionNames.size();
            final Set<String> dataServiceCollections = dataService.getCollectionNames();
            final Set<String> retainedCollections = collectionNames;
            if (retainedCollections.retainAll(dataServiceCollections)) {
              if (retainedCollections.isEmpty()) {
                // no collections that have access to the data source
                // report this with the first found collection name
                throw new CollectionAccessException(firstCollection, dataSourceName);
              }
            }
            collectionsFilteredByConnection = collSize > retainedCollections.size();
          }
        }
        // Every remaining candidate collection is mapped to the channels the user could deploy on
        // in that collection; the response reports these per collection.
        for (final String coll : collectionNames) {
          // assume that on creation we activate for all possible channels
          final EnumSet<DeploymentChannel> channels = deploymentService.getDeploymentChannelsForCollection(coll, perms);
          collectionActivations.put(coll, channels);
        }
      } else {
        // An existing active deployment, with activation requested and permitted but no
        // `ConfirmReplaceActive`, only produces a replace preview. If the deployment runs in
        // `PREVIOUS` compatibility mode, the preview also reports that this mode would be turned
        // off.
        if (canActivateImmediately && deployment != null && deployment.isActivated() && !confirmReplaceActive) {
          wouldReplaceActive     = true;
            if (deployment.getCompatibilityMode() == CompatibilityType.PREVIOUS) {
              wouldTurnOffCompatMode = true;
            }
        } else {
          // Reached for a confirmed create, for an existing deployment that is not being replaced
          // without confirmation, or for a trial run; a trial run stops here without storing
          // anything.
          if (!trialRun) {
            // A real deploy needs exactly one collection: either the existing deployment's own
            // collections or those listed in the request. Zero or several are reported as a client
            // fault.
            if (collectionNames == null || collectionNames.isEmpty()) {
              // No collections
              throw new CollectionNotFoundException("Collections not provided, or empty");
            }
            if (collectionNames.size() > 1) {
              // Too many collections
              throw new CollectionNotFoundException("Too many collections provided: " + collectionNames.size());
            }

            // at this time we have the collectionName list and can extract data source details from snapshot mapping
            final SnapshotView snapshotView = new SnapshotView(snapshotData.asReadOnlyBuffer());
            DataService dataService     = null;
            // Only when the request gave no mapping type are the type and data source taken from
            // the snapshot's rulebase mappings. In that case a data source name found there
            // overrides any name sent in the request.
            if (mappingType == null) {
              final SnapshotMappingInfo mappingInfo = SnapshotMappingInfo
                  .findRulebaseMappings(snapshotView.getCompiledRulebaseContainer());
              // set the data source if returned from the mapping
              if (mappingInfo != null) {
                mappingType = mappingInfo.getMappingType();
                if (mappingInfo.hasDataSourceName()) {
                  dataSourceName = mappingInfo.getDataSourceName();
                }
              }
            }
            // The single collection must belong to the data source, if the data source exists; an
            // unknown data source name is passed on as a null data service.
            if (dataSourceName != null) {
              dataService = dataServiceService._getByName(dataSourceName);
              if (dataService != null) {
                // verify access to all collections
                final Set<String> dataServiceCollections = dataService.getCollectionNames();
                for (final String name : collectionNames) {
                  if (!dataServiceCollections.contains(name)) {
                    throw new CollectionAccessException(name, dataSourceName);
                  }
                }
              }
            }

            // `deploymentAudit` keeps the deployment-creation audit, while a new version-creation
            // audit becomes current, so a permission failure from here on marks the version audit
            // as failed.
            final Audit deploymentAudit = currentAudit;
            currentAudit = audits.add(new Audit(String.format("Deployed deployment snapshot '%s'", deploymentName),
                    String.format("Cannot deploy deployment snapshot '%s'", deploymentName), AuditObjectType.DEPLOYMENT_VERSION,
                    AuditOperation.CREATE));
            final Audit deploymentVersionAudit = currentAudit;
            deploymentVersion = deploymentService.createDeploymentVersion(deploymentName, null, version, description, collectionNames,
                    snapshotData.asReadOnlyBuffer(), mappingType,dataService, perms);

            // For a deployment that did not exist before, creating the version also produced the
            // deployment. It is looked up to fill in the creation audit and mark it successful,
            // using -1 as the ID if the lookup finds nothing.
            if (deploymentVersion != null) {
              Deployment newDeployment = null;
              // the deployment may have been created if it was absent
              if (deployment == null) {
                newDeployment = addDeploymentAuditDetails(deploymentAudit, deploymentName, perms);
                deploymentAudit.setSuccess(newDeployment != null ? newDeployment.getIdentity() : -1);
              }
              // Now update the Audit data and leave as a success
              currentAudit.overrideMessages(
                      String.format("Deployed version %d of deployment snapshot '%s'", deploymentVersion.getDeploymentVersion(),
                              deploymentName),
                      String.format("Cannot deploy version %d of deployment snapshot '%s'",
                              deploymentVersion.getDeploymentVersion(), deploymentName));
              currentAudit.setSuccess();
              currentAudit.setObjectID(deploymentVersion.getId());

              // pass the details of the active deployment if possible from either new record or existing one
              addDeploymentVersionAuditDetails(deploymentVersionAudit, deploymentVersion, deployment == null ? newDeployment : deployment);
            }

            // The snapshot metadata feeds the response's `Fingerprint` and `VirusScan` elements.
            snapshotMeta = deploymentVersion == null ? null : deploymentVersion.getSnapshotMeta();

            // Now we have to reply with the collection/channel map derived from current state
            currentAudit = audits.add(new Audit("", String.format("Cannot read collections of version %d of deployment snapshot '%s'",
                    deploymentVersion.getDeploymentVersion(), deploymentName),
                    AuditObjectType.COLLECTION, AuditOperation.READ));

            // From here on, the response lists the new version's collections; only their names are
            // reported, because `collectionActivations` stays null on this path.
            collectionNames = deploymentVersion.getCollectionNames();
            boolean channelsFound = false;
            String currentCollection = null;
            if (!collectionNames.isEmpty()) {
              // choose first collection name to lookup
              currentCollection = collectionNames.iterator().next();
            }
            // For an existing deployment, the channels enforced for its first collection take
            // priority. If none are returned, its own active channels are used. Its currently
            // activated version is recorded for the `Active` element of the response.
            if (deployment != null) {
              if (currentCollection != null) {
                activeChannels = deploymentService.getEnforcedChannelsForCollection(currentCollection, perms);
                channelsFound = activeChannels != null;
              }
              // backstop case - check deployment active channels
              if (!channelsFound) {
                activeChannels = deployment.getActiveChannels();
                channelsFound = !activeChannels.isEmpty();
              }

              // This is a different deployment version from our new one
              activeVersion = deploymentService.getActivatedDeploymentVersion(deployment.getName(), perms);
            }

            // Activate if flagged
            if (activateImmediately) {
              // Close the deployment version audit and open one for activation
              currentAudit = audits.add(new Audit("", String.format("Cannot activate a version of deployment snapshot '%s'",
                      deploymentName),
                      AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.UPDATE));
              // If no channels were found, activation falls back to every channel available in the
              // collection. An empty channel set turns activation into deactivating the current
              // active version. `activeVersion` can be non-null only for an existing deployment,
              // so `deployment` is set whenever `deactivateDeployment` runs.
              if (!channelsFound && currentCollection != null) {
                activeChannels = deploymentService.getDeploymentChannelsForCollection(currentCollection, perms);
              }
              if (activeChannels.isEmpty()) {
                // no channels to activate on
                if (activeVersion != null) {
                  // deactivate the currently active deployment
                  deploymentService.deactivateDeployment(deployment.getIdentity(), perms);
                }
              } else {
                currentAudit.setObjectID(deploymentVersion.getId());
                deploymentService.activateDeployment(deploymentName, deploymentVersion.getId(),
                        activeChannels, perms);
              }
              // The new version is treated as the active one for the response, even when the step
              // above only deactivated.
              activeVersion = deploymentVersion;
            }

            // Ensure added to deployment audit now and not deployed version audit if not already
            if (deployment == null) {
              // The deployment is looked up again after any activation, so the details added to
              // the creation audit reflect the state at this point.
              addDeploymentAuditDetails(deploymentAudit, deploymentName, perms);
            }
            // Records on the version audit whether the new version is the one now active, by
            // comparing version IDs.
            if (deploymentVersion != null && activeVersion != null) {
              // set a flag to state whether the active deployment was the same as the newly created version
              deploymentVersionAudit.addDetail("activeVersionFlag",
                      Integer.valueOf(deploymentVersion.getId()).equals(activeVersion.getId()));
            }
          }
        }
      }// END cases
    } catch (final VirusDetectedException e) {
      messageLogError("SOAP Action " + SOAP_ACTION + " Error deploying project snapshot: virus detected", e);
      log.error("Error deploying project snapshot: " + e.getMessage());
      log.error("Virus found: " + e.getVirusName());
      SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
      return;
    } catch (final MaximumActivactionsExceededException e) {
      messageLogError("SOAP Action " + SOAP_ACTION + " Error deploying project snapshot: too many activations", e);
      log.error("Error deploying project snapshot: " + e.getMessage());
      SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
      return;
    } catch (final CollectionAccessException e) {
      messageLogError("SOAP Action " + SOAP_ACTION + " Error creating project snapshot: collection access to data service", e);
      log.error("Error deploying project snapshot: " + e.getMessage());
      SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
      return;
    } catch (final CollectionNotFoundException e) {
      messageLogError("SOAP Action " + SOAP_ACTION + " Error deploying project snapshot: no collections specified", e);
      log.error("Error deploying project snapshot: " + e.getMessage());
      SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
      return;
    } catch (final HubPermissionException e) {
      // Deployment creation fail
      if (!trialRun) {
        currentAudit.setFail(e);
      }
      messageLogError("SOAP Action " + SOAP_ACTION + " Error deploying project snapshot", e);
      log.error("Error deploying project snapshot. ", e);
      SOAPUtil.writeSoapFault(response, "Error deploying project snapshot. " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
      return;
    } catch (final Exception e) {
      // any other failure is reported as a general fault
      messageLogError("SOAP Action " + SOAP_ACTION + " Error deploying project snapshot", e);
      log.error("Error deploying project snapshot. ", e);
      SOAPUtil.writeSoapFault(response, "Error deploying project snapshot. " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
      return;
    }

    // Reached only when no fault was written, because every catch clause above returns.
    SOAPUtil.setSoapResponseOK(response);

    final XMLWriterWriter w = new XMLWriterWriter(response.getWriter());
    w.writeProlog();
    SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", w);
    w.setCurrentPrefix("hub");
    w.openElement("DeployProjectResponse");
    w.writeElement("DeploymentName", deploymentName);
      // Channel flags are rendered as "true" or "false" strings; for example, active channels
      // {INTERVIEW, MOBILE} give interview="true", mobile="true" and "false" for the other three.
      final String activeInterviewVal   = activeChannels.contains(DeploymentChannel.INTERVIEW) ? "true" : "false";
      final String assessServiceVal     = activeChannels.contains(DeploymentChannel.ASSESS_SERVICES) ? "true" : "false";
      final String interviewServiceVal  = activeChannels.contains(DeploymentChannel.INTERVIEW_SERVICE) ? "true" : "false";
      final String activeEmbedJSVal     = activeChannels.contains(DeploymentChannel.EMBEDJS) ? "true" : "false";
      final String activeMobileVal      = activeChannels.contains(DeploymentChannel.MOBILE) ? "true" : "false";
      // At most one outcome element is written: `WouldCreate`, or `WouldReplaceActive`, or, after
      // a stored snapshot, `Active` when both channels and an active version are known. In the
      // last case nothing is written if either is missing.
      if (wouldCreate) {
        // Would create the deployment if this WAS a create activation
        w.writeElement("WouldCreate");
      } else if (wouldReplaceActive) {
        // Would replace the currently active version of the deployment
        w.writeElement("WouldReplaceActive", new String[] {"compatibility-mode", "assessService", "interview", "embedjs", "mobile", "interviewService"},
                                             new String[] { wouldTurnOffCompatMode ? "true" : "false",
                                                            assessServiceVal,  activeInterviewVal, activeEmbedJSVal, activeMobileVal, interviewServiceVal});
      } else {
        // Snapshot was attached and saved
        // if this is an activated or locked deployment then tell the client about the parameters of active channels
        if (!activeChannels.isEmpty() && activeVersion != null) {
          final String activeSnapshotNumber = Integer.toString(activeVersion.getDeploymentVersion());
          w.writeElement("Active", new String[] { "snapshot", "webservice", "interview", "embedjs",  "mobile", "interviewService" },
                                   new String[] { activeSnapshotNumber, assessServiceVal, activeInterviewVal,
                                                                        activeEmbedJSVal, activeMobileVal, interviewServiceVal});
        }
      }
      // The snapshot that has been created if it was a real one
      if (deploymentVersion != null) {
        w.writeElement("SnapshotNumber", Integer.toString(deploymentVersion.getDeploymentVersion()));
      } else {
        if (activateImmediately) {
          // report whether the deployment could be activated
          w.writeElement("Activate", new String[] { "can-activate" }, new String[] { Boolean.toString(canActivateImmediately) });
        }
      }
      // Collections are listed whenever a set was determined. Without the create-preview map every
      // channel flag is "false", but each collection is still written.
      if (collectionNames != null) {
        final String filteredByCollection = collectionsFilteredByConnection ? "true" : "false";
        w.openElement("Collections", new String[] {"filteredByConnection"} , new String[] { filteredByCollection });
          for (final String collName : collectionNames) {
              // do not skip collections without active deployment - this would change the API
              final Set<DeploymentChannel> channels = (collectionActivations != null) ? collectionActivations.get(collName) : new HashSet<DeploymentChannel>(0);
              final String interview    = channels.contains(DeploymentChannel.INTERVIEW) ? "true" : "false";
              final String assess       = channels.contains(DeploymentChannel.ASSESS_SERVICES) ? "true" : "false";
              final String interviewService = channels.contains(DeploymentChannel.INTERVIEW_SERVICE) ? "true" : "false";
              final String js           = channels.contains(DeploymentChannel.EMBEDJS) ? "true" : "false";
              final String mobile       = channels.contains(DeploymentChannel.MOBILE) ? "true" : "false";
              w.writeElement("Collection",
                      new String[] { "name", "assessService", "interview", "javaScriptSessions", "mobile", "interviewService" },
                      new String[] { collName, assess, interview, js, mobile, interviewService });
          }
          w.closeElement("Collections");
      }
      // Fingerprint and virus-scan details appear only when a version was stored. The fingerprint
      // is optional, while the scan status is always written, with the scan message as element
      // text when there is one.
      if (snapshotMeta != null) {
        // get fingerprint for new snapshot content
        final String sha256 = snapshotMeta.getSha256Fingerprint();
        if (sha256 != null) {
          w.writeElement("Fingerprint", new String[] { "algorithm" }, new String[] { "SHA-256" }, sha256);
        }
        // get latest virus scan response
        final VirusScanStatus status  = snapshotMeta.getScanStatus();
        final String message = snapshotMeta.getScanMessage();
        w.openElement("VirusScan", new String[] { "status" }, new String[] { status.toString() });
          if (message != null) {
            w.writeString(message);
          }
        w.closeElement("VirusScan");
       }
    // Closes the response element and the SOAP body, then flushes the writer and the servlet
    // buffer so the whole reply is sent.
    w.closeElement("DeployProjectResponse");
    SOAPUtil.closeSoapBody(w);
    w.flush();
    response.flushBuffer();
    log.debug("SoapDeployProjectAction finished");
  }

  /**
   * Looks up the deployment by name and adds its name, description, compatibility mode,
   * collections and, when there are any, its active channels to the given audit. Of the channels,
   * only `INTERVIEW` and `INTERVIEW_SERVICE` produce entries in `serviceURLs`, under the keys
   * "interview" and "webservice", and `serviceURLs` is added only if at least one URL was
   * produced. If the deployment is not found, nothing is added and null is returned, which callers
   * treat as "no identity".
   */
  private Deployment addDeploymentAuditDetails(final Audit deploymenAudit, String name, final PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
    final Deployment deployment = deploymentService.findDeploymentSummary(name, ctx);

    if (deployment != null) {
      final EnumSet<DeploymentChannel> channels = deployment.getActiveChannels();
      deploymenAudit.addDetail("name",            deployment.getName());
      deploymenAudit.addDetail("description",     deployment.getDescription());
      deploymenAudit.addDetail("compatibilityMode", deployment.getCompatibilityMode());
      if (channels != null && channels.size() > 0) {
        deploymenAudit.addDetail("services",        channels);
      }
      deploymenAudit.addDetail("collections", deployment.getCollectionNames());
      final JSONObject channelURLs = new JSONObject();
      if (channels != null && channels.size() > 0) {
        for (final DeploymentChannel channel : channels) {
          if (channel == DeploymentChannel.INTERVIEW) {
            channelURLs.put("interview", WebUtil.getInterviewUrl(getRequest(), deployment.getName()));
          }
          if (channel == DeploymentChannel.INTERVIEW_SERVICE) {
            channelURLs.put("webservice", WebUtil.getWebServiceUrl(getRequest(), deployment.getName()));
          }
        }
        if (channelURLs.length() > 0) {
          deploymenAudit.addDetail("serviceURLs", channelURLs);
        }
      }
    }

    return deployment;
  }

  /**
   * Adds the details of the deployment version to the given audit
   *
   * @param deploymentVersionAudit
   * @param version
   * @param deployment
   */
  private void addDeploymentVersionAuditDetails(final Audit deploymentVersionAudit, final DeploymentVersion version, final Deployment deployment) {
    // A null version adds nothing. Without a deployment, the `activeVersionFlag` detail is omitted
    // rather than guessed.
    if (version != null) {
      deploymentVersionAudit.addDetail("description", version.getDescription());
      if (deployment != null) {
        deploymentVersionAudit.addDetail("activeVersionFlag", Integer.valueOf(version.getId())
                .equals(deployment.getActivatedVersionId()));
      }
      deploymentVersionAudit.addDetail("addedBy",     version.getCreatorUserName());
      // The snapshot date is recorded as an ISO timestamp in GMT.
      deploymentVersionAudit.addDetail("date",        DateTimeFormatter.formatISOGMT(version.getSnapshotDate()));
      deploymentVersionAudit.addDetail("opaVersion",  version.getOpaVersion());
      deploymentVersionAudit.addDetail("versionNo",   version.getDeploymentVersion());
    }
    return;
  }

  /**
   * Check a deployment name for invalid characters, whitespace and length
   *
   * @param name              A deployment name
   * @throws InputValidationException
   *                          Thrown if the deployment name is invalid
   */
  private static void validateDeploymentName(final String name) throws InputValidationException {
    // Comparing the length before and after trimming detects leading or trailing whitespace; for
    // example, " app" has length 4 but trims to 3, so it is rejected.
    final int len = name.length();
    if (name.trim().length() != len) {
      throw new InputValidationException(new LocalizableMessage("Deployment name cannot contain leading or trailing spaces", "ProjectID", name), "parameter", "value");
    }
    // The XSS check runs before the character rules, so text it flags is reported as "illegal
    // characters" rather than a specific rule.
    try {
      WebUtil.checkTextForXSS(name);
    } catch (final HubRuntimeException e) {
      throw new InputValidationException(new LocalizableMessage("Deployment name contained illegal characters", "ProjectID", name), "parameter", "value");
    }

    // Counts the current run of whitespace characters and resets it on any other character; for
    // example, "my  app" fails at the second space, while "my app" passes.
    int consecutiveSpaces = 0;

    for (int i = 0; i < len; ++i) {
      char c = name.charAt(i);

      // Check for repeated whitespace
      if (Character.isWhitespace(c)) {
        consecutiveSpaces++;

        if (consecutiveSpaces > 1) {
          throw new InputValidationException(new LocalizableMessage("Deployment name cannot contain consecutive whitespace", "ProjectID", name), "parameter", "value");
        }
      } else consecutiveSpaces = 0;

      // Check for invalid characters
      int i2 = "\\/:*?\"<>|;%+".indexOf(c);

      if (i2 >= 0) {
        throw new InputValidationException(new LocalizableMessage("Deployment name cannot contain any of the following characters: {2}", "ProjectID", name, "\\/:*?\"<>|;%+"), "parameter", "value", "invalid");
      }
    }

    // Check for too long a length
    if (len > DeploymentService.MAX_CHARACTERS_PROJECTNAME) {
      throw new InputValidationException(new LocalizableMessage("Deployment name cannot be longer than {2} characters", "ProjectID", name, DeploymentService.MAX_CHARACTERS_PROJECTNAME), "parameter", "value", "length");
    }
    return;
  }
  /**
   * Check a deployment description for invalid characters and length
   *
   * @param description              A deployment description
   * @throws InputValidationException
   *                          Thrown if the description is invalid
   */
  private static void validateDescription(final String description) throws InputValidationException {
    // The description is checked only by the XSS filter and for a maximum length; an empty
    // description passes both checks.
    final int len = description.length();
    try {
      WebUtil.checkTextForXSS(description);
    } catch (final HubRuntimeException e) {
      throw new InputValidationException(new LocalizableMessage("Description contained illegal characters", "Description", description), "parameter", "value");
    }
    // Check for too long a length
    if (len > DeploymentService.MAX_CHARACTERS_DESCRIPTION) {
      throw new InputValidationException(new LocalizableMessage("Description cannot be longer than {2} characters", "Description", description, DeploymentService.MAX_CHARACTERS_DESCRIPTION), "parameter", "value", "length");
    }
    return;
  }


  /**
   * Check the length of the OPA version
   *
   * @param version              The OPA version
   * @throws InputValidationException
   *                          Thrown if the version is too long
   */
  private static void validateOPAVersion(final String version) throws InputValidationException {
    // Only the length of the OPA version is checked, against the service's maximum; its content is
    // not checked.
    final int len = version.length();
    // Check for too long a length
    if (len > DeploymentService.MAX_CHARACTERS_OPA_VERSION) {
      throw new InputValidationException(new LocalizableMessage("OPA Version cannot be longer than {2} characters", "OPAVersion", version, DeploymentService.MAX_CHARACTERS_OPA_VERSION), "parameter", "value", "length");
    }
    return;
  }
  /**
   * Check collection names for invalid characters
   *
   * @param collNames              The collection names, may be null
   * @throws InputValidationException
   *                          Thrown if a collection name is invalid
   */
  private static void validateCollectionNames(final SortedSet<String> collNames) throws InputValidationException {
    // A request without a `Collections` element leaves the set null, which counts as valid; each
    // name present goes through the XSS check, and the first failing name is reported.
    if (collNames == null) {
      return;
    }

    for (final String name : collNames) {
      try {
        WebUtil.checkTextForXSS(name);
      } catch (final HubRuntimeException e) {
        throw new InputValidationException(new LocalizableMessage("Collection name contained illegal characters", "Collection", name), "parameter", "value");
      }
    }

    return;
  }

}

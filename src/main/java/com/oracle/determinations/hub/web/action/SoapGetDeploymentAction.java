/*
 * Returns one deployment's snapshot over SOAP, with optional version details and collection names.
 * submit parses the deployment name and either an explicit version or a latest-version request. It
 * loads the deployment with all its versions, decides which version to send, fetches its snapshot
 * bytes, and writes them with fingerprint and virus-scan details. The per-instance audit record is
 * renamed after the deployment and tagged with the caller and object identity. It is marked failed
 * on permission errors and successful only after the whole response has been flushed.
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
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.model.VirusScanStatus;
import com.oracle.determinations.hub.service.DeploymentService;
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

/**
 * Action to get the deployment snapshot with meta data.
 */
public final class SoapGetDeploymentAction extends AuthorisedSoapAction {

   private static final Logger log = LogManager.getLogger(SoapGetDeploymentAction.class);
   /**
    * Looked up once per instance at construction and reused by every call to submit.
    */
   private final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
   private Audit audit = new Audit(
      "Read deployment and its versions",
      "Cannot read deployment and its versions",
      AuditObjectType.DEPLOYMENT,
      AuditOperation.READ
   );

   public SoapGetDeploymentAction() {
      super(AuthType.API);
      this.setAudit(audit);
   }

   /**
    * Processes a SOAP Envelope containing a &lt;GetDeploymentRequest&gt; element. The business logic for this action is:
    * <ol>
    * <li>Read parameters from request</li>
    * <li>Create {@link com.oracle.determinations.hub.model.PermissionContext} for the authenticated user</li>
    * <li>Get the deployment with its versions from the
    * {@link com.oracle.determinations.hub.service.DeploymentService DeploymentService}</li>
    * <li>Resolve the requested or latest version and fetch its snapshot, passing the PermissionContext</li>
    * <li>If no exceptions are raised, write the response. Exceptions are returned to the caller who gains more details
    * from the exception type.</li>
    * </ol>
    */
   @Override
   public void submit() throws ServletException, IOException {
      log.debug("SoapGetDeploymentAction called");
      // get XMLWalker and response
      XMLWalker reader = getXMLWalker();
      HttpServletResponse response = getResponse();
      // get parameters from SOAPRequest
      String name = null;
      String deploymentName = null;
      // -1 marks "not given" for both version numbers, so the later checks treat -1 as absent
      // rather than as a real version.
      int requestedVersion = -1;
      int ignoreVersion = -1;
      boolean requestVersionDetails = false;
      try {
         // Body and GetDeploymentRequest are entered with enterElement, whose result is not
         // checked here, while DeploymentName uses enterRequiredElement.
         reader.enterElement("Body");
         reader.enterElement("GetDeploymentRequest");
         reader.enterRequiredElement("DeploymentName");
         deploymentName = reader.getString();
         reader.leaveElement();
         // An explicit DeploymentVersion takes precedence, and LatestDeploymentVersion is read
         // only when it is absent. If neither element appears, the latest version is used with no
         // ignored version.
         if (reader.enterElement("DeploymentVersion")) {
            String versionStr = reader.getString();
            // A non-numeric value such as "abc" makes parseInt throw, and the catch below turns
            // that into a client parse fault.
            requestedVersion = Integer.parseInt(versionStr);
            reader.leaveElement();
         }
         else if (reader.enterElement("LatestDeploymentVersion")) {
            String ignoreVersionStr = reader.getAttribute("ignored-version", null);
            if (ignoreVersionStr != null) ignoreVersion = Integer.parseInt(ignoreVersionStr);
            String requestDetailsStr = reader.getAttribute("include-details", null);
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other value
            // leaves the version details off.
            if (requestDetailsStr != null) requestVersionDetails = Boolean.parseBoolean(requestDetailsStr);
            reader.leaveElement();
         }
         reader.leaveElement();
      } catch (Exception e) {
         messageLogError(
            "SOAP Action "+SoapGetDeploymentAction.SOAP_ACTION+" Error parsing request"
            , e
            );
         log.error("Error parsing request ", e);
         SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT );
         return;
      }
      // Renames the audit texts after the deployment, for example "Read deployment 'Benefits' and
      // its versions".
      if (deploymentName != null) audit.overrideMessages(
         String.format("Read deployment '%s' and its versions", deploymentName ),
         String.format("Cannot read deployment '%s' and its versions", deploymentName )
      );
      // process request
      ByteBuffer snapshotBuffer = null;
      SnapshotMeta snapshotMeta = null;
      List<DeploymentVersion> responseVersions = null;
      Set<String> collectionNames = null;
       try {
          AuthenticationToken authToken = getAuthenticationToken();
          // name is never assigned in this method, so the context is built with null as its second
          // argument.
          PermissionContext ctx = new PermissionContext(authToken, name);
          audit.setAuthentication( ctx );
         // Get deployment summary with versions
         Deployment deploymentSummary = service.getDeploymentWithVersions(deploymentName, ctx);
          // An unknown deployment is answered with a server fault before any audit outcome is set.
          if (deploymentSummary  == null) {
             SOAPUtil.writeSoapFault(response, "Error getting deployment snapshot. Deployment '" + deploymentName + "' not found", SOAPUtil.SOAP_ERROR_SERVER);
             return;
          }
          audit.setObjectID( deploymentSummary.getIdentity() );
         
         // Search for requested version in deployment
         DeploymentVersion resolvedVersion = null;
         collectionNames = deploymentSummary.getCollectionNames();
         // The requested number is searched for among the deployment's versions. If none matches,
         // resolvedVersion stays null but requestedVersion keeps the number, so the response
         // reports that number without data.
         if ( requestedVersion != -1 ) {
            for ( DeploymentVersion v : deploymentSummary.getVersions() ) {
               if ( v.getDeploymentVersion() == requestedVersion ) {
                  resolvedVersion = v;
                  break;
               }
            }
         }
         else {
            // Without an explicit version, the latest is chosen, and its number replaces -1 so the
            // response states which version was sent.
            resolvedVersion = deploymentSummary.getLatestVersion();
            requestedVersion = resolvedVersion.getDeploymentVersion();
         }

         // Fetch the snapshot for the requested version
         if ( resolvedVersion != null && requestedVersion != ignoreVersion) {
            snapshotMeta = resolvedVersion.getSnapshotMeta();
            snapshotBuffer = service.getDeploymentSnapshot(resolvedVersion, ctx);
         }
         // Prepare detailed list of version information if requested
         if ( requestVersionDetails  ) {
            responseVersions = new ArrayList<>();
            for ( DeploymentVersion v : deploymentSummary.getVersions() ) {
               // Skip versions up to the ignored version, if one was given
               if (v.getDeploymentVersion() <= ignoreVersion && ignoreVersion != -1) {
                  continue;
               }
               responseVersions.add(v);
            }
         }
      }
      catch (VirusDetectedException e) {
         // A detected virus is reported as a client fault, and the virus name is logged. This path
         // does not set an audit outcome.
         messageLogError(
            "SOAP Action "+SoapGetDeploymentAction.SOAP_ACTION+" Error getting deployment snapshot: virus detected"
            , e
            );
         log.error("Error getting deployment snapshot: " +  e.getMessage());
         log.error("Virus found: " +  e.getVirusName());
         SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT );
         return;
      } catch (HubRuntimeException e) {
         SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT );
         return;
      } catch (HubPermissionException e) {
         // Permission errors are the only processing failures recorded as audit failures.
         audit.setFail( e );
         messageLogError(
            "SOAP Action "+SoapGetDeploymentAction.SOAP_ACTION+" Error getting deployment snapshot"
            , e
            );
         log.error("Error getting deployment snapshot.", e );
         SOAPUtil.writeSoapFault(response, "Error getting deployment snapshot. " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
         return;
      } catch (Exception e) {
         messageLogError(
            "SOAP Action "+SoapGetDeploymentAction.SOAP_ACTION+" Error getting deployment snapshot"
            , e
            );
         log.error("Error getting deployment snapshot.", e );
         SOAPUtil.writeSoapFault(response, "Error getting deployment snapshot. " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
         return;
      }
      
      // write response
      SOAPUtil.setSoapResponseOK(response);
      XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
      writer.writeProlog();
      SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
      writer.setCurrentPrefix("hub");
      writer.openElement("GetDeploymentResponse");

      // Details on the deployment snapshot
      if (requestedVersion != -1) {
         writer.writeElement("DeploymentVersion", Integer.toString(requestedVersion));

         // snapshotMeta is non-null only when the snapshot was fetched above, so skipped or
         // unmatched versions get no fingerprint or scan element.
         if ( snapshotMeta != null ) {
            String sha256 = snapshotMeta.getSha256Fingerprint();
            if (sha256 != null) writer.writeElement("Fingerprint", new String[] {"algorithm" }, new String[] {"SHA-256"}, sha256);
            VirusScanStatus status = snapshotMeta.getScanStatus();
            String message = snapshotMeta.getScanMessage();
            // The scan status is always written as an attribute, and the scan message, if any,
            // becomes the element's text.
            writer.openElement("VirusScan", new String[] { "status" }, new String[]{status.toString()});
            if ( message != null) writer.writeString(message);
            writer.closeElement("VirusScan");
         }

         // Content of deployment version
         if (snapshotBuffer != null) {
            writer.openElement("DeploymentData");
            writer.writeBase64Buffer(snapshotBuffer);
            writer.closeElement("DeploymentData");
         }
      }

      // Include details on deployment versions if requested
      if (responseVersions != null ) {
         writer.openElement("VersionDetails");
         for (DeploymentVersion version : responseVersions) {
            writer.openElement("Version");
            writer.writeElement("VersionNumber", Integer.toString(version.getDeploymentVersion()));
            writer.writeElement("CreationDate", SOAPUtil.getDateTime( version.getSnapshotDate()) );
            writer.writeElement("CreatedByUser", version.getCreatorUserName());
            writer.writeElement("Description", version.getDescription());
            writer.closeElement("Version");
         }
         writer.closeElement("VersionDetails");
      }

      // Written whenever the deployment summary supplied a set of collection names, independent of
      // which version was sent.
      if ( collectionNames != null ) {
         writer.openElement("Collections");
         for ( String collName : collectionNames ) {
            writer.writeElement("Collection",collName);
         }
         writer.closeElement("Collections");
      }

      writer.closeElement("GetDeploymentResponse");
      SOAPUtil.closeSoapBody(writer);
      writer.flush();
      response.flushBuffer();
      log.debug("SoapGetDeploymentAction finished");
      // Success is recorded only after the response has been flushed, so an IOException while
      // writing leaves the audit without a success mark.
      audit.setSuccess();
   }

   public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/getdeployment\"";
}

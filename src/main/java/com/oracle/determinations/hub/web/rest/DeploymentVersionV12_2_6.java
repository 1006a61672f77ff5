/*
 * Exposes one version of a deployment as a REST resource that supports GET, PATCH and DELETE, with
 * a snapshot sub-resource for downloading the stored snapshot. The static block registers
 * properties and their per-method requirements on a shared descriptor. getPropertyValue maps each
 * property name to data from the held DeploymentVersion, looking up the data service by id for
 * dataSource. Snapshot download and DELETE obtain DeploymentService through ServiceLocator, record
 * an Audit on the request and mark it failed on permission errors. PATCH hands the update to
 * DeploymentsAPI, then replaces the held deployment and version and reuses dispatchGet so the
 * response shows the updated state.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singular resource for a Deployment version
 *
 */
public class DeploymentVersionV12_2_6
extends
	SingularResource
{
    static final String DEPLOYMENT_VERSION = "deployment-version";
    static final String VERSION_NUM        = "versionNo";
    static final String DESCRIPTION        = "description";
    static final String OPA_VERSION        = "opaVersion";
    static final String ACTIVE_VERSION_FLAG= "activeVersionFlag";
    static final String ADDED_BY           = "addedBy";
    static final String DATE               = "date";
    static final String SNAPSHOT           = "snapshot";
    static final String DATA_SOURCE        = "dataSource";    
    /**
     * The next two names are keys inside the dataSource object, not top-level properties.
     */
    static final String DATA_SOURCE_NAME   = "name";    
    static final String DATA_SOURCE_TYPE   = "type";    
    
    
    private static final EnumMap<RESTRequest.Method,String> DESCRIPTION_OVERRIDES =
    	new EnumMap<RESTRequest.Method,String>(RESTRequest.Method.class);
    
    /**
     * Adds 410 to GET, PATCH and DELETE. dispatchDelete raises RESTGoneException for a version
     * already marked deleted.
     */
    private static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES =
		ResponseUtils.defaultCollectionItemResponseMethods()
			.addResponseCodes(RESTRequest.Method.GET, 
							  410)
			.addResponseCodes(RESTRequest.Method.PATCH, 
							  410)
			.addResponseCodes(RESTRequest.Method.DELETE,
							  410)
			.build();
	
	/**
	 * Passes no summary overrides, only descriptions. The allowed methods are GET, DELETE and
	 * PATCH.
	 */
	protected static final SingularResourceDescriptor DESCRIPTOR =
        new SingularResourceDescriptor(DEPLOYMENT_VERSION, DEPLOYMENT_VERSION,
                                       "A deployment version",
                                       null,
                                       DESCRIPTION_OVERRIDES,
                                       VERSION_NUM,
									   EnumSet.of(RESTRequest.Method.GET,
												  RESTRequest.Method.DELETE,
									   			  RESTRequest.Method.PATCH),
									   RESPONSE_CODES);
    
    private static final Logger LOG = LogManager.getLogger(DeploymentVersionV12_2_6.class);

    static {
        // Description of 'get' method
        DESCRIPTION_OVERRIDES.put(  RESTRequest.Method.GET,  "This operation will get a deployment version. " +
        										  "The deployment version id is an integer, " +
        										  "or the aliases \"latest\" or \"active\".");

        // The static block holds on to the properties needed later in setRequiredProperty. The
        // others are registered for their side effect on the descriptor only.
        Property descriptionProp = DESCRIPTOR.addBasicProperty(DESCRIPTION,
        											   Property.Type.STRING,
        											   "The description for this deployment version.",
													   Property.PropertyAttribute.Required);

        DESCRIPTOR.addBasicProperty(VERSION_NUM,
        											   Property.Type.INTEGER,
        											   "The auto-generated version number for this deployment version. " +
        													   "Read-only property.",
													   Property.PropertyAttribute.ReadOnly);

        DESCRIPTOR.addBasicProperty(ADDED_BY,Property.Type.STRING,
        										 "The user name of the authorized user who uploaded this deployment version. " +
        												 "Read-only property.",
												 Property.PropertyAttribute.ReadOnly);

        Property activeVersionProp = DESCRIPTOR.addBasicProperty(ACTIVE_VERSION_FLAG,Property.Type.BOOLEAN,
        																"Indicate whether this version is the currently-active version of this deployment. "+
        																"Only one version of a deployment may be active at any one time.",
																   Property.PropertyAttribute.Required);
        
        // dataSource is an object property whose two children are registered on the returned
        // ObjectProperty, not on DESCRIPTOR.
        ObjectProperty dataSourceProp = DESCRIPTOR.addObjectProperty(DATA_SOURCE,
        															  "Data service used by this deployment version, " +
        															  "extracted from the snapshot data. Read-only property.",
        															  Property.PropertyAttribute.ReadOnly);
        
        dataSourceProp.addBasicProperty(DATA_SOURCE_NAME, Property.Type.STRING,
        										"The name of the data source. Read-only property.",
        										Property.PropertyAttribute.ReadOnly);
        
        dataSourceProp.addBasicProperty(DATA_SOURCE_TYPE, Property.Type.STRING,
        										"The type of data source. One of: \"RightNow\", " +
        										"\"MetadataOnlyService\", \"WebService\". Read-only property.",
        										Property.PropertyAttribute.ReadOnly);
        
        DESCRIPTOR.addBasicProperty(OPA_VERSION,Property.Type.STRING,
        										"The version of OPM used to generate this deployment snapshot, " +
        												"extracted from the snapshot data. Read-only property.",
												Property.PropertyAttribute.ReadOnly);

        DESCRIPTOR.addBasicProperty(DATE,Property.Type.DATETIME,
        								"The date and time that this deployment version was uploaded. Read-only property.",
										Property.PropertyAttribute.ReadOnly);

        // The snapshot property takes its shape from the snapshot resource's own descriptor.
        Property snapshotProp = DESCRIPTOR.addResourceProperty(SNAPSHOT, DeploymentVersionSnapshotV12_2_6.DESCRIPTOR);

        // Properties required on POST and PATCH
        DESCRIPTOR.setRequiredProperty(descriptionProp, RESTRequest.Method.POST);
        // activeVersionFlag is required on both POST and PATCH, while description and snapshot are
        // required on POST alone.
        DESCRIPTOR.setRequiredProperty(activeVersionProp, RESTRequest.Method.POST, RESTRequest.Method.PATCH);
        DESCRIPTOR.setRequiredProperty(snapshotProp, RESTRequest.Method.POST);
    }
 
    final private DeploymentsAPI deployAPI;
    
    /**
     * Not final, because dispatchPatch replaces both deployment and version with the updated ones.
     */
    Deployment deployment;
    DeploymentVersion version;

    DeploymentVersionV12_2_6(String identifier, Resource parent, Deployment deployment, DeploymentVersion version, DeploymentsAPI deployAPI) {
        // The URI name is the given identifier, and the version number as a string is passed as
        // the second argument.
        super( identifier, Integer.toString(version.getDeploymentVersion()), parent );
        this.deployment = deployment;
        this.version = version;
        this.deployAPI = deployAPI;
    }
    
    /**
     * Compares version numbers, not objects. For example, if the activated version id resolves to
     * version number 3 and this version's number is 3, the result is true. A deployment that is
     * not activated gives false.
     */
    private boolean isActiveVersion() {
    	return (deployment != null && version != null &&
				deployment.isActivated() &&
				version.getDeploymentVersion() ==
					deployment.getVersionById(deployment.getActivatedVersionId().intValue()).getDeploymentVersion());
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        // Only the name snapshot resolves to a sub-resource; any other name yields null.
        if (SNAPSHOT.equals(subResourceName)) {
        	String deploymentName = deployment.getName();
            Audit op = new Audit(String.format("Downloaded version %d of deployment '%s'",
            							   version.getDeploymentVersion(), deploymentName),
            					 String.format("Cannot download version %d of deployment '%s'",
            							   version.getDeploymentVersion(), deploymentName),
            					 AuditObjectType.DEPLOYMENT_VERSION,
            					 AuditOperation.DOWNLOAD);

            // The audit is attached before any service call, so the permission failure path below
            // can mark it failed.
            request.setAudit(op);
            try {
            	DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
            	PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            	op.setAuthentication(ctx);
                
                // The snapshot bytes are fetched under the caller's permission context.
                ByteBuffer snapshot = service.getDeploymentSnapshot(version, ctx);
                SnapshotMeta snapshotMeta = version.getSnapshotMeta();
                DeploymentVersionSnapshotV12_2_6 snapshotResource =
                    new DeploymentVersionSnapshotV12_2_6(subResourceName, this,
                    								 snapshot, snapshotMeta);

                // Success is recorded with the snapshot id only after the sub-resource has been
                // built.
                op.setSuccess(snapshotMeta.getSnapshotId());
                return snapshotResource;
            } catch (HubPermissionException ex) {
                op.setFail(ex);
                throw request.getRESTException( ex );
            } catch (Exception ex) {
                throw request.getRESTException( ex );
            }
        }
        return null;
    }

    @Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}
    
    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
    	switch (property.getName()) {
			case DESCRIPTION:
				return version.getDescription();
    		case OPA_VERSION:
    			return version.getOpaVersion();
    		case ACTIVE_VERSION_FLAG:
    			// Computed from the deployment's activated version on each read, not stored on the
    			// version.
    			return isActiveVersion();
    		case VERSION_NUM:
    			return version.getDeploymentVersion();
    		case DATA_SOURCE:
    			JSONObject value = new JSONObject();
                // An empty JSON object is returned when no data service is used. hideProperty
                // hides dataSource in that case.
                if(version.getDataServiceUsed() == DeploymentVersion.DATA_SERVICE_USED_TRUE) {
                	try {
                		DataService ds = ServiceLocator.getInstance().getDataServiceService()
                											 ._getById(version.getDataServiceId());
                		if(ds != null) {
                			value.put(DATA_SOURCE_NAME, ds.getName());
                			value.put(DATA_SOURCE_TYPE, ds.getType().toString());
                		}
                	} catch(HubRuntimeException e) {
                		// A failed lookup is only logged, and the empty object is still returned,
                		// so the GET does not fail.
                		LOG.warn("Could not retrieve data source for REST request", e);
                	}
                }
                return value;
    		case ADDED_BY:
    			return version.getCreatorUserName();
    		case DATE:
   				// Formatted as an ISO date-time in GMT.
   				return DateTimeFormatter.formatISOGMT(version.getSnapshotDate());
			default:
				throw new RESTInternalServerException(
					"Property value logic for '" + property.getName() + "' not defined.");
    	}
    }
    
    @Override
	protected boolean hideProperty(Property property) {
    	switch (property.getName()) {
    		case DATA_SOURCE:
    			// dataSource also hides when the version uses no data service. Every other
    			// property hides only when the deployment or the version is missing.
    			return version == null || version.getDataServiceUsed() != DeploymentVersion.DATA_SERVICE_USED_TRUE;
    		default:
    			return deployment == null || version == null;
    	}
	}

	@Override
    protected void dispatchDelete(RESTRequest request) {
        // DELETEs on deployment versions are permitted, unless the version is activated.
    	String deploymentName = deployment.getName();
        // Starts with generic messages that need no version number. They are replaced at the
        // overrideMessages call once the version is known to exist.
        Audit audit = new Audit(String.format("Deleted a version of deployment '%s'", deploymentName),
        						String.format("Cannot delete a version of deployment '%s'", deploymentName),
        						AuditObjectType.DEPLOYMENT_VERSION,
        						AuditOperation.DELETE);

        request.setAudit(audit);

        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        try {
            DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
            // Checked in order: a missing version gives 404, then a version already deleted gives
            // 410.
            if (version == null) {
            	throw new RESTNotFoundException();
            }
            if (version.isDeleted()) {
            	throw new RESTGoneException("The version '" + version.getDeploymentVersion() + "' has been deleted.");
            }

            audit.overrideMessages(String.format("Deleted version %d of deployment '%s'",
            				   version.getDeploymentVersion(), deploymentName),
            					String.format("Cannot delete version %d of deployment '%s'",
            					version.getDeploymentVersion(), deploymentName));
            audit.setObjectID(version.getId());

            // Compares by object identity with the version returned for the activated id. A match
            // gives a 409 conflict, and nothing is deleted.
            if (deployment.isActivated() && (version == deployment.getVersionById(deployment.getActivatedVersionId()))) {
                throw new RESTConflictException("Activated deployment version cannot be deleted. Deactivate this version first.");
            }

            service.deleteDeploymentVersion( deployment.getIdentity(), version.getId(), OPAHubRESTServlet.getPermissionContext(request) );
            // Sets the DELETED_NO_CONTENT response code, and only after the service call returns
            // without throwing.
            request.setResponseCode( RESTRequest.ResponseCode.DELETED_NO_CONTENT );
            audit.setSuccess();
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            throw request.getRESTException( ex );
        } catch (Exception ex) {
            throw request.getRESTException( ex );
        }
    }

    @Override
    protected void dispatchPatch( RESTRequest request ) {
    	// Groups the update audit and the follow-up read audit. The permission catch marks
    	// whichever was added last through current().
    	Audits audits = new Audits();
    	request.setAudit(audits);
        try {
        	String deploymentName = deployment.getName();
        	Audit audit = audits.add(new Audit(String.format("Updated version %d of deployment '%s'",
							   version.getDeploymentVersion(), deploymentName),
					 String.format("Cannot update version %d of deployment '%s'",
							   version.getDeploymentVersion(), deploymentName),
					 AuditObjectType.DEPLOYMENT_VERSION,
					 AuditOperation.UPDATE));

        	PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        	audit.setAuthentication(ctx);

            // Returns the updated deployment, from which the version is selected again below.
            deployment = deployAPI.updateDeploymentVersion(deployment, version, request, audit);

        	// The read audit has an empty success message. It only reports a failure to read the
        	// updated version.
        	audit = audits.add(new Audit("",
					 String.format("Cannot read updated version %d of deployment '%s'",
							   version.getDeploymentVersion(), deploymentName),
					 AuditObjectType.DEPLOYMENT_VERSION,
					 AuditOperation.READ));
        	audit.setObjectID(version.getId());

            // Refreshes the version by id from the updated deployment, so that dispatchGet reports
            // the new values, such as a changed active flag.
            version = deployment.getVersionById(version.getId());
	    	try {
    		    dispatchGet( request );
    	    } finally {
    		    // Restores the Audits group as the request audit, even if dispatchGet changed it
    		    // or threw.
    		    request.setAudit(audits);
    	    }
            
        } catch ( ProjectNotFoundException ex ) {
            // A missing project during the update is reported as 404.
            throw new RESTNotFoundException();
        } catch (HubPermissionException ex) {
            // Marks the most recently added audit as failed: the update audit, or the read audit
            // if the failure came after it was added.
            audits.current().setFail(ex);
            throw request.getRESTException( ex );
        } catch (Exception ex) {
            throw request.getRESTException( ex );
        }
    }

}

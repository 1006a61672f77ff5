/*
 * Exposes one deployment as a REST singular resource that answers GET, PATCH and DELETE, with
 * every property value read from the wrapped Deployment model. A static block builds the shared
 * descriptor once. It declares the basic properties, a read-only serviceURLs object and the
 * versions and logs sub-resources, and marks each property required or optional per method. PATCH
 * hands the update to the DeploymentsAPI, keeps the returned deployment and then dispatches GET,
 * so the response shows the new state. DELETE deactivates an activated deployment before deleting
 * it. Each write and each sub-resource lookup attaches an audit to the request and records the
 * caller's permission context on it.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResourceDescriptor;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A REST Deployment resource.
 *
 */
public class DeploymentV12_2_6 extends SingularResource
{

    private static final Logger log = LogManager.getLogger( DeploymentV12_2_6.class );


    // Property names
    static final String DEPLOYMENT = "deployment";
    /**
     * These names are the JSON property keys and also the case labels in getPropertyValue and
     * hideProperty, so they must stay compile-time constant strings.
     */
    static final String NAME = "name";
    static final String DESCRIPTION = "description";
    static final String COMPATIBILITY_MODE = "compatibilityMode";
    static final String SERVICES = "services";
    static final String COLLECTIONS = "collections";

    /**
     * The service URL Childrens.
     */
    static final String SERVICE_URLS = "serviceURLs";
    /**
     * INTERVIEW and WEBSERVICE serve twice: as keys inside the serviceURLs object and, for
     * WEBSERVICE, as a value in the services array.
     */
    static final String INTERVIEW = "interview";
    static final String WEBSERVICE = "webservice";
    static final String EMBEDJS = "embedjs";
    static final String MOBILE = "mobile";
    static final String CHAT = "chatservice";
    /**
     *  The allowed HTTP responses for the Deployment resource
     */
    static final Map<RESTRequest.Method, Map<String, String>> RESPONSES =
            ResponseUtils.defaultCollectionItemResponseMethods()
                    .addResponseCodes( RESTRequest.Method.GET, 410 )
                    .addResponseCodes( RESTRequest.Method.PATCH, 409, 410 )
                    .addResponseCodes( RESTRequest.Method.DELETE, 410 )
                    .build();

    /**
     * The singular resource descriptor for Deployment resources
     */
    static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor( DEPLOYMENT,
        DEPLOYMENT,
        "A deployment",
        null,
        null,
        NAME,
        EnumSet.of( RESTRequest.Method.GET, RESTRequest.Method.DELETE, RESTRequest.Method.PATCH ),
        RESPONSES
    );

    /**
     * Used by PATCH to apply updates and handed on to the versions sub-resource.
     */
    private final DeploymentsAPI deployAPI;   // the deployment API
    /**
     * Not final because dispatchPatch replaces it with the deployment returned by the update. The
     * later GET and audits then see the new state.
     */
    Deployment                   deployment;  // the deployment instance

    /**
     * Runs once when the class loads, so every instance and request shares the resulting
     * DESCRIPTOR. It also reads DeploymentVersionsV12_2_6.DESCRIPTOR and the logs descriptor
     * cache, which initialises those classes first.
     */
    static
    {
        Property nameProp = DESCRIPTOR.addBasicProperty( NAME, Property.Type.STRING,
                "The name of the deployment.", Property.PropertyAttribute.Required );
        Property descProp = DESCRIPTOR.addBasicProperty( DESCRIPTION, Property.Type.STRING,
                "The description of the deployment. Optional." );
        // The property carries the Required attribute, yet it is made optional for PATCH further
        // down, so a PATCH body may omit it.
        Property compatibilityProp = DESCRIPTOR.addBasicProperty( COMPATIBILITY_MODE, Property.Type.STRING,
                "Compatibility for the currently-active deployment. "
                + "One of \"latest\", \"current\", and \"previous\". If unspecified, \"latest\" is assumed." ,
                Property.PropertyAttribute.Required);
        Property collectionsProp = DESCRIPTOR.addBasicArrayProperty( COLLECTIONS, Property.Type.STRING,
                "Collection of which the deployment is a member.", Property.PropertyAttribute.Required);
        Property servicesProp = DESCRIPTOR.addBasicArrayProperty( SERVICES, Property.Type.STRING,
                "The services to which the deployment may be activated. Any of \"" + INTERVIEW
                + "\", \"" + WEBSERVICE + "\", \"" + EMBEDJS + "\", and \"" + MOBILE + "\".");

        // Set which properties are required for POST.
        DESCRIPTOR.setRequiredProperty( nameProp, RESTRequest.Method.POST );
        DESCRIPTOR.setOptionalProperty( descProp, RESTRequest.Method.POST );
        DESCRIPTOR.setRequiredProperty( compatibilityProp, RESTRequest.Method.POST );
        DESCRIPTOR.setRequiredProperty( collectionsProp, RESTRequest.Method.POST );
        DESCRIPTOR.setOptionalProperty( servicesProp, RESTRequest.Method.POST );

        // For PATCH every property is optional.
        DESCRIPTOR.setOptionalProperty( compatibilityProp, RESTRequest.Method.PATCH );
        DESCRIPTOR.setOptionalProperty( collectionsProp, RESTRequest.Method.PATCH );
        DESCRIPTOR.setOptionalProperty( servicesProp, RESTRequest.Method.PATCH );

        // A Deployment has only read-only properties for serviceURLs
        ObjectProperty serviceURLs = DESCRIPTOR.addObjectProperty(
            SERVICE_URLS, "URLs for activated services. Read-only property.", Property.PropertyAttribute.ReadOnly );

        // These keys match the ones getPropertyValue puts into the serviceURLs ObjectValue, and
        // hideProperty checks INTERVIEW and WEBSERVICE by the same names.
        serviceURLs.addBasicProperty( INTERVIEW,  Property.Type.STRING,
                "The start-session URL for the deployment's interview.", Property.PropertyAttribute.ReadOnly );
        serviceURLs.addBasicProperty( WEBSERVICE, Property.Type.STRING,
                "The URL for the deployment's web services.", Property.PropertyAttribute.ReadOnly );
        serviceURLs.addBasicProperty( EMBEDJS,    Property.Type.STRING,
                "The URL for the deployment's JavaScript Embeddable Model API.", Property.PropertyAttribute.ReadOnly );

        // Add the Deployment Versions resource as a sub-resource.
        // The property is required for POST (creation).
        Property versionsProp = DESCRIPTOR.addResourceProperty( "versions",
                DeploymentVersionsV12_2_6.DESCRIPTOR );
        DESCRIPTOR.setRequiredProperty( versionsProp, RESTRequest.Method.POST );

        // The logs descriptor comes from a cache keyed by API version 12.2.6 and is cast to
        // ResourceDescriptor. It is attached read-only, unlike the versions resource.
        DESCRIPTOR.addResourceProperty( "logs",
            (ResourceDescriptor)DeploymentLogsResource.DESCRIPTOR_CACHE.get( new APIVersion( "12.2.6" ) ),
                Property.PropertyAttribute.ReadOnly);
    }


    /**
     * Constructor. Constructs the deployment resource.
     * @param api    the deployments API
     */
    DeploymentV12_2_6( String uriName, Resource parent, DeploymentsAPI api, Deployment deployment )
    {
        // The deployment must be non-null: every property accessor, dispatch method and
        // sub-resource lookup dereferences it without a check.
        super( uriName, parent );
        this.deployAPI = api;
        this.deployment = deployment;
    }


    // Implement / override defaults
    @Override
    protected SingularResourceDescriptor getResourceDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected Object getPropertyValue( Property property, RESTRequest request )
    {
        // Dispatches on the property name. A name with no case here ends in a
        // RESTInternalServerException, so any property added to DESCRIPTOR that reaches this
        // method needs a matching case.
        switch( property.getName() )
        {
            case NAME:
                return deployment.getName();
            case DESCRIPTION:
                return deployment.getDescription();
            case COMPATIBILITY_MODE:
                return deployment.getCompatibilityMode().toString();
            case SERVICES:
                // EnumSet iterates in enum declaration order, so the services array follows the
                // order of DeploymentChannel constants rather than activation order.
                final EnumSet<DeploymentChannel> activeChannels = deployment.getActiveChannels();
                // The size is an upper bound: two channels can merge into one entry, so the list
                // never grows past it.
                final ArrayList<String> services = new ArrayList<>( activeChannels.size() );
                for( DeploymentChannel c : activeChannels )
                {
                    // Both service channels are reported as a single "webservice" entry. For
                    // example, active channels {INTERVIEW_SERVICE, ASSESS_SERVICES, C} yield
                    // ["webservice", C.toString()].
                    if( ( c == DeploymentChannel.INTERVIEW_SERVICE ) || ( c == DeploymentChannel.ASSESS_SERVICES ) )
                    {
                        // Ensure that "webservice" only shows up once
                        if( !services.contains( DeploymentV12_2_6.WEBSERVICE ) )
                        {
                            services.add( DeploymentV12_2_6.WEBSERVICE );
                        }
                    }
                    else
                    {
                        // Any other channel is emitted by its own toString.
                        services.add( c.toString() );
                    }
                }
                return services;
            case SERVICE_URLS:
                // The URLs are built from the incoming HTTP request and the deployment name
                // through WebUtil, so they reflect the address the client used.
                final ObjectValue urls = new ObjectValue();
                if( deployment.isInterviewActivated() )
                {
                    urls.addValue( INTERVIEW,
                        WebUtil.getInterviewUrl( request.getHttpRequest(), deployment.getName() ));
                }
                // The same either-or condition as the services merge: one web service URL is added
                // if either service channel is active.
                if( deployment.isAssessServicesActive() || deployment.isInterviewServiceActive() )    // TODO: Service -> web service
                {
                    urls.addValue( WEBSERVICE,
                        WebUtil.getWebServiceUrl( request.getHttpRequest(), deployment.getName() ) );
                }
                return urls;
            case COLLECTIONS:
                return deployment.getCollectionNames();
            default:
                throw new RESTInternalServerException( property.getName() + " isn't coded for!" );
        }
    }


    /**
     * Hides a property rather than emitting an empty or null value. The INTERVIEW and WEBSERVICE
     * conditions mirror exactly when getPropertyValue adds those URLs, and serviceURLs is dropped
     * entirely when the deployment is not activated.
     */
    @Override
    protected boolean hideProperty( Property property )
    {
        switch( property.getName() )
        {
            case DESCRIPTION:
                return deployment.getDescription() == null;
            case SERVICE_URLS:
                return !deployment.isActivated();
            case INTERVIEW:
                return !deployment.isInterviewActivated();
            case WEBSERVICE:    // TODO: service -> web service
                return !deployment.isAssessServicesActive() && !deployment.isInterviewServiceActive();
        }
        // Every other property, including name, collections and services, is always shown.
        return false;
    }


    // -----------------------
    // ----- DELETE Method -----
    // -----------------------

    @Override
    protected void dispatchDelete( RESTRequest request )
    {
        // The name is captured first so that both audit messages can be formatted before any step
        // can fail.
        final String deploymentName = deployment.getName();
        final Audit audit = new Audit(
                String.format( "Deleted deployment '%s'", deploymentName ),
                String.format( "Cannot delete deployment '%s'", deploymentName ),
                AuditObjectType.DEPLOYMENT,
                AuditOperation.DELETE );
        // The audit is attached before any checks, so it is already on the request when a later
        // step throws.
        request.setAudit( audit );

        log.debug( "REST API Delete Deployment called on '" + getCanonicalName() + "'. " +
                "Retrieving deployment service." );
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext( request );
        audit.setAuthentication( ctx );

        try
        {
            final DeploymentService service     = ServiceLocator.getInstance().getDeploymentService();
            // This local shadows the field but refers to the same object.
            final Deployment        deployment  = this.deployment;

            // Thrown inside the try, so it passes through the generic catch and is converted by
            // request.getRESTException like any other error.
            if( deployment.isDeleted() )
            {
                throw new RESTGoneException( "The deployment has already been deleted." );
            }

            // Synch subject and object
            audit.setObjectID( deployment.getIdentity() );

            // An activated deployment is deactivated first, using its activated version and the
            // caller's user name. If that call throws, deleteDeployment is never reached.
            if( deployment.isActivated() )
            {
                // Active, so deactivate it.
                service.deactivateDeployment(
                    deployment.getIdentity(),
                    deployment.getActivatedVersionId(),
                    OPAHubRESTServlet.getPermissionContext( request ).getUserRoles().getUserName(),
                    OPAHubRESTServlet.getPermissionContext( request )
                );
            }

            service.deleteDeployment( deployment.getName(), deployment.getIdentity(),
                    OPAHubRESTServlet.getPermissionContext( request ) );

            log.debug( "Deployment '" + getCanonicalName() + "' has been deleted." );

            // Success is set on the response and audit only after both service calls return.
            request.setResponseCode( RESTRequest.ResponseCode.DELETED_NO_CONTENT );
            audit.setSuccess();
        }
        catch( HubPermissionException ex )
        {
            // Only permission failures record the exception on the audit; the generic catch below
            // converts the exception without touching the audit.
            audit.setFail( ex );
            throw request.getRESTException( ex );
        }
        catch( Exception ex )
        {
            throw request.getRESTException( ex );
        }
    }

    // ------------------------
    // ----- PATCH Method -----
    // ------------------------

    @Override
    protected void dispatchPatch( RESTRequest request )
    {
        final String deploymentName = deployment.getName();
        // An Audits collection is used because updateDeployment receives it and may add entries,
        // and a READ audit is appended later for the follow-up GET.
        final Audits audits = new Audits();
        request.setAudit( audits );
        final Audit audit = audits.add( new Audit(
                String.format( "Updated deployment '%s'", deploymentName ),
                String.format( "Cannot update deployment '%s'", deploymentName ),
                AuditObjectType.DEPLOYMENT,
                AuditOperation.UPDATE ) );
        try
        {
            final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext( request );
            audit.setAuthentication( ctx );

            // Then let the API handle the details and just receive the results
            deployment = deployAPI.updateDeployment( deployment, request, audits );

            // Dispatching GET returns the updated deployment. For audits use a second top-level READ (deployment)
            audits.add( new Audit( "",
                    String.format( "Cannot read updated deployment '%s'", deploymentName ),
                    AuditObjectType.DEPLOYMENT,
                    AuditOperation.READ ) );
            // The finally block reinstates the Audits collection as the request's audit whether
            // dispatchGet succeeds or throws, so any audit set during the GET cannot displace it.
            try
            {
                dispatchGet( request );
            }
            finally
            {
                request.setAudit( audits );
            }
        }
        catch( HubPermissionException ex )
        {
            // The failure is recorded on audits.current() instead of the local UPDATE audit
            // captured above.
            audits.current().setFail( ex );
            throw request.getRESTException( ex );
        }
        catch( ProjectNotFoundException ex )
        {
            // A missing project is reported as a plain not-found response with no message.
            throw new RESTNotFoundException();
        }
        catch( Exception ex )
        {
            throw request.getRESTException( ex );
        }
    }


    // ------------------
    // ----- Helpers -----
    // ------------------

    private static <T> Set<T> setOf( Collection<T> items )
    {
        // A null collection passes through as null.
        if( items == null )
        {
            return null;
        }
        if( items instanceof Set )
        {
            // An existing Set is returned as the same instance (unchecked cast), not copied.
            return (Set<T>)items;
        }
        // Other collections are copied into a HashSet, which drops duplicates and does not keep
        // order.
        return new HashSet<>( items );
    }


    // ------------------
    // ----- Children -----
    // ------------------

    @Override
    protected Resource getSubResourceInstance( String subResourceName, RESTRequest request )
    {
        // Each known child builds its own audit, attaches it and sets the caller's authentication.
        // Success is marked right after construction because creating the child resource counts as
        // the read.
        final String deploymentName = deployment.getName();

        switch( subResourceName )
        {
            case "versions":
                final Audit audit = new Audit(
                        String.format( "Read versions of deployment '%s'", deploymentName ),
                        String.format( "Cannot read versions of deployment '%s'", deploymentName ),
                        AuditObjectType.DEPLOYMENT_VERSION,
                        AuditOperation.READ );
                request.setAudit( audit );

                final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext( request );
                audit.setAuthentication( ctx );

                // Create the versions resource for this deployment and return it to the caller.
                final DeploymentVersionsV12_2_6 deploymentVersionsResource
                        = new DeploymentVersionsV12_2_6( "versions" , this, deployment, deployAPI );
                audit.setSuccess();
                return deploymentVersionsResource;

            case "logs":
            {
                final Audit auditLogs = new Audit(
                        String.format( "Read logs of deployment '%s'", deploymentName ),
                        String.format( "Cannot read logs of deployment '%s'", deploymentName ),
                        AuditObjectType.ACTION_LOG,
                        AuditOperation.READ );
                request.setAudit( auditLogs );

                final PermissionContext ctxLogs = OPAHubRESTServlet.getPermissionContext( request );
                auditLogs.setAuthentication( ctxLogs );

                // Create the logs resource for this deployment and return it to the caller.
                final DeploymentLogsResource deploymentLogsResource
                    = new DeploymentLogsResource( "logs", this, deployment, new APIVersion( "12.2.6" ) );
                auditLogs.setSuccess();
                return deploymentLogsResource;
            }
            default:
                // Unknown child names return null.
                return     null;
        }
    }


}

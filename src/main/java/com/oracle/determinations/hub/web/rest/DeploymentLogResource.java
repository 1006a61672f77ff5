/*
 * Exposes one deployment activation record as a read-only REST resource. Its descriptor is built
 * per API version and declares the date, description, updatedBy, services and activeVersion
 * properties. getPropertyValue reads each of these from the wrapped activation. From API version
 * 12.2.17 the services list names assess web services, interview web services and chat separately.
 * Earlier versions fold both web services into a single "webservice" entry and report embedjs
 * instead of chat. The services property is hidden when the activation is not active, and the
 * resource has no sub-resources.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Arrays;

public class DeploymentLogResource extends SingularResource {

    /**
     * Used as both names of the descriptor.
     */
    static final String DEPLOYMENT_LOG = "deployment-log";
    static final String DESCRIPTION 	= "description";
    static final String DATE    		= "date";
    static final String UPDATED_BY		= "updatedBy";
    static final String SERVICES    	= "services";
    static final String ACTIVE_VERSION  = "activeVersion";

    // Deployment activation channels
    static final String INTERVIEW			= "interview";
    /**
     * Appears only in output for versions below 12.2.17; from 12.2.17 the assess and interview
     * entries replace it.
     */
    static final String WEBSERVICE			= "webservice";
    static final String WEBSERVICE_ASSESS 	= "webserviceAssess";
    static final String WEBSERVICE_INTERVIEW = "webserviceInterview";
    static final String EMBEDJS        	    = "embedjs";
    static final String MOBILE				= "mobile";
    static final String CHATSERVICE         = "chatservice";

    /**
     * Builds the descriptor for a given API version; getResourceDescriptor and the logs collection
     * descriptor both obtain it through this factory.
     */
    public static final CachedFactory<APIVersion, SingularResourceDescriptor>
            DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>() {
        @Override
        public SingularResourceDescriptor create(APIVersion apiVersion) {
            SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(DEPLOYMENT_LOG, DEPLOYMENT_LOG,
                                                        "A read-only log of deployment activations, updated automatically as activations occur.", null, null);
            DESCRIPTOR.addBasicProperty(
                    DATE,
                    Property.Type.DATETIME,
                    "The date and time at which the activation occurred.",
                    Property.PropertyAttribute.ReadOnly);

            DESCRIPTOR.addBasicProperty(
                    DESCRIPTION,
                    Property.Type.STRING,
                    "A description of the activated or deactivated deployment version.",
                    Property.PropertyAttribute.ReadOnly);

            DESCRIPTOR.addBasicProperty(
                    UPDATED_BY,
                    Property.Type.STRING,
                    "The user name of the person performing the action.",
                    Property.PropertyAttribute.ReadOnly);

            // The allowed values listed here match what getPropertyValue emits for the same
            // version, so a 12.2.17 client never sees "webservice" or "embedjs".
            if (apiVersion.isVersionOrHigher("12.2.17")) {
                DESCRIPTOR.addBasicArrayProperty(
                        SERVICES,
                        Property.Type.STRING,
                        "The services to which the deployment version has been activated.",
                        Property.PropertyAttribute.ReadOnly,
                        Arrays.asList(INTERVIEW, WEBSERVICE_ASSESS, WEBSERVICE_INTERVIEW, MOBILE, CHATSERVICE));
            } else {
                DESCRIPTOR.addBasicArrayProperty(
                        SERVICES,
                        Property.Type.STRING,
                        "The services to which the deployment version has been activated.",
                        Property.PropertyAttribute.ReadOnly,
                        Arrays.asList(INTERVIEW, WEBSERVICE, EMBEDJS, MOBILE));
            }

            // Declared as an integer, but getPropertyValue yields null for a deactivation.
            DESCRIPTOR.addBasicProperty(
                    ACTIVE_VERSION,
                    Property.Type.INTEGER,
                    "The active deployment version, or empty if there is no active deployment version.",
                    Property.PropertyAttribute.ReadOnly);
            return DESCRIPTOR;
        }
    };


    /**
     * Source of every property value; apiVersion chooses which services names are reported.
     */
    final DeploymentActivation activation;
    final APIVersion apiVersion;

    public DeploymentLogResource(String          instanceName,
                                 Resource        parent,
                                 DeploymentActivation activation,
                                 APIVersion      apiVersion) {
        super(instanceName, parent);
        this.activation = activation;
        this.apiVersion = apiVersion;
    }

    /**
     * Takes an explicit canonical name, which the "latest" lookup in the logs collection uses to
     * keep the activation id while the instance is named "latest".
     */
    public DeploymentLogResource(String          instanceName,
                                 String          canonicalName,
                                 Resource        parent,
                                 DeploymentActivation activation,
                                 APIVersion      apiVersion) {
        super(instanceName, canonicalName, parent);
        this.activation = activation;
        this.apiVersion = apiVersion;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    /**
     * Log entries have no children, so every sub-resource name resolves to null.
     */
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        return null;
    }

    protected Object getPropertyValue(Property property, RESTRequest request) {
        switch (property.getName()) {
            case DESCRIPTION:
                return activation.getDeploymentDescription();
            case DATE:
                // Reported as an ISO string in GMT rather than as a raw date object.
                return DateTimeFormatter.formatISOGMT(activation.getActionDate());
            case UPDATED_BY:
                return activation.getUserName();
            case SERVICES:
                // Capacity 5 covers the largest list: interview, assess, interview service, chat
                // and mobile for newer versions. Older versions produce at most 4 entries:
                // interview, webservice, embedjs and mobile.
                final ArrayList<String> services = new ArrayList<String>(5);
                if (activation.isActivatedInterview()) {
                    services.add(INTERVIEW);
                }
                if(apiVersion.isVersionOrHigher("12.2.17")) {
                    if (activation.isActivatedAssessServices()) {
                        services.add(WEBSERVICE_ASSESS);
                    }
                    if (activation.isActivatedInterviewService()) {
                        services.add(WEBSERVICE_INTERVIEW);
                    }
                    if (activation.isActivatedChatService()) {
                        services.add(CHATSERVICE);
                    }
                } else {
                    // Either web service flag produces one "webservice" entry, and both flags set
                    // still add it only once.
                    if (activation.isActivatedAssessServices() || activation.isActivatedInterviewService()) {
                            services.add(WEBSERVICE);
                    }
                    if (activation.isActivatedEmbedJS()) {
                            services.add(EMBEDJS);
                    }
                }
                // Mobile is appended last for both version branches, so the order is always
                // interview first, then the version-specific entries, then mobile.
                if (activation.isActivatedMobile()) {
                    services.add(MOBILE);
                }
                return services;
            case ACTIVE_VERSION:
                // Boxed so that an inactive record gives null, which the descriptor documents as
                // empty.
                return activation.isActivated() ? Integer.valueOf(activation.getDeploymentVersion()) : null;
            default:
                // Reached by any property name not handled above, which is reported as a server
                // error rather than returned as null.
                throw new RESTInternalServerException(property.getName() + " isn't coded for!");
        }
    }

    protected boolean hideProperty(Property property) {
        switch (property.getName()) {
            case SERVICES:
                // Services are hidden for a deactivation record, since no channel was activated.
                return !activation.isActivated();
            default:
                return false;
        }
    }

}

/*
 * Exposes one DeploymentActivation record as a read-only REST resource with no sub-resources. A
 * single static descriptor, shared by every instance, declares five read-only properties, and
 * getResourceDescriptor hands it out. getPropertyValue turns each declared property name into a
 * value read from the activation, and hideProperty drops the services list for records that are
 * not activations. Adding a property means declaring it in the static block and adding a case to
 * getPropertyValue.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A read only resource for a deployment change log
 */
public class DeploymentLogV12_2_6 extends SingularResource {

    /**
     * These names serve both as descriptor property names and as switch labels, so changing one
     * changes what clients see and what the switch matches.
     */
    static final String DEPLOYMENT_LOG = "deployment-log";
    static final String DESCRIPTION = "description";
    static final String DATE = "date";
    static final String UPDATED_BY = "updatedBy";
    static final String SERVICES = "services";
    static final String ACTIVE_VERSION = "activeVersion";
    /**
     * These four strings are both the allowed values of the services array and the entries
     * getPropertyValue puts into it.
     */
    final static String INTERVIEW = "interview";
    final static String WEBSERVICE = "webservice";
    final static String EMBEDJS = "embedjs";
    final static String MOBILE = "mobile";

    /**
     * The resource's type name and canonical name are the same string.
     */
    protected static final SingularResourceDescriptor DESCRIPTOR =
        new SingularResourceDescriptor(DEPLOYMENT_LOG, DEPLOYMENT_LOG,
            "A read-only log of deployment activations, updated automatically as activations occur.", null,
            null);

    static {
        DESCRIPTOR.addBasicProperty(DATE, Property.Type.DATETIME,
            "The date and time at which the activation occurred.",
            Property.PropertyAttribute.ReadOnly);

        DESCRIPTOR.addBasicProperty(DESCRIPTION, Property.Type.STRING,
            "A description of the activated or deactivated deployment version.",
            Property.PropertyAttribute.ReadOnly);

        DESCRIPTOR.addBasicProperty(UPDATED_BY, Property.Type.STRING, "The user name of the person performing the action.",
            Property.PropertyAttribute.ReadOnly);

        // The services array may only hold the four service strings listed here.
        DESCRIPTOR.addBasicArrayProperty(SERVICES, Property.Type.STRING, "The services to which the deployment version has been activated.",
            Property.PropertyAttribute.ReadOnly, Arrays.asList(INTERVIEW, WEBSERVICE, EMBEDJS, MOBILE));

        // The value is null when the activation record is not an activation.
        DESCRIPTOR.addBasicProperty(ACTIVE_VERSION, Property.Type.INTEGER,
            "The active deployment version, or empty if there is no active deployment version.",
            Property.PropertyAttribute.ReadOnly);
    }

    /**
     * This is the only data source; it is never checked for null, so a null activation throws
     * NullPointerException on the first property read.
     */
    final DeploymentActivation activation;

    public DeploymentLogV12_2_6(final String instanceName, final String canonicalName, final Resource parent,
        final DeploymentActivation activation) {
        super(instanceName, canonicalName, parent);
        this.activation = activation;
    }

    public DeploymentLogV12_2_6(final String instanceName, final Resource parent,
        final DeploymentActivation activation) {
        super(instanceName, parent);
        this.activation = activation;
    }

    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        // Returns null for every name because the log exposes no sub-resources.
        return null;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        // Switching on the name works because every case label is a compile-time String constant.
        switch (property.getName()) {

            case DESCRIPTION:
                return this.activation.getDeploymentDescription();

            case DATE:
                // The action date is returned as text from formatISOGMT rather than as a date
                // object.
                return DateTimeFormatter.formatISOGMT(this.activation.getActionDate());
                
            case UPDATED_BY:
                return this.activation.getUserName();

            case SERVICES: {
                // Capacity 4 covers every possible entry, added in a fixed order. For example, a
                // record with assess services and interview service both set, plus mobile, yields
                // ["webservice", "mobile"], because both web flags share one branch.
                ArrayList<String> services = new ArrayList<>(4);
                if (this.activation.isActivatedInterview()) {
                    services.add(INTERVIEW);
                }
                if (this.activation.isActivatedAssessServices() || this.activation.isActivatedInterviewService()) {
                    /* interview service is reported as a web service too */
                    services.add(WEBSERVICE);
                }
                if (this.activation.isActivatedEmbedJS()) {
                    services.add(EMBEDJS);
                }
                if (this.activation.isActivatedMobile()) {
                    services.add(MOBILE);
                }
                return services;
            }

            case ACTIVE_VERSION: {
                // For a deactivation this returns null instead of a version number.
                return (this.activation.isActivated() ? this.activation.getDeploymentVersion() : null);
            }

            default:
                // A property declared in the descriptor without a case here fails at read time
                // with this server error.
                throw new RESTInternalServerException(property.getName() + " isn't coded for!");
        }
    }
    
    @Override
    protected boolean hideProperty(Property property) {
        switch (property.getName()) {
            case SERVICES: {
                // Only services is ever hidden, and only for records that are not activations; all
                // other properties are always shown.
                return !this.activation.isActivated();
            }
            default:
                return false;
            }
    }
    
}

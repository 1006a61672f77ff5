/*
 * Serves a read-only REST collection of the current user's mobile assessments, and each assessment
 * as an item. Every collection or item read calls readAssessments, which logs the action and
 * fetches the full list through the JSON action, using the request's permission context. Items
 * wrap one MobileAssessment and are named by its row id. Both descriptors allow only GET, and
 * every property is a read-only string taken straight from the wrapped assessment.
 */
package com.oracle.determinations.hub.web.rest.mobile;

import com.oracle.determinations.hub.mobile.MobileAssessment;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.JsonGetMobileAssessments;
import com.oracle.determinations.web.rest.ACSLogger;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The mobile app's list of its user's open and cancelled assessments (hidden in the 12.2.12 API):
 * the assessments that the service-cloud connectors of the current mobile deployments hold for the
 * logged-in user, as the JSON action JsonGetMobileAssessments reads them. Each read is logged to
 * the servlet's ACS logger.
 */
public class MobileAssessmentsV12_2_12 extends CollectionResource {

    static final String ID = "id";
    static final String RULEBASE_NAME = "rulebaseName";
    static final String DESCRIPTION = "description";
    static final String STATUS = "status";

    /**
     * Names ID as the identifier property; each item resource is also constructed with the row id
     * as its name, so the two agree.
     */
    static final SingularResourceDescriptor ITEM_DESCRIPTOR = new SingularResourceDescriptor("MobileAssessment",
            "mobile-assessment", "An assessment of the mobile user", ID, EnumSet.of(RESTRequest.Method.GET));

    static {
        ITEM_DESCRIPTOR.addBasicProperty(ID, Property.Type.STRING, "The assessment identifier.", Property.PropertyAttribute.ReadOnly);
        ITEM_DESCRIPTOR.addBasicProperty(RULEBASE_NAME, Property.Type.STRING, "The deployment of the assessment.", Property.PropertyAttribute.ReadOnly);
        ITEM_DESCRIPTOR.addBasicProperty(DESCRIPTION, Property.Type.STRING, "The assessment description.", Property.PropertyAttribute.ReadOnly);
        ITEM_DESCRIPTOR.addBasicProperty(STATUS, Property.Type.STRING, "OPEN or CANCELLED.", Property.PropertyAttribute.ReadOnly);
    }

    public static final CollectionResourceDescriptor DESCRIPTOR = new CollectionResourceDescriptor("MobileAssessments",
            "mobile-assessments", "The mobile user's assessments", ITEM_DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET));

    public MobileAssessmentsV12_2_12(String name, Resource parent) {
        super(name, parent);
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        return null;
    }

    @Override
    protected boolean hideProperty(Property property) {
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<MobileAssessment> readAssessments(RESTRequest request) {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        ACSLogger logger = request.getAcsLogger();
        if (logger != null) {
            logger.logAction(request.getHttpRequest(), "get-assessments");
        }
        // The cast and the array access sit inside the try, so a wrong element type or an empty
        // array surfaces as the same internal server error as a failing read.
        try {
            return (List<MobileAssessment>) JsonGetMobileAssessments.getMobileAssessments(ctx)[0];
        } catch (Exception ex) {
            throw new RESTInternalServerException("Cannot read the mobile assessments", ex);
        }
    }

    @Override
    public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
        ArrayList<Resource> result = new ArrayList<>();
        for (MobileAssessment assessment : readAssessments(request)) {
            result.add(new MobileAssessment12_2_12(this, assessment));
        }
        return result;
    }

    @Override
    public Resource getSubResourceInstance(String identifier, RESTRequest request) {
        // Scans the freshly read list for the first assessment whose row id equals the identifier.
        // The match is exact and case-sensitive, and no match gives null.
        for (MobileAssessment assessment : readAssessments(request)) {
            if (identifier.equals(assessment.getRowId())) {
                return new MobileAssessment12_2_12(this, assessment);
            }
        }
        return null;
    }

    /** One assessment of the list. */
    static final class MobileAssessment12_2_12 extends SingularResource {
        private final MobileAssessment assessment;

        MobileAssessment12_2_12(Resource parent, MobileAssessment assessment) {
            // The row id becomes the resource name, the same value getPropertyValue reports for
            // ID.
            super(assessment.getRowId(), parent);
            this.assessment = assessment;
        }

        @Override
        protected SingularResourceDescriptor getResourceDescriptor() {
            return ITEM_DESCRIPTOR;
        }

        @Override
        protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
            return null;
        }

        @Override
        protected Object getPropertyValue(Property property, RESTRequest request) {
            // Switching on the name works because the cases are the same constants used to declare
            // the properties; any other name reaching here is a property added to ITEM_DESCRIPTOR
            // without a case.
            switch (property.getName()) {
                case ID:
                    return assessment.getRowId();
                case RULEBASE_NAME:
                    return assessment.getRulebaseName();
                case DESCRIPTION:
                    return assessment.getDescription();
                case STATUS:
                    // The status enum is reported by its constant name, for example OPEN. An
                    // assessment with no status reports null rather than failing.
                    return assessment.getStatus() == null ? null : assessment.getStatus().name();
                default:
                    throw new RESTInternalServerException(property.getName() + " isn't coded for!");
            }
        }

        @Override
        protected boolean hideProperty(Property property) {
            return false;
        }
    }
}

/*
 * Serves a read-only resource that returns a sample request and response for the assessor. A GET
 * looks up the policy model through the batch service. It then writes a root object whose
 * "request" value comes from a case provider made without a JSON reader. Its "response" value
 * holds example cases from the case writer and a summary produced by
 * PolicyModelAssessor1227.writeJsonSummary from a made-up session. The nested descriptor declares
 * GET as the only method and describes the fields of both payloads.
 */
package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.server.rest.batch.CaseProvider;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.BasicArrayProperty;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * A resource that provides the ability to view example data for the policy model assess functionality
 */
public class PolicyModelAssessorExample1227 extends SingularResource {

    public static final String RESOURCE_NAME = "example";
    /**
     * The descriptor is built once when the class loads and is shared by every instance through
     * getResourceDescriptor.
     */
    public static final PolicyModelAssessorExampleResourceDescriptor DESCRIPTOR = new PolicyModelAssessorExampleResourceDescriptor();

    /**
     * Batch service associated with the parent
     */
    private final BatchService batchService;

    /**
     * Rulebase to be processed
     */
    private final RuntimeActiveDeployment rulebaseInfo;

    /**
     * Create a new PolicyModelAssessorExample1227 instance
     *
     * @param parentResource the parent resource
     */
    public PolicyModelAssessorExample1227(Resource parentResource, BatchService batchService, RuntimeActiveDeployment rulebaseInfo) {
        super(RESOURCE_NAME, parentResource);
        this.batchService = batchService;
        this.rulebaseInfo = rulebaseInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        //This resource does not have readable properties
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hideProperty(Property property) {
        // No property is hidden, unlike the parent assessor, which shows only its "example"
        // property.
        return false;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        // The resource has no children, so every deeper path segment gets null.
        return null;
    }

    /**
     * Handle a GET request to this resource
     *
     * @param request the REST request
     */
    @Override
    protected void dispatchGet(RESTRequest request) {

        try {

            JSONWriter jsonWriter = request.getJSONWriter();

            //This is a 12.x API.  Get the correct version of the rulebase
            final InterviewRulebase interviewRulebase = batchService.getPolicyModelManager().getPolicyModel(rulebaseInfo.getIdentifier(), rulebaseInfo.getName());
            // The lookup happens before anything is written, so a missing model fails before a
            // partial JSON object reaches the response.
            if (interviewRulebase == null)
                throw new RESTNotFoundException("A policy model by that name cannot be found");

            final Rulebase rulebase = interviewRulebase.getRulebase();

            BatchSession session = new BatchSession();
            // Starting the clock a second early keeps the duration above zero, so the summary
            // shows a real rate instead of 0. For example, if writing takes 20 ms, the duration is
            // 1.02 s and one case read gives 0.98 cases per second.
            session.setStartTimeMillis(System.currentTimeMillis() - 1000); //Fake the start time to be a second before

            jsonWriter.object();

            // Whatever provider.writeExample writes becomes the value of this key, so it has to
            // write exactly one JSON value.
            jsonWriter.key("request");
            // Passing null as the reader is fine here because the provider is used only to write
            // an example, not to read input.
            CaseProvider provider = batchService.getProviderFactory().getInstance(rulebase, null);

            //Write the config example details
            provider.writeExample(jsonWriter);

            // The response object matches the shape that the POST handler writes: a "cases" array,
            // then the summary, all wrapped in one object.
            jsonWriter.key("response");
            jsonWriter.object();
            jsonWriter.key("cases").array();

            //Write the example cases from the case writer
            batchService.getCaseWriter().writeExample(jsonWriter, rulebase);

            jsonWriter.endArray();

            // These counts make the summary report one case read and one processed, which is what
            // the rate above is based on.
            session.incrementCasesRead();
            session.incrementCasesProcessed();
            session.setFinishTimeMillis(System.currentTimeMillis());

            PolicyModelAssessor1227.writeJsonSummary(jsonWriter, session);

            // The response must be closed before the links are written, so that the links land on
            // the root object and not inside "response".
            jsonWriter.endObject(); //Close response

            writeJsonLinks(request);
            jsonWriter.endObject(); //Close root

        } catch (Exception ex) {
            // Any failure, including the not-found exception thrown above, is turned into a REST
            // exception by the request and rethrown.
            throw request.getRESTException(ex);
        }
    }

    public static final class PolicyModelAssessorExampleResourceDescriptor extends SingularResourceDescriptor {

        //Resource description
        private static final String RESOURCE_DESC = "Example request and response payloads";

        //GET summary and description
        private static final String GET_SUMMARY = "Retrieve example request and response assessor payloads";
        private static final String GET_DESCRIPTION = "This operation will provide examples of the request and response payloads for requests made to the assessor resource for the specified policy model";

        //The response summary map for request method to summary string
        private static final Map<RESTRequest.Method, String> METHOD_SUMMARY;

        //The response description map for request method to description string
        private static final Map<RESTRequest.Method, String> METHOD_DESCRIPTION;

        //Static initialiser
        static {
            METHOD_SUMMARY = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
            METHOD_DESCRIPTION = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);

            METHOD_SUMMARY.put(RESTRequest.Method.GET, GET_SUMMARY);

            METHOD_DESCRIPTION.put(RESTRequest.Method.GET, GET_DESCRIPTION);
        }

        /**
         * Create a new PolicyModelAssessorExampleResourceDescriptor instance
         */
        public PolicyModelAssessorExampleResourceDescriptor() {
            // The constructor allows only GET, so this resource accepts no POST. The resource name
            // is reused as the name, the path and the element label passed to the superclass.
            super(RESOURCE_NAME,
                  RESOURCE_NAME, RESOURCE_DESC,
                  METHOD_SUMMARY, METHOD_DESCRIPTION,
                  RESOURCE_NAME,
                  EnumSet.of(RESTRequest.Method.GET),
                  ResponseUtils.DEFAULT_RESPONSE_MAP);

            ObjectProperty requestProperty = addObjectProperty("request", "Example request payload");
            requestProperty.addSubProperty(new BasicArrayProperty("outcomes", Property.Type.STRING, "List of outcomes to be assessed for each case submitted."));
            // The same cases property object is added to the response below, so both payloads
            // describe their case lists with one shared definition.
            ObjectArrayProperty caseProperty = requestProperty.addObjectArrayProperty("cases", "List of cases submitted for assessment", "case", "An individual case submitted for assessment");

            ObjectProperty responseProperty = addObjectProperty("response", "Example response payload");
            responseProperty.addSubProperty(caseProperty);

            ObjectProperty summaryProperty = responseProperty.addObjectProperty("summary", "Summary of the work performed by the assessor");
            summaryProperty.addSubProperty(new BasicProperty("casesRead", Property.Type.NUMBER, "The total number of cases submitted in the request payload"));
            summaryProperty.addSubProperty(new BasicProperty("casesProcessed", Property.Type.NUMBER, "The number of submitted cases successfully processed"));
            summaryProperty.addSubProperty(new BasicProperty("casesIgnored", Property.Type.NUMBER, "The number of submitted cases ignored due to errors"));
            summaryProperty.addSubProperty(new BasicProperty("processorDurationSec", Property.Type.NUMBER, "The request processing duration in seconds"));
            summaryProperty.addSubProperty(new BasicProperty("processorCasesPerSec", Property.Type.NUMBER, "The average number of cases assessed per second"));
        }
    }
}

package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.AssessEngine;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.server.batch.BatchConfig;
import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.batch.event.BatchAssessErrorEvent;
import com.oracle.determinations.server.instrumentation.BatchContextCasePreparedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionCompletedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionFinalisedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionInitialisedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionTerminatedEvent;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.server.rest.batch.CaseProvider;
import com.oracle.determinations.server.rest.batch.CaseWriter;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.io.SizeLimitedInputStreamReader;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A resource that provides the ability to run a case assessment against one or more outcomes
 */
public class PolicyModelAssessor1227 extends SingularResource {
    /**
     * Handles POST of a batch of cases. It answers with one result per case plus a timing summary.
     */
    private static final Logger LOGGER = LogManager.getLogger(PolicyModelAssessor1227.class);

    public static final String RESOURCE_NAME = "assessor";
    public static final PolicyModelAssessorResourceDescriptor DESCRIPTOR = new PolicyModelAssessorResourceDescriptor();

    /**
     * Batch service associated with the parent
     */
    private final BatchService batchService;

    /**
     * Rulebase to be processed
     */
    private final RuntimeActiveDeployment rulebaseInfo;

    /**
     * Create a new PolicyModelAssessor1227 instance
     *
     * @param parentResource the parent resource
     */
    public PolicyModelAssessor1227(Resource parentResource, BatchService batchService, RuntimeActiveDeployment rulebaseInfo) {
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
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        // "example" is the only sub-resource. Any other name gives null.
        switch (subResourceName) {
            case PolicyModelAssessorExample1227.RESOURCE_NAME:
                return new PolicyModelAssessorExample1227(this, batchService, rulebaseInfo);
            default:
                return null;
        }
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
        // Only the example property is shown. All others are hidden.
        switch (property.getName()) {
            case PolicyModelAssessorExample1227.RESOURCE_NAME:
                return false;
            default:
                return true;
        }
    }

    /**
     * Handle a POST request
     *
     * @param request the REST request
     */
    @Override
    protected void dispatchPost(RESTRequest request) {

        LOGGER.debug("Handling POST request for batch policy model assessment");

        BatchSession session = new BatchSession();
        // The start time is taken before the policy model lookup, so the reported duration covers
        // reading, assessing and writing.
        session.setStartTimeMillis(System.currentTimeMillis());

        try {

            //This is a 12.x API. Get the correct version of the interview rulebase.
            final InterviewRulebase interviewRulebase = batchService.getPolicyModelManager().getPolicyModel(rulebaseInfo.getIdentifier(), rulebaseInfo.getName());

            //Get the context and pre-populate key elements
            final BatchContext batchContext = createBatchContext(interviewRulebase, batchService.getServletContext());
            // This event is logged before the inner try. The finalised event in the finally block
            // therefore follows only sessions that were initialised.
            InstrumentationUtils.log(batchContext, new BatchContextSessionInitialisedEvent(batchContext, session, request));
            try {

                //Create the processing queue for cases read from the input
                Queue<BatchCase> cases = new LinkedList<BatchCase>();

                //Create a reader to handle JSON input
                JSONWalker reader = new JSONWalker(new SizeLimitedInputStreamReader(request.getHttpRequest().getInputStream(), "UTF-8", batchContext.getMaximumBatchSizeMb()));

                //Create an appropriate provider based on the payload
                CaseProvider caseProvider = batchService.getProviderFactory().getInstance(interviewRulebase.getRulebase(), reader);

                //Store the batch configuration and config, and read cases to be processed
                BatchConfig batchConfig = null;
                AssessConfig assessConfig = null;
                // Declared here so both the read loop and the write loop can reuse it.
                BatchCase batchCase = null;
                // All input is read into memory before any case is assessed or any output written.
                // A failure while reading the config or any case can therefore still become a
                // clean 400 response. It carries the exception message and a terminated event.
                try {

                    //Read the entire configuration first
                    batchConfig = caseProvider.getBatchConfig();
                    // One AssessConfig, taken from the batch config, is shared by every case.
                    assessConfig = batchConfig.getAssessConfig();

                    //Next read the cases and add to the queue
                    while ((batchCase = caseProvider.read()) != null) {
                        session.incrementCasesRead();
                        InstrumentationUtils.log(batchContext, new BatchContextCasePreparedEvent(batchContext, session, batchCase, request));
                        cases.add(batchCase);
                    }
                } catch (Exception ex) {
                    //Unable to read the input
                    InstrumentationUtils.log(batchContext, new BatchContextSessionTerminatedEvent(batchContext, session, request));
                    throw new RESTBadRequestException(ex.getMessage());
                }

                //Get the locale from the context
                final String locale = batchContext.getLocale();



                //Create a case writer
                CaseWriter caseWriter = batchService.getCaseWriter();

                //Write response to a list to hold processed cases
                JSONWriter jsonWriter = request.getJSONWriter();
                // The response body starts only after the whole input has been read.
                jsonWriter.object();
                jsonWriter.key("cases").array();

                // poll empties the queue as cases are written, so each case is written exactly
                // once, in input order.
                while ((batchCase = cases.poll()) != null) {
                    //Process assess request for case only if no errors were generated initially, e.g. duplicate case identifier
                    if (!batchCase.hasErrorEvents()) {
                        try {
                            //Assess and store the result
                            AssessResult outputData = AssessEngine.assess(interviewRulebase, locale, assessConfig, batchCase.getInputData());
                            batchCase.setOutputData(outputData);
                            // Rule error and warning events are attached to the case, but it still
                            // counts as processed.
                            batchCase.addAssessErrorRuleEvents(outputData.getErrorEvents());
                            batchCase.addAssessWarningRuleEvents(outputData.getWarningEvents());
                            session.incrementCasesProcessed();
                        }
                        catch (Exception ex) {
                            //Catch unhandled errors raised during assess processing and store
                            batchCase.addErrorEvent(new BatchAssessErrorEvent("global", batchCase.getId(), ex.getMessage()));
                        }
                    }
                    // Every case is written, whether it was assessed or not.
                    caseWriter.writeCase(jsonWriter, batchCase);
                }

                jsonWriter.endArray();

                //Configure the timing and summary
                session.setFinishTimeMillis(System.currentTimeMillis());
                // The finish time must be set before this call, because the duration is read
                // inside it.
                writeJsonSummary(jsonWriter, session);

                //Write links and complete object
                writeJsonLinks(request);
                jsonWriter.endObject();

                //Run post-session instrumentation
                InstrumentationUtils.log(batchContext, new BatchContextSessionCompletedEvent(batchContext, session, request));
            } finally {
                // Always logged, whether the session completed or was terminated.
                InstrumentationUtils.log(batchContext, new BatchContextSessionFinalisedEvent(batchContext, session, request));
            }
        } catch (IOException ex) {
            // Covers IOException from the lookup or the request input stream. Other runtime
            // exceptions pass through unchanged.
            throw request.getRESTException(ex);
        }
    }

    /**
     * Write JSON summary information at the end of a batch processing run. Records the statistics for cases read,
     * processed and ignored, as well as timing including cases processed per second.
     *
     * @param jsonWriter the writer to which the summary will be written
     * @param session the session forming a summary of the batch run
     */
    public static void writeJsonSummary(JSONWriter jsonWriter, BatchSession session) {

        //Grab total cases read, calculate processor duration in seconds and cases per second
        int casesRead = session.getCasesRead();
        // Example: 1234 ms gives 1.234 s, which is written as round(123.4)/100 = 1.23.
        double processorDurationSec = (double) session.getDurationMillis() / 1000.;
        // Example: 10 cases over 1.234 s gives 8.10. A zero duration gives 0.
        double processorCasesPerSec = processorDurationSec > 0 ? ((double) casesRead) / processorDurationSec : 0.;

        //Write summary and round out duration and cases per second to two decimal places
        jsonWriter.key("summary").object();
        jsonWriter.key("casesRead").value(casesRead);
        jsonWriter.key("casesProcessed").value(session.getCasesProcessed());
        jsonWriter.key("casesIgnored").value(session.getCasesIgnored());
        jsonWriter.key("processorDurationSec").value(Math.round(processorDurationSec * 100.) / 100.);
        jsonWriter.key("processorCasesPerSec").value(Math.round(processorCasesPerSec * 100.) / 100.);
        jsonWriter.endObject();
    }
    private BatchContext createBatchContext(InterviewRulebase interviewRulebase, DSServletContext dsServletContext) {
        // A null policy model gives a null locale rather than an exception here. "12.2.7" is the
        // API version passed to the context.
        return new BatchContext(interviewRulebase, interviewRulebase != null ? interviewRulebase.getDefaultLocale() : null, dsServletContext, "12.2.7");
    }

    private final static class PolicyModelAssessorResourceDescriptor extends SingularResourceDescriptor {

        //Resource description
        private static final String RESOURCE_DESC = "Provides the ability to assess outcomes for one or more cases against the parent policy model";

        //GET summary and description
        private static final String GET_SUMMARY = "Retrieve the policy model assessor";
        private static final String GET_DESCRIPTION = "This operation will provide details of the assessor resource for the specified policy model";

        //POST summary and description
        private static final String POST_SUMMARY = "Submit case data to the policy model assessor";
        private static final String POST_DESCRIPTION = "This operation will assess the outcomes for a collection of cases submitted against the specified policy model";

        //The response summary map for request method to summary string
        private static final Map<RESTRequest.Method, String> METHOD_SUMMARY;

        //The response description map for request method to description string
        private static final Map<RESTRequest.Method, String> METHOD_DESCRIPTION;

        //Static initialiser
        static {
            METHOD_SUMMARY = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
            METHOD_DESCRIPTION = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);

            METHOD_SUMMARY.put(RESTRequest.Method.GET, GET_SUMMARY);
            METHOD_SUMMARY.put(RESTRequest.Method.POST, POST_SUMMARY);

            METHOD_DESCRIPTION.put(RESTRequest.Method.GET, GET_DESCRIPTION);
            METHOD_DESCRIPTION.put(RESTRequest.Method.POST, POST_DESCRIPTION);
        }

        /**
         * Create a new PolicyModelAssessorResourceDescriptor resource descriptor for the 12.2.7 specification
         */
        public PolicyModelAssessorResourceDescriptor() {
            // Allows GET and POST, and lists the example resource as a property.
            super(RESOURCE_NAME,
                  RESOURCE_NAME, RESOURCE_DESC,
                  METHOD_SUMMARY, METHOD_DESCRIPTION,
                  RESOURCE_NAME,
                  EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST),
                  ResponseUtils.DEFAULT_RESPONSE_MAP);

            //Add the resources
            addResourceProperty(PolicyModelAssessorExample1227.RESOURCE_NAME, PolicyModelAssessorExample1227.DESCRIPTOR);

        }
    }
}

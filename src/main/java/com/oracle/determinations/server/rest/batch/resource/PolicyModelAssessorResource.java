/*
 * Serves the "assessor" REST resource of a single policy model, where a POST body of batch cases
 * is assessed against the deployed model and the results come back as one streamed JSON object.
 * dispatchPost loads the interview rulebase and builds a BatchContext. It then reads the batch
 * configuration and every case from a size-limited JSON reader into a queue, and hands the queue,
 * the writers, the locale, the AssessConfig and this resource to BatchExecutorService. processCase
 * is the public per-case step that takes the same rulebase, locale and AssessConfig.
 * Instrumentation events mark session start, each prepared case, termination on bad input,
 * completion and finalisation.
 */
package com.oracle.determinations.server.rest.batch.resource;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.AssessEngine;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.server.batch.BatchConfig;
import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.batch.event.BatchAssessErrorEvent;
import com.oracle.determinations.server.exceptions.ThinkException;
import com.oracle.determinations.server.features.APIVersion;
import com.oracle.determinations.server.instrumentation.BatchContextCasePreparedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionCompletedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionFinalisedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionInitialisedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionTerminatedEvent;
import com.oracle.determinations.server.metrics.DeterminationsMetricsCollector;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.server.rest.batch.BatchExecutorService;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.server.rest.batch.CaseProvider;
import com.oracle.determinations.server.rest.batch.CaseWriter;
import com.oracle.determinations.util.collections.CachedFactory;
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

public class PolicyModelAssessorResource extends SingularResource {

    private static final Logger LOGGER = LogManager.getLogger(PolicyModelAssessorResource.class);

    /**
     * Path segment of this resource, also passed as the descriptor's name and identifier.
     */
    public static final String RESOURCE_NAME = "assessor";

    /**
     * Request-independent collaborators supplied by the parent resource and passed on unchanged to
     * the "example" child resource.
     */
    private final BatchService batchService;
    private final RuntimeActiveDeployment rulebaseInfo;
    private final APIVersion apiVersion;

    /**
     * create builds the descriptor for one API version; getResourceDescriptor and the parent's
     * property registration obtain it through get with the version as key.
     */
    public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>() {
        @Override
        public SingularResourceDescriptor create(APIVersion api) {
            return new PolicyModelAssessorResourceDescriptor(api);
        }
    };

    public PolicyModelAssessorResource(Resource parentResource, BatchService batchService, RuntimeActiveDeployment rulebaseInfo, APIVersion apiVersion) {
        super(RESOURCE_NAME, parentResource);
        this.batchService = batchService;
        this.rulebaseInfo = rulebaseInfo;
        this.apiVersion = apiVersion;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    /**
     * Only the "example" name yields a child resource, built with this resource's own service,
     * deployment info and API version; any other name returns null.
     */
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        switch (subResourceName) {
            case "example":
                return new PolicyModelAssessorExampleResource(this, this.batchService, this.rulebaseInfo, this.apiVersion);
        }

        return null;
    }

    protected Object getPropertyValue(Property property, RESTRequest request) {
        return null;
    }

    /**
     * Every property except "example" is hidden, so the descriptor's "example" entry is the only
     * one exposed.
     */
    protected boolean hideProperty(Property property) {
        switch (property.getName()) {
            case "example":
                return false;
        }

        return true;
    }

    /**
     * Cases that already carry error events are left untouched and are not marked processed.
     * Exceptions are caught and recorded on the case as a "global" BatchAssessErrorEvent, so one
     * failing case never escapes this method.
     */
    public void processCase(BatchCase batchCase, InterviewRulebase interviewRulebase, String locale, AssessConfig assessConfig) {
        if (!batchCase.hasErrorEvents()) {
            try {
                // Assessment uses the shared rulebase, locale and AssessConfig built once per
                // request in dispatchPost.
                final AssessResult outputData = AssessEngine.assess(interviewRulebase, locale, assessConfig, batchCase.getInputData());

                batchCase.setOutputData(outputData);
                // Rule-level errors and warnings from the assessment are copied onto the case,
                // while only exceptions count as a failure of the case itself.
                batchCase.addAssessErrorRuleEvents(outputData.getErrorEvents());
                batchCase.addAssessWarningRuleEvents(outputData.getWarningEvents());

                // Whilst we may have batch or assess errors at this point we still
                // consider this case as processed.
                batchCase.markProcessed();
            } catch (ThinkException ex) {
                // For a ThinkException the reported text is the message of its cause, not of the
                // exception itself; neither catch branch marks the case processed.
                batchCase.addErrorEvent(new BatchAssessErrorEvent("global", batchCase.getId(), ex.getCause().getMessage()));
            } catch (Exception ex) {
                batchCase.addErrorEvent(new BatchAssessErrorEvent("global", batchCase.getId(), ex.getMessage()));
            }
        }
    }

    protected void dispatchPost(RESTRequest request) {
        LOGGER.debug("Handling POST request for batch policy model assessment");

        // The session carries the start and finish times and the read, processed and ignored
        // counters later written by writeJsonSummary and observed by the metrics context.
        final BatchSession session = new BatchSession();
        session.setStartTimeMillis(System.currentTimeMillis());

        try {
            // Get rulebase contents
            final InterviewRulebase interviewRulebase = this.batchService.getPolicyModelManager().getPolicyModel(rulebaseInfo.getIdentifier(), rulebaseInfo.getName());

            // Create batch context
            final BatchContext batchContext = this.createBatchContext(interviewRulebase, this.batchService.getServletContext());

            // Instrument
            InstrumentationUtils.log(batchContext, new BatchContextSessionInitialisedEvent(batchContext, session, request));

            // Start a metrics context to collect data for this request
            DeterminationsMetricsCollector.Context metricsContext = DeterminationsMetricsCollector.getInstance().startContext().setOperation("batch");
            // The finally below runs even when a bad request is thrown, so the metrics observation
            // and the finalised event happen for every request that got this far.
            try {
                Queue<BatchCase> queue = new LinkedList<>();

                // Get batch configuration from JSON
                JSONWalker jsonWalker = new JSONWalker(new SizeLimitedInputStreamReader(request.getHttpRequest().getInputStream(), "UTF-8", batchContext.getMaximumBatchSizeMb()));
                // The provider is chosen for this rulebase and parses both the batch configuration
                // and the cases from the same walker.
                CaseProvider provider = this.batchService.getProviderFactory().getInstance(interviewRulebase.getRulebase(), jsonWalker);

                BatchConfig batchConfig = null;
                AssessConfig assessConfig = null;
                BatchCase batchCase = null;
                // Any failure while reading configuration or cases logs a terminated event and
                // becomes a bad-request error; nothing has been written to the response yet.
                try {
                    batchConfig = provider.getBatchConfig();

                    // Decision Report Node limit from configuration
                    final int decisionReportNodeLimit = batchContext.getDSServletContext().getConfigProvider().getRuntimeConfiguration().getDetServerDecisionNodeLimit();
                    // The server-wide node limit is set on the batch config before
                    // buildAssessConfig, so the built AssessConfig is made after it.
                    batchConfig.setDecisionReportNodeLimit(decisionReportNodeLimit);

                    assessConfig = batchConfig.buildAssessConfig();

                    // Get all the cases from the JSON input
                    while ((batchCase = provider.read()) != null) {
                        session.incrementCasesRead();
                        // Instrument
                        InstrumentationUtils.log(batchContext, new BatchContextCasePreparedEvent(batchContext, session, batchCase, request));
                        queue.add(batchCase);
                    }
                } catch (Exception ex) {
                    // Instrument
                    InstrumentationUtils.log(batchContext, new BatchContextSessionTerminatedEvent(batchContext, session, request));
                    throw new RESTBadRequestException(ex.getMessage());
                }

                String locale = batchContext.getLocale();

                CaseWriter caseWriter = this.batchService.getCaseWriter();

                JSONWriter jsonWriter = request.getJSONWriter();
                // Response shape: an object holding the "cases" array filled by the executor, then
                // "summary", then the links from writeJsonLinks.
                jsonWriter.object();

                jsonWriter.key("cases").array();
                // The executor writes case results into the already opened "cases" array; the
                // array is closed here only after it returns.
                BatchExecutorService.getInstance().executeBatch(session, caseWriter, jsonWriter, queue, this, interviewRulebase, locale, assessConfig);
                jsonWriter.endArray();

                // The finish time is set after execution so the summary duration covers every
                // case's assessment and output.
                session.setFinishTimeMillis(System.currentTimeMillis());

                this.writeJsonSummary(jsonWriter, session);

                // Write out links to any other resource(s)
                this.writeJsonLinks(request);

                jsonWriter.endObject();

                // Instrument
                InstrumentationUtils.log(batchContext, new BatchContextSessionCompletedEvent(batchContext, session, request));
            } finally {
                // Observe outside the session finished timing
                metricsContext.observe(session);
                // Instrument
                InstrumentationUtils.log(batchContext, new BatchContextSessionFinalisedEvent(batchContext, session, request));
            }
        } catch (IOException ex) {
            // I/O failures from loading the model, reading the body or writing the response are
            // converted through the request into a REST exception.
            throw request.getRESTException(ex);
        }
    }

    /**
     * Throughput is cases read divided by seconds elapsed, with zero when the duration is zero to
     * avoid dividing by it. Both figures are rounded to two decimals by scaling by 100 and
     * rounding. Example: 250 cases in 1234 ms gives 1.23 seconds and 250 / 1.234 = 202.59 cases
     * per second.
     */
    public static void writeJsonSummary(JSONWriter jsonWriter, BatchSession session) {
        final int casesRead = session.getCasesRead();
        final double duration = session.getDurationMillis() / 1000d;
        final double speed = duration > 0 ? casesRead / duration : 0d;

        jsonWriter.key("summary").object();
        jsonWriter.key("casesRead").value(casesRead);
        jsonWriter.key("casesProcessed").value(session.getCasesProcessed());
        jsonWriter.key("casesIgnored").value(session.getCasesIgnored());
        jsonWriter.key("processorDurationSec").value(Math.round(duration * 100d) / 100d);
        jsonWriter.key("processorCasesPerSec").value(Math.round(speed * 100d) / 100d);
        jsonWriter.endObject();
    }

    private BatchContext createBatchContext(InterviewRulebase interviewRulebase, DSServletContext servletContext) {
        // A null rulebase gives a null default locale rather than failing here.
        return new BatchContext(interviewRulebase, interviewRulebase != null ? interviewRulebase.getDefaultLocale() : null, servletContext, this.apiVersion.getName());
    }

    /**
     * Describes the assessor for API documentation, supporting GET and POST and exposing the
     * "example" property.
     */
    private static final class PolicyModelAssessorResourceDescriptor extends SingularResourceDescriptor {
        // ASSESSOR
        private static final String RESOURCE_DESC = "Provides the ability to assess outcomes for one or more cases against the parent policy model";
        // ASSESSOR>GET
        private static final String GET_SUMMARY = "Retrieve the policy model assessor";
        private static final String GET_DESCRIPTION = "This operation will provide details of the assessor resource for the specified policy model";
        // ASSESSOR>POST
        private static final String POST_SUMMARY = "Submit case data to the policy model assessor";
        private static final String POST_DESCRIPTION = "This operation will assess the outcomes for a collection of cases submitted against the specified policy model";

        private static final Map<RESTRequest.Method, String> METHOD_SUMMARY = new EnumMap<>(RESTRequest.Method.class);
        private static final Map<RESTRequest.Method, String> METHOD_DESCRIPTION = new EnumMap<>(RESTRequest.Method.class);

        static {
            // The maps are filled as locals and then copied into the static fields in one step.
            Map<RESTRequest.Method, String> methodSummary = new EnumMap<>(RESTRequest.Method.class);
            Map<RESTRequest.Method, String> methodDescription = new EnumMap<>(RESTRequest.Method.class);
            
            // ASSESSOR>GET
            methodSummary.put(RESTRequest.Method.GET, GET_SUMMARY);
            methodDescription.put(RESTRequest.Method.GET, GET_DESCRIPTION);

            // ASSESSOR>POST
            methodSummary.put(RESTRequest.Method.POST, POST_SUMMARY);
            methodDescription.put(RESTRequest.Method.POST, POST_DESCRIPTION);

            METHOD_SUMMARY.putAll(methodSummary);
            METHOD_DESCRIPTION.putAll(methodDescription);
        }

        /**
         * The "example" property is registered with the example resource's descriptor for the same
         * API version.
         */
        public PolicyModelAssessorResourceDescriptor(APIVersion version) {
            // ASSESSOR
            super(RESOURCE_NAME, RESOURCE_NAME, RESOURCE_DESC, METHOD_SUMMARY, METHOD_DESCRIPTION, PolicyModelAssessorResource.RESOURCE_NAME, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST), ResponseUtils.DEFAULT_RESPONSE_MAP);

            // ASSESSOR>PROPERTIES
            this.addResourceProperty("example", PolicyModelAssessorExampleResource.DESCRIPTOR_CACHE.get(version));
        }
    }
}

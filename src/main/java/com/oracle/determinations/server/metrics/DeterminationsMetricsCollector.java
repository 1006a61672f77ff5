/*
 * Counts determinations activity in four Prometheus counters, each labelled by operation and held
 * by one lazily created shared collector. A caller takes a Context from startContext, names the
 * operation with setOperation, then reports either single case outcomes or a whole BatchSession.
 * Every report path ends in observeCasesRead, which adds the cases read and one call under the
 * context's operation label. The counters are handed to MetricsCollector through
 * getPrometheusCollectors.
 */
package com.oracle.determinations.server.metrics;

import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;

public class DeterminationsMetricsCollector extends MetricsCollector
{
    private static final String CALL_COUNT_NAME = "intelligent_advisor_activity_determinations_call_count";
    private static final String CASE_READ_COUNT_NAME = "intelligent_advisor_activity_determinations_case_read_count";
    private static final String CASE_SUCCESS_COUNT_NAME = "intelligent_advisor_activity_determinations_case_success_count";
    private static final String CASE_FAILURE_COUNT_NAME = "intelligent_advisor_activity_determinations_case_failure_count";

    private static final String CALL_COUNT_HELP = "Cumulative count of all determinations calls made.";
    private static final String CASE_READ_COUNT_HELP = "Cumulative count of all individual determinations cases read.";
    private static final String CASE_SUCCESS_COUNT_HELP = "Cumulative count of all individual determinations cases read that were processed successfully.";
    private static final String CASE_FAILURE_COUNT_HELP = "Cumulative count of all individual determinations cases read that were not processed successfully.";
    
    private static final String OPERATION = "operation";
   
    private static DeterminationsMetricsCollector INSTANCE = null;
    
    private final Counter callCount = 
        Counter.build(CALL_COUNT_NAME, CALL_COUNT_HELP).
            labelNames(OPERATION).
                create();
    
    private final Counter caseReadCount = 
        Counter.build(CASE_READ_COUNT_NAME, CASE_READ_COUNT_HELP).
            labelNames(OPERATION).
                create();
    
    private final Counter caseSuccessCount = 
        Counter.build(CASE_SUCCESS_COUNT_NAME, CASE_SUCCESS_COUNT_HELP).
            labelNames(OPERATION).
                create();
    
    private final Counter caseFailureCount = 
        Counter.build(CASE_FAILURE_COUNT_NAME, CASE_FAILURE_COUNT_HELP).
            labelNames(OPERATION).
                create();
    
    /**
     * Carries the operation label for a run of observations; it holds no counts itself and
     * forwards each report to the collector that created it.
     */
    public static class Context extends MetricsCollector.Context {
        private final DeterminationsMetricsCollector collector;
        private String operation = "";
        
        protected Context(DeterminationsMetricsCollector collector)
        {
            this.collector = collector;
        }
        
        /**
         * Returns this so the label can be set inline, as in
         * startContext().setOperation(op).observeCaseSuccess().
         */
        public Context setOperation(String operation)
        {
            this.operation = operation;
            return this;
        }
        
        public void observeCaseFailure()
        {
            // Each single failure counts as one case read and also as one call, so three failures
            // add 3 to failures, 3 to reads and 3 to calls.
            collector.observeCaseFailure(this, 1);
        }
        
        public void observeCaseSuccess()
        {
            collector.observeCaseSuccess(this, 1);
        }
        
        /**
         * This delegates to the collector's observe(Context, BatchSession), which takes reads from
         * getCasesRead and adds one call.
         */
        public void observe(BatchSession batchSession)
        {
            collector.observe(this, batchSession);
        }
    }
    
    /**
     * Synchronized so that threads racing on the first call share one instance rather than each
     * building its own counters.
     */
    public static synchronized DeterminationsMetricsCollector getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new DeterminationsMetricsCollector();
        
        return INSTANCE;
    }
    
    protected DeterminationsMetricsCollector()
    {
    }
    
    public DeterminationsMetricsCollector.Context startContext()
    {
        return new DeterminationsMetricsCollector.Context(this);
    }
    
    protected Collector[] getPrometheusCollectors()
    {
        // Names the four counters for MetricsCollector; a counter left out here would still count
        // but would not be handed over.
        return new Collector[] { callCount, caseReadCount, caseSuccessCount, caseFailureCount };
    }

    private void observeCasesRead(Context context, long casesRead)
    {
        // Record the number of cases read ...
        caseReadCount.labels(context.operation).inc(casesRead);
        
        // And increment the counter for the number of calls made.
        callCount.labels(context.operation).inc();
    }
    
    /**
     * Adds the successes and then counts them again as cases read, so every success is also one
     * read and one call.
     */
    protected void observeCaseSuccess(Context context, long casesProcessed)
    {
        caseSuccessCount.labels(context.operation).inc(casesProcessed);
        
        observeCasesRead(context, casesProcessed);
    }
    
    protected void observeCaseFailure(Context context, long casesIgnored)
    {
        caseFailureCount.labels(context.operation).inc(casesIgnored);
        
        observeCasesRead(context, casesIgnored);
    }
    
    /**
     * Success and failure come from the batch's own totals and reads from getCasesRead, so the
     * three need not agree; a batch with 8 processed, 2 ignored and 10 read adds 8, 2 and 10 and a
     * single call.
     */
    public void observe(Context context, BatchSession batchSession)
    {
        // Record the number of cases processed successfully and not processed successfully respectively ...
        caseSuccessCount.labels(context.operation).inc(batchSession.getCasesProcessed());
        caseFailureCount.labels(context.operation).inc(batchSession.getCasesIgnored());
        
        observeCasesRead(context, batchSession.getCasesRead());
    }
}

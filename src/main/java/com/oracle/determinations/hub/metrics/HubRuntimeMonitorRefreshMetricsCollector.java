/*
 * Counts runtime monitor refresh executions and sums their durations in four unlabelled counters
 * behind a lazily created shared instance. A caller takes a Context from startContext and reports
 * its outcome through observeSuccess or observeFailure; each outcome increments its own counter,
 * then the attempt counter, then adds the context's duration to the sum. Unlike the event
 * collector there is no label, so all refreshes share one series per counter.
 */
package com.oracle.determinations.hub.metrics;

import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;

public class HubRuntimeMonitorRefreshMetricsCollector extends MetricsCollector
{
    private static final String ATTEMPT_NAME = "intelligent_advisor_activity_runtime_monitor_refresh_attempt_count";
    private static final String SUCCESS_NAME = "intelligent_advisor_activity_runtime_monitor_refresh_success_count";
    private static final String FAILURE_NAME = "intelligent_advisor_activity_runtime_monitor_refresh_failure_count";
    private static final String DURATION_NAME = "intelligent_advisor_activity_runtime_monitor_refresh_duration_seconds";

    private static final String ATTEMPT_HELP = "Cumulative count of all attempted runtime monitor refresh executions.";
    private static final String SUCCESS_HELP = "Cumulative count of all successful runtime monitor refresh executions.";
    private static final String FAILURE_HELP = "Cumulative count of all failed runtime monitor refresh executions.";
    private static final String DURATION_HELP = "Cumulative processing duration of all attempted runtime monitor refresh executions.";
    
    private static HubRuntimeMonitorRefreshMetricsCollector INSTANCE = null;

    /**
     * Built without labelNames, so these counters are incremented directly rather than through
     * labels().
     */
    private final Counter attemptCount = Counter.build( ATTEMPT_NAME, ATTEMPT_HELP ).create();
    private final Counter successCount = Counter.build( SUCCESS_NAME, SUCCESS_HELP ).create();
    private final Counter failureCount = Counter.build( FAILURE_NAME, FAILURE_HELP ).create();
    private final Counter durationSum = Counter.build( DURATION_NAME, DURATION_HELP ).create();

    public static synchronized HubRuntimeMonitorRefreshMetricsCollector getInstance()
    {
        if( INSTANCE == null )
        {
            INSTANCE = new HubRuntimeMonitorRefreshMetricsCollector();
        }

        return INSTANCE;
    }

    public static class Context extends MetricsCollector.Context
    {
        private final HubRuntimeMonitorRefreshMetricsCollector collector;

        /**
         * Private constructor, so contexts are only made by startContext and always report to this
         * collector.
         */
        private Context( HubRuntimeMonitorRefreshMetricsCollector collector )
        {
            this.collector = collector;
        }

        public void observeSuccess()
        {
            collector.observeSuccess( this );
        }

        public void observeFailure()
        {
            collector.observeFailure( this );
        }
    }

    protected HubRuntimeMonitorRefreshMetricsCollector()
    {}

    public Context startContext()
    {
        return new Context( this );
    }

    @Override
    protected Collector[] getPrometheusCollectors()
    {
        return new Collector[] {attemptCount, successCount, failureCount, durationSum};
    }
    
    private void observeAttempt( Context context )
    {
        attemptCount.inc();
        // Duration is summed, not bucketed; after refreshes reporting 1.0 and 3.0 seconds the sum
        // is 4.0 and attempts is 2, giving a 2.0 second average.
        durationSum.inc( context.getCurrentDurationInSeconds() );
    }

    private void observeSuccess( Context context )
    {
        successCount.inc();
        
        observeAttempt( context );
    }

    /**
     * Failure path mirrors success: the outcome counter first, then the shared attempt and
     * duration update.
     */
    private void observeFailure( Context context )
    {
        failureCount.inc();
        
        observeAttempt( context );
    }
}

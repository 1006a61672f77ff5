/*
 * Counts executions of named runtime monitor events and sums their durations, with every series
 * labelled by the event name. A caller gets a Context from startContext, optionally names it with
 * setEventName, then reports the outcome once through observeSuccess or observeFailure. Either
 * outcome bumps its own counter and then the shared attempt counter and duration sum, so for each
 * name attempts equal successes plus failures as long as each context reports once.
 */
package com.oracle.determinations.hub.metrics;

import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;

public class HubRuntimeMonitorEventMetricsCollector extends MetricsCollector
{
    private static final String ATTEMPT_NAME = "intelligent_advisor_activity_runtime_monitor_event_attempt_count";
    private static final String SUCCESS_NAME = "intelligent_advisor_activity_runtime_monitor_event_success_count";
    private static final String FAILURE_NAME = "intelligent_advisor_activity_runtime_monitor_event_failure_count";
    private static final String DURATION_NAME = "intelligent_advisor_activity_runtime_monitor_event_duration_seconds";

    private static final String ATTEMPT_HELP = "Cumulative count of all attempted runtime monitor event executions.";
    private static final String SUCCESS_HELP = "Cumulative count of all successful runtime monitor event executions.";
    private static final String FAILURE_HELP = "Cumulative count of all failed runtime monitor event executions.";
    private static final String DURATION_HELP = "Cumulative processing duration of all attempted runtime monitor event executions.";
    
    private static final String EVENT_NAME = "event_name";

    private static HubRuntimeMonitorEventMetricsCollector INSTANCE = null;

    private final Counter attemptCount = Counter.build( ATTEMPT_NAME, ATTEMPT_HELP ).labelNames( EVENT_NAME ).create();
    private final Counter successCount = Counter.build( SUCCESS_NAME, SUCCESS_HELP ).labelNames( EVENT_NAME ).create();
    private final Counter failureCount = Counter.build( FAILURE_NAME, FAILURE_HELP ).labelNames( EVENT_NAME ).create();
    /**
     * Duration is kept as a plain counter of summed seconds rather than a histogram, so the
     * average duration for an event is this sum divided by its attempt count.
     */
    private final Counter durationSum = Counter.build( DURATION_NAME, DURATION_HELP ).labelNames( EVENT_NAME ).create();

    public static synchronized HubRuntimeMonitorEventMetricsCollector getInstance()
    {
        if( INSTANCE == null )
        {
            INSTANCE = new HubRuntimeMonitorEventMetricsCollector();
        }

        return INSTANCE;
    }

    public static class Context extends MetricsCollector.Context
    {
        private final HubRuntimeMonitorEventMetricsCollector collector;

        /**
         * Label value used for all four counters; it stays at its initial value unless
         * setEventName is called before the outcome is reported.
         */
        private String eventName = "";

        private Context( HubRuntimeMonitorEventMetricsCollector collector )
        {
            this.collector = collector;
        }
        
        /**
         * Returns this context so naming can be chained onto startContext().
         */
        public Context setEventName(String eventName)
        {
            this.eventName = eventName;
            
            return this;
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

    protected HubRuntimeMonitorEventMetricsCollector()
    {}

    @Override
    protected Collector[] getPrometheusCollectors()
    {
        return new Collector[] {attemptCount, successCount, failureCount, durationSum};
    }

    public Context startContext()
    {
        return new Context( this );
    }
    
    private void observeAttempt( Context context )
    {
        attemptCount.labels( context.eventName ).inc();
        // Adds whatever getCurrentDurationInSeconds returns at the moment of reporting, so a value
        // of 2.5 adds 2.5 to that event's running total.
        durationSum.labels( context.eventName ).inc( context.getCurrentDurationInSeconds() );
    }
    
    private void observeSuccess( Context context )
    {
        successCount.labels( context.eventName ).inc();
        
        observeAttempt( context );
    }
    
    private void observeFailure( Context context )
    {
        failureCount.labels( context.eventName ).inc();

        observeAttempt( context );
    }
}

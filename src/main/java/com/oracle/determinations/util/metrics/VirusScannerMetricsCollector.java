package com.oracle.determinations.util.metrics;

import com.oracle.determinations.antivirus.ScanResponse;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Prometheus compatible metrics collector for virus scan activity.
 * It is a singleton.
 * All of the collected data is cumulative.
 */
public class VirusScannerMetricsCollector extends MetricsCollector
{
    /**
     * Unlabelled series. Every scan connection attempt feeds the same four metrics.
     */
    private static final String SUCCESS_NAME = "intelligent_advisor_activity_virus_scanner_connection_success_count";
    private static final String FAILURE_NAME = "intelligent_advisor_activity_virus_scanner_connection_failure_count";
    private static final String ATTEMPT_NAME = "intelligent_advisor_activity_virus_scanner_connection_attempt_count";
    private static final String DURATION_NAME = "intelligent_advisor_activity_virus_scanner_connection_duration_seconds";
    private static final String SUCCESS_HELP = "Cumulative count of successful virus_scanner connection attempts.";
    private static final String FAILURE_HELP = "Cumulative count of failed virus_scanner connection attempts.";
    private static final String ATTEMPT_HELP = "Cumulative count of all virus_scanner connection attempts.";
    private static final String DURATION_HELP = "Cumulative processing time for all virus_scanner connection attempts.";

    /**
     * Created on the first call to getInstance and returned by every later call.
     */
    private static VirusScannerMetricsCollector INSTANCE = null;

    /**
     * Gets the singleton instance of this class.
     * @return The single instance of this class.
     */
    public static final synchronized VirusScannerMetricsCollector getInstance()
    {
        if(INSTANCE == null)
        {   INSTANCE = new VirusScannerMetricsCollector();}
        return INSTANCE;
    }

    private final Counter successCount = Counter.build(SUCCESS_NAME,SUCCESS_HELP).create();
    private final Counter failureCount = Counter.build(FAILURE_NAME,FAILURE_HELP).create();
    private final Counter attemptCount = Counter.build(ATTEMPT_NAME,ATTEMPT_HELP).create();
    /**
     * No buckets are given, so the histogram uses the library's default buckets.
     */
    private final Histogram attemptDuration = Histogram.build(DURATION_NAME,DURATION_HELP).create();

    /**
     * An individual instance of this class is maintained per virus scanner connection attempt.
     * It measures the duration of the attempt from its instantiation,
     * and provides methods for recording the outcome of the attempt.
     */
    public static final class Context extends MetricsCollector.Context
    {
        private final VirusScannerMetricsCollector collector;

        /**
         * Timing starts here, when startContext creates the context.
         */
        protected Context(VirusScannerMetricsCollector collector)
        {   super();
            this.collector = collector;
        }

         /** Observe a failed attempt for this context.
          * This increments the count of failures, the count of attempts, and records the duration of the attempt.
          */
        public void observeFailure()
        {   collector.observeFailure(this);}

       /** Observe successful run, i.e. good connection.
         * This increments the count of successes, the count of attempts, and records the duration of the attempt.
         */
        public void observeSuccess()
        {   collector.observeSuccess(this);}

        /**
         * A null response, or one whose code is Error, counts as a failure. Anything else counts
         * as a success.
         */
        public void observeResponse(ScanResponse response)
        {   collector.observeResponse(this,response);}
    }

    /**
     * Constructs an initialized instance of this class
     */
    protected VirusScannerMetricsCollector()
    {   super();
    }

    /**
     * Starts a context for a virus scanner connection attempt.
     * @return The newly started context.
     */
    public VirusScannerMetricsCollector.Context startContext()
    {   return new VirusScannerMetricsCollector.Context(this);}

    /**
     * Furnishes the prometheus collectors/values
     * @return An array of Prometheus collectors
     */
    @Override
    protected Collector[] getPrometheusCollectors()
    {   return new Collector[] {successCount,failureCount,attemptCount,attemptDuration};}

    /**
     * Observes an attempt that completed.
     * @param  context The context for the attempt
     * Increments the number of attempts and records its duration.
     */
    private void observeAttempt(VirusScannerMetricsCollector.Context context)
    {
        // Success and failure each call this exactly once, so attempts always equal successes plus
        // failures.
        attemptCount.inc();
        // The duration runs from context creation to the moment the outcome is recorded.
        attemptDuration.observe(context.getCurrentDurationInSeconds());
    }

    /**
     * Observe a successful reply to a connection attempt.
     * @param context Context used to time this connection attempt.
     */
    public void observeSuccess(VirusScannerMetricsCollector.Context context)
    {
        // Only the success count is incremented here; observeAttempt records the attempt and its
        // duration.
        successCount.inc();
        observeAttempt(context);
    }

    /**
     * Observe a failed reply to a connection attempt.
     * @param context Context used to time this connection attempt.
     */
    public void observeFailure(VirusScannerMetricsCollector.Context context)
    {
        // Only the failure count is incremented here; observeAttempt records the attempt and its
        // duration.
        failureCount.inc();
        observeAttempt(context);
    }

    /**
     * Observes a virus scan response.
     * @param context The context for the response
     * @param response The scan response
     */
    public void observeResponse(VirusScannerMetricsCollector.Context context, ScanResponse response)
    {
        // Null is checked first so getCode is never called on a missing response.
        if(response == null || response.getCode() == ScanResponse.ResponseCode.Error)
        {   observeFailure(context);}
        else
        {   observeSuccess(context);}
    }
}

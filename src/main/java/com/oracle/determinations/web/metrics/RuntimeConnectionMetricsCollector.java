/*
 * Records Prometheus metrics for runtime connection attempts, each labelled by operation: success
 * and failure counters, an attempt counter and a duration histogram. A caller fills a Context with
 * the operation, then reports the outcome through observeSuccess, observeFailure or
 * observeResponseCode. Each outcome also increments the attempt count and records the context's
 * duration, so attempts always equal successes plus failures for every operation. A single shared
 * instance is created lazily by getInstance.
 */
package com.oracle.determinations.web.metrics;

import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public class RuntimeConnectionMetricsCollector extends MetricsCollector {

	// metric names
	private static final String SUCCESS_NAME = "intelligent_advisor_activity_runtime_connection_success_count";
	private static final String FAILURE_NAME = "intelligent_advisor_activity_runtime_connection_failure_count";
	private static final String ATTEMPT_NAME = "intelligent_advisor_activity_runtime_connection_attempt_count";
	private static final String DURATION_NAME = "intelligent_advisor_activity_runtime_connection_duration_seconds";

	// metric help
	private static final String SUCCESS_HELP = "Cumulative count of successful runtime connection attempts.";
	private static final String FAILURE_HELP = "Cumulative count of failed runtime connection attempts.";
	private static final String ATTEMPT_HELP = "Cumulative count of all runtime connection attempts.";
	private static final String DURATION_HELP = "Cumulative processing time for all runtime connection attempts.";

	// label names
	private static final String OPERATION = "operation";

	// shared label name lists
	private static final String[] STANDARD_LABELS = new String[]{OPERATION};

	/**
	 * Created on the first getInstance call. The synchronized accessor keeps two threads from each
	 * building their own instance.
	 */
	private static RuntimeConnectionMetricsCollector INSTANCE = null;

	public static synchronized RuntimeConnectionMetricsCollector getInstance() {
		if (INSTANCE == null)
			INSTANCE = new RuntimeConnectionMetricsCollector();
		return INSTANCE;
	}

	public static final class Context extends MetricsCollector.Context {
		/**
		 * Defaults to the empty string, so an outcome reported without setting an operation is
		 * recorded under an empty label value.
		 */
		private String operation = "";
		public Context setOperation(String operation) {
			this.operation = operation;
			return this;
		}
	}

	/**
	 * create() builds each metric without adding it to any registry; they are exposed only through
	 * getPrometheusCollectors.
	 */
	private final Counter successCount = Counter.build(SUCCESS_NAME, SUCCESS_HELP).labelNames(STANDARD_LABELS).create();
	private final Counter failureCount = Counter.build(FAILURE_NAME, FAILURE_HELP).labelNames(STANDARD_LABELS).create();
	private final Counter attemptCount = Counter.build(ATTEMPT_NAME, ATTEMPT_HELP).labelNames(STANDARD_LABELS).create();
	private final Histogram attemptDuration = Histogram.build(DURATION_NAME, DURATION_HELP).labelNames(STANDARD_LABELS).create();

	protected RuntimeConnectionMetricsCollector() { }

	@Override
	protected Collector[] getPrometheusCollectors() {
		return new Collector[] {successCount, failureCount, attemptCount, attemptDuration};
	}

	private void observeAttempt(Context context) {
		attemptCount.labels(context.operation).inc();
		// The duration is whatever the context reports at the moment the outcome is observed, so
		// it covers the time up to this report.
		attemptDuration.labels(context.operation).observe(context.getCurrentDurationInSeconds());
	}

	public void observeSuccess(Context context) {
		successCount.labels(context.operation).inc();
		observeAttempt(context);
	}

	public void observeFailure(Context context) {
		failureCount.labels(context.operation).inc();
		observeAttempt(context);
	}

	public void observeResponseCode(Context context, int httpResponseCode) {
		// Codes below 400 count as success. For example, 302 is recorded as a success and 404 as a
		// failure.
		if (httpResponseCode < 400)
			observeSuccess(context);
		else
			observeFailure(context);
	}

}

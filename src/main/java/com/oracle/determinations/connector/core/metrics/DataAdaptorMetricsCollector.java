/*
 * Records data adaptor connection outcomes as Prometheus metrics labelled by adaptor type and
 * operation. Callers get the shared collector from getInstance, open a Context with startContext,
 * set its labels, and finish with one of the observe methods. Each observe call counts a success
 * or a failure, also counts an attempt, and records into a histogram the elapsed time the context
 * reports. getPrometheusCollectors hands the four metrics to the base class.
 */
package com.oracle.determinations.connector.core.metrics;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public class DataAdaptorMetricsCollector extends MetricsCollector {
	
	private static final String SUCCESS_NAME = "intelligent_advisor_activity_data_adaptor_connection_success_count";
	private static final String FAILURE_NAME = "intelligent_advisor_activity_data_adaptor_connection_failure_count";
	private static final String ATTEMPT_NAME = "intelligent_advisor_activity_data_adaptor_connection_attempt_count";
	private static final String DURATION_NAME = "intelligent_advisor_activity_data_adaptor_connection_duration_seconds";
	
	private static final String SUCCESS_HELP = "Cumulative count of successful data adaptor connection attempts.";
	private static final String FAILURE_HELP = "Cumulative count of failed data adaptor connection attempts.";
	private static final String ATTEMPT_HELP = "Cumulative count of all data adaptor connection attempts.";
	private static final String DURATION_HELP = "Cumulative processing time for all data adaptor connection attempts.";
	
	private static final String TYPE = "type";
	private static final String OPERATION = "operation";
	private static final String[] STANDARD_LABELS = new String[]{ TYPE, OPERATION };
	
	/**
	 * Created lazily on the first getInstance call. The synchronized method keeps concurrent first
	 * calls from making two collectors.
	 */
	private static DataAdaptorMetricsCollector INSTANCE = null;

	public static synchronized DataAdaptorMetricsCollector getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DataAdaptorMetricsCollector();
		}
		return INSTANCE;
	}
	
	/**
	 * Holds the label values for one connection attempt and passes itself back to its collector
	 * when an outcome is observed.
	 */
	public static class Context extends MetricsCollector.Context {
		
		private final DataAdaptorMetricsCollector collector;

		/**
		 * Labels default to empty strings, so a context whose setters were never called still
		 * records under the "" label values.
		 */
		private String type = "";
		private String operation = "";
		
		protected Context(DataAdaptorMetricsCollector collector) {
			this.collector = collector;
		}
		
		public Context setType(final String type) {
			this.type = type;
			return this;
		}
		
		public Context setOperation(final String operation) {
			this.operation = operation;
			return this;
		}
		
		/**
		 * Each observe call counts one more attempt, so calling twice on one context counts the
		 * attempt twice.
		 */
		public void observeFailure() {
			collector.observeFailure(this);
		}
		public void observeSuccess() {
			collector.observeSuccess(this);
		}
		public void observeResult(TransactionResult result) {
			collector.observeResult(this, result);
		}
		
	}
	
	/**
	 * All four metrics use the same two labels, in type then operation order, matching the
	 * labels(...) calls below.
	 */
	private final Counter successCount = Counter.build(SUCCESS_NAME, SUCCESS_HELP)
			.labelNames(STANDARD_LABELS)
			.create();
	
	private final Counter failureCount = Counter.build(FAILURE_NAME, FAILURE_HELP)
			.labelNames(STANDARD_LABELS)
			.create();
	
	private final Counter attemptCount = Counter.build(ATTEMPT_NAME, ATTEMPT_HELP)
			.labelNames(STANDARD_LABELS)
			.create();

	private final Histogram attemptDuration = Histogram.build(DURATION_NAME, DURATION_HELP)
			.labelNames(STANDARD_LABELS)
			.create();

	protected DataAdaptorMetricsCollector() {
		super();
	}
	
	public DataAdaptorMetricsCollector.Context startContext() {
		return new Context(this);
	}

	@Override
	protected Collector[] getPrometheusCollectors() {
		return new Collector[] {
				successCount,
				failureCount,
				attemptCount,
				attemptDuration
		};
	}

	/**
	 * Shared by success and failure, so the attempt count equals the success count plus the
	 * failure count for each label pair.
	 */
	private void observeAttempt(final Context context) {
		attemptCount.labels(context.type, context.operation).inc();
		// The duration is read when the outcome is observed, so it covers the time from the start
		// the base context tracks up to this call.
		attemptDuration.labels(context.type, context.operation).observe(context.getCurrentDurationInSeconds());
	}
	protected void observeFailure(final Context context) {
		failureCount.labels(context.type, context.operation).inc();
		observeAttempt(context);
	}

	protected void observeSuccess(final Context context) {
		successCount.labels(context.type, context.operation).inc();
		observeAttempt(context);
	}

	/**
	 * A transaction result is mapped to success or failure by isSuccess alone.
	 */
	protected void observeResult(final Context context, TransactionResult result) {
		if (result.isSuccess()) {
			observeSuccess(context);
		} else {
			observeFailure(context);
		}
	}
}

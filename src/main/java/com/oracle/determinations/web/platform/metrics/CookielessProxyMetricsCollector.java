/*
 * Records the outcome of each cookieless proxy connection attempt as Prometheus metrics labelled
 * by action. Callers get the shared collector from getInstance, take a Context from startContext,
 * optionally set its action, and then report observeSuccess or observeFailure. Each report bumps
 * the matching counter and also records one attempt and its duration. The four metrics are exposed
 * to the base class through getPrometheusCollectors.
 */
package com.oracle.determinations.web.platform.metrics;

import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Class that provides for the collection of data about the performance
 * and throughput of the cookieless proxy.
 */
public class CookielessProxyMetricsCollector extends MetricsCollector {

  private static final String SUCCESS_NAME = "intelligent_advisor_activity_cookieless_proxy_connection_success_count";
  private static final String FAILURE_NAME = "intelligent_advisor_activity_cookieless_proxy_connection_failure_count";
  private static final String ATTEMPT_NAME = "intelligent_advisor_activity_cookieless_proxy_connection_attempt_count";
  private static final String DURATION_NAME = "intelligent_advisor_activity_cookieless_proxy_connection_duration_seconds";
  private static final String SUCCESS_HELP = "Cumulative count of successful cookieless proxy connection attempts.";
  private static final String FAILURE_HELP = "Cumulative count of failed cookieless proxy connection attempts.";
  private static final String ATTEMPT_HELP = "Cumulative count of all cookieless proxy connection attempts.";
  private static final String DURATION_HELP = "Cumulative processing time for all cookieless proxy connection attempts.";

  private static final String ACTION = "action";
  /**
   * All four metrics share this single label, so every labels(...) call below must pass exactly
   * one value: the context's action.
   */
  private static final String[] STANDARD_LABELS = { ACTION };
  /**
   * Created lazily on the first getInstance call, which is synchronized so that concurrent first
   * calls still build only one instance.
   */
  private static CookielessProxyMetricsCollector INSTANCE = null;

  public static synchronized CookielessProxyMetricsCollector getInstance() {
    if ( INSTANCE == null ) {
      INSTANCE = new CookielessProxyMetricsCollector();
    }
    return INSTANCE;
  }

  /**
   * A class to describe the activity whose performance we are collecting data about.
   * This class is used to specify which action the Context should be attached to.
   */
  public static class Context extends MetricsCollector.Context {
    private final CookielessProxyMetricsCollector collector;
    /**
     * Defaults to an empty string, so a context reported without setAction is counted under an
     * empty action value rather than passing null to labels(...).
     */
    private String action = "";

    protected Context(CookielessProxyMetricsCollector collector) {
      this.collector = collector;
    }

    /**
     * Returns the same context so calls can be chained, e.g.
     * startContext().setAction("connect").observeSuccess().
     */
    public Context setAction(String action) {
      this.action = action;
      return this;
    }

    public void observeSuccess() {
      collector.observeSuccess(this);
    }

    public void observeFailure() {
      collector.observeFailure(this);
    }
  }

  private final Counter successCount;
  private final Counter failureCount;
  private final Counter attemptCount;
  private final Histogram attemptDuration;

  protected CookielessProxyMetricsCollector() {
    this.successCount = Counter.build()
        .name(SUCCESS_NAME)
        .help(SUCCESS_HELP)
        .labelNames(STANDARD_LABELS)
        .create();

    this.failureCount = Counter.build()
        .name(FAILURE_NAME)
        .help(FAILURE_HELP)
        .labelNames(STANDARD_LABELS)
        .create();

    this.attemptCount = Counter.build()
        .name(ATTEMPT_NAME)
        .help(ATTEMPT_HELP)
        .labelNames(STANDARD_LABELS)
        .create();

    // No buckets are given, so the library's default histogram buckets apply.
    this.attemptDuration = Histogram.build()
        .name(DURATION_NAME)
        .help(DURATION_HELP)
        .labelNames(STANDARD_LABELS)
        .create();
  }

  public Context startContext() {
    return new Context(this);
  }

  protected Collector[] getPrometheusCollectors() {
    // The metrics are built with create() rather than register(), so they are only exported
    // through this array.
    return new Collector[] { this.successCount, this.failureCount, this.attemptCount, this.attemptDuration };
  }

  /**
   * Every success or failure passes through here, so per action the attempt count equals successes
   * plus failures. For example, 3 successes and 1 failure for "connect" give an attempt count of 4
   * and 4 duration samples.
   */
  private void observeAttempt(Context context) {
    this.attemptCount.labels(context.action).inc();
    // The duration is read at observation time, so it covers the span from the context's start to
    // the success or failure report.
    this.attemptDuration.labels(context.action).observe(context.getCurrentDurationInSeconds());
  }

  protected void observeSuccess(Context context) {
    this.successCount.labels(context.action).inc();
    observeAttempt(context);
  }

  protected void observeFailure(Context context) {
    this.failureCount.labels(context.action).inc();
    observeAttempt(context);
  }
}

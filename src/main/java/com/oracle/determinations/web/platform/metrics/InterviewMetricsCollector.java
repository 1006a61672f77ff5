package com.oracle.determinations.web.platform.metrics;

import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;

/**
 * Class that provides for the collection of data about the
 * interview actions received.
 */
public class InterviewMetricsCollector extends MetricsCollector {

  private static final String ACTION_NAME = "intelligent_advisor_activity_interview_action_count";
  private static final String ACTION_HELP = "Cumulative count of all interview actions received.";

  private static final String ACTION = "action";
  private static InterviewMetricsCollector INSTANCE = null;

  public static final synchronized InterviewMetricsCollector getInstance() {
    if ( INSTANCE == null ) {
      INSTANCE = new InterviewMetricsCollector();
    }
    return INSTANCE;
  }

  /**
   * A class to describe the activity whose performance we are collecting data about.
   * This class is used to specify which action the Context should be attached to.
   */
  public static class Context extends MetricsCollector.Context {
    private final InterviewMetricsCollector collector;
    private String action = "";

    protected Context(InterviewMetricsCollector collector) {
      this.collector = collector;
    }

    public Context setAction(String action) {
      this.action = action;
      return this;
    }

    public void observeAction() {
      this.collector.observeAction(this);
    }
  }

  private final Counter actionCounter;

  protected InterviewMetricsCollector() {
    this.actionCounter = Counter.build()
        .name(ACTION_NAME)
        .help(ACTION_HELP)
        .labelNames(ACTION)
        .create();
  }

  public Context startContext() {
    return new Context(this);
  }

  protected Collector[] getPrometheusCollectors() {
    return new Collector[] { this.actionCounter };
  }

  protected void observeAction(Context context) {
    this.actionCounter.labels(context.action).inc();
  }

}

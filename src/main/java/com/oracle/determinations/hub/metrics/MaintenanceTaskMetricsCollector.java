/*
 * Records Prometheus metrics for maintenance task runs, with every series labelled by task name. A
 * caller gets the shared collector from getInstance, opens a Context with startContext, names it
 * with setTaskName and ends it with observeSuccess or observeFailure. Each outcome bumps its own
 * counter, then the shared attempt step adds one attempt and the context's elapsed seconds.
 * Attempts therefore equal successes plus failures for each label, and the duration sum divided by
 * attempts gives a mean run time.
 */
package com.oracle.determinations.hub.metrics;

import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;

public class MaintenanceTaskMetricsCollector extends MetricsCollector
{
  private static final String ATTEMPT_NAME = "intelligent_advisor_activity_maintenance_task_attempt_count",
                              SUCCESS_NAME = "intelligent_advisor_activity_maintenance_task_success_count",
                              FAILURE_NAME = "intelligent_advisor_activity_maintenance_task_failure_count",
                              DURATION_NAME = "intelligent_advisor_activity_maintenance_task_duration_seconds",
                              ATTEMPT_HELP = "Cumulative count of all attempted maintenance task executions.",
                              SUCCESS_HELP = "Cumulative count of all successful maintenance task executions.",
                              FAILURE_HELP = "Cumulative count of all failed maintenance task executions.",
                              DURATION_HELP = "Cumulative processing duration of all attempted maintenance executions.",
                              TASK_NAME = "task_name";

  /**
   * Created lazily on first call; the synchronized getter keeps concurrent first calls from
   * building two collectors.
   */
  private static MaintenanceTaskMetricsCollector INSTANCE = null;

  public static synchronized MaintenanceTaskMetricsCollector getInstance()
  {
    if (INSTANCE == null)
    {
      INSTANCE = new MaintenanceTaskMetricsCollector();
    }
    return INSTANCE;
  }

  public static class Context extends MetricsCollector.Context
  {
    private final MaintenanceTaskMetricsCollector collector;
    /**
     * Defaults to an empty string so a context that is never named still records under a valid,
     * empty task_name label.
     */
    private String taskName = "";

    private Context(MaintenanceTaskMetricsCollector collector)
    {
      this.collector = collector;
    }

    /**
     * Returns this so naming can be chained straight off startContext().
     */
    public Context setTaskName(String taskName)
    {
      this.taskName = taskName;
      return this;
    }

    public void observeSuccess()
    {
      collector.observeSuccess(this);
    }

    public void observeFailure()
    {
      collector.observeFailure(this);
    }
  }

  private final Counter attemptCount = Counter.build(ATTEMPT_NAME, ATTEMPT_HELP).labelNames(TASK_NAME).create();
  private final Counter successCount = Counter.build(SUCCESS_NAME, SUCCESS_HELP).labelNames(TASK_NAME).create();
  private final Counter failureCount = Counter.build(FAILURE_NAME, FAILURE_HELP).labelNames(TASK_NAME).create();
  /**
   * A Counter rather than a gauge, so the total seconds only grows and can be divided by
   * attemptCount to get an average.
   */
  private final Counter durationSum  = Counter.build(DURATION_NAME, DURATION_HELP).labelNames(TASK_NAME).create();

  protected MaintenanceTaskMetricsCollector()
  {
  }

  @Override
  protected Collector[] getPrometheusCollectors()
  {
    // Every counter this collector updates is listed here so the base class can expose all four.
    return new Collector[]{attemptCount, successCount, failureCount, durationSum};
  }

  public MaintenanceTaskMetricsCollector.Context startContext()
  {
    return new MaintenanceTaskMetricsCollector.Context(this);
  }

  /**
   * Shared by both outcomes, so one success and one failure for task "x" leave the attempt count
   * for "x" at 2.
   */
  private void observeAttempt(Context context)
  {
    attemptCount.labels(context.taskName).inc();
    // The duration is read when the outcome is observed, so it covers the time from context start
    // up to this call.
    durationSum.labels(context.taskName).inc(context.getCurrentDurationInSeconds());
  }

  private void observeSuccess(Context context)
  {
    successCount.labels(context.taskName).inc();
    observeAttempt(context);
  }

  private void observeFailure(Context context)
  {
    failureCount.labels(context.taskName).inc();
    observeAttempt(context);
  }
}

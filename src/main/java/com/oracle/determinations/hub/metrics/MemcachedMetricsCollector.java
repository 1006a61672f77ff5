/*
 * Records Prometheus metrics for Memcached operations, labelled by operation name. A Context from
 * startContext carries the label and start time, and an outcome is recorded either directly
 * through observeSuccess or observeFailure, or later through observeOperationFuture. That path
 * hands the future to a background job that waits for its Boolean result and records it, so the
 * caller is never blocked. Each outcome bumps its own counter and then adds one attempt plus a
 * duration sample to a histogram, so attempts equal successes plus failures per operation.
 */
package com.oracle.determinations.hub.metrics;

import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import net.spy.memcached.internal.OperationFuture;

public class MemcachedMetricsCollector extends MetricsCollector
{
  private static final String SUCCESS_NAME = "intelligent_advisor_activity_memcached_connection_success_count",
                              FAILURE_NAME = "intelligent_advisor_activity_memcached_connection_failure_count",
                              ATTEMPT_NAME = "intelligent_advisor_activity_memcached_connection_attempt_count",
                              DURATION_NAME = "intelligent_advisor_activity_memcached_connection_duration_seconds",
                              SUCCESS_HELP = "Cumulative count of successful Memcached connection attempts.",
                              FAILURE_HELP = "Cumulative count of failed Memcached connection attempts.",
                              ATTEMPT_HELP = "Cumulative count of all Memcached connection attempts.",
                              DURATION_HELP = "Cumulative processing duration of all Memcached connection attempts.",
                              OPERATION = "operation";

  /**
   * One label array shared by all four metrics, so each series is keyed by the same operation
   * value.
   */
  private static final String[] LABELS = {OPERATION};

  private static MemcachedMetricsCollector INSTANCE = null;
  /**
   * Lazily creates one shared collector; synchronized so concurrent first calls cannot create two.
   */
  public static final synchronized MemcachedMetricsCollector getInstance()
  {
    if (INSTANCE == null)
    {
      INSTANCE = new MemcachedMetricsCollector();
    }
    return INSTANCE;
  }

  public static final class Context extends MetricsCollector.Context
  {
    private final MemcachedMetricsCollector collector;
    /**
     * Empty by default, so an unnamed context still records under an empty operation label.
     */
    private String operation = "";

    protected Context(MemcachedMetricsCollector collector)
    {
      this.collector = collector;
    }

    /**
     * Returns this so the label can be set fluently right after startContext().
     */
    public Context setOperation(String operation)
    {
      this.operation = operation;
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

    /**
     * Returns the same future it receives, so a call can be wrapped inline without changing what
     * the caller gets back.
     */
    public OperationFuture<Boolean> observeOperationFuture(OperationFuture<Boolean> operationFuture)
    {
      return collector.observeOperationFuture(this, operationFuture);
    }
  }

  private final Counter successCount = Counter.build(SUCCESS_NAME, SUCCESS_HELP).labelNames(LABELS).create();
  private final Counter failureCount = Counter.build(FAILURE_NAME, FAILURE_HELP).labelNames(LABELS).create();
  private final Counter attemptCount = Counter.build(ATTEMPT_NAME, ATTEMPT_HELP).labelNames(LABELS).create();
  /**
   * A Histogram built without explicit buckets, so the client library's default buckets apply, and
   * it also yields a sample count and sum.
   */
  private final Histogram durationHistogram = Histogram.build(DURATION_NAME, DURATION_HELP).labelNames(LABELS).create();

  protected MemcachedMetricsCollector()
  {
  }

  public MemcachedMetricsCollector.Context startContext()
  {
    return new MemcachedMetricsCollector.Context(this);
  }

  @Override
  protected Collector[] getPrometheusCollectors()
  {
    return new Collector[]{successCount, failureCount, attemptCount, durationHistogram};
  }

  private void observeAttempt(Context context)
  {
    // Called after the outcome counter, so attempts always track successes plus failures for the
    // label.
    attemptCount.labels(context.operation).inc();
    // The elapsed time is read at recording time; on the future path this is after get() returns,
    // so the waiting is included.
    durationHistogram.labels(context.operation).observe(context.getCurrentDurationInSeconds());
  }

  public void observeFailure(Context context)
  {
    failureCount.labels(context.operation).inc();
    observeAttempt(context);
  }

  public void observeSuccess(Context context)
  {
    successCount.labels(context.operation).inc();
    observeAttempt(context);
  }

  /**
   * Maps the Boolean outcome of an operation: true counts as a success, false as a failure.
   */
  public void observeResult(Context context, boolean result){
    if(result){
      observeSuccess(context);
    } else {
      observeFailure(context);
    }
  }

  public OperationFuture<Boolean> observeOperationFuture(final Context context, final OperationFuture<Boolean> operationFuture){
    // Waiting runs on the shared job executor, so the blocking get() never holds up the thread
    // that issued the operation.
    StaticExecutor.getJobExecutor().submit(new Runnable()
    {
      @Override
      public void run()
      {
        try {
          // Blocks this background job until the operation finishes, then records it by its
          // Boolean result.
          observeResult(context, operationFuture.get());
        }catch (Exception ex) {
          // Any exception from get(), such as a failed or interrupted wait, is counted as a failed
          // attempt, so it still adds one attempt and a duration sample.
          observeFailure(context);
        }
      }
    });
    return operationFuture;
  }
}

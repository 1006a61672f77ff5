package com.oracle.determinations.hub.metrics;

import com.oracle.determinations.hub.model.WebProjectKind;
import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Gauge;

import java.util.Map;

/**
 * Metrics collector implementation for tracking project usage based on the particular kind of project involved.
 */
public class ProjectMetricsCollector extends MetricsCollector
{

  /**
   * Created lazily on the first getInstance call.
   */
  private static ProjectMetricsCollector INSTANCE;
  private static final String METRIC_NAME = "intelligent_advisor_state_project_count",
                              METRIC_HELP = "Number of projects that exist in the Hub",
                              PROJECT_TYPE = "project_type";

  private final Gauge gauge = Gauge.build(METRIC_NAME, METRIC_HELP).labelNames(PROJECT_TYPE).create();


  public static synchronized ProjectMetricsCollector getInstance()
  {
    if (INSTANCE == null)
    {
      INSTANCE = new ProjectMetricsCollector();
    }
    return INSTANCE;
  }

  protected ProjectMetricsCollector()
  {
  }

  @Override
  protected Collector[] getPrometheusCollectors()
  {
    return new Collector[]{gauge};
  }

  /**
   * Reflect the state of project usage in the Hub
   *
   * @param projectState the mapping of the quantity of projects based upon the project kind
   */
  public void observeState(Map<WebProjectKind, Integer> projectState)
  {
    // Iterates over every enum value rather than over the map's keys, so a kind missing from the
    // map is set to 0 instead of keeping its earlier value. For example, {A=3} sets A to 3 and
    // every other kind to 0.
    for (WebProjectKind kind : WebProjectKind.values())
    {
      int count = projectState.containsKey(kind) ? projectState.get(kind) : 0;
      // The label is the enum constant's name, so renaming a constant starts a new series.
      gauge.labels(kind.name()).set(count);
    }
  }
}

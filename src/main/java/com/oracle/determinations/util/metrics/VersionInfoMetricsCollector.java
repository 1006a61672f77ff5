package com.oracle.determinations.util.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.Gauge;

/**
 * Maintains metrics for version information
 */
public class VersionInfoMetricsCollector extends MetricsCollector
{
    /**
     * Info-style metric: the value is always 1, and the version details are carried in the labels.
     */
    private static final String INFO_NAME = "intelligent_advisor_info";
    private static final String INFO_HELP = "Application version information.";
    private static final String RELEASE_NAME = "release_name";
    private static final String RELEASE_DATE = "release_date";
    private static final String RELEASE_VERS = "release_version";
    /**
     * Label order is positional and must match the order of the values passed to labels() in the
     * constructor.
     */
    private static final String[] LABELS = {RELEASE_NAME,RELEASE_DATE,RELEASE_VERS};
    private static final double INFO_VALUE = 1.0;

    /**
     * Created on the first call to getInstance and returned by every later call.
     */
    private static VersionInfoMetricsCollector INSTANCE = null;


    /**
     * Get the singleton instance of this class
     * @return The singleton instance of this class.
     */
    public static synchronized VersionInfoMetricsCollector getInstance()
    {
        if(INSTANCE == null)
        {   INSTANCE = new VersionInfoMetricsCollector();}
        return INSTANCE;
    }

    /**
     * Initialized before the constructor body runs, so the constructor can set its value.
     */
    private final Gauge info = Gauge.build(INFO_NAME, INFO_HELP)
                                            .labelNames(LABELS)
                                            .create();
    /**
     * Constructs an instance of this collector
     * and sets the version information metrics.
     */
    protected VersionInfoMetricsCollector()
    {   super();

        // The values are fixed here at construction. They map in order to release_name,
        // release_date and release_version.
        info.labels("20B",
                    "Tuesday, 14 July 2020 10:34",
                    "12.2.19.436"

                    ).set(INFO_VALUE);
    }

    /**
     * Provides the prometheus collectors for this class.
     * @return An array containing the collectors of this class.
     */
    @Override
    protected Collector[] getPrometheusCollectors()
    {   return new Collector[]{ info};}

}

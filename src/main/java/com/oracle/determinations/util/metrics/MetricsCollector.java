package com.oracle.determinations.util.metrics;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

/**
 * Abstract base class for Prometheus-compatible metrics collectors.
 */
public abstract class MetricsCollector
{

    /**
     * Collection contexts are for collectors that measure durations of metrics being collected.
     * They capture an initial time, from which current durations can then be retrieved.
     */
    public static class Context
    {
        /** The number of nanoseconds in one second. */
        private static final double NANOSECONDS_PER_SECOND = 1000D * 1000D * 1000D;

        /** Holds the start time for the current context. */
        private final long nanoStartTime;

        /**
         * Constructor.
         * Records the start time of the context.
         */
        public Context()
        {   super();
            // nanoTime is monotonic and only meaningful as a difference. It measures elapsed time,
            // not wall-clock time.
            nanoStartTime = System.nanoTime();
       }

        /**
         * Get the current time as a duration since the instance's creation
         * @return The duration, in seconds, since the context was first created.
         */
        public double getCurrentDurationInSeconds()
        {
            // For example, a difference of 1,500,000,000 ns gives 1.5 seconds.
            double duration = (System.nanoTime() - nanoStartTime) / NANOSECONDS_PER_SECOND;

            return duration;
        }
    }

    /** Constructor. */
    public MetricsCollector ()
    {}

    /**
     * Subclasses must return the Prometheus collectors that are registered with, or unregistered from,
     * a collector registry.
     * @return The Prometheus collectors.
     */
    protected abstract Collector[] getPrometheusCollectors();

    /**
     * Register this collector's Prometheus collectors with a collector registry.
     * @param prometheusCollectorRegistry A collector registry which will receive the collector's values.
     */
    public void register(CollectorRegistry prometheusCollectorRegistry)
    {
        // Register all of the collectors.
        Collector[] collectors = getPrometheusCollectors();

        // The registry rejects a collector whose names are already registered, so registering
        // twice with the same registry fails.
        for(Collector collector : collectors)
        {   prometheusCollectorRegistry.register(collector);}
    }

    /**
     * Remove this collector's Prometheus collectors from a collector registry.
     * This allows for returning the collector registry to its initial condition.
     * @param prometheusCollectorRegistry The registry from which the collectors are to be removed.
     */
    public void unregister(CollectorRegistry prometheusCollectorRegistry)
    {
        // Unregister all of the collectors.
        Collector[] collectors = getPrometheusCollectors();

        // This works only because getPrometheusCollectors returns the same final field instances
        // that were registered.
        for(Collector collector : collectors)
        {   prometheusCollectorRegistry.unregister(collector);}
    }

}

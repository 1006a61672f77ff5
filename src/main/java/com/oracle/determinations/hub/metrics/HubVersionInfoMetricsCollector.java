/*
 * Exposes a single info-style gauge sample with value 1.0 whose labels carry fixed release details
 * and the latest reported state of four connections. Callers update the states through the
 * chainable observe methods; nothing is computed until a scrape calls collect on the inner
 * HubVersionInfo, which reads the current state fields at that moment. State fields start as
 * "unchecked", so a scrape before any observation reports that value.
 */
package com.oracle.determinations.hub.metrics;

import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Prometheus Collector for the Hub's version information.
 * <p>
 * All connection states start as "unchecked" and are updated as they are observed.
 *
 */
public class HubVersionInfoMetricsCollector extends MetricsCollector
{
    private static final String INFO_NAME = "intelligent_advisor_info";
    private static final String INFO_HELP = "Application version information.";
    
    private static final String RELEASE_NAME = "release_name";
    private static final String RELEASE_DATE = "release_date";
    private static final String RELEASE_VERS = "release_version";
    private static final String DB_CONNECTION = "database_connection";
    private static final String SC_CONNECTION = "service_cloud_connection";
    private static final String CACHE_CONNECTION = "cache_connection";
    private static final String VIRUS_SCANNER = "virus_scanner";
    
    /**
     * Label names in the order their values are added in collect; the two lists are paired by
     * position, so adding a label means adding its value at the same index.
     */
    private static final String[] LABELS = new String[] {RELEASE_NAME, RELEASE_DATE, RELEASE_VERS, DB_CONNECTION, SC_CONNECTION, CACHE_CONNECTION, VIRUS_SCANNER};

    /**
     * Info metrics carry their data in labels; the sample value itself is a constant.
     */
    private static final double INFO_VALUE = 1.0;
    
    private static HubVersionInfoMetricsCollector INSTANCE = null;

    /**
     * Static convenience utility that provides a singleton instance of the version info metrics collector.
     *
     * @return HubVersionInfoMetricsCollector
     */
    public static synchronized HubVersionInfoMetricsCollector getInstance()
    {
        if( INSTANCE == null )
        {
            INSTANCE = new HubVersionInfoMetricsCollector();
        }

        return INSTANCE;
    }

    //Metrics collector
    private final HubVersionInfo info;
    
    //Connection states. Update as connections become checked.
    private String dbConnectionState = "unchecked";
    private String serviceCloudConnectionState = "unchecked";
    private String cacheConnectionState = "unchecked";
    private String virusScannerState = "unchecked";
    
    protected HubVersionInfoMetricsCollector()
    {
        info = new HubVersionInfo();
    }

    @Override
    protected Collector[] getPrometheusCollectors()
    {
        return new Collector[] {info};
    }
    
    /**
     * Stores the given text as-is for the database_connection label on the next scrape, and
     * returns this so several observe calls can be chained.
     */
    public synchronized HubVersionInfoMetricsCollector observeDBConnectionState(String dbConnectionState)
    {
        this.dbConnectionState = dbConnectionState;
        
        return this;
    }
    
    public synchronized HubVersionInfoMetricsCollector observeServiceCloudConnectionState(String serviceCloudConnectionState)
    {
        this.serviceCloudConnectionState = serviceCloudConnectionState;
        
        return this;
    }
    
    public synchronized HubVersionInfoMetricsCollector observeCacheConnectionState(String cacheState)
    {
        this.cacheConnectionState = cacheState;
        
        return this;
    }
    
    public synchronized HubVersionInfoMetricsCollector observeVirusScannerState(String virusState)
    {
        this.virusScannerState = virusState;
        
        return this;
    }
    
    /**
     * Inner class so collect can read the outer collector's current state fields directly instead
     * of holding copies.
     */
    private class HubVersionInfo extends Collector
    {
        @Override
        public List<MetricFamilySamples> collect()
        {
            List<String> labelValues = new ArrayList<>();
            // The first three label values are fixed literals, so the release labels stay the same
            // on every scrape of this process.
            labelValues.add("20B");
            labelValues.add("Tuesday, 14 July 2020 10:34");
            labelValues.add("12.2.19.436");
            labelValues.add(dbConnectionState);
            labelValues.add(serviceCloudConnectionState);
            labelValues.add(cacheConnectionState);
            labelValues.add(virusScannerState);
            
            MetricFamilySamples.Sample sample = new MetricFamilySamples.Sample(INFO_NAME, Arrays.asList(LABELS), labelValues, INFO_VALUE);
            // Wrapped as a single GAUGE family, the scrape yields one series whose label set
            // changes whenever a reported state changes.
            MetricFamilySamples familySamples = new MetricFamilySamples(INFO_NAME, Type.GAUGE, INFO_HELP, Collections.singletonList(sample));
            
            return Collections.singletonList(familySamples);
        }     
    }
}

/*
 * Publishes a labelled gauge holding how many deployments are in each deployment state, through
 * one lazily created shared instance. Callers pass a snapshot map to observeState, which
 * overwrites the gauge for every state, and the supertype obtains the gauge through
 * getPrometheusCollectors.
 */
package com.oracle.determinations.hub.metrics;

import com.oracle.determinations.hub.model.DeploymentState;
import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Gauge;

import java.util.Map;

public class DeploymentMetricsCollector extends MetricsCollector
{
    private static DeploymentMetricsCollector INSTANCE;
    
    private static final String METRIC_NAME = "intelligent_advisor_state_deployment_count";
    private static final String METRIC_HELP = "Number of deployments that exist in the Hub";
    private static final String DEPLOYMENT_STATE = "deployment_state";
    
    //Metric collector component
    private final Gauge gauge = Gauge.build( METRIC_NAME,  METRIC_HELP ).labelNames( DEPLOYMENT_STATE ).create();

    /**
     * Static convenience utility that provides a singleton instance of the deployments metrics collector.
     * 
     * @return DeploymentMetricsCollector
     */
    public static synchronized DeploymentMetricsCollector getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new DeploymentMetricsCollector();
        }

        return INSTANCE;
    }
    
    protected DeploymentMetricsCollector()
    {}
    
    @Override
    protected Collector[] getPrometheusCollectors()
    {
        return new Collector[] {gauge};
    }
    
    public void observeState(Map<DeploymentState, Integer> deploymentState)
    {
        // Iterating the enum rather than the map gives every state a series; a state absent from
        // the snapshot is set to 0, so a count that drops from 3 to none reads 0 instead of
        // staying at 3.
        for( DeploymentState state : DeploymentState.values() )
        {
            int count = deploymentState.containsKey( state ) ? deploymentState.get( state ) : 0;
            
            gauge.labels( state.toString() ).set( count );
        }
    }
}

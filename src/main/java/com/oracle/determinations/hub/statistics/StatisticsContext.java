/*
 * Bundles one chart request with the services its builder needs. StatisticsBuilderFactory reads
 * the chart's data type from it, and the chosen builder keeps it for reading chart settings and
 * finding deployments. Its fields are final and set only in the constructor, and there are no
 * setters, so the same references stay in place for the builder's whole life.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;

public class StatisticsContext
{
    // -----------------------------------------------------------------------------
    // Class variables
    // -----------------------------------------------------------------------------
    private final DeploymentFinder            deploymentFinder            ;
    /**
     * Read by StatisticsBuilder for the series, limit, group, inclusions, date range and
     * deployment id.
     */
    private final StatisticsChart             statisticsChart             ;
    private final ConfigPropertyService       configPropertyService       ;
    /**
     * The two DAOs are not used by the base builder or the factory; only the getters below expose
     * them.
     */
    private final StatisticsAggregateDAO      statisticsAggregateDAO      ;
    private final SessionStatisticsDAO sessionStatisticsDAO;

    /**
     * Creates a new StatisticsContext object.
     *
     * @param      deploymentFinder is a <code>DeploymentFinder</code> object.
     * @param      statisticsChart is a <code>StatisticsChart</code> object.
     * @param      configPropertyService is a <code>ConfigPropertyService</code> object.
     * @param      statisticsAggregateDAO is a <code>StatisticsAggregateDAO</code> object.
     * @param      sessionStatisticsDAO is a <code>SessionStatisticsDAO</code> object.
     */
    public StatisticsContext(
            final DeploymentFinder            deploymentFinder            ,
            final StatisticsChart             statisticsChart             ,
            final ConfigPropertyService       configPropertyService       ,
            final StatisticsAggregateDAO      statisticsAggregateDAO      ,
            final SessionStatisticsDAO sessionStatisticsDAO)
    {
        // Arguments are stored as given, without null checks, so a null shows up only when a
        // getter's result is used.
        this.deploymentFinder       = deploymentFinder      ;
        this.statisticsChart        = statisticsChart       ;
        this.configPropertyService  = configPropertyService ;
        this.statisticsAggregateDAO = statisticsAggregateDAO;
        this.sessionStatisticsDAO = sessionStatisticsDAO;
    }

    /**
     * Returns the DeploymentFinder.
     *
     * @return    DeploymentFinder object.
     */
    public DeploymentFinder getDeploymentFinder()
    {
        // Used by StatisticsBuilder to resolve series selections and to find the chart's own
        // deployment when no selection resolves.
        return deploymentFinder;
    }
    
    /**
     * Returns the StatisticsChart.
     *
     * @return  StatisticsChart object.
     */
    public StatisticsChart getStatisticsChart()
    {
        return statisticsChart;
    }
    
    public ConfigPropertyService getConfigPropertyService()
    {
        return configPropertyService;
    }
    
    public StatisticsAggregateDAO getStatisticsAggregateDAO()
    {
        return statisticsAggregateDAO;
    }

    public SessionStatisticsDAO getSessionStatisticsDAO()
    {
        return sessionStatisticsDAO;
    }
}

/*
 * Declares storage for statistics charts in two sets: overview charts addressed by chart number
 * alone, and deployment charts addressed by deployment id plus chart number.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.StatisticsChart;
import java.util.List;

/**
 * Storage of the statistics charts of the overview page and of each deployment.
 */
public interface StatisticsChartDAO {

    List<StatisticsChart> findOverviewCharts() throws HubStorageException;

    StatisticsChart findOverviewChart(int chartNumber) throws HubStorageException;

    List<StatisticsChart> findDeploymentCharts(int deploymentId) throws HubStorageException;

    StatisticsChart findDeploymentChart(int deploymentId, int chartNumber) throws HubStorageException;

    /**
     * Create returns an int, and the update methods take an int id rather than a chart number, so
     * callers must keep that id for later updates.
     */
    int createOverviewChart(int chartNumber, StatisticsChart statisticsChart) throws HubStorageException;

    void updateOverviewChart(int id, StatisticsChart statisticsChart) throws HubStorageException;

    /**
     * Create and find take deploymentId with chartNumber, but updateDeploymentChart takes only the
     * id.
     */
    int createDeploymentChart(int deploymentId, int chartNumber, StatisticsChart statisticsChart) throws HubStorageException;

    void updateDeploymentChart(int id, StatisticsChart statisticsChart) throws HubStorageException;
}

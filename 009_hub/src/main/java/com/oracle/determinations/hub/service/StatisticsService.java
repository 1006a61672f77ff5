package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.FunctionStatisticsAggregate;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.http.annotation.Obsolete;

/**
 * 
 * Interface to be implemented by obtaining and updating statistics data.
 */
public interface StatisticsService {

    /**
     * Called to initialise a new statistics log for an engine session.
     * <p>
     *   This service should be called when a session is started.
     *
     * @param sessionKey The unique identifier for the session.
     * @param uniqueDeploymentId The deployment id the session is for.
     * @param productType The type of the product generating the log.
     * @param user The user making the request
     * @param function The function being called during the session
     * @param startTime The time the session started.
     * @return The id of the new stats log which can be stored against the session
     * @throws com.oracle.determinations.hub.exception.HubServiceException If the
     *   statsistics log cannot be created.
     */
    @Obsolete
    long _initialiseSessionStatistics(String sessionKey, Integer uniqueDeploymentId, SessionProductType productType, String user, SessionFunctionType function, Date startTime) throws HubServiceException;

    /**
     * This overload also takes a usageCounter and is not marked Obsolete. The returned long is the
     * id that is later passed as the Long to _findSessionStatistics. Like the other
     * underscore-prefixed methods, it takes no PermissionContext, unlike the chart methods.
     */
    long _initialiseSessionStatistics(String sessionKey, Integer uniqueDeploymentId, SessionProductType productType, String user, SessionFunctionType function, String usageCounter, Date startTime) throws HubServiceException;

    /**
     * Get the currently stored stats for a session stats log.
     *
     * @param statslogId The unique identifier of the session stats log.
     *
     * @return The currently stored information about the session stats log.
     * @throws com.oracle.determinations.hub.exception.HubServiceException If the
     *   session cannot be found or the data is not readable.
     */
    SessionStatisticsLog _findSessionStatistics (Long statslogId) throws HubServiceException;

    /**
     * Called at the end of the session to record final stats.
     *
     * @param log The log of the completed session
     */
    void _updateSessionStatistics(SessionStatisticsLog log) throws HubServiceException;

    /**
     * Get the Deployment Overview statistics.
     *
     * @param permissionContext The context for the method call.
     * @return a list of data for each deployment
     * @throws HubRuntimeException if an unrecoverable exception occurs
     * @throws HubPermissionException if this user does not have permission to manage deployments
     */
    List<SessionStatisticsAggregate> getDeploymentSessionsUsageTrend(PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves statistics charts from overview area.
     *
     * @param permissionContext The context for the method call.
     * @return a list of {@link StatisticsChart} objects
     * @throws HubRuntimeException if an unrecoverable exception occurs
     * @throws HubPermissionException if this user does not have permission to read the charts
     */
    List<StatisticsChart> findDeploymentOverviewStatisticsCharts(PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves statistics chart from overview area.
     *
     * @param chartId The id of the chart to retrieve
     * @param permissionContext The context for the method call.
     * @return the chart
     * @throws HubRuntimeException if an unrecoverable exception occurs
     * @throws HubPermissionException if this user does not have permission to manage deployments
     */
    StatisticsChart findDeploymentOverviewStatisticsChart(int chartId, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Saves the deployment overview statistics chart to data store.
     *
     * @param chartId The id of the chart to save
     * @param statisticsChart The statistics chart object to save
     * @param permissionContext The context for the method call.
     * @throws HubRuntimeException if an unrecoverable exception occurs
     * @throws HubPermissionException if this user does not have permission to manage deployments
     */
    void saveDeploymentOverviewStatisticsChart(int chartId, StatisticsChart statisticsChart, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves deployment specific statistics charts.
     *
     * @param deploymentId The id of the deployment to retrieve stats chart for.
     * @param permissionContext The context for the method call.
     * @return a list of {@link StatisticsChart} objects
     * @throws HubRuntimeException if an unrecoverable exception occurs
     * @throws HubPermissionException if this user does not have permission to read the charts
     */
    List<StatisticsChart> findDeploymentSpecificStatisticsCharts(String deploymentId, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves a specific deployment specific statistic chart.
     * 
     * @param deploymentId The id of the deployment to retrieve stats chart for.
     * @param chartId The id of the chart to retrieve
     * @param permissionContext The context for the method call
     * @return the chart
     * @throws HubRuntimeException if an unrecoverable exception occurs
     * @throws HubPermissionException if this user does not have permission to manage deployments
     */
    StatisticsChart findDeploymentSpecificStatisticsChart(String deploymentId, int chartId, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Saves the deployment specific statistics chart to data store.
     *
     * @param deploymentId The id of the deploymentId to get the statistic chart for
     * @param chartId The id of the chart to save
     * @param pdata The statistics data to store
     * @param permissionContext The context for the method call.
     * @throws HubRuntimeException if an unrecoverable exception occurs
     * @throws HubPermissionException if this user does not have permission to manage deployments
     */
    void saveDeploymentSpecificStatisticsChart(String deploymentId, int chartId, StatisticsChart pdata, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves the statistics data.
     * <p>
     *    The statistics data is grouped in chart form.
     *
     * @param chart The statistics chart with parameters.
     * @param permissionContext The context for the method call.
     * @return The contains the lists of both axis
     * @throws HubRuntimeException if an unrecoverable exception occurs
     * @throws HubPermissionException if this user does not have permission to manage deployments
     */
    StatisticsData getStatisticsData(StatisticsChart chart, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieve the list of function statistics aggregates (deployment id, session function type, timeslot) for a given die id.
     *
     * @param dieId id of the die
     * @return {@link FunctionStatisticsAggregate} object
     * @throws HubStorageException if problems in datatstorage
     */
    List<FunctionStatisticsAggregate> getUsedActivationsDueToDie(int dieId) throws HubStorageException;

    /**
     * Like getUsedActivationsDueToDie, this takes no PermissionContext and reports storage
     * failures as HubStorageException rather than HubRuntimeException.
     */
    Collection<Integer> getAllDeploymentsUsingObsolete() throws HubStorageException;

}

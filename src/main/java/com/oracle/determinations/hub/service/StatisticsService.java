/*
 * Declares the hub's statistics operations. It records session and assessment usage under numeric
 * ids and links session uids to those ids. It reads and saves statistics charts and their data
 * under a permission context. It also queries and trims the stored statistics.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.FunctionStatisticsAggregate;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsAuthRole;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface StatisticsService {

	/**
	 * Returns a long id. The update methods below take a long sessionStatsId, and
	 * bindSessionUidToStats links a session uid to such an id.
	 */
	public long _initialiseSessionStatistics(int projectId, SessionProductType sessionProductType, String serviceVersion, SessionFunctionType sessionFunctionType, String functionUid, StatisticsAuthRole authRole,
	        Date authRoleDate) throws HubServiceException;

	public void bindSessionUidToStats(String sessionUid, long statsId) throws HubServiceException;

	/**
	 * Returns a boxed Long, so unlike the primitive long ids elsewhere, the result can be null.
	 */
	public Long getStatsForSessionUid(String sessionUid) throws HubServiceException;

	public SessionStatisticsLog _findSessionStatistics(Long statsLogId) throws HubServiceException;

	public void _updateSessionStatistics(SessionStatisticsLog sessionStatisticsLog) throws HubServiceException;
	
	public void _updateSessionStatisticsWithAuthentication(long sessionStatsId, StatisticsAuthRole authRole, byte[] encodedAuthIdentity, Date authRoleEstablishedDate) throws HubServiceException;

	public void _updateSessionStatisticsWithScreenStart(long sessionStatsId, String screenUid, Date screenDate) throws HubServiceException;

	public void _updateSessionStatisticsWithScreenSubmit(long sessionStatsId, String functionUid, Date screenDate) throws HubServiceException;

	/**
	 * From here on, the chart and data methods take a PermissionContext and declare
	 * HubPermissionException, unlike the session recording methods above.
	 */
	public List<StatisticsAggregate> getDeploymentInteractionUsageTrend(PermissionContext pc) throws HubRuntimeException, HubPermissionException;

	public List<StatisticsChart> findDeploymentOverviewStatisticsCharts(PermissionContext pc) throws HubRuntimeException, HubPermissionException;

	/**
	 * An overview chart is found by chart id alone; the deployment-specific versions below also
	 * need a deployment uid, or a Deployment to list them.
	 */
	public StatisticsChart findDeploymentOverviewStatisticsChart(int chartId, PermissionContext pc) throws HubRuntimeException, HubPermissionException;

	public void saveDeploymentOverviewStatisticsChart(int chartId, StatisticsChart chart, PermissionContext pc) throws HubRuntimeException, HubPermissionException;

	public List<StatisticsChart> findDeploymentSpecificStatisticsCharts(Deployment deployment, PermissionContext pc) throws HubRuntimeException, HubPermissionException;

	public StatisticsChart findDeploymentSpecificStatisticsChart(String deploymentUid, int chartId, PermissionContext pc) throws HubRuntimeException, HubPermissionException;

	public void saveDeploymentSpecificStatisticsChart(String deploymentUid, int chartId, StatisticsChart chart, PermissionContext pc) throws HubRuntimeException, HubPermissionException;

	public StatisticsData getStatisticsData(StatisticsChart chart, PermissionContext pc) throws HubRuntimeException, HubPermissionException;

	/**
	 * These three methods take no PermissionContext and declare only storage or service
	 * exceptions.
	 */
	public List<FunctionStatisticsAggregate> getUsedActivationsDueToDie(int deploymentId) throws HubStorageException;

	public Set<Integer> getAllDeploymentsUsingObsolete() throws HubStorageException;

	public void _trimData() throws HubServiceException;

	/**
	 * Takes a deployment id rather than a project id, input and output sizes as ints and the data
	 * size as a long, and returns a long id like _initialiseSessionStatistics.
	 */
	public long _initialiseAssessmentStatistics(int deploymentID, SessionProductType sessionProductType, String serviceVersion, SessionFunctionType functionType, String functionUid, Date screenStartDate,
	        int inputSize, int outputSize, long dataSize) throws HubServiceException;
}

/*
 * Records usage statistics for deployed rule versions and serves statistics charts, with
 * permission checks on every chart read and write. Initialisation resolves a deployment version id
 * to its deployment, upserts the per-function usage log, and then creates either a session log
 * tied to a screen template or, for sessionless functions, an assessment log. Screen render,
 * screen submit and authentication events reload the session log, change its screen logs in memory
 * and persist them through _updateSessionStatistics. Chart lookups merge saved charts with the
 * static default presets by chart number and strip series entries the caller may not see, using
 * AuthorisedDeploymentFinder, which runs each deployment lookup through the permission service.
 * _trimData deletes session and assessment statistics older than two years.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.APIDeprecationInfo;
import com.oracle.determinations.hub.model.AssessmentStatisticsLog;
import com.oracle.determinations.hub.model.ChartType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentStatisticsProperties;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.FunctionStatisticsAggregate;
import com.oracle.determinations.hub.model.FunctionStatisticsLog;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.MockHubCollectionMember;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.OptionValue;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsAuthRole;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.model.StatisticsPresetType;
import com.oracle.determinations.hub.model.StatisticsRulebase;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.statistics.DeploymentFinder;
import com.oracle.determinations.hub.statistics.DeploymentStatisticsSeries;
import com.oracle.determinations.hub.statistics.DeploymentVersionStatisticsSeries;
import com.oracle.determinations.hub.statistics.StatisticsBuilder;
import com.oracle.determinations.hub.statistics.StatisticsBuilderFactory;
import com.oracle.determinations.hub.statistics.StatisticsContext;
import com.oracle.determinations.hub.storage.AssessmentStatisticsDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.FunctionStatisticsDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no mutable instance state beyond the injected collaborators; the only shared data are the
 * two static default chart lists, which lookups clone before handing out.
 */
public class StatisticsServiceImpl implements StatisticsService {

    private static final Logger LOGGER = LogManager.getLogger(StatisticsServiceImpl.class);
    /**
     * Overview defaults, numbered 1 to 3 in list order, so the chart with number n sits at index n
     * - 1; findDeploymentOverviewStatisticsChart relies on that position rule when no saved chart
     * exists.
     */
    private static final List<StatisticsChart> DEFAULT_OVERVIEW_CHARTS = new ArrayList<StatisticsChart>();
    /**
     * Deployment-specific defaults, also numbered 1 to 3 in list order; they carry no deployment
     * id until a clone is bound to a deployment by the lookup methods.
     */
    private static final List<StatisticsChart> DEFAULT_DEPLOYMENT_CHARTS;

    static {
        // Overview chart 1: Interviews by date
        StatisticsChart overviewChart1 = StatisticsPresetType.INTERVIEWS_BY_DATE_DEPL.generateChart();
        // The number set here must equal this chart's position in the list plus one, because
        // single-chart lookups index the list with chartNumber - 1.
        overviewChart1.setChartNumber(1);
        overviewChart1.setChartType(ChartType.LINE);
        overviewChart1.setColourStyle(Option.COLOUR_STYLE_TWENTY);
        // The series value starts as an empty JSON list; removeInvalidSeriesValues casts the value
        // to a List of JSONObject and iterates it, so it must stay a list.
        overviewChart1.setSeries(new OptionValue(
                Option.SERIES_DEPLOYMENT,
                new ArrayList<JSONObject>()
            )
        );
        DEFAULT_OVERVIEW_CHARTS.add(overviewChart1);
        
        // Overview chart 2: Agents by date
        StatisticsChart overviewChart2 = StatisticsPresetType.AGENTS_BY_DATE_DEPL.generateChart();
        overviewChart2.setChartNumber(2);
        overviewChart2.setChartType(ChartType.COLUMN);
        overviewChart2.setColourStyle(Option.COLOUR_STYLE_TWENTY);
        overviewChart2.setSeries(new OptionValue(
                Option.SERIES_DEPLOYMENT,
                new ArrayList<JSONObject>()
            )
        );
        DEFAULT_OVERVIEW_CHARTS.add(overviewChart2);

        // Overview chart 3: Web services by date
        StatisticsChart overviewChart3 = StatisticsPresetType.WEB_SERVICES_BY_DATE.generateChart();
        overviewChart3.setChartNumber(3);
        overviewChart3.setChartType(ChartType.LINE);
        overviewChart3.setColourStyle(Option.COLOUR_STYLE_TWENTY);
        overviewChart3.setSeries(new OptionValue(
                Option.SERIES_DEPLOYMENT,
                new ArrayList<JSONObject>()
            )
        );
        DEFAULT_OVERVIEW_CHARTS.add(overviewChart3);

        // Default deployment charts
        DEFAULT_DEPLOYMENT_CHARTS = new ArrayList<StatisticsChart>();

        // Deployment chart 1: Interviews by duration
        StatisticsChart deploymentChart1 = StatisticsPresetType.INTERVIEWS_BY_DURATION.generateChart();
        deploymentChart1.setChartNumber(1);
        deploymentChart1.setChartType(ChartType.LINE);
        deploymentChart1.setColourStyle(Option.COLOUR_STYLE_TWENTY);
        // Deployment charts use per-version series, which removeInvalidSeriesValues resolves
        // through DeploymentVersionStatisticsSeries rather than DeploymentStatisticsSeries.
        deploymentChart1.setSeries(new OptionValue(
                Option.SERIES_DEPLOYMENT_VERSION,
                new ArrayList<JSONObject>()
            )
        );
        DEFAULT_DEPLOYMENT_CHARTS.add(deploymentChart1);

        // Deployment chart 2: Interviews by screen state
        StatisticsChart deploymentChart2 = StatisticsPresetType.INTERVIEWS_BY_SCREEN_STATE.generateChart();
        deploymentChart2.setChartNumber(2);
        deploymentChart2.setChartType(ChartType.STACKED_BAR);
        // The screen-state chart uses the go/stop colour style instead of the twenty-colour style
        // used by the other defaults.
        deploymentChart2.setColourStyle(Option.COLOUR_STYLE_GO_STOP_OTHER);
        deploymentChart2.setSeries(new OptionValue(
                Option.SERIES_DEPLOYMENT_VERSION,
                new ArrayList<JSONObject>()
            )
        );
        DEFAULT_DEPLOYMENT_CHARTS.add(deploymentChart2);

        // Deployment chart 3: Interviews by length
        StatisticsChart deploymentChart3 = StatisticsPresetType.INTERVIEWS_BY_LENGTH.generateChart();
        deploymentChart3.setChartNumber(3);
        deploymentChart3.setChartType(ChartType.LINE);
        deploymentChart3.setColourStyle(Option.COLOUR_STYLE_TWENTY);
        deploymentChart3.setSeries(new OptionValue(
                Option.SERIES_DEPLOYMENT_VERSION,
                new ArrayList<JSONObject>()
            )
        );
        DEFAULT_DEPLOYMENT_CHARTS.add(deploymentChart3);
    }
    
    // Service dependencies
    private final PermissionService permissionService;
    /**
     * Supplies the deployment statistics properties read by getDeploymentInteractionUsageTrend and
     * is passed on to each StatisticsContext built in getStatisticsData.
     */
    private final ConfigPropertyService configPropertyService;
    
    // Data dependencies
    private final DeploymentDAO deploymentDAO;
    private final RulebaseDAO rulebaseDAO;
    private final SessionStatisticsDAO sessionStatisticsDAO;
    private final FunctionStatisticsDAO functionStatisticsDAO;
    private final AssessmentStatisticsDAO assessmentStatisticsDAO;
    private final StatisticsAggregateDAO statisticsAggregateDAO;
    private final StatisticsChartDAO statisticsChartDAO;
    /**
     * Used both to fetch the collections a deployment belongs to, for per-target permission
     * checks, and, inside AuthorisedDeploymentFinder, to list the deployment ids of a collection.
     */
    private final HubCollectionDAO hubCollectionDAO;

    /**
     * Stores references without null checks; a null permission service, deployment DAO or
     * collection DAO only fails later, when AuthorisedDeploymentFinder's constructor calls
     * Objects.requireNonNull on it.
     */
    public StatisticsServiceImpl(PermissionService permissionService, ConfigPropertyService configPropertyService, DeploymentDAO deploymentDAO, RulebaseDAO rulebaseDAO, 
		    SessionStatisticsDAO sessionStatisticsDAO, AssessmentStatisticsDAO assessmentStatisticsDAO, 
		    FunctionStatisticsDAO functionStatisticsDAO, StatisticsAggregateDAO statisticsAggregateDAO, 
		    StatisticsChartDAO statisticsChartDAO, HubCollectionDAO hubCollectionDAO) {
	this.permissionService =  permissionService;
	this.configPropertyService = configPropertyService;
        this.deploymentDAO = deploymentDAO;
        this.rulebaseDAO = rulebaseDAO;
        this.sessionStatisticsDAO = sessionStatisticsDAO;
        this.functionStatisticsDAO = functionStatisticsDAO;
        this.assessmentStatisticsDAO = assessmentStatisticsDAO;
        this.statisticsAggregateDAO = statisticsAggregateDAO;
        this.statisticsChartDAO = statisticsChartDAO;
        this.hubCollectionDAO = hubCollectionDAO;
    }
    
    /**
     * Returns the id of the new statistics row, which callers can link to an external session id
     * through bindSessionUidToStats. For a sessionless function type it returns an assessment log
     * id instead, recorded with 1 case read, 1 case processed and a duration of 0 ms.
     */
    @Override
    public long _initialiseSessionStatistics(int deploymentVersionId, SessionProductType productType, String productVersion, SessionFunctionType functionType, String functionVersion, StatisticsAuthRole authRole, Date createdDate) throws HubServiceException {
        LOGGER.debug("Initialising session statistics");
        
        // Runs before any lookup, so a null functionType fails here with a NullPointerException
        // rather than a wrapped service exception.
        if (functionType.isSessionless()) {
            // If there is no session, we actually record the stats in assessment statistics table
            return _initialiseAssessmentStatistics(deploymentVersionId, productType, productVersion, functionType, functionVersion, createdDate, 1, 1, 0L);
        }
        
        try {
            // A missing version or deployment raises HubServiceException directly; the catch below
            // handles only HubStorageException, so these errors reach the caller unwrapped and no
            // statistics are written.
            DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deploymentVersionId);
            if (version == null) {
                throw new HubServiceException("Could not find deployment version when initialising session statistics: " + deploymentVersionId);
            }

            Deployment deployment = deploymentDAO.findDeployment(version.getDeploymentId());
            if (deployment == null) {
                throw new HubServiceException("Could not find deployment when initialising session statistics: " + version.getDeploymentId());
            }

            // Always (re)create function statistics
            recordFunctionStatistics(deployment.getIdentity(), productType, functionType, functionVersion, createdDate);

            // Find or initialise session statistics template
            SessionStatisticsTemplate template = initialiseSessionStatisticsTemplate(deployment, version);

            // The log keeps a reference to the template, whose deployment id is what
            // recordFunctionStatistics(SessionStatisticsLog) reads on every later update.
            SessionStatisticsLog statistics = new SessionStatisticsLog(template, productType, productVersion, functionType, functionVersion, authRole, createdDate);
            // The id comes from storage; callers pass it back to _findSessionStatistics and to the
            // screen and authentication event methods.
            return sessionStatisticsDAO.createSessionStatistics(statistics);
        } catch (HubStorageException ex) {
            // Storage failures from the lookups, the function-statistics upsert and this create
            // are all logged and rethrown as HubServiceException with the cause attached.
            String message = "Hub runtime exception occurred while initialising session statistics";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }

    /**
     * Find-or-create for the screen template of one deployment version, keyed by the version's
     * database id. When absent, the template is built from the rulebase data of that deployment
     * name and version number and stored, so later sessions on the same version reuse it without
     * reparsing.
     */
    private SessionStatisticsTemplate initialiseSessionStatisticsTemplate(Deployment deployment, DeploymentVersion deploymentVersion) throws HubServiceException {
        try {
            SessionStatisticsTemplate template = sessionStatisticsDAO.findTemplate(deploymentVersion.getId());
            if (template == null) {
                LOGGER.debug("Initialising new session template");
                // The rulebase is fetched by deployment name and version number, not by ids; a
                // null result aborts initialisation with a HubServiceException, so no session log
                // is created without a template.
                RulebaseData rulebaseData = rulebaseDAO.getRulebaseVersionIfActivatable(deployment.getName(), deploymentVersion.getDeploymentVersion());
                if (rulebaseData == null) {
                    throw new HubServiceException("Could not find rulebase data: " + deployment.getName() + ", version " + deploymentVersion.getDeploymentVersion());
                }
                
                // The parsed screen templates are what later render and submit events look up by
                // screen GUID; a screen missing from the rulebase is therefore ignored by those
                // events.
                StatisticsRulebase rulebase = StatisticsRulebase.parse(deployment.getName(), rulebaseData.getData());
                
                template = new SessionStatisticsTemplate(deploymentVersion.getDeploymentId(), deploymentVersion.getId());
                template.addAllScreenTemplates(rulebase.getScreenTemplates());
                // Writing the generated id back makes the returned template match the stored row,
                // which the new session log then references.
                template.setId(sessionStatisticsDAO.createTemplate(template));
            }
            return template;
        } catch (HubStorageException ex) {
            String message = "Storage exception occurred while initialising session statistics template";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }

    /**
     * Derives the upsert key from the session log and uses its last-modified date as the last-used
     * time, so each session update stamps the function log with that session's latest event date.
     */
    private void recordFunctionStatistics(SessionStatisticsLog sessionStatistics) throws HubServiceException {
	int deploymentId = sessionStatistics.getTemplate().getDeploymentId();
	SessionProductType productType = sessionStatistics.getProductType();
	SessionFunctionType functionType = sessionStatistics.getFunctionType();
	String functionVersion = sessionStatistics.getFunctionVersion();
	Date lastUsed = sessionStatistics.getLastModifiedDate();
	recordFunctionStatistics(deploymentId, productType, functionType, functionVersion, lastUsed);
    }

    /**
     * Upsert keyed by deployment id, product type, function type and function version: a new log
     * is created with the given last-used date, while an existing one only has its last-used date
     * replaced. Example: two sessions for the same deployment and function version share one log,
     * and whichever updates last sets its date.
     */
    private void recordFunctionStatistics(int deploymentId, SessionProductType productType, SessionFunctionType functionType, String functionVersion, Date lastUsed) throws HubServiceException {
        try {
            FunctionStatisticsLog statistics = functionStatisticsDAO.findFunctionStatisticsLog(deploymentId, productType, functionType, functionVersion);
            if (statistics == null) {
                LOGGER.debug("Initialising new function statistics");
                statistics = new FunctionStatisticsLog(deploymentId, productType, functionType, functionVersion);
                statistics.setLastUsed(lastUsed);
                functionStatisticsDAO.createFunctionStatisticsLog(statistics);
            } else {
                LOGGER.debug("Updating existing function statistics");
                statistics.setLastUsed(lastUsed);
                functionStatisticsDAO.updateFunctionStatisticsLog(statistics);
            }
        } catch (HubStorageException ex) {
            String message = "Hub storage exception occurred while updating function statistics";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }

    /**
     * Links an external session uid to the statistics row id returned by
     * _initialiseSessionStatistics; getStatsForSessionUid performs the reverse lookup.
     */
    @Override
    public void bindSessionUidToStats(String sessionUid, long sessionStatsId) throws HubServiceException {
        try {
            sessionStatisticsDAO.recordSessionStatsIDForSessionUid(
                    sessionUid,
                    sessionStatsId
                );
        } catch (HubStorageException ex) {
            String message = "Hub storage exception occurred while binding session statistics";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }

    /**
     * Returns the boxed id as the DAO yields it; storage failures are logged and wrapped in
     * HubServiceException.
     */
    @Override
    public Long getStatsForSessionUid(String sessionUid) throws HubServiceException {
        try {
            return sessionStatisticsDAO.getSessionStatsIDBySessionUid(sessionUid);
        } catch (HubStorageException ex) {
            String message = "Hub storage exception occurred while looking up session id";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }
    
    /**
     * Returns whatever the DAO finds; the event handlers in this class treat a null result as an
     * unknown session and ignore the event.
     */
    @Override
    public SessionStatisticsLog _findSessionStatistics(Long sessionId) throws HubServiceException {
        LOGGER.debug("Finding existing session statistics");
        try {
            return sessionStatisticsDAO.findSessionStatistics(sessionId);
        } catch (HubStorageException ex) {
            String message = "Storage exception occurred while finding session statistics";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }

    /**
     * The stored row is loaded only to prove it exists; the object passed in, with its queued new
     * and updated screen logs, is what gets written. The function log is refreshed before the
     * session row, so a failure in that upsert leaves the session row unchanged.
     */
    @Override
    public void _updateSessionStatistics(SessionStatisticsLog sessionStatistics) throws HubServiceException {
        LOGGER.debug("Updating existing session statistics");
        try {
            SessionStatisticsLog existingStatistics = sessionStatisticsDAO.findSessionStatistics(sessionStatistics.getId());
            if (existingStatistics == null) {
                throw new HubServiceException("Cannot update session statistics. Statistics have not been initialise for this session: " + sessionStatistics.getId());
            }
            
            // Always (re)create function statistics
            recordFunctionStatistics(sessionStatistics);
            
            sessionStatisticsDAO.updateSessionStatistics(sessionStatistics);
        } catch (HubStorageException ex) {
            String message = "Storage exception occurred while updating session statistics";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }
    
    /**
     * Checks the general statistics permission, then restricts the aggregate to the deployment ids
     * reachable through the caller's hub collections, using the configured cases-per-interaction
     * value.
     */
    @Override
    public List<StatisticsAggregate> getDeploymentInteractionUsageTrend(PermissionContext context) throws HubRuntimeException, HubPermissionException {
        LOGGER.debug("Finding sessions percentage change for deployment");
        permissionService.assertPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);
        DeploymentFinder finder = new AuthorisedDeploymentFinder(permissionService, deploymentDAO, hubCollectionDAO, context);
        DeploymentStatisticsProperties dsProps = configPropertyService._getDeploymentStatisticsProperties();
        return statisticsAggregateDAO.aggregateDeploymentInteractionUsageTrend(finder.getDeploymentIds(), 30, dsProps.getCasesPerInteraction());
    }
    
    /**
     * Always returns one chart per default, in default order: the first saved chart with the same
     * number wins, otherwise a clone of the default is used. Example: saved charts numbered 2 and
     * 5, where chart 2 belongs to a deployment the caller may not list, yield three defaults,
     * because chart 2 is filtered out first and chart 5 matches no default number.
     */
    @Override
    public List<StatisticsChart> findDeploymentOverviewStatisticsCharts(PermissionContext context) throws HubRuntimeException, HubPermissionException {
        LOGGER.debug("Finding deployment overview statistics charts");
        permissionService.assertPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);
        
        List<StatisticsChart> resultCharts = new ArrayList<StatisticsChart>();
        
        List<StatisticsChart> savedCharts = statisticsChartDAO.findOverviewCharts();
        savedCharts = filterOverviewStatisticsChartsByPermission(savedCharts, context);

        for (StatisticsChart defaultChart : DEFAULT_OVERVIEW_CHARTS) {
            boolean found = false;
            for (StatisticsChart savedChart : savedCharts) {
                if (savedChart.getChartNumber().equals(defaultChart.getChartNumber())) {
                    resultCharts.add(savedChart);
                    found = true;
                    break;
                }
            }
            if (found == false) {
                // Cloning keeps callers from changing the shared static default, since the
                // returned chart may later have its series or deployment id set.
                resultCharts.add(defaultChart.clone());
            }
        }

        return resultCharts;
    }

    /**
     * Finds the named deployment
     * @return the {@link Deployment}, or null if the deployment does not exist.
     */
    private Deployment findDeploymentByName(String deploymentName) throws HubStorageException {
        // Looks up the deployment without any permission filtering, unlike
        // AuthorisedDeploymentFinder.findDeploymentByName; each caller here performs its own
        // permission assertion on the result.
        Deployment deployment = deploymentDAO.findDeployment(deploymentName);
        return deployment;
    }
    
    /**
     * Keeps every chart without a deployment id and keeps a deployment-bound chart only when the
     * caller passes the LIST_DEPLOYMENTS filter for that deployment. The TreeSet removes
     * duplicates, so collections are fetched once per deployment. Example: charts for deployments
     * 5, 5, none and 9, with only 5 permitted, return both charts for 5 plus the chart with no
     * deployment.
     */
    private List<StatisticsChart> filterOverviewStatisticsChartsByPermission(List<StatisticsChart> savedCharts, PermissionContext context) throws HubServiceException, HubPermissionException {
        Set<Integer> uniqueDeploymentIds = new TreeSet<Integer>();
        for (StatisticsChart chart : savedCharts) {
            Integer deploymentId = chart.getDeploymentId();
            if (deploymentId != null) {
                uniqueDeploymentIds.add(deploymentId);
            }
        }

        // filter the deployments.
        List<MockHubCollectionMember<Integer>> deployments = new ArrayList<MockHubCollectionMember<Integer>>();
        for (Integer deploymentId : uniqueDeploymentIds) {
            MockHubCollectionMember<Integer> member = mockDeploymentWithCollections(deploymentId);
            deployments.add(member);
        }
        uniqueDeploymentIds.clear();

        // The permission service returns the permitted subset of members; each member's data is
        // its deployment id, which is how the results are matched back to charts below.
        deployments = permissionService.filterByPermission(context, SecuredOperation.LIST_DEPLOYMENTS, deployments);
        Map<Integer, HubCollectionMember> deploymentsById = new HashMap<Integer, HubCollectionMember>();

        for (MockHubCollectionMember<Integer> member : deployments) {
            deploymentsById.put(member.getData(), member);
        }
        deployments.clear();

        List<StatisticsChart> filteredCharts = new ArrayList<StatisticsChart>();
        for (StatisticsChart savedChart : savedCharts) {
            Integer deploymentId = savedChart.getDeploymentId();
            // Charts are tested in their original order, so the output keeps the DAO's ordering
            // minus the rejected entries.
            if (deploymentId != null && !deploymentsById.containsKey(deploymentId)) {
                continue;
            }
            filteredCharts.add(savedChart);
        }

        return filteredCharts;
    }

    // Builds a stand-in collection member carrying the deployment's collection names, for permission filtering.
    private MockHubCollectionMember<Integer> mockDeploymentWithCollections(Integer deploymentId) throws HubServiceException {
        try {
            // Collection names gathered here are what the permission service evaluates for the
            // deployment, rather than a full Deployment object.
            List<HubCollection> colls = hubCollectionDAO.getCollectionsByDeploymentId(deploymentId, true);
            Set<String> collectionNames = HubCollection.namesFromHubCollections(colls);
            return new MockHubCollectionMember<Integer>(deploymentId, collectionNames);
        } catch (HubStorageException e) {
            // The storage message is copied into the service exception text and the cause is kept.
            throw new HubServiceException("Cannot retrieve collection information: " + e.getMessage(), e);
        }
    }
    
    /**
     * Builds a new series with the same option, keeping only stored entries that the
     * permission-filtered finder resolves to an existing deployment (for SERIES_DEPLOYMENT) or
     * deployment version (for SERIES_DEPLOYMENT_VERSION). For any other option every entry is
     * dropped, and an empty stored list yields an empty series.
     */
    private OptionValue removeInvalidSeriesValues(OptionValue series, PermissionContext context) throws HubRuntimeException {
        Option option = series.getOption();
        List<JSONObject> storedValues = (List<JSONObject>) series.getValue();
        List<JSONObject> cleanedValues = new ArrayList<JSONObject>();

        // Because the finder filters by VIEW_DEPLOYMENT_STATISTICS, an entry pointing at a deleted
        // deployment and one pointing at a deployment the caller may not view are both removed the
        // same way.
        DeploymentFinder finder = new AuthorisedDeploymentFinder(permissionService, deploymentDAO, hubCollectionDAO, context);
        
        for (JSONObject storedValue : storedValues) {
            if (option == Option.SERIES_DEPLOYMENT) {
                DeploymentStatisticsSeries deploymentSeries = DeploymentStatisticsSeries.getDeploymentStatisticsSeries(finder, storedValue);
                if (deploymentSeries != null && deploymentSeries.getDeployment() != null) {
                    cleanedValues.add(storedValue);
                }
            } else if (option == Option.SERIES_DEPLOYMENT_VERSION) {
                DeploymentVersionStatisticsSeries versionSeries = DeploymentVersionStatisticsSeries.getDeploymentVersionStatisticsSeries(finder, storedValue);
                if (versionSeries != null && versionSeries.getDeploymentVersion() != null) {
                    cleanedValues.add(storedValue);
                }
            }
        }

        return new OptionValue(option, cleanedValues);
    }

    /**
     * Returns the saved overview chart for this number, or else a clone of the matching default,
     * or null when the number has no default. Example: with nothing saved, chart 2 returns a clone
     * of the second default and chart 4 returns null. A saved chart bound to a deployment also
     * requires per-target permission on that deployment, and the result's series is always cleaned
     * for the caller.
     */
    @Override
    public StatisticsChart findDeploymentOverviewStatisticsChart(int chartNumber, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        LOGGER.debug("Finding deployment overview statistics chart: " + chartNumber);
        permissionService.assertPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);

        StatisticsChart result = statisticsChartDAO.findOverviewChart(chartNumber);
        if (result == null) {
            // The range test guards the index below; numbers 1 to 3 map to list positions 0 to 2.
            if (chartNumber < 1 || chartNumber > DEFAULT_OVERVIEW_CHARTS.size()) {
                return null;
            }
            LOGGER.debug("Overview chart #" + chartNumber + " has not been defined. Looking for default");
            result = DEFAULT_OVERVIEW_CHARTS.get(chartNumber - 1).clone();
        } else if(result.getDeploymentId() != null) {
            //Assert permitted on the chart's deployment.
            Integer deploymentId = result.getDeploymentId();
            // Collection names of the chart's deployment are needed so the permission check below
            // can be evaluated against that deployment's collections.
            List<HubCollection> collections = hubCollectionDAO.getCollectionsByDeploymentId(deploymentId, true);
            MockHubCollectionMember<Integer> hcm = new MockHubCollectionMember<>(deploymentId, HubCollection.namesFromHubCollections(collections));
            permissionService.assertPermissionForTarget(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, hcm);
        }
        // The cleaned series replaces the one on the returned object; for a saved chart that is
        // the instance the DAO returned.
        result.setSeries(removeInvalidSeriesValues(result.getSeries(), context));
        return result;
    }

    /**
     * Both the stored chart and the incoming chart are checked against their deployments, so a
     * caller can neither overwrite a chart bound to a deployment they may not update nor rebind a
     * chart to such a deployment. The chart is then created or updated by chart number.
     */
    @Override
    public void saveDeploymentOverviewStatisticsChart(int chartNumber, StatisticsChart chart, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        LOGGER.debug("Saving deployment overview statistics chart: " + chartNumber);
        permissionService.assertPermission(context, SecuredOperation.UPDATE_DEPLOYMENT_STATISTICS_CHART);

        try {
            StatisticsChart existingChart = statisticsChartDAO.findOverviewChart(chartNumber);
            // A null existing chart passes this check, because assertChartDeploymentPermitted
            // ignores null charts and charts without a deployment id.
            assertChartDeploymentPermitted(existingChart, context);
            assertChartDeploymentPermitted(chart, context);
            if (existingChart == null) {
                statisticsChartDAO.createOverviewChart(chartNumber, chart);
            } else {
                statisticsChartDAO.updateOverviewChart(existingChart.getId(), chart);
            }
        } catch (HubStorageException ex) {
            String message = "Storage exception occurred while saving deployment overview statistics chart";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }
    
    // Asserts that the caller may update charts of the deployment the given chart refers to, if any.
    private void assertChartDeploymentPermitted(StatisticsChart chart, PermissionContext context) throws HubServiceException, HubPermissionException {
        // Charts with no deployment id need only the general update permission already asserted by
        // the caller.
        if (chart != null && chart.getDeploymentId() != null) {
            MockHubCollectionMember<Integer> member = mockDeploymentWithCollections(chart.getDeploymentId());
            permissionService.assertPermissionForTarget(context, SecuredOperation.UPDATE_DEPLOYMENT_STATISTICS_CHART, member);
        }
    }

    /**
     * Takes the deployment object directly and checks both the general permission and permission
     * on that deployment. Returns one chart per default in default order, preferring the saved
     * chart with the same number; defaults are cloned and bound to this deployment's id.
     */
    @Override
    public List<StatisticsChart> findDeploymentSpecificStatisticsCharts(Deployment deployment, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        // The deployment is dereferenced here for logging, so a null deployment fails with a
        // NullPointerException before any permission check.
        LOGGER.debug("Finding deployment-specific statistics charts: " + deployment.getName());
        permissionService.assertPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);

        //Assert permitted on the deployment.
        permissionService.assertPermissionForTarget(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, deployment);
        
        int deploymentId = deployment.getIdentity();
        List<StatisticsChart> savedCharts = statisticsChartDAO.findDeploymentCharts(deploymentId);
        
        List<StatisticsChart> resultCharts = new ArrayList<StatisticsChart>();

        for (StatisticsChart defaultChart : DEFAULT_DEPLOYMENT_CHARTS) {
            boolean found = false;
            for (StatisticsChart savedChart : savedCharts) {
                if (savedChart.getChartNumber().equals(defaultChart.getChartNumber())) {
                    resultCharts.add(savedChart);
                    found = true;
                    break;
                }
            }
            if (found == false) {
                StatisticsChart clone = defaultChart.clone();
                clone.setDeploymentId(deploymentId);
                resultCharts.add(clone);
            }
        }

        return resultCharts;
    }

    @Override
    public StatisticsChart findDeploymentSpecificStatisticsChart(String deploymentName, int chartNumber, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        LOGGER.debug("Finding deployment-specific statistics chart: " + deploymentName + ", #" + chartNumber);
        permissionService.assertPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS);
        
        // An unknown deployment name returns null before the per-target check, so the caller gets
        // the same null result as for an out-of-range chart number.
        Deployment deployment = findDeploymentByName(deploymentName);
        if (deployment == null) {
            return null;
        }
        
        //Assert permitted on the deployment.
        permissionService.assertPermissionForTarget(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, deployment);
        
        int deploymentId = deployment.getIdentity();
        StatisticsChart result = statisticsChartDAO.findDeploymentChart(deploymentId, chartNumber);
        // Only numbers 1 to 3 fall back to a default; the clone is bound to this deployment's id
        // so later saves and series resolution refer to it.
        if (result == null) {
            if (chartNumber < 1 || chartNumber > DEFAULT_DEPLOYMENT_CHARTS.size()) {
                return null;
            }
            LOGGER.debug("Deployment-specific chart #" + chartNumber + " has not been defined for '" + deploymentName + "'. Using default");
            result = DEFAULT_DEPLOYMENT_CHARTS.get(chartNumber - 1).clone();
            result.setDeploymentId(deploymentId);
        }
        result.setSeries(removeInvalidSeriesValues(result.getSeries(), context));
        return result;
    }

    /**
     * Unlike the matching find method, an unknown deployment name is an error here. The chart is
     * created or updated under the pair of deployment id and chart number, after permission on the
     * named deployment is asserted.
     */
    @Override
    public void saveDeploymentSpecificStatisticsChart(String deploymentName, int chartNumber, StatisticsChart chart, PermissionContext context) throws HubRuntimeException, HubPermissionException{
        LOGGER.debug("Saving deployment-specific statistics chart: " + chartNumber);
        permissionService.assertPermission(context, SecuredOperation.UPDATE_DEPLOYMENT_STATISTICS_CHART);

        try {
            Deployment deployment = findDeploymentByName(deploymentName);
            if (deployment == null) {
                throw new HubServiceException("Could not find named deployment when saving statistics chart: " + deploymentName);
            }
            permissionService.assertPermissionForTarget(context, SecuredOperation.UPDATE_DEPLOYMENT_STATISTICS_CHART, deployment);
            
            StatisticsChart existingChart = statisticsChartDAO.findDeploymentChart(deployment.getIdentity(), chartNumber);
            if (existingChart == null) {
                statisticsChartDAO.createDeploymentChart(deployment.getIdentity(), chartNumber, chart);
            } else {
                statisticsChartDAO.updateDeploymentChart(existingChart.getId(), chart);
            }
        } catch (HubStorageException ex) {
            String message = "Storage exception occurred while saving deployment-specific statistics chart";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }

    /**
     * The builder is chosen by StatisticsBuilderFactory from a context holding the chart, config
     * properties, both statistics DAOs and a permission-filtered deployment finder, so series
     * entries the caller may not view resolve as missing while the data is built.
     */
    @Override
    public StatisticsData getStatisticsData(StatisticsChart chart, PermissionContext context) throws HubRuntimeException {
        Objects.requireNonNull(chart, "Chart must not be null");
        
        DeploymentFinder deploymentFinder = new AuthorisedDeploymentFinder(permissionService, deploymentDAO, hubCollectionDAO, context);
        StatisticsContext statisticsContext = new StatisticsContext(deploymentFinder, chart, configPropertyService, statisticsAggregateDAO, sessionStatisticsDAO);
        StatisticsBuilder statisticsBuilder = StatisticsBuilderFactory.getBuilder(statisticsContext);
        
        return statisticsBuilder.buildChartData();
    }

    @Override
    public List<FunctionStatisticsAggregate> getUsedActivationsDueToDie(int deploymentId) throws HubStorageException {
        return functionStatisticsDAO.getDeprecatedFunctionUse(new Integer[] {deploymentId}, APIDeprecationInfo.getExpiresIn6Months(), 30);
    }

    @Override
    public Set<Integer> getAllDeploymentsUsingObsolete() throws HubStorageException {
        // The HashSet collapses several aggregates for one deployment into a single id; iteration
        // order of the result is unspecified.
        Set<Integer> result = new HashSet<Integer>();
        for (FunctionStatisticsAggregate aggregate : functionStatisticsDAO.getDeprecatedFunctionUse(APIDeprecationInfo.getExpiresIn6Months(), 30)) {
            result.add(aggregate.getDeploymentId());
        }
        return result;
    }
    
    /**
     * Writes only when the role changes or no auth id is stored yet, so repeating the same
     * authentication event for an already identified session is a no-op. When it writes, every
     * existing screen log receives the same role and id and is queued as updated before the whole
     * session is saved.
     */
    @Override
    public void _updateSessionStatisticsWithAuthentication(long sessionId, StatisticsAuthRole role, byte[] md5, Date eventDate) throws HubServiceException {
        // An unknown session id is logged and ignored rather than raised, so late or stray events
        // do not fail the caller.
        SessionStatisticsLog session = _findSessionStatistics(sessionId);
        if (session == null) {
            LOGGER.warn("Ignoring session authentication event. Existing session statistics could not be found for session: " + sessionId);
            return;
        }
        if (session.getAuthRole() != role || !session.hasAuthId()) {
            session.setAuthRole(role);
            session.setAuthId(md5);
            session.setLastModifiedDate(eventDate);

            // Update any existing screen logs
            for (SessionScreenLog screen : session.getExistingSessionScreenLogs()) {
                screen.setAuthRole(role);
                screen.setAuthId(md5);
                session.addUpdatedSessionScreenLog(screen);
            }

            _updateSessionStatistics(session);
        }
    }
    
    /**
     * Applies a screen render to the session's screen sequence, in one of three cases: first
     * screen, same screen rendered again, or a move to a different screen. Each case closes the
     * previous log where there is one, appends a new open log with no submit or exit date, and the
     * final save goes through the StatisticsService returned by ServiceLocator.
     */
    @Override
    public void _updateSessionStatisticsWithScreenStart(long sessionId, String screenId, Date eventDate) throws HubServiceException {
        LOGGER.debug("Handling session screen render event");
        StatisticsService service = ServiceLocator.getInstance().getStatisticsService();
        
        SessionStatisticsLog session = _findSessionStatistics(sessionId);
        if (session == null) {
            LOGGER.warn("Ignoring session screen submit event. Existing statistics could not be found for session: " + sessionId);
            return;
        }
        
        SessionStatisticsTemplate sessionTemplate = session.getTemplate();
        SessionScreenTemplate screenTemplate = sessionTemplate.getScreenTemplateByScreenGuid(screenId);
        // A screen id absent from the template built from the rulebase is ignored, leaving the
        // session unchanged.
        if (screenTemplate == null) {
            LOGGER.warn("Ignoring session screen render event. Screen '" + screenId + "' not found in session template: " + sessionTemplate.getDeploymentId() + ":" + sessionTemplate.getDeploymentVersionId());
            return;
        }

        SessionScreenLog previousScreen = session.getLastExistingSessionScreenLog();
        // With no earlier log the render is recorded as entered by POST; the index passed to each
        // new log is the count of existing logs, which places it after them.
        if (previousScreen == null) {
            // This is the first screen
            SessionScreenLog firstScreen = new SessionScreenLog(
                    screenTemplate.getGuid(), screenTemplate.getOrder(), 
                    screenTemplate.getAction(), session.getExistingSessionScreenLogCount());
            firstScreen.setEntryDate(eventDate);
            firstScreen.setEntryTransition(SessionScreenTransitionType.POST);
            firstScreen.setSubmitDate(null);
            firstScreen.setExitDate(null);
            firstScreen.setExitTransition(SessionScreenTransitionType.NONE);
            
            session.addNewSessionScreenLog(firstScreen);
        } else if (previousScreen.getGuid().equals(screenTemplate.getGuid())) {
            // This screen has been refreshed or re-posted
            // End the previous screen
            previousScreen.setExitDate(eventDate);
            // Re-rendering the same screen closes the previous log with REPOST and opens a new log
            // also entered by REPOST, so each render gets its own timing.
            previousScreen.setExitTransition(SessionScreenTransitionType.REPOST);
            session.addUpdatedSessionScreenLog(previousScreen);
            
            // Create a new screen as a copy of the ending screen
            SessionScreenLog repostScreen = new SessionScreenLog(
                    screenTemplate.getGuid(), screenTemplate.getOrder(), 
                    screenTemplate.getAction(), session.getExistingSessionScreenLogCount());
            repostScreen.setEntryDate(eventDate);
            repostScreen.setEntryTransition(SessionScreenTransitionType.REPOST);
            repostScreen.setSubmitDate(null);
            repostScreen.setExitDate(null);
            repostScreen.setExitTransition(SessionScreenTransitionType.NONE);
            
            session.addNewSessionScreenLog(repostScreen);       
        } else {
            // This is a new screen
            SessionScreenTransitionType transitionType = previousScreen.hasSubmitDate() ?
                    SessionScreenTransitionType.POST : SessionScreenTransitionType.GET;
            
            // End the previous screen
            previousScreen.setExitDate(eventDate);
            // The transition depends on whether the previous screen was submitted. Example: screen
            // A received a submit, then B renders, so A exits by POST and B enters by POST; had A
            // never been submitted, both would use GET.
            previousScreen.setExitTransition(transitionType);
            session.addUpdatedSessionScreenLog(previousScreen);
            
            // Create a new screen with the same transition type as the previous screen
            SessionScreenLog nextScreen = new SessionScreenLog(
                    screenTemplate.getGuid(), screenTemplate.getOrder(),
                    screenTemplate.getAction(), session.getExistingSessionScreenLogCount());
            nextScreen.setEntryDate(eventDate);
            nextScreen.setEntryTransition(transitionType);
            nextScreen.setSubmitDate(null);
            nextScreen.setExitDate(null);
            nextScreen.setExitTransition(SessionScreenTransitionType.NONE);
                                   
            session.addNewSessionScreenLog(nextScreen);
        }
        
        // If the session has already completed (i.e. reached a 'stop' action) leave it complete
        if (!session.isCompleted()) {
            // Completion latches: once a stop-action screen has been rendered the session stays
            // complete, even if later screens are not stop actions.
            session.setCompleted(screenTemplate.isStopAction());
        }
        // The last-modified date also becomes the function log's last-used date when
        // _updateSessionStatistics runs.
        session.setLastModifiedDate(eventDate);
        service._updateSessionStatistics(session);
    }

    /**
     * Marks the last rendered screen as submitted; the event is logged and ignored when the
     * session, the screen template or any rendered screen is missing, or when the submitted screen
     * is not the last one rendered. The submit date set here is what the next render uses to
     * choose POST over GET.
     */
    @Override
    public void _updateSessionStatisticsWithScreenSubmit(long sessionId, String screenId, Date eventDate) throws HubServiceException {
        SessionStatisticsLog session = _findSessionStatistics(sessionId);
        if (session == null) {
            LOGGER.warn("Ignoring session screen submit event. Existing statistics could not be found for session: " + sessionId);
            return;
        }
        
        SessionStatisticsTemplate sessionTemplate = session.getTemplate();
        SessionScreenTemplate screenTemplate = sessionTemplate.getScreenTemplateByScreenGuid(screenId);
        if (screenTemplate == null) {
            LOGGER.warn("Ignoring session screen submit event. Screen '" + screenId + "' was not found in session template: " + sessionTemplate.getDeploymentId() + ":" + sessionTemplate.getDeploymentVersionId());
            return;
        }

        // Record the submit on the last rendered screen
        SessionScreenLog screen = session.getLastExistingSessionScreenLog();
        if (screen == null) {
            LOGGER.warn("Ignoring session screen submit event. No record of screen render exists for session: " + sessionId);
            return;
        }
        
        // Can only submit the last rendered screen
        if (!screen.getGuid().equals(screenTemplate.getGuid())) {
            LOGGER.warn("Ignoring session screen submit event. Screen '" + screenTemplate.getGuid() + "' was not the last screen rendered for session: " + sessionId);
            return;
        }
        
        screen.setSubmitDate(eventDate);
        session.addUpdatedSessionScreenLog(screen);
        session.setLastModifiedDate(eventDate);
        _updateSessionStatistics(session);
    }

    /**
     * The cut-off is two years before the current time in the default time zone. Each table is
     * checked for its earliest date first, so the delete runs only when some row is older than the
     * cut-off; for example a row 25 months old triggers the delete while rows at 23 months are
     * kept.
     */
    @Override
    public void _trimData() throws HubServiceException {
        // Remove entries older than two years
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -2);
        Date cutOffDate = calendar.getTime();
        
        try {
            Date oldestDate = sessionStatisticsDAO.findEarliestSessionStatisticsDate();
            if (oldestDate != null && oldestDate.before(cutOffDate)) {
                sessionStatisticsDAO.deleteSessionStatisticsData(cutOffDate);
            }
            
            // Session and assessment data are trimmed independently; a storage failure on the
            // session step prevents the assessment step from running.
            oldestDate = assessmentStatisticsDAO.findEarliestAssessmentStatisticsDate();
            if (oldestDate != null && oldestDate.before(cutOffDate)) {
                assessmentStatisticsDAO.deleteAssessmentStatisticsData(cutOffDate);
            }
        } catch (HubStorageException ex) {
            throw new HubServiceException("Storage exception occurred while trimming statistics data", ex);
        }
    }

    /**
     * Validates the version and deployment as session initialisation does, upserts the function
     * log with the created date, then stores one assessment row with the given case counts and
     * duration and returns its id.
     */
    @Override
    public long _initialiseAssessmentStatistics(int deploymentVersionId, SessionProductType productType, String productVersion, SessionFunctionType functionType, String functionVersion, Date createdDate,
            int casesRead, int casesProcessed, long durationMillis) throws HubServiceException {
        LOGGER.debug("Initialising assessment statistics");
       
        try {
            DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deploymentVersionId);
            if (version == null) {
                throw new HubServiceException("Could not find named deployment version when initialising assessment statistics: " + deploymentVersionId);
            }
            
            Deployment deployment = deploymentDAO.findDeployment(version.getDeploymentId());
            if (deployment == null) {
                throw new HubServiceException("Could not find named deployment when initialising assessment statistics: " + version.getDeploymentId());
            }
            
            // Always (re)create function statistics
            recordFunctionStatistics(deployment.getIdentity(), productType, functionType, functionVersion, createdDate);
            
            // The row stores both the deployment id and the version id, so it does not depend on a
            // session template.
            AssessmentStatisticsLog statistics = new AssessmentStatisticsLog(deployment.getIdentity(), version.getId(), productType, productVersion, functionType, functionVersion, createdDate, casesRead, casesProcessed, durationMillis);
            return assessmentStatisticsDAO.createAssessmentStatisticsLog(statistics);
        } catch (HubStorageException ex) {
            String message = "Hub runtime exception occurred while initialising assessment statistics";
            LOGGER.error(message, ex);
            throw new HubServiceException(message, ex);
        }
    }

    /**
     * DeploymentFinder that applies the VIEW_DEPLOYMENT_STATISTICS filter of the permission
     * service to each deployment lookup, using the context captured at construction. A null result
     * means the deployment or version is missing or the caller may not view it, and callers cannot
     * tell the two apart.
     */
    private static final class AuthorisedDeploymentFinder implements DeploymentFinder {

        private final DeploymentDAO deploymentDAO;
        private final HubCollectionDAO hubCollectionDAO;
        private final PermissionContext context;
        private final PermissionService permissionService;
        
        public AuthorisedDeploymentFinder(PermissionService permissionService, DeploymentDAO deploymentDAO,
            HubCollectionDAO hubCollectionDAO, PermissionContext context) {
            this.permissionService = Objects.requireNonNull(permissionService);
            this.deploymentDAO = Objects.requireNonNull(deploymentDAO);
            this.hubCollectionDAO = Objects.requireNonNull(hubCollectionDAO);
            // The context is not null-checked, unlike the other arguments; getDeploymentIds
            // dereferences it directly.
            this.context = context;
        }
        
        /**
         * Finds the named deployment using the provided permission context
         * @return a pruned {@link Deployment} if access authorised, null if access not authorised, or 
         *         deployment does not exist.
         */
        @Override
        public Deployment findDeploymentByName(String deploymentName) throws HubStorageException {
            Deployment deployment = deploymentDAO.findDeployment(deploymentName);
            // filterByPermission receives the raw DAO result and returns the filtered deployment
            // or null.
            return permissionService.filterByPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, deployment);
        }
        
        /**
         * Finds the identified deployment using the provided permission context
         * @return a pruned {@link Deployment} if access authorised, null if access not authorised, or 
         *         deployment does not exist.
         */
        @Override
        public Deployment findDeploymentById(int deploymentId) throws HubStorageException {
            Deployment deployment = deploymentDAO.findDeployment(deploymentId);
            return permissionService.filterByPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, deployment);
        }
        
        /**
         * Finds the activated version for the given deployment 
         * @return The activated version, or null if no version has been activated, or the deployment has not been granted a collection permission
         * @throws HubStorageException 
         */
        @Override
        public DeploymentVersion getActivatedDeploymentVersion(Deployment deployment) throws HubStorageException {
            // Permission is checked on the deployment passed in; when it passes, the activated
            // version is loaded by the filtered deployment's activated version id.
            Deployment filteredDeployment = permissionService.filterByPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, deployment);
            DeploymentVersion version = null;
            if (filteredDeployment != null) {
                version = deploymentDAO.getDeploymentVersionById(filteredDeployment.getActivatedVersionId());
                if (version != null) {
                    // Collection names are copied from the deployment argument onto the version so
                    // later permission checks on the version see the same collections as its
                    // deployment.
                    version.setCollectionNames(deployment.getCollectionNames());
                }
            }
            return version;
        }

        /**
         * Gets the deployment version
         *
         * @return The deployment version, or null if the deployment has not been
         * granted a deployment-based collection permission, or the version was
         * not found
         * @throws HubStorageException
         */
        @Override
        public DeploymentVersion getDeploymentVersionByVersionNo(Deployment deployment, int deploymentVersion) throws HubStorageException {
            Deployment filteredDeployment = permissionService.filterByPermission(context, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, deployment);
            DeploymentVersion version = null;
            if (filteredDeployment != null) {
                // The version is looked up by the deployment's identity and version number, not by
                // version id, and gets the deployment's collection names as in
                // getActivatedDeploymentVersion.
                version = deploymentDAO.getDeploymentVersionByNumber(deployment.getIdentity(), deploymentVersion);
                if (version != null) {
                    version.setCollectionNames(deployment.getCollectionNames());
                }
            }
            return version;
        }

        /**
         * Unions the deployment ids of every hub collection the caller's roles yield for the given
         * role bits. The TreeSet removes duplicates and sorts ascending; for example collections
         * holding {4, 2} and {2, 7} give [2, 4, 7].
         */
        @Override
        public List<Integer> getDeploymentIds() throws HubStorageException {
            List<String> colls = context.getUserRoles().getHubCollectionsForRoleBits(3);
            Set<Integer> deployIds = new TreeSet<>();
            for(String coll : colls) {
                deployIds.addAll(hubCollectionDAO.getDeploymentIdsForCollection(coll));
            }
            return new ArrayList<Integer>(deployIds);
        }
    }

}

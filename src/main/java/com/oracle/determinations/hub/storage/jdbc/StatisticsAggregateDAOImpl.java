/*
 * Builds and runs SQL aggregate queries over the assessment, session and session-screen statistics
 * logs, scoped to deployments, and returns each result row as a StatisticsAggregate. Most public
 * methods follow one path: the series, group and inclusion options are turned into SQL fragments
 * by the static maps and private helpers, a MessageFormat template is filled with them, the time
 * range is bound as JDBC parameters, and each row is read through null-aware column helpers. The
 * usage-trend method instead runs one fixed query and computes a percentage change in Java. The
 * only instance state is the connection factory and database type, and each call opens its own
 * SQLContext.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionScreenActionType;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.util.sql.SQLContext;
import com.oracle.determinations.util.text.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link StatisticsAggregateDAO} implementation.
 */
public class StatisticsAggregateDAOImpl implements StatisticsAggregateDAO {

    /**
     * Each public method checks isDebugEnabled before logging, so the SQL text is only
     * concatenated into a debug message when debug logging is on.
     */
    private static final Logger LOGGER = LogManager.getLogger(StatisticsAggregateDAOImpl.class);

    /**
     * getInclusionsPredicate falls back to this clause when none of the requested options has an
     * entry in the map it was given. The template's inclusion slot therefore always receives a
     * boolean expression and never an empty "()".
     */
    private static final String NO_INCLUSION_OPTION_CLAUSE = "s.product_function_code = -1";

    /*
     * Inclusion options maps
     */

    private static final Map<Option, String> ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP = new HashMap<Option, String>();
    static {
        // Keys are the options that select rows of ASSESSMENT_STATS_LOG. Each value is a predicate
        // on s.product_function_code, with the numeric id from SessionFunctionType concatenated
        // into the text. The maps are filled in static initialisers and only read afterwards.
        ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_BATCH_ASSESS_SERVICE,
                "s.product_function_code = " + SessionFunctionType.BATCH.getId());

        ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_ANSWER_SERVICE,
                "s.product_function_code = " + SessionFunctionType.ANSWER.getId());

        ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_ASSESS_SERVICE,
                "s.product_function_code = " + SessionFunctionType.ASSESS.getId());

        // INCLUDE_ASSESSMENTS covers all three service codes at once. If it is combined with any
        // single-service option, the OR that getInclusionsPredicate builds selects the same rows
        // as INCLUDE_ASSESSMENTS alone.
        ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_ASSESSMENTS, "s.product_function_code IN (" + SessionFunctionType.BATCH.getId() + ", "
                + SessionFunctionType.ANSWER.getId() + ", " + SessionFunctionType.ASSESS.getId() + ")");
    }

    private static final Map<Option, String> SESSION_INCLUSION_OPTION_CRITERIA_MAP;
    static {
        // Options that select rows of SESSION_STATS_LOG or SESSION_SCREEN_LOG. The two interview
        // entries split interview sessions on auth_id: rows with a non-null auth_id match
        // INCLUDE_AGENT_INTERVIEWS and rows with a null auth_id match
        // INCLUDE_NON_AGENT_INTERVIEWS. Requesting both therefore covers every interview row.
        SESSION_INCLUSION_OPTION_CRITERIA_MAP = new HashMap<Option, String>();
        SESSION_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_AGENT_INTERVIEWS, "s.product_function_code = " + SessionFunctionType.INTERVIEW.getId() + " AND auth_id IS NOT NULL");
        SESSION_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_NON_AGENT_INTERVIEWS,
                "s.product_function_code = " + SessionFunctionType.INTERVIEW.getId() + " AND auth_id IS NULL");
        // Selects session-log rows whose function code is one of the three service codes. The
        // auth_id part accepts both null and non-null values, so only the function code filters
        // these rows.
        SESSION_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_WEB_SERVICES,
                "s.product_function_code in (" + SessionFunctionType.ASSESS.getId() + ", " + SessionFunctionType.ANSWER.getId() + ", " + SessionFunctionType.BATCH.getId()
                        + ") AND (auth_id is null OR auth_id is not null)");

    }

    /*
     * Group by column maps
     */

    private static final Map<Option, String> DATE_GROUP_OPTION_COLUMN_NAME_MAP;
    static {
        // Maps each date grouping option to a precomputed created_* column. The same column is
        // used in the SELECT list and in the GROUP BY, and it is read back as a long category.
        // GROUP_BY_MINUTE and GROUP_BY_SECOND are not keys here, so passing them as a date group
        // makes getGroupColumnName throw.
        DATE_GROUP_OPTION_COLUMN_NAME_MAP = new HashMap<Option, String>();
        DATE_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_YEAR, "s.created_year");
        DATE_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_MONTH, "s.created_month");
        DATE_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_DAY, "s.created_day");
        DATE_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_HOUR, "s.created_hour");
    }

    private static final Map<Option, String> DURATION_GROUP_OPTION_COLUMN_NAME_MAP;
    static {
        // Duration buckets used only by aggregateDeploymentSessionsByDuration. The date options
        // are not keys here, so a date option passed as the duration group is rejected.
        DURATION_GROUP_OPTION_COLUMN_NAME_MAP = new HashMap<Option, String>();
        DURATION_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_MINUTE, "s.duration_min");
        DURATION_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_SECOND, "s.duration_sec");
    }

    /*
     * SQL constants
     */

    // Previous period (pa, ps) and current period (ca, cs) interaction counts per deployment
    private static final String SQL_SELECT_DEPLOYMENT_INTERACTION_TREND = "SELECT d.deployment_id, "
            + "COALESCE(pa.interaction_count, 0) + " + "COALESCE(ps.interaction_count, 0), "
            + "COALESCE(ca.interaction_count, 0)+"
            + "COALESCE(cs.interaction_count, 0) \n" + "FROM DEPLOYMENT d \n"
            + "LEFT OUTER JOIN (\n" + "SELECT deployment_id, CEIL(SUM(cases_read)/?) interaction_count \n" + "FROM ASSESSMENT_STATS_LOG \n"
            + "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" + "GROUP BY deployment_id \n" + ") pa ON pa.deployment_id = d.deployment_id \n"
            + "LEFT OUTER JOIN (\n" + "SELECT deployment_id, COUNT(1) interaction_count \n" + "FROM SESSION_STATS_LOG \n"
            + "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" + "GROUP BY deployment_id \n" + ") ps ON ps.deployment_id = d.deployment_id \n"
            + "LEFT OUTER JOIN (\n" + "SELECT deployment_id, CEIL(SUM(cases_read)/?) interaction_count \n" + "FROM ASSESSMENT_STATS_LOG \n"
            + "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" + "GROUP BY deployment_id \n" + ") ca ON ca.deployment_id = d.deployment_id \n"
            + "LEFT OUTER JOIN (\n" + "SELECT deployment_id, COUNT(1) interaction_count \n" + "FROM SESSION_STATS_LOG \n"
            + "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" + "GROUP BY deployment_id \n" + ") cs ON cs.deployment_id = d.deployment_id \n"
            + "WHERE d.deployment_id IN ?";

    // Template arguments:
    //   {0} series column, {1} date group column, {2} series predicate,
    //   {3} deployment predicate, {4} assessment inclusions, {5} session inclusions
    private static final String SQL_SELECT_DEPLOYMENT_INTERACTIONS_BY_DATE_TEMPLATE = new StringBuilder()
            .append("SELECT ''assessment'' AS interaction_source, {0}, {1}, CEIL(SUM(s.cases_read)/?) \n")
            .append("FROM ASSESSMENT_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL\n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("AND ({4}) \n")
            .append("GROUP BY {0}, {1} \n")
            .append("UNION \n")
            .append("SELECT ''interview'' AS interaction_source, {0}, {1}, COUNT(1) \n")
            .append("FROM SESSION_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("AND ({5}) \n")
            .append("GROUP BY {0}, {1} \n")
            .toString();

    // Template arguments:
    //   {0} series column, {1} date group column, {2} series predicate,
    //   {3} deployment predicate, {4} inclusions
    private static final String SQL_SELECT_DEPLOYMENT_ASSESSMENT_CASES_READ_BY_DATE_TEMPLATE = new StringBuilder()
            .append("SELECT {0}, {1}, SUM(s.cases_read) \n")
            .append("FROM ASSESSMENT_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("AND ({4}) \n")
            .append("GROUP BY {0}, {1}")
            .toString();

    // Cases assessed per second: the same template arguments as the cases read query.
    private static final String SQL_SELECT_DEPLOYMENT_ASSESSMENT_CASE_RATE_BY_DATE_TEMPLATE = new StringBuilder()
            .append("SELECT {0}, {1}, SUM(s.cases_read)/SUM(s.duration_millis)*1000 \n")
            .append("FROM ASSESSMENT_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("AND ({4}) \n")
            .append("GROUP BY {0}, {1}")
            .toString();

    // Template arguments:
    //   {0} series column, {1} date group column, {2} series predicate,
    //   {3} deployment predicate, {4} inclusions
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_BY_DATE_TEMPLATE = new StringBuilder()
            .append("SELECT {0}, {1}, COUNT(1) \n")
            .append("FROM SESSION_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("AND ({4}) \n")
            .append("GROUP BY {0}, {1}")
            .toString();

    // Template arguments:
    //   {0} series column, {1} duration group column, {2} series predicate,
    //   {3} deployment predicate, {4} inclusions
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_DURATION_TEMPLATE = new StringBuilder()
            .append("SELECT p.series_id, p.duration, (p.session_count/t.session_count)*100 \n")
            .append("FROM (\n")
            .append("SELECT {0} series_id, {1} duration, count(1) session_count \n")
            .append("FROM SESSION_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("AND ({4}) \n")
            .append("GROUP BY {0}, {1} \n")
            .append(") p \n")
            .append("JOIN (\n")
            .append("SELECT {0} series_id, count(1) session_count \n")
            .append("FROM SESSION_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("AND ({4}) \n")
            .append("GROUP BY {0} \n")
            .append(") t ON ((p.series_id = t.series_id) OR (p.series_id IS NULL AND t.series_id IS NULL))")
            .toString();

    // Template arguments:
    //   {0} series column, {1} series predicate, {2} deployment predicate, {3} inclusions
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_SCREENS_VISITED_TEMPLATE = new StringBuilder()
            .append("SELECT p.series_id, p.screens_visited, (p.session_count/t.session_count)*100 \n")
            .append("FROM (\n")
            .append("SELECT {0} series_id, s.screens_visited screens_visited, count(1) session_count \n")
            .append("FROM SESSION_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({1}) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("GROUP BY {0}, s.screens_visited \n")
            .append(") p \n")
            .append("JOIN (\n")
            .append("SELECT {0} series_id, count(1) session_count \n")
            .append("FROM SESSION_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({1}) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("GROUP BY {0} \n")
            .append(") t ON ((p.series_id = t.series_id) OR (p.series_id IS NULL AND t.series_id IS NULL))")
            .toString();

    // Template arguments:
    //   {0} series column, {1} date group column, {2} series predicate, {3} deployment predicate
    private static final String SQL_SELECT_AGENTS_BY_DATE_TEMPLATE = new StringBuilder()
            .append("SELECT {0}, {1}, COUNT(DISTINCT( auth_id)) \n")
            .append("FROM SESSION_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("GROUP BY {0}, {1}")
            .toString();

    // Template arguments:
    //   {0} series column, {1} series predicate, {2} deployment predicate, {3} inclusions
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_DURATION_BY_INTERVIEW_SCREEN_TEMPLATE = new StringBuilder()
            .append("SELECT p.series_id, p.screen_id, AVG(p.total_duration_millis) avg_duration_millis \n")
            .append("FROM (\n")
            .append("SELECT {0} series_id, s.screen_id screen_id, s.session_stats_log_id session_stats_log_id, SUM(s.duration_millis) total_duration_millis \n")
            .append("FROM SESSION_SCREEN_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.session_created_timestamp >= ? AND s.session_created_timestamp <= ?) \n")
            .append("AND ({1})")
            .append("AND ({2})")
            .append("AND ({3})")
            .append("GROUP BY {0}, s.screen_id, s.session_stats_log_id \n")
            .append(") p \n")
            .append("GROUP BY p.series_id, p.screen_id")
            .toString();

    // Template arguments:
    //   {0} series column, {1} series predicate, {2} deployment predicate, {3} inclusions
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_SCREEN_STATE_TEMPLATE = new StringBuilder()
            .append("SELECT p.series_id, p.screen_id, p.screen_state, ((p.session_count/t.session_count)*100) \n")
            .append("FROM (\n")
            .append("SELECT {0} series_id, s.screen_id, s.screen_state, count(1) session_count \n")
            .append("FROM (\n")
            .append("SELECT {0}, s.session_stats_log_id, s.screen_id, CASE WHEN s.screen_action_code=")
            .append(SessionScreenActionType.STOP.getId())
            .append(" THEN ''end'' WHEN MAX(exit_transition_code)=")
            .append(SessionScreenTransitionType.POST.getId())
            .append(" THEN ''continue'' ELSE ''stop'' END screen_state \n")
            .append("FROM SESSION_SCREEN_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.session_created_timestamp >= ? AND s.session_created_timestamp <= ?) \n")
            .append("AND ({1}) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("GROUP BY {0}, s.session_stats_log_id, s.screen_id, s.screen_action_code \n")
            .append(") s \n")
            .append("GROUP BY {0}, s.screen_id, s.screen_state \n")
            .append(") p \n")
            .append("JOIN (\n")
            .append("SELECT {0} series_id, count(1) session_count \n")
            .append("FROM SESSION_STATS_LOG s \n")
            .append("JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n")
            .append("JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n")
            .append("WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n")
            .append("AND ({1}) \n")
            .append("AND ({2}) \n")
            .append("AND ({3}) \n")
            .append("GROUP BY {0} \n")
            .append(") t ON ((p.series_id = t.series_id) OR (p.series_id IS NULL AND t.series_id IS NULL))")
            .toString();

    /**
     * Supplies a fresh connection for every query method; no connection is held between calls.
     */
    private final ConnectionFactory connectionFactory;
    private final DBType dbType;

    /**
     * Only stores the two collaborators. No connection is requested until the first query method
     * runs.
     */
    public StatisticsAggregateDAOImpl(ConnectionFactory connectionFactory, DBType dbType) {
        this.connectionFactory = connectionFactory;
        this.dbType = dbType;
    }

    /**
     * Compares two back-to-back windows of daysToCompare days for each deployment and returns the
     * percentage change in interactions. An interaction count per window is the cases read divided
     * by assessCasesPerInteraction and rounded up with CEIL, plus the number of session rows. The
     * fixed query LEFT JOINs four per-deployment subqueries (previous and current window, each for
     * assessments and sessions) onto DEPLOYMENT, so a listed deployment with no activity still
     * returns a row.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentInteractionUsageTrend(List<Integer> deploymentIds, int daysToCompare,
            int assessCasesPerInteraction)
            throws HubStorageException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating deployment interaction usage trend");
        }

        // A null or empty list is replaced by a one-element array holding -1. The five "IN ?"
        // placeholders therefore always receive a non-empty array.
        Integer[] deploymentIdArray = deploymentIds != null && !deploymentIds.isEmpty() ? deploymentIds.toArray(new Integer[0]) : new Integer[] {-1};

        // Window bounds are truncated to the hour and compared with the created_hour column. For
        // example, with daysToCompare = 7 the current window is [now-7d, now) and the previous
        // window is [now-14d, now-7d), both in whole hours. Because the upper bound uses "<", the
        // hour that is still in progress is excluded.
        Calendar c = Calendar.getInstance();
        long endTime = DateUtil.formatAsTruncatedLong(c.getTime(), Calendar.HOUR_OF_DAY);
        // Both add calls step back from the same Calendar, so midTime is exactly daysToCompare
        // days before endTime, and startTime is the same distance before midTime.
        c.add(Calendar.DATE, -daysToCompare);
        long midTime = DateUtil.formatAsTruncatedLong(c.getTime(), Calendar.HOUR_OF_DAY);
        c.add(Calendar.DATE, -daysToCompare);
        long startTime = DateUtil.formatAsTruncatedLong(c.getTime(), Calendar.HOUR_OF_DAY);

        // The SQLContext is closed by try-with-resources whether the query returns normally or
        // throws.
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            // The arguments must follow the placeholder order in
            // SQL_SELECT_DEPLOYMENT_INTERACTION_TREND, 15 in total. The previous-period assessment
            // subquery takes the divisor, the ids, midTime and startTime. The previous-period
            // session subquery takes the ids, midTime and startTime. The current-period pair takes
            // the same shapes with endTime and midTime. The final WHERE takes the ids.
            ResultSet rs = sqlContext.select(SQL_SELECT_DEPLOYMENT_INTERACTION_TREND,
                    assessCasesPerInteraction, deploymentIdArray, midTime, startTime,
                    deploymentIdArray, midTime, startTime,
                    assessCasesPerInteraction, deploymentIdArray, endTime, midTime,
                    deploymentIdArray, endTime, midTime,
                    deploymentIdArray);

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                int deploymentId = rs.getInt(1);

                // getDouble reports SQL NULL as 0. wasNull distinguishes that case, and either way
                // a missing count is treated as 0 in the comparison below.
                double previousCount = rs.getDouble(2);
                if (rs.wasNull())
                 {
                    previousCount = 0d;
                }

                double currentCount = rs.getDouble(3);
                if (rs.wasNull())
                 {
                    currentCount = 0d;
                }

                // The percentage stays 0 when both counts are equal, including when both are 0.
                // This check also keeps the division below from ever running with a zero divisor.
                double percentage = 0;

                // Worked cases: previous 8 and current 0 gives -100. Previous 0 and current 5
                // gives 100. Previous 40 and current 50 gives (50-40)/40*100 = 25. Previous 50 and
                // current 40 gives -20.
                if (currentCount != previousCount) {
                    if (currentCount == 0d) {
                        percentage = -100;
                    } else if (previousCount == 0d) {
                        percentage = 100;
                    } else {
                        percentage = ((currentCount - previousCount) / previousCount) * 100;
                    }
                }

                // Only the first and last constructor arguments carry values here: the deployment
                // id and the percentage. The other four slots are passed as null.
                result.add(new StatisticsAggregate(deploymentId,
                        null,
                        null,
                        null,
                        null,
                        percentage));
            }

            return result;
        } catch (SQLException ex) {
            // Any SQLException, whether from opening the connection, running the query or reading
            // rows, is wrapped in HubStorageException with the cause kept.
            throw new HubStorageException("SQL exception occurred while aggregating interaction usage trend for deployments", ex);
        }
    }

    /**
     * Get column to use for series.
     *
     * @param seriesOption   the series option
     * @param seriesValues   the series values
     *
     * @return the column name
     */
    private static String getSeriesColumnName(Option seriesOption, List<Integer> seriesValues) {
        // When no series is requested, the literal SQL "null" is returned. The templates then
        // select NULL as the series and group by it, so all rows fall into one series with a null
        // id. For SERIES_DEPLOYMENT or SERIES_VERSION, the result is the matching id column on the
        // log alias s.
        if (seriesOption == null || seriesValues == null || seriesValues.isEmpty()) {
            return "null";
        } else if (seriesOption == Option.SERIES_DEPLOYMENT) {
            return "s.deployment_id";
        } else if (seriesOption == Option.SERIES_DEPLOYMENT_VERSION) {
            return "s.deployment_version_id";
        } else {
            // Reached only when a series option is given together with a non-empty value list but
            // is neither deployment nor version. An IllegalArgumentException escapes the caller
            // unwrapped, before any connection is opened.
            throw new IllegalArgumentException("Unsupported series option : " + seriesOption);
        }
    }

    /**
     * Get column to use for group by.
     *
     * @param groupOption       the group by option
     * @param groupColumnMap    the group by column map
     *
     * @return the column name
     */
    private static String getGroupColumnName(Option groupOption, Map<Option, String> groupColumnMap) {
        // The map passed in decides which options are valid: date grouping or duration grouping. A
        // null or unmapped option fails with IllegalArgumentException before any SQL is built.
        if (!groupColumnMap.containsKey(groupOption)) {
            throw new IllegalArgumentException("Unsupported group option: " + groupOption);
        }

        return groupColumnMap.get(groupOption);
    }

    /**
     * Get series predicate.
     *
     * @param seriesColumnName      the series column name
     * @param seriesValues          the range of series values
     *
     * @return the series predicate
     */
    private static String getSeriesPredicate(String seriesColumnName, List<Integer> seriesValues) {
        // With no values, the predicate is the always-true " 1=1", which matches the "null" series
        // column returned by getSeriesColumnName for the same input.
        if (seriesValues == null || seriesValues.isEmpty()) {
            return " 1=1";
        }
        // The values are joined into a String before the template is formatted, so MessageFormat
        // inserts them verbatim rather than applying locale number formatting. For example, a
        // seriesColumn of s.deployment_id with values [3, 7] gives "s.deployment_id IN (3,7) ".
        return seriesColumnName + " IN (" + StringUtils.join(StringUtils.toStringList(seriesValues), ",") + ") ";
    }

    /**
     * Get the inclusion predicate.
     *
     * @param inclusionOptions      the inclusion options
     * @param inclusionClauses      the inclusion clauses
     *
     * @return the inclusion predicate
     */
    private static String getInclusionsPredicate(Set<Option> inclusionOptions, Map<Option, String> inclusionClauses) {
        // Builds a disjunction from the requested options that have an entry in the given map;
        // other options are ignored. For example, {INCLUDE_ANSWER_SERVICE,
        // INCLUDE_AGENT_INTERVIEWS} with the assessment map gives only the ANSWER clause, while
        // the session map gives only the agent-interview clause. inclusionOptions must not be
        // null, because the for-each loop dereferences it.
        StringBuilder b = new StringBuilder();

        for (Option inclusionOption : inclusionOptions) {
            if (inclusionClauses.containsKey(inclusionOption)) {
                // The OR separator is added only once a clause is already present, which keeps a
                // leading OR out of the predicate. The order of terms follows the Set's iteration
                // order, which does not change the result.
                if (b.length() > 0) {
                    b.append(" OR ");
                }

                // Each clause is wrapped in parentheses because the interview clauses contain AND,
                // and without them operator precedence would mix those conditions into the OR
                // chain.
                b.append("(").append(inclusionClauses.get(inclusionOption)).append(")");
            }
        }

        // When no option matched, the placeholder clause is used, so the template's "AND ({n})"
        // stays syntactically valid.
        if (b.length() == 0) {
            b.append(NO_INCLUSION_OPTION_CLAUSE);
        }

        return b.toString();
    }

    /**
     * Get the permitted deployments predicate.
     *
     * @param permittedDeploymentIds    the permitted deployment Ids
     *
     * @return the deployment predicate
     */
    private static String getPermittedDeploymentsPredicate(List<Integer> permittedDeploymentIds) {
        // A null or empty list produces an IS NULL test instead of an empty "IN ()" list, which
        // would not be valid SQL.
        if (permittedDeploymentIds == null || permittedDeploymentIds.isEmpty()) {
            return "s.deployment_id IS NULL";
        }

        // Like the series predicate, the ids are inserted as joined text, so [1, 2, 5] becomes
        // "s.deployment_id IN (1,2,5)".
        return "s.deployment_id IN (" + StringUtils.join(StringUtils.toStringList(permittedDeploymentIds), ",") + ")";
    }

    /**
     * JDBC getInt returns 0 for SQL NULL. Checking wasNull right after the read lets a real NULL
     * map to defaultValue instead of 0. The same pattern is used in the helpers below.
     */
    private static Integer getIntegerColumn(ResultSet rs, int columnIndex, Integer defaultValue) throws SQLException {
        Integer result = rs.getInt(columnIndex);
        return rs.wasNull() ? defaultValue : result;
    }

    /**
     * Returns the boxed long, or defaultValue when the column is SQL NULL. The date or duration
     * group columns are read through this helper.
     */
    private static Long getLongColumn(ResultSet rs, int columnIndex, Long defaultValue) throws SQLException {
        Long result = rs.getLong(columnIndex);
        return rs.wasNull() ? defaultValue : result;
    }

    /**
     * A SQL NULL maps to defaultValue. The percentage readers pass 0d, so an empty ratio is
     * reported as 0.
     */
    private static Double getDoubleColumn(ResultSet rs, int columnIndex, Double defaultValue) throws SQLException {
        Double result = rs.getDouble(columnIndex);
        return rs.wasNull() ? defaultValue : result;
    }

    /**
     * getString already returns null for SQL NULL. The wasNull check lets a caller substitute a
     * non-null default.
     */
    private static String getStringColumn(ResultSet rs, int columnIndex, String defaultValue) throws SQLException {
        String result = rs.getString(columnIndex);
        return rs.wasNull() ? defaultValue : result;
    }

    /**
     * Counts interactions per series and date bucket as two unioned groups. The assessment rows
     * count cases read divided by assessCasesPerInteraction and rounded up with CEIL. The session
     * rows count one per session. Each returned row keeps its source label, so callers can tell
     * the two groups apart or add them up. Only deployments and versions whose deleted timestamps
     * are NULL are joined in.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentInteractionsByDate(Option series,
            List<Integer> seriesValues,
            Option dateGroup,
            Set<Option> inclusions,
            Date rangeFrom,
            Date rangeTo,
            int assessCasesPerInteraction,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating deployment interactions by date");
        }

        // Every helper call here runs before a connection is opened, so an unsupported series or
        // group option fails without touching the database.
        String seriesColumn = getSeriesColumnName(series, seriesValues);
        String groupColumn = getGroupColumnName(dateGroup, DATE_GROUP_OPTION_COLUMN_NAME_MAP);

        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        // The same inclusion set is applied to both maps. Each part of the UNION keeps only the
        // options meaningful for its own table, and falls back to the placeholder clause when it
        // has none.
        String assessPredicate = getInclusionsPredicate(inclusions, ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP);
        String sessionPredicate = getInclusionsPredicate(inclusions, SESSION_INCLUSION_OPTION_CRITERIA_MAP);

        // MessageFormat treats single quotes as escapes, which is why the templates write the
        // source labels with doubled quotes; they become single-quoted SQL literals after
        // formatting. The same arguments, such as {0} and {1}, fill every position where they
        // occur, including the GROUP BY clauses.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_INTERACTIONS_BY_DATE_TEMPLATE,
                seriesColumn,
                groupColumn,
                seriesPredicate,
                deploymentPredicate,
                assessPredicate,
                sessionPredicate);

        // rangeFrom and rangeTo must be non-null. Both bounds are inclusive in the templates,
        // which use >= and <=.
        Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
        Timestamp tsTo = new Timestamp(rangeTo.getTime());

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing deployment interactions by date query: \n" + sql);
            }

            // The bind order follows the template: the divisor inside CEIL, then the range for the
            // assessment part, then the range again for the interview part.
            ResultSet rs = sqlContext.select(sql, assessCasesPerInteraction, tsFrom, tsTo, tsFrom, tsTo);

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                // The first column is the literal 'assessment' or 'interview' label chosen by the
                // branch of the UNION that produced the row.
                String source = rs.getString(1);
                Integer seriesId = getIntegerColumn(rs, 2, null);
                Long category = getLongColumn(rs, 3, null);
                // The series and bucket stay null when the column is NULL, but a NULL count
                // becomes 0 so callers always receive a number.
                Long count = getLongColumn(rs, 4, 0l);

                result.add(new StatisticsAggregate(seriesId,
                        category,
                        source,
                        count,
                        null,
                        null));
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating interactions by date", ex);
        }
    }

    /**
     * Sums cases_read from the assessment log per series and date bucket. Only the assessment
     * inclusion map applies, so session-only options such as the interview options contribute
     * nothing.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentAssessmentsByDate(Option series,
            List<Integer> seriesValues,
            Option dateGroup,
            Set<Option> inclusions,
            Date rangeFrom,
            Date rangeTo,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating deployment assessments by date");
        }

        String seriesColumn = getSeriesColumnName(series, seriesValues);
        String groupColumn = getGroupColumnName(dateGroup, DATE_GROUP_OPTION_COLUMN_NAME_MAP);

        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        // With only session options requested, this produces the placeholder clause on
        // product_function_code.
        String inclusionPredicate = getInclusionsPredicate(inclusions, ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP);

        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_ASSESSMENT_CASES_READ_BY_DATE_TEMPLATE,
                seriesColumn,
                groupColumn,
                seriesPredicate,
                deploymentPredicate,
                inclusionPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing deployment assessments by date query: \n" + sql);
            }

            // This template has a single pair of range placeholders, so exactly two timestamps are
            // bound.
            ResultSet rs = sqlContext.select(sql, new Timestamp(rangeFrom.getTime()), new Timestamp(rangeTo.getTime()));

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                // A NULL sum is reported as 0 so callers always receive a count.
                Long count = getLongColumn(rs, 3, 0l);

                result.add(new StatisticsAggregate(seriesId,
                        category,
                        null,
                        count,
                        null,
                        null));
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating deployment assessments by date", ex);
        }
    }

    /**
     * Reports assessment throughput per series and date bucket: the summed cases_read divided by
     * the summed duration_millis, scaled by 1000 to give cases per second. The fragments are built
     * exactly as in aggregateDeploymentAssessmentsByDate, only inline.
     */
    @Override
    public List<StatisticsAggregate> aggregateAssessmentRateByDate(Option series,
            List<Integer> seriesValues,
            Option dateGroup,
            Set<Option> inclusions,
            Date rangeFrom,
            Date rangeTo,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        String seriesColumn = getSeriesColumnName(series, seriesValues);
        String groupColumn = getGroupColumnName(dateGroup, DATE_GROUP_OPTION_COLUMN_NAME_MAP);
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_ASSESSMENT_CASE_RATE_BY_DATE_TEMPLATE,
                seriesColumn,
                groupColumn,
                getSeriesPredicate(seriesColumn, seriesValues),
                getPermittedDeploymentsPredicate(permittedDeploymentIds),
                getInclusionsPredicate(inclusions, ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP));

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            // Two range parameters, matching the single WHERE clause of the rate template.
            ResultSet rs = sqlContext.select(sql, new Timestamp(rangeFrom.getTime()), new Timestamp(rangeTo.getTime()));
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next()) {
                // The rate is read with a default of 0 and passed as the fifth constructor
                // argument, the slot the other methods use for averages. The count and percentage
                // slots stay null.
                result.add(new StatisticsAggregate(getIntegerColumn(rs, 1, null),
                        getLongColumn(rs, 2, null),
                        null,
                        null,
                        getDoubleColumn(rs, 3, 0d),
                        null));
            }
            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating assessment rate by date", ex);
        }
    }

    /**
     * Counts session rows per series and date bucket, filtered through the session inclusion map.
     * With no inclusion option from that map, only the placeholder clause on product_function_code
     * applies.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionsByDate(Option series,
            List<Integer> seriesValues,
            Option dateGroup,
            Set<Option> inclusions,
            Date rangeFrom,
            Date rangeTo,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating deployment sessions by date");
        }

        String seriesColumn = getSeriesColumnName(series, seriesValues);
        String groupColumn = getGroupColumnName(dateGroup, DATE_GROUP_OPTION_COLUMN_NAME_MAP);

        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        // Uses the session map because this query reads SESSION_STATS_LOG, where the interview and
        // web-service clauses apply.
        String inclusionPredicate = getInclusionsPredicate(inclusions, SESSION_INCLUSION_OPTION_CRITERIA_MAP);

        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_BY_DATE_TEMPLATE,
                seriesColumn,
                groupColumn,
                seriesPredicate,
                deploymentPredicate,
                inclusionPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing deployment sessions by date query: \n" + sql);
            }

            ResultSet rs = sqlContext.select(sql, new Timestamp(rangeFrom.getTime()), new Timestamp(rangeTo.getTime()));

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                Long count = getLongColumn(rs, 3, 0l);

                result.add(new StatisticsAggregate(seriesId,
                        category,
                        null,
                        count,
                        null,
                        null));
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating deployment sessions by date", ex);
        }
    }

    /**
     * Returns, for each series, the share of sessions that fall into each duration bucket (minutes
     * or seconds). Subquery p counts sessions per series and bucket, subquery t counts all
     * sessions per series under the same filters, and the result is p over t times 100. For
     * example, 10 of a series' 40 sessions in one bucket gives the expression 10/40*100 for that
     * bucket.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionsByDuration(Option series,
            List<Integer> seriesValues,
            Option durationGroup,
            Set<Option> inclusions,
            Date rangeFrom,
            Date rangeTo,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating deployment sessions by duration");
        }

        String seriesColumn = getSeriesColumnName(series, seriesValues);
        // Only GROUP_BY_MINUTE or GROUP_BY_SECOND are valid here; a date option is rejected.
        String groupColumn = getGroupColumnName(durationGroup, DURATION_GROUP_OPTION_COLUMN_NAME_MAP);

        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions, SESSION_INCLUSION_OPTION_CRITERIA_MAP);

        // The join between p and t also matches rows whose series ids are both NULL. This is
        // needed when no series is requested and the series column is the literal null, because a
        // plain equality would drop every row.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_DURATION_TEMPLATE,
                seriesColumn,
                groupColumn,
                seriesPredicate,
                deploymentPredicate,
                inclusionPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing deployment sessions by date query: \n" + sql);
            }

            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());

            // Both subqueries have their own range, so the pair is bound twice in order: the first
            // for p, the second for t.
            ResultSet rs = sqlContext.select(sql, tsFrom, tsTo, tsFrom, tsTo);

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                // The duration bucket is read as a long category, and the percentage goes into the
                // last constructor argument.
                Double pct = getDoubleColumn(rs, 3, 0d);

                result.add(new StatisticsAggregate(seriesId,
                        category,
                        null,
                        null,
                        null,
                        pct));
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating deployment sessions by duration", ex);
        }
    }

    /**
     * Despite measuring "length", this groups sessions by the number of screens visited. Each row
     * gives the percentage of a series' sessions that visited that many screens, using the same
     * p-over-t structure and null-series join as the duration query.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionsByInterviewLength(Option series,
            List<Integer> seriesValues,
            Set<Option> inclusions,
            Date rangeFrom,
            Date rangeTo,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating deployment sessions by interview length");
        }

        String seriesColumn = getSeriesColumnName(series, seriesValues);

        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions, SESSION_INCLUSION_OPTION_CRITERIA_MAP);

        // This template has no group column, so its placeholders are numbered differently: {0} is
        // the series column and {1} to {3} are the predicates. The argument order here must follow
        // that numbering.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_SCREENS_VISITED_TEMPLATE,
                seriesColumn,
                seriesPredicate,
                deploymentPredicate,
                inclusionPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing deployment sessions by interview length query: \n" + sql);
            }

            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());

            // The range is bound twice, once for each subquery.
            ResultSet rs = sqlContext.select(sql, tsFrom, tsTo, tsFrom, tsTo);

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                // The category is the screens_visited value of the group.
                Long category = getLongColumn(rs, 2, null);
                Double pct = getDoubleColumn(rs, 3, 0d);

                result.add(new StatisticsAggregate(seriesId,
                        category,
                        null,
                        null,
                        null,
                        pct));
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating deployment sessions by interview length", ex);
        }
    }

    /**
     * Counts distinct non-null auth_id values per series and date bucket. SQL COUNT(DISTINCT ...)
     * ignores NULLs, so sessions without an auth_id add nothing. No inclusion predicate is
     * applied; only the series and permitted-deployment filters limit the rows.
     */
    @Override
    public List<StatisticsAggregate> aggregateAgentsByDate(Option series,
            List<Integer> seriesValues,
            Option dateGroup,
            Date rangeFrom,
            Date rangeTo,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating agents by date");
        }

        String seriesColumn = getSeriesColumnName(series, seriesValues);
        String groupColumn = getGroupColumnName(dateGroup, DATE_GROUP_OPTION_COLUMN_NAME_MAP);

        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);

        // The agents template has only four slots, so no inclusion argument is passed.
        String sql = MessageFormat.format(SQL_SELECT_AGENTS_BY_DATE_TEMPLATE,
                seriesColumn,
                groupColumn,
                seriesPredicate,
                deploymentPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing agents by date query: \n" + sql);
            }

            ResultSet rs = sqlContext.select(sql, new Timestamp(rangeFrom.getTime()), new Timestamp(rangeTo.getTime()));

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                // The count is read with a null default and unboxed into the constructor call.
                Long count = getLongColumn(rs, 3, null);

                result.add(new StatisticsAggregate(seriesId,
                        category,
                        null,
                        count.longValue(),
                        null,
                        null));
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating agents by date", ex);
        }
    }

    /**
     * Returns the average time spent on each interview screen per series. The inner query of the
     * template sums duration_millis per series, screen and session from SESSION_SCREEN_LOG, so
     * repeated visits within one session add up. The outer query averages those per-session totals
     * per screen. For example, one session spending 3000 ms and 1000 ms on a screen and another
     * spending 2000 ms gives totals of 4000 and 2000, and an average of 3000.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionDurationByInterviewScreen(Option series,
            List<Integer> seriesValues,
            Set<Option> inclusions,
            Date rangeFrom,
            Date rangeTo,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating deployment session duration by interview screen");
        }

        String seriesColumn = getSeriesColumnName(series, seriesValues);

        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions, SESSION_INCLUSION_OPTION_CRITERIA_MAP);

        // The screen-log rows are filtered on session_created_timestamp, so a screen is counted by
        // when its session started rather than when the screen was shown.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_DURATION_BY_INTERVIEW_SCREEN_TEMPLATE,
                seriesColumn,
                seriesPredicate,
                deploymentPredicate,
                inclusionPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing deployment session duration by interview screen query: \n" + sql);
            }

            ResultSet rs = sqlContext.select(sql, new Timestamp(rangeFrom.getTime()), new Timestamp(rangeTo.getTime()));

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                // The screen id is read as a string category, unlike the numeric buckets of the
                // date and duration queries.
                String category = getStringColumn(rs, 2, null);
                // The average is read with a null default and unboxed into the fifth constructor
                // argument.
                Double average = getDoubleColumn(rs, 3, null);

                result.add(new StatisticsAggregate(seriesId,
                        category,
                        null,
                        null,
                        average.doubleValue(),
                        null));
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating deployment session duration by interview screen", ex);
        }
    }

    /**
     * Returns, for each series, screen and state, the percentage of the series' sessions ending on
     * that screen in that state. Per session and screen, the state is 'end' when the screen action
     * is STOP. Otherwise it is 'continue' when the highest exit transition code equals the POST
     * id, and 'stop' in any other case. Sessions are counted per state and divided by the series'
     * total session count from SESSION_STATS_LOG, times 100.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionsByInterviewScreenState(Option series,
            List<Integer> seriesValues,
            Set<Option> inclusions,
            Date rangeFrom,
            Date rangeTo,
            List<Integer> permittedDeploymentIds)
                    throws HubStorageException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Aggregating deployment session percentage by interview screen state");
        }

        String seriesColumn = getSeriesColumnName(series, seriesValues);

        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions, SESSION_INCLUSION_OPTION_CRITERIA_MAP);
        String joinPredicate = (seriesValues == null || seriesValues.isEmpty()) ? "" : " ON t.series_id = p.series_id";

        // The four slots are the series column, then the series, deployment and inclusion
        // predicates, in the order these arguments are given.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_SCREEN_STATE_TEMPLATE,
                seriesColumn,
                seriesPredicate,
                deploymentPredicate,
                inclusionPredicate,
                joinPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {

            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing deployment session percentage by interview screen state query: \n" + sql);
            }

            // The first range pair filters screen rows on session_created_timestamp, and the
            // second filters the per-series session totals on created_timestamp.
            ResultSet rs = sqlContext.select(sql, tsFrom, tsTo, tsFrom, tsTo);

            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next()) {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                // The screen id is the category and the 'end', 'continue' or 'stop' state goes
                // into the third constructor argument. A NULL percentage becomes 0.
                String category = getStringColumn(rs, 2, null);
                String group = getStringColumn(rs, 3, null);
                Double percentage = getDoubleColumn(rs, 4, 0d);

                result.add(new StatisticsAggregate(seriesId,
                        category,
                        group,
                        null,
                        null,
                        percentage));
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating deployment session percentage by interview screen state", ex);
        }
    }

}

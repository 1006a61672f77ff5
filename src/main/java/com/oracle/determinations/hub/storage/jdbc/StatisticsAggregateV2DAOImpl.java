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
 * Most templates UNION ALL a legacy table with its V2 counterpart, so a report counts rows stored
 * in either generation of the session tables.
 */
public class StatisticsAggregateV2DAOImpl implements StatisticsAggregateDAO
{
    private static final Logger LOGGER = LogManager.getLogger(StatisticsAggregateV2DAOImpl.class);

    /**
     * Used by getInclusionsPredicate when none of the requested options has a clause in the map it
     * searches, so the template's AND (...) slot still receives a condition instead of empty
     * parentheses.
     */
    private static final String NO_INCLUSION_OPTION_CLAUSE = "s.product_function_code = -1";

    /**
     * WHERE fragments for ASSESSMENT_STATS_LOG rows, keyed by option. INCLUDE_ASSESSMENTS lists
     * every function code the other three options list, so combining it with any of them adds no
     * further rows once the clauses are ORed.
     */
    private static final Map<Option,String> ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP = new HashMap<>();
    static
    {
        ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_BATCH_ASSESS_SERVICE, "s.product_function_code IN (" + SessionFunctionType.SWAGGER.getId() + ", " + SessionFunctionType.BATCH.getId() + ")");
        ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_ANSWER_SERVICE, "s.product_function_code = " + SessionFunctionType.ANSWER.getId());
        ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_ASSESS_SERVICE, "s.product_function_code = " + SessionFunctionType.ASSESS.getId());
        ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_ASSESSMENTS, "s.product_function_code IN (" + SessionFunctionType.SWAGGER.getId() + ", " + SessionFunctionType.BATCH.getId() + ", " + SessionFunctionType.ANSWER.getId() + ", " + SessionFunctionType.ASSESS.getId() + ")");
    }

    /**
     * Fragments for the legacy SESSION_STATS_LOG branches, where the two interview options are
     * told apart by whether auth_id is set.
     */
    private static final Map<Option,String> SESSION_INCLUSION_OPTION_CRITERIA_MAP = new HashMap<>();
    static
    {
        SESSION_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_AGENT_INTERVIEWS, "s.product_function_code = " + SessionFunctionType.INTERVIEW.getId() + " AND auth_id IS NOT NULL");
        SESSION_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_NON_AGENT_INTERVIEWS, "s.product_function_code = " + SessionFunctionType.INTERVIEW.getId() + " AND auth_id IS NULL");
        // The auth_id part accepts both null and non-null values, so INCLUDE_WEB_SERVICES in
        // effect filters only on the four service function codes.
        SESSION_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_WEB_SERVICES, "s.product_function_code in (" + SessionFunctionType.ASSESS.getId() + ", " + SessionFunctionType.ANSWER.getId() + ", " + SessionFunctionType.BATCH.getId() + ", " + SessionFunctionType.SWAGGER.getId() + ") AND (auth_id is null OR auth_id is not null)");
    }

    /**
     * V2 session rows are split by an explicit agent flag compared to 1 and 0. This map has no
     * INCLUDE_WEB_SERVICES entry, so a request whose only inclusion is web services gives the V2
     * branches the NO_INCLUSION_OPTION_CLAUSE fallback.
     */
    private static final Map<Option,String> SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP = new HashMap<>();
    static
    {
        SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_AGENT_INTERVIEWS, "s.product_function_code = " + SessionFunctionType.INTERVIEW.getId() + " AND s.agent=1");
        SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP.put(Option.INCLUDE_NON_AGENT_INTERVIEWS, "s.product_function_code = " + SessionFunctionType.INTERVIEW.getId() + " AND s.agent=0");
    }

    /**
     * Bucket columns substituted as {1} in the by-date templates; each option picks one created_*
     * column of the log row, and any other option is rejected by getGroupColumnName.
     */
    private static final Map<Option,String> DATE_GROUP_OPTION_COLUMN_NAME_MAP = new HashMap<>();
    static
    {
        DATE_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_YEAR, "s.created_year");
        DATE_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_MONTH, "s.created_month");
        DATE_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_DAY, "s.created_day");
        DATE_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_HOUR, "s.created_hour");
    }

    /**
     * Bucket columns for aggregateDeploymentSessionsByDuration; only minute and second grouping
     * exist here, so a date grouping option passed to that method throws IllegalArgumentException.
     */
    private static final Map<Option,String> DURATION_GROUP_OPTION_COLUMN_NAME_MAP = new HashMap<>();
    static
    {
        DURATION_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_MINUTE, "s.duration_min");
        DURATION_GROUP_OPTION_COLUMN_NAME_MAP.put(Option.GROUP_BY_SECOND, "s.duration_sec");
    }

    /**
     * Takes 21 positional parameters. Column 2 sums the earlier-window subqueries pa, ps and ps2,
     * and column 3 sums the later-window subqueries ca, cs and cs2. Assessment rows count as CEIL
     * of cases_read divided by the cases-per-interaction parameter, while session rows count one
     * each. LEFT OUTER JOIN plus COALESCE keep a deployment with no log rows, reporting 0 rather
     * than dropping it. Every window is half-open: created_hour >= lower and < upper.
     */
    private static final String SQL_SELECT_DEPLOYMENT_INTERACTION_TREND = "SELECT d.deployment_id, COALESCE(pa.interaction_count, 0) + COALESCE(ps.interaction_count, 0) + COALESCE(ps2.interaction_count, 0), COALESCE(ca.interaction_count, 0)+COALESCE(cs.interaction_count, 0)+COALESCE(cs2.interaction_count, 0) \n" +
            "FROM DEPLOYMENT d \n" +
            "LEFT OUTER JOIN (\n" +
            "SELECT deployment_id, CEIL(SUM(cases_read)/?) interaction_count \n" +
            "FROM ASSESSMENT_STATS_LOG \n" +
            "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" +
            "GROUP BY deployment_id \n" +
            ") pa ON pa.deployment_id = d.deployment_id \n" +
            "LEFT OUTER JOIN (\n" +
            "SELECT deployment_id, COUNT(1) interaction_count \n" +
            "FROM SESSION_STATS_LOG \n" +
            "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" +
            "GROUP BY deployment_id \n" +
            ") ps ON ps.deployment_id = d.deployment_id \n" +
            "LEFT OUTER JOIN (\n" +
            "SELECT deployment_id, COUNT(1) interaction_count \n" +
            "FROM SESSION_STATS_LOG_V2 \n" +
            "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" +
            "GROUP BY deployment_id \n" +
            ") ps2 ON ps2.deployment_id = d.deployment_id \n" +
            "LEFT OUTER JOIN (\n" +
            "SELECT deployment_id, CEIL(SUM(cases_read)/?) interaction_count \n" +
            "FROM ASSESSMENT_STATS_LOG \n" +
            "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" +
            "GROUP BY deployment_id \n" +
            ") ca ON ca.deployment_id = d.deployment_id \n" +
            "LEFT OUTER JOIN (\n" +
            "SELECT deployment_id, COUNT(1) interaction_count \n" +
            "FROM SESSION_STATS_LOG \n" +
            "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" +
            "GROUP BY deployment_id \n" +
            ") cs ON cs.deployment_id = d.deployment_id \n" +
            "LEFT OUTER JOIN (\n" +
            "SELECT deployment_id, COUNT(1) interaction_count \n" +
            "FROM SESSION_STATS_LOG_V2 \n" +
            "WHERE deployment_id IN ? AND created_hour < ? AND created_hour >= ? \n" +
            "GROUP BY deployment_id \n" +
            ") cs2 ON cs2.deployment_id = d.deployment_id \n" +
            "WHERE d.deployment_id IN ?";


    /**
     * Placeholders: {0} series column, {1} date column, {2} series filter, {3} permitted
     * deployments, and {4}/{5}/{6} inclusion filters for the assessment, legacy session and V2
     * session branches. The outer query re-sums by series, bucket and billable flag, so a bucket
     * present in several tables becomes one row. Assessment rows are always billable 1. Legacy
     * sessions get 0 when auth_id is set, and V2 sessions get 0 when agent = 1. The first ? is
     * cases per interaction, then one from/to pair per branch.
     */
    private static final String SQL_SELECT_DEPLOYMENT_INTERACTIONS_BY_DATE_TEMPLATE = "SELECT o.series_id, o.date_group, o.billable, SUM(o.interaction_count) \n" +
            "FROM (\n" +
            "SELECT {0} series_id, {1} date_group, 1 billable, CEIL(SUM(s.cases_read)/?) interaction_count \n" +
            "FROM ASSESSMENT_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0}, {1} \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, {1} date_group, CASE WHEN s.auth_id IS NOT NULL THEN 0 ELSE 1 END billable, COUNT(1) interaction_count \n" +
            "FROM SESSION_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({5}) \n" +
            "GROUP BY {0}, {1}, CASE WHEN s.auth_id IS NOT NULL THEN 0 ELSE 1 END \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, {1} date_group, CASE WHEN s.agent = 1 THEN 0 ELSE 1 END billable, COUNT(1) interaction_count \n" +
            "FROM SESSION_STATS_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({6}) \n" +
            "GROUP BY {0}, {1}, CASE WHEN s.agent = 1 THEN 0 ELSE 1 END \n" +
            ") o \n" +
            "GROUP BY o.series_id, o.date_group, o.billable";

    /**
     * Sums raw cases_read per series and date bucket from ASSESSMENT_STATS_LOG only, with no
     * division into interactions, so just the from/to pair is bound. As in every template except
     * the trend query, inner JOIN conditions drop rows whose deployment or version snapshot has a
     * deleted timestamp.
     */
    private static final String SQL_SELECT_DEPLOYMENT_ASSESSMENT_CASES_READ_BY_DATE_TEMPLATE = "SELECT {0}, {1}, SUM(s.cases_read) \n" +
            "FROM ASSESSMENT_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0}, {1}";

    /**
     * Divides total cases by total duration in milliseconds and multiplies by 1000, giving cases
     * per second per bucket. For example, 500 cases over 2000 ms gives 500/2000*1000 = 250 when
     * the division keeps fractions.
     */
    private static final String SQL_SELECT_DEPLOYMENT_ASSESSMENT_CASE_RATE_BY_DATE_TEMPLATE = "SELECT {0}, {1}, SUM(s.cases_read)/SUM(s.duration_millis)*1000 \n" +
            "FROM ASSESSMENT_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0}, {1}";

    /**
     * Counts sessions per series and date bucket in each session table and adds the two counts in
     * the outer query. The V2 branch comes first and takes {5}, while the legacy branch takes {4}.
     * Both receive the same from/to values, so the four bound timestamps need no branch-specific
     * order.
     */
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_BY_DATE_TEMPLATE = "SELECT {0}, {1}, SUM(session_count) FROM (\n" +
            "SELECT {0}, {1}, COUNT(1) as session_count \n" +
            "FROM SESSION_STATS_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({5}) \n" +
            "GROUP BY {0}, {1} \n" +
            "UNION ALL \n" +
            "SELECT {0}, {1}, COUNT(1) as session_count \n" +
            "FROM SESSION_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0}, {1} \n" +
            ") s GROUP BY {0}, {1}";

    /**
     * Gives each series' share of sessions per duration bucket. Subquery p counts sessions per
     * series and {1} bucket across both tables, subquery t counts all sessions per series, and the
     * outer query divides. For example, 2 of 8 sessions in a bucket gives (2/8)*100 = 25 when
     * division keeps fractions. The join also pairs NULL with NULL because, with no series chosen,
     * {0} is the literal null and NULL = NULL is not true in SQL.
     */
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_DURATION_TEMPLATE = "SELECT p.series_id, p.duration, (p.session_count/t.session_count)*100 \n" +
            "FROM (\n" +
            "SELECT o.series_id, o.duration, sum(o.session_count) session_count \n" +
            "FROM (\n" +
            "SELECT {0} series_id, {1} duration, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0}, {1} \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, {1} duration, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({5}) \n" +
            "GROUP BY {0}, {1} \n" +
            ") o \n" +
            "GROUP BY o.series_id, o.duration\n" +
            ") p \n" +
            "JOIN (\n" +
            "SELECT o.series_id, sum(o.session_count) session_count \n" +
            "FROM (\n" +
            "SELECT {0} series_id, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0} \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "AND ({5}) \n" +
            "GROUP BY {0} \n" +
            ") o \n" +
            "GROUP BY o.series_id) t ON ((p.series_id = t.series_id) OR (p.series_id IS NULL AND t.series_id IS NULL))";

    /**
     * Same percentage shape as the duration template, but bucketed by the screens_visited column,
     * so the placeholders shift down by one: {1} series filter, {2} permitted deployments, {3}
     * legacy inclusions, {4} V2 inclusions. Each of the four branches takes one from/to pair.
     */
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_SCREENS_VISITED_TEMPLATE = "SELECT p.series_id, p.screens_visited, (p.session_count/t.session_count)*100 \n" +
            "FROM (\n" +
            "SELECT o.series_id, o.screens_visited, sum(o.session_count) session_count \n" +
            "FROM (\n" +
            "SELECT {0} series_id, s.screens_visited screens_visited, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({1}) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "GROUP BY {0}, s.screens_visited \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, s.screens_visited screens_visited, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({1}) \n" +
            "AND ({2}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0}, s.screens_visited \n" +
            ") o \n" +
            "GROUP BY o.series_id, o.screens_visited \n" +
            ") p \n" +
            "JOIN (\n" +
            "SELECT o.series_id, sum(o.session_count) session_count \n" +
            "FROM ( \n" +
            "SELECT {0} series_id, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({1}) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "GROUP BY {0} \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({1}) \n" +
            "AND ({2}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0} \n" +
            ") o \n" +
            "GROUP BY o.series_id \n" +
            ") t ON ((p.series_id = t.series_id) OR (p.series_id IS NULL AND t.series_id IS NULL))";

    /**
     * Counts distinct agent identities per series and date bucket. Legacy rows qualify when
     * auth_id is set, and V2 rows when agent = 1. Each branch already groups down to one row per
     * auth_id, and the outer COUNT(DISTINCT) then counts an auth_id that appears in both tables
     * once per bucket. There are no inclusion placeholders, only {0} to {3}.
     */
    private static final String SQL_SELECT_AGENTS_BY_DATE_TEMPLATE = "SELECT o.series_id, o.date_group, COUNT(DISTINCT(o.auth_id)) \n" +
            " FROM (\n" +
            "SELECT {0} series_id, {1} date_group, s.auth_id \n" +
            "FROM SESSION_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.auth_id IS NOT NULL) \n" +
            "AND (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "GROUP BY {0}, {1}, s.auth_id \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, {1} date_group, s.auth_id \n" +
            "FROM SESSION_STATS_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.agent = 1) \n" +
            "AND (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "GROUP BY {0}, {1}, s.auth_id \n" +
            ") o \n" +
            "GROUP BY o.series_id, o.date_group";

    /**
     * The inner branches sum duration_millis for each series, screen and session log id, so
     * repeated visits to one screen within a session add up; the outer AVG then averages those
     * totals over sessions. Example: one session with visits of 3000 and 1000 ms and another with
     * 2000 ms give totals of 4000 and 2000, for an average of 3000. Filtering uses the screen
     * rows' session_created_timestamp.
     */
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_DURATION_BY_INTERVIEW_SCREEN_TEMPLATE = "SELECT p.series_id, p.screen_id, AVG(p.total_duration_millis) avg_duration_millis \n" +
            "FROM (\n" +
            "SELECT {0} series_id, s.screen_id screen_id, s.session_stats_log_id session_stats_log_id, SUM(s.duration_millis) total_duration_millis \n" +
            "FROM SESSION_SCREEN_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.session_created_timestamp >= ? AND s.session_created_timestamp <= ?) \n" +
            "AND ({1})" +
            "AND ({2})" +
            "AND ({3})" +
            "GROUP BY {0}, s.screen_id, s.session_stats_log_id \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, s.screen_id screen_id, s.session_stats_log_v2_id session_stats_log_id, SUM(s.duration_millis) total_duration_millis \n" +
            "FROM SESSION_SCREEN_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.session_created_timestamp >= ? AND s.session_created_timestamp <= ?) \n" +
            "AND ({1})" +
            "AND ({2})" +
            "AND ({4})" +
            "GROUP BY {0}, s.screen_id, s.session_stats_log_v2_id \n" +
            ") p \n" +
            "GROUP BY p.series_id, p.screen_id";
    
    /**
     * Per session, screen and action code, the state is 'end' when the action code equals the STOP
     * id, else 'continue' when the highest exit_transition_code equals the POST id, else 'stop'.
     * These rows are counted per screen and state and divided by the series' session total from
     * the stats logs; for example, 4 of 10 sessions gives 40. Quotes are doubled because
     * MessageFormat reads a lone quote as the start of a quoted section and removes it, while ''
     * yields one literal quote.
     */
    private static final String SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_SCREEN_STATE_TEMPLATE = "SELECT p.series_id, p.screen_id, p.screen_state, ((p.session_count/t.session_count)*100) \n" +
            "FROM (\n" +
            "SELECT {0} series_id, s.screen_id, s.screen_state, count(1) session_count \n" +
            "FROM (\n" +
            "SELECT {0}, s.session_stats_log_id, s.screen_id, CASE WHEN s.screen_action_code=" + SessionScreenActionType.STOP.getId() + " THEN ''end'' WHEN MAX(exit_transition_code)=" + SessionScreenTransitionType.POST.getId() + " THEN ''continue'' ELSE ''stop'' END screen_state \n" +
            "FROM SESSION_SCREEN_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.session_created_timestamp >= ? AND s.session_created_timestamp <= ?) \n" +
            "AND ({1}) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "GROUP BY {0}, s.session_stats_log_id, s.screen_id, s.screen_action_code \n" +
            "UNION ALL \n" +
            "SELECT {0}, s.session_stats_log_v2_id, s.screen_id, CASE WHEN s.screen_action_code=" + SessionScreenActionType.STOP.getId() + " THEN ''end'' WHEN MAX(exit_transition_code)=" + SessionScreenTransitionType.POST.getId() + " THEN ''continue'' ELSE ''stop'' END screen_state \n" +
            "FROM SESSION_SCREEN_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.session_created_timestamp >= ? AND s.session_created_timestamp <= ?) \n" +
            "AND ({1}) \n" +
            "AND ({2}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0}, s.session_stats_log_v2_id, s.screen_id, s.screen_action_code \n" +
            ") s \n" +
            "GROUP BY {0}, s.screen_id, s.screen_state \n" +
            ") p \n" +
            "JOIN (\n" +
            "SELECT o.series_id, sum(o.session_count) session_count \n" +
            "FROM (\n" +
            "SELECT {0} series_id, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({1}) \n" +
            "AND ({2}) \n" +
            "AND ({3}) \n" +
            "GROUP BY {0} \n" +
            "UNION ALL \n" +
            "SELECT {0} series_id, count(1) session_count \n" +
            "FROM SESSION_STATS_LOG_V2 s \n" +
            "JOIN DEPLOYMENT d ON s.deployment_id = d.deployment_id AND d.deleted_timestamp IS NULL \n" +
            "JOIN DEPLOYMENT_VERSION v ON s.deployment_version_id = v.deployment_version_id AND v.snapshot_deleted_timestamp IS NULL \n" +
            "WHERE (s.created_timestamp >= ? AND s.created_timestamp <= ?) \n" +
            "AND ({1}) \n" +
            "AND ({2}) \n" +
            "AND ({4}) \n" +
            "GROUP BY {0} \n" +
            ") o \n" +
            "GROUP BY o.series_id \n" +
            ") t ON ((p.series_id = t.series_id) OR (p.series_id IS NULL AND t.series_id IS NULL))";

    /**
     * Each query method obtains a connection from this factory and wraps it in an SQLContext that
     * try-with-resources closes when the method returns or throws.
     */
    private final ConnectionFactory connectionFactory;
    private final DBType dbType;

    /**
     * Stores both collaborators as given, without checking them.
     */
    public StatisticsAggregateV2DAOImpl(ConnectionFactory connectionFactory, DBType dbType)
    {
        this.connectionFactory = connectionFactory;
        this.dbType = dbType;
    }

    /**
     * Returns one aggregate per deployment row the query finds, carrying only the percentage
     * change between the window ending at the current hour and the equally long window before it,
     * each daysToCompare days long.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentInteractionUsageTrend(List<Integer> deploymentIds, int daysToCompare, int assessCasesPerInteraction) throws HubStorageException
    {
        LOGGER.debug("Aggregating deployment interaction usage trend");
        // A null or empty list becomes a one-element array holding -1, so each IN ? parameter
        // still receives a non-empty array.
        Integer[] deploymentIdArray = (deploymentIds != null && !deploymentIds.isEmpty()) ? deploymentIds.toArray(new Integer[0]) : new Integer[] { -1 };
        Calendar c = Calendar.getInstance();
        // The upper bound of the current window is the present moment truncated to the hour, as a
        // long compared against created_hour.
        long endTime = DateUtil.formatAsTruncatedLong(c.getTime(),Calendar.HOUR_OF_DAY);
        c.add(Calendar.DATE,-daysToCompare);
        // Moving the same Calendar back again keeps each boundary exactly daysToCompare days
        // before the one after it.
        long midTime = DateUtil.formatAsTruncatedLong(c.getTime(),Calendar.HOUR_OF_DAY);
        
        // time always truncated to hour
        c.add(Calendar.DATE,-daysToCompare);
        // Example with daysToCompare = 7 at 14:35 on day 15: endTime is day 15 at 14:00, midTime
        // is day 8 at 14:00, and startTime is day 1 at 14:00.
        long startTime = DateUtil.formatAsTruncatedLong(c.getTime(), Calendar.HOUR_OF_DAY);
        

        try(SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            // The first three subqueries get the earlier window (midTime, startTime) and the next
            // three get the current window (endTime, midTime). Each subquery takes its upper bound
            // before its lower bound, matching < then >= in the SQL; swapping a pair would make
            // that window empty. The last array feeds the outer WHERE.
            ResultSet rs = sqlContext.select(SQL_SELECT_DEPLOYMENT_INTERACTION_TREND, new Object[] {
                assessCasesPerInteraction,deploymentIdArray,midTime, startTime,
                deploymentIdArray, midTime, startTime,
                deploymentIdArray, midTime, startTime,
                assessCasesPerInteraction,deploymentIdArray,endTime, midTime,
                deploymentIdArray,endTime, midTime,
                deploymentIdArray,endTime, midTime,
                deploymentIdArray});
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next())
            {
                int deploymentId = rs.getInt(1);
                // JDBC getDouble returns 0 for SQL NULL, and the query already COALESCEs to 0, so
                // these checks only pin the value to 0.0 explicitly.
                double previousCount = rs.getDouble(2);
                if (rs.wasNull())
                {
                    previousCount = 0.0d;
                }
                double currentCount = rs.getDouble(3);
                if (rs.wasNull())
                {
                    currentCount = 0.0d;
                }

                double percentage = 0.0d;
                // Equal counts, including both zero, leave the percentage at 0.
                if (currentCount != previousCount)
                {
                    // A drop to zero is reported as -100, which is what the general formula would
                    // also give.
                    if (currentCount == 0.0d)
                    {
                        percentage = -100;
                    }
                    else if (previousCount == 0.0d)
                    {
                        // Handled separately because the general formula would divide by zero
                        // here; any growth from zero reports 100, so 0 to 5 and 0 to 500 both give
                        // 100.
                        percentage = 100.0d;
                    }
                    else
                    {
                        // Relative change; for example, previous 40 and current 50 give (50 - 40)
                        // / 40 * 100 = 25, and previous 50 with current 40 give -20.
                        percentage = ((currentCount - previousCount) / previousCount) * 100.0d;
                    }
                }

                // Only the deployment id and the percentage are filled; the other four constructor
                // arguments are null.
                result.add(new StatisticsAggregate(deploymentId,null,null,null,null,percentage));
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating interaction usage trend for deployments",ex);
        }
    }

    /**
     * Chooses the column substituted as {0}. Without an option or without values it returns the
     * SQL literal null, so every row shares one NULL series and grouping by it yields a single
     * series. An unsupported option throws only when values are supplied.
     */
    private static String getSeriesColumnName(Option seriesOption, List<Integer> seriesValues)
    {
        String seriesColumn;
        if ((seriesOption == null) || (seriesValues == null) || seriesValues.isEmpty())
        {
            seriesColumn = "null";
        }
        else if (seriesOption == Option.SERIES_DEPLOYMENT)
        {
            seriesColumn = "s.deployment_id";
        }
        else if (seriesOption == Option.SERIES_DEPLOYMENT_VERSION)
        {
            seriesColumn = "s.deployment_version_id";
        }
        else
        {
            throw new IllegalArgumentException("Unsupported series option : " + seriesOption);
        }
        return seriesColumn;
    }

    /**
     * An option missing from the map, including null, throws IllegalArgumentException before any
     * SQL is built or run.
     */
    private static String getGroupColumnName(Option groupOption, Map<Option,String> groupColumnMap)
    {
        if (!groupColumnMap.containsKey(groupOption))
        {
            throw new IllegalArgumentException("Unsupported group option: " + groupOption);
        }
        return groupColumnMap.get(groupOption);
    }

    /**
     * Builds an IN list over the series column with the values joined by commas, for example
     * s.deployment_id IN (3,7). A null or empty list gives the always-true 1=1, so the series then
     * filters nothing.
     */
    private static String getSeriesPredicate(String seriesColumnName, List<Integer> seriesValues)
    {
        String result = " 1=1";
        if ((seriesValues != null) && !seriesValues.isEmpty())
        {
            result = seriesColumnName + " IN (" + StringUtils.join(StringUtils.toStringList(seriesValues), ",") + ") ";
        }
        return result;
    }

    /**
     * ORs together the clause of each requested option found in the given map, each in its own
     * parentheses, and skips options the map lacks. For example, both interview options against
     * the V2 map give (... AND s.agent=1) OR (... AND s.agent=0). The OR order follows the set's
     * iteration order, which does not change the result.
     */
    private static String getInclusionsPredicate(Set<Option> inclusionOptions, Map<Option,String> inclusionClauses)
    {
        StringBuilder b = new StringBuilder();
        for (Option inclusionOption : inclusionOptions)
        {
            if (inclusionClauses.containsKey(inclusionOption))
            {
                if (b.length() > 0)
                {
                    b.append(" OR ");
                }
                b.append("(").append(inclusionClauses.get(inclusionOption)).append(")");
            }
        }
        // With no matching option, the fixed NO_INCLUSION_OPTION_CLAUSE is used, so the receiving
        // branch is still filtered by function code rather than left open.
        if (b.length() == 0)
        {
            b.append(NO_INCLUSION_OPTION_CLAUSE);
        }
        return b.toString();
    }

    /**
     * A null or empty list yields s.deployment_id IS NULL. Every template this fills inner-joins
     * DEPLOYMENT on s.deployment_id = d.deployment_id, and a NULL id never satisfies that
     * equality, so those queries return no rows. Otherwise the ids are listed in an IN clause.
     */
    private static String getPermittedDeploymentsPredicate(List<Integer> permittedDeploymentIds)
    {
        String result = "s.deployment_id IS NULL";
        if ((permittedDeploymentIds != null) && !permittedDeploymentIds.isEmpty())
        {
            result = "s.deployment_id IN (" + StringUtils.join(StringUtils.toStringList(permittedDeploymentIds), ",") + ")";
        }
        return result;
    }

    /**
     * JDBC getInt returns 0 for SQL NULL, so wasNull must be checked right after the read to tell
     * a real 0 from NULL and return the caller's default instead.
     */
    private static Integer getIntegerColumn(ResultSet rs, int columnIndex, Integer defaultValue) throws SQLException
    {
        Integer result;
        result = rs.getInt(columnIndex);
        if (rs.wasNull())
        {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Same pattern for longs; getLong also reports NULL as 0, so a null default keeps a missing
     * bucket distinguishable from bucket 0.
     */
    private static Long getLongColumn(ResultSet rs, int columnIndex, Long defaultValue) throws SQLException
    {
        Long result = rs.getLong(columnIndex);

        if (rs.wasNull())
        {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Same pattern for doubles. Callers pass 0.0 where a missing value should read as zero, and
     * null where it should stay absent.
     */
    private static Double getDoubleColumn(ResultSet rs, int columnIndex, Double defaultValue) throws SQLException
    {
        Double result = rs.getDouble(columnIndex);
        if (rs.wasNull())
        {
            result = defaultValue;
        }

        return result;
    }

    /**
     * getString already returns null for SQL NULL; the wasNull check lets a non-null default
     * replace it.
     */
    private static String getStringColumn(ResultSet rs, int columnIndex, String defaultValue) throws SQLException
    {
        String result = rs.getString(columnIndex);
        if (rs.wasNull())
        {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Reads series id, date bucket, billable flag and summed interaction count for each row; a
     * NULL count becomes 0.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentInteractionsByDate(Option series, List<Integer> seriesValues, Option dateGroup, Set<Option> inclusions, Date rangeFrom, Date rangeTo, int assessCasesPerInteraction, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating deployment interactions by date");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        String groupColumn = getGroupColumnName(dateGroup, DATE_GROUP_OPTION_COLUMN_NAME_MAP);
        String seriesPredicate = getSeriesPredicate(seriesColumn, seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        // The same inclusion set is evaluated against three maps, so one request can give each
        // UNION branch a different filter or the fallback clause.
        String assessPredicate = getInclusionsPredicate(inclusions,ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP);
        String sessionPredicate = getInclusionsPredicate(inclusions, SESSION_INCLUSION_OPTION_CRITERIA_MAP);
        String sessionV2Predicate = getInclusionsPredicate(inclusions,SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP);
        
        // MessageFormat substitutes by index, so the argument order must match {0} to {6}. Every
        // argument is already a String, so MessageFormat's number formatting, which would render
        // 1234 as 1,234, never touches the id lists.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_INTERACTIONS_BY_DATE_TEMPLATE, seriesColumn, groupColumn, seriesPredicate, deploymentPredicate, assessPredicate,sessionPredicate,sessionV2Predicate);

        // Converting to java.sql.Timestamp keeps time of day in the bound values; both ends of the
        // range are inclusive in the SQL.
        Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
        Timestamp tsTo = new Timestamp(rangeTo.getTime());

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            LOGGER.debug("Executing deployment interactions by date query: \n" + sql);
            // The first value is cases per interaction for the assessment SELECT list, followed by
            // one from/to pair for each of the three UNION branches.
            ResultSet rs = sqlContext.select(sql,new Object[] {assessCasesPerInteraction, tsFrom, tsTo, tsFrom, tsTo, tsFrom,tsTo});
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                // Column 3 is the billable flag, 1 or 0 as computed in the template.
                Integer group = getIntegerColumn(rs,3, null);
                Long count = getLongColumn(rs, 4, 0L);
                result.add(new StatisticsAggregate(seriesId, category, group, count, null, null));
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating interactions by date",ex);
        }
    }

    /**
     * Returns summed cases_read per series and date bucket from assessment rows only, with the
     * count in the fourth constructor argument.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentAssessmentsByDate(Option series, List<Integer> seriesValues, Option dateGroup, Set<Option> inclusions, Date rangeFrom, Date rangeTo, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating deployment assessments by date");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        String groupColumn = getGroupColumnName(dateGroup,DATE_GROUP_OPTION_COLUMN_NAME_MAP);
        String seriesPredicate = getSeriesPredicate(seriesColumn,seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions,ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP);

        // Placeholders {0} to {4}; a single inclusion predicate suffices because only the
        // assessment table is queried.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_ASSESSMENT_CASES_READ_BY_DATE_TEMPLATE, seriesColumn, groupColumn, seriesPredicate, deploymentPredicate, inclusionPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            LOGGER.debug("Executing deployment assessments by date query: \n" + sql);
            // Only one from/to pair is bound because the template has a single branch.
            ResultSet rs = sqlContext.select(sql,new Object[] {new Timestamp(rangeFrom.getTime()),new Timestamp(rangeTo.getTime())});
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                Long count = getLongColumn(rs, 3, 0L);
                result.add(new StatisticsAggregate(seriesId, category, null, count, null, null));
            }
            return result;

        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating deployment assessments by date",ex);
        }

    }

    /**
     * Same fragments as the assessments query, but the third column is a rate, so the value goes
     * in the fifth constructor argument rather than a count.
     */
    @Override
    public List<StatisticsAggregate> aggregateAssessmentRateByDate(Option series, List<Integer> seriesValues, Option dateGroup, Set<Option> inclusions, Date rangeFrom, Date rangeTo, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating assessment rate by date");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        String groupColumn = getGroupColumnName(dateGroup,DATE_GROUP_OPTION_COLUMN_NAME_MAP);
        String seriesPredicate = getSeriesPredicate(seriesColumn,seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions,ASSESSMENT_INCLUSION_OPTION_CRITERIA_MAP);

        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_ASSESSMENT_CASE_RATE_BY_DATE_TEMPLATE, seriesColumn, groupColumn, seriesPredicate, deploymentPredicate, inclusionPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            LOGGER.debug("Executing deployment assessments by date query: \n" + sql);
            ResultSet rs = sqlContext.select(sql,new Object[] {new Timestamp(rangeFrom.getTime()),new Timestamp(rangeTo.getTime())});
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                // The boxed result is unboxed into a primitive; the 0.0 default ensures a NULL
                // rate never reaches unboxing as null.
                double rate = getDoubleColumn(rs, 3, 0.0d);
                result.add(new StatisticsAggregate(seriesId, category, null, null, rate, null));
            }
            return result;

        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating deployment assessments by date",ex);
        }

    }

    /**
     * Counts sessions per series and date bucket across both session tables; assessment rows are
     * not included.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionsByDate(Option series, List<Integer> seriesValues, Option dateGroup, Set<Option> inclusions, Date rangeFrom, Date rangeTo, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating deployment sessions by date");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        String groupColumn = getGroupColumnName(dateGroup,DATE_GROUP_OPTION_COLUMN_NAME_MAP);
        String seriesPredicate = getSeriesPredicate(seriesColumn,seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions,SESSION_INCLUSION_OPTION_CRITERIA_MAP);
        String inclusionV2Predicate = getInclusionsPredicate(inclusions,SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP);

        // {4} is the legacy-table inclusion predicate and {5} the V2 one, matching the branches
        // that use them in the template.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_BY_DATE_TEMPLATE, seriesColumn, groupColumn, seriesPredicate, deploymentPredicate, inclusionPredicate, inclusionV2Predicate);
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            LOGGER.debug("Executing deployment sessions by date query: \n" + sql);
            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());
            // Two from/to pairs, one per UNION branch.
            ResultSet rs = sqlContext.select(sql,new Object[] {tsFrom,tsTo,tsFrom,tsTo});
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                Long count = getLongColumn(rs, 3, 0L);
                result.add(new StatisticsAggregate(seriesId, category, null, count, null, null));
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating deployment sessions by date",ex);
        }
    }

    /**
     * Reports the percentage of each series' sessions falling in each minute or second duration
     * bucket.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionsByDuration(Option series, List<Integer> seriesValues, Option durationGroup, Set<Option> inclusions, Date rangeFrom, Date rangeTo, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating deployment sessions by duration");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        // The duration map is used here instead of the date map, so a date grouping option is
        // rejected.
        String groupColumn = getGroupColumnName(durationGroup,DURATION_GROUP_OPTION_COLUMN_NAME_MAP);
        String seriesPredicate = getSeriesPredicate(seriesColumn,seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions,SESSION_INCLUSION_OPTION_CRITERIA_MAP);
        String inclusionV2Predicate = getInclusionsPredicate(inclusions,SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP);

        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_DURATION_TEMPLATE, seriesColumn, groupColumn, seriesPredicate, deploymentPredicate, inclusionPredicate, inclusionV2Predicate);
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            LOGGER.debug("Executing deployment sessions by date query: \n" + sql);
            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());
            // Eight timestamps for four branches: two pairs for the bucket counts in p, then two
            // pairs for the totals in t.
            ResultSet rs = sqlContext.select(sql,new Object[] {tsFrom,tsTo,tsFrom,tsTo,tsFrom,tsTo,tsFrom,tsTo});
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                // The percentage goes in the sixth constructor argument; NULL becomes 0.0.
                Double pct = getDoubleColumn(rs, 3, 0.0d);
                result.add(new StatisticsAggregate(seriesId, category, null, null, null,pct));
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating deployment sessions by duration",ex);
        }

    }

    /**
     * Reports the percentage of sessions per screens_visited count; no grouping option is taken
     * because the bucket column is fixed in the template.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionsByInterviewLength(Option series, List<Integer> seriesValues, Set<Option> inclusions, Date rangeFrom, Date rangeTo, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating deployment sessions by interview length");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        String seriesPredicate = getSeriesPredicate(seriesColumn,seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions,SESSION_INCLUSION_OPTION_CRITERIA_MAP);
        String inclusionV2Predicate = getInclusionsPredicate(inclusions,SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP);

        // Five arguments because the template has no group placeholder: {0} series column, {1}
        // series filter, {2} permitted deployments, {3} legacy and {4} V2 inclusions.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_SCREENS_VISITED_TEMPLATE,seriesColumn,seriesPredicate,deploymentPredicate,inclusionPredicate,inclusionV2Predicate);
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            LOGGER.debug("Executing deployment sessions by interview length query: \n" + sql);
            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());
            // Four branches, each taking one from/to pair, as in the duration query.
            ResultSet rs = sqlContext.select(sql,new Object[] {tsFrom,tsTo,tsFrom,tsTo,tsFrom,tsTo,tsFrom,tsTo});
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                // Column 2 is the screens_visited value, read as a Long.
                Long category = getLongColumn(rs, 2, null);
                Double pct = getDoubleColumn(rs, 3, 0.0d);
                result.add(new StatisticsAggregate(seriesId, category, null, null, null,pct));
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating deployment sessions by interview length",ex);
        }

    }

    /**
     * Takes no inclusion set, because which rows count as agents is fixed in the template's WHERE
     * clauses.
     */
    @Override
    public List<StatisticsAggregate> aggregateAgentsByDate(Option series, List<Integer> seriesValues, Option dateGroup, Date rangeFrom, Date rangeTo, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating agents by date");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        String groupColumn = getGroupColumnName(dateGroup,DATE_GROUP_OPTION_COLUMN_NAME_MAP);
        String seriesPredicate = getSeriesPredicate(seriesColumn,seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        // Only {0} to {3} exist in the agents template.
        String sql = MessageFormat.format(SQL_SELECT_AGENTS_BY_DATE_TEMPLATE, seriesColumn, groupColumn, seriesPredicate, deploymentPredicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            LOGGER.debug("Executing agents by date query: \n" + sql);
            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());
            // One from/to pair for each of the two session tables.
            ResultSet rs = sqlContext.select(sql,new Object[] {tsFrom, tsTo,tsFrom,tsTo});
            List<StatisticsAggregate> result = new ArrayList<>();
            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                Long category = getLongColumn(rs, 2, null);
                // Unlike the other count readers, a NULL distinct count stays null rather than
                // defaulting to 0.
                Long count = getLongColumn(rs, 3, null);
                result.add(new StatisticsAggregate(seriesId, category, null, count, null, null));
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating agents by date",ex);
        }
    }

    /**
     * Reports the average per-session time spent on each interview screen, per series.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionDurationByInterviewScreen(Option series, List<Integer> seriesValues, Set<Option> inclusions, Date rangeFrom, Date rangeTo, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating deployment session duration by interview screen");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        String seriesPredicate = getSeriesPredicate(seriesColumn,seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions,SESSION_INCLUSION_OPTION_CRITERIA_MAP);
        String inclusionV2Predicate = getInclusionsPredicate(inclusions,SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP);
        // Placeholders {0} series column, {1} series filter, {2} permitted deployments, {3} legacy
        // and {4} V2 screen-log inclusions.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_DURATION_BY_INTERVIEW_SCREEN_TEMPLATE, seriesColumn, seriesPredicate, deploymentPredicate, inclusionPredicate, inclusionV2Predicate);

        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            LOGGER.debug("Executing deployment session duration by interview screen query: \n" + sql);
            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());
            // These pairs bound session_created_timestamp on the two screen-log branches.
            ResultSet rs = sqlContext.select(sql,new Object[] {tsFrom,tsTo,tsFrom,tsTo});
            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                // Column 2 is screen_id, read as text, so the category here is a String rather
                // than a Long bucket.
                String category = getStringColumn(rs, 2, null);
                // Average milliseconds from the AVG; a NULL average stays null.
                Double average = getDoubleColumn(rs, 3, null);
                result.add(new StatisticsAggregate(seriesId, category, null, null, average, null));
            }

            return result;
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating deployment session duration by interview screen",ex);
        }
    }
    
    /**
     * Reports, per series and screen, the percentage of sessions that ended, continued or stopped
     * on that screen.
     */
    @Override
    public List<StatisticsAggregate> aggregateDeploymentSessionsByInterviewScreenState(Option series, List<Integer> seriesValues, Set<Option> inclusions, Date rangeFrom, Date rangeTo, List<Integer> permittedDeploymentIds) throws HubStorageException
    {
        LOGGER.debug("Aggregating deployment session percentage by interview screen state");

        String seriesColumn = getSeriesColumnName(series,seriesValues);
        String seriesPredicate = getSeriesPredicate(seriesColumn,seriesValues);
        String deploymentPredicate = getPermittedDeploymentsPredicate(permittedDeploymentIds);
        String inclusionPredicate = getInclusionsPredicate(inclusions,SESSION_INCLUSION_OPTION_CRITERIA_MAP);
        String inclusionV2Predicate = getInclusionsPredicate(inclusions,SESSION_V2_INCLUSION_OPTION_CRITERIA_MAP);
        
        
        String joinPredicate = (seriesValues != null && !seriesValues.isEmpty()) ? " ON t.series_id = p.series_id" : "";
        // Fills {0} series column, {1} series filter, {2} permitted deployments, {3} legacy
        // inclusions and {4} V2 inclusions.
        String sql = MessageFormat.format(SQL_SELECT_DEPLOYMENT_SESSIONS_PERCENTAGE_BY_SCREEN_STATE_TEMPLATE, seriesColumn,seriesPredicate,deploymentPredicate,inclusionPredicate,inclusionV2Predicate,joinPredicate);
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection()))
        {
            Timestamp tsFrom = new Timestamp(rangeFrom.getTime());
            Timestamp tsTo = new Timestamp(rangeTo.getTime());
            LOGGER.debug("Executing deployment session percentage by interview screen state query: \n" + sql);
            // The first two pairs bound session_created_timestamp on the screen-log branches; the
            // last two bound created_timestamp on the stats-log branches that give the per-series
            // totals.
            ResultSet rs = sqlContext.select(sql,new Object[] {tsFrom,tsTo,tsFrom,tsTo,tsFrom,tsTo,tsFrom,tsTo});
            List<StatisticsAggregate> result = new ArrayList<>();

            while (rs.next())
            {
                Integer seriesId = getIntegerColumn(rs, 1, null);
                // The category is the screen id, and the group is the state string 'end',
                // 'continue' or 'stop' from the template's CASE.
                String category = getStringColumn(rs, 2, null);
                String group = getStringColumn(rs, 3, null);
                // A NULL percentage, for example when no total row matched, becomes 0.0.
                Double percentage = getDoubleColumn(rs, 4, 0.0d);
                result.add(new StatisticsAggregate(seriesId, category, group, null, null, percentage));
            }

            return result;
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred while aggregating deployment session percentage by interview screen state",ex);
        }
    }
    
}

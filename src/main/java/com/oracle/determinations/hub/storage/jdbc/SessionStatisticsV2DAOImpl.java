/*
 * Stores and loads deployment session statistics through JDBC, choosing SQL text and batching by
 * the configured DBType. Templates, meaning a session template with its screen templates, are
 * written and read back by deployment version. saveSessionLogs splits sessions into new and saved
 * ones. It inserts new sessions to get their generated ids, maps uids to those ids, updates then
 * inserts screen logs, and finally updates saved sessions. loadSessionLogs reads sessions back by
 * uid in batches, and deleteSessionStatisticsData purges rows by created hour. The build* helpers
 * append values in column order to an SQLStatementBuilder, so one ordering serves multi-row
 * builders, prepared statements and batch updaters alike.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenActionType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.model.StatisticsAuthRole;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state beyond its two final fields, and each public method asks the factory for its own
 * connection, so no connection is kept between calls.
 */
public class SessionStatisticsV2DAOImpl {

    private static final Logger LOGGER = LogManager.getLogger (SessionStatisticsV2DAOImpl.class);

    /**
     * Queries
     */

    private final static String SQL_SESSION_TEMPLATE_SELECT =
        "SELECT session_stats_template_id, deployment_id, deployment_version_id " +
        "FROM SESSION_STATS_TEMPLATE ";

    /**
     * Only the first matching row is used by findSessionTemplate, so any further templates for the
     * same version are ignored.
     */
    private final static String SQL_SESSION_TEMPLATE_SELECT_BY_VERSION_ID =
        SQL_SESSION_TEMPLATE_SELECT +
        " WHERE deployment_version_id=?";

    /**
     * The id column is left out so the database assigns it, and createSessionTemplate reads it
     * back through RETURN_GENERATED_KEYS.
     */
    private static final String SQL_SESSION_TEMPLATE_INSERT_MYSQL = 
        "INSERT INTO SESSION_STATS_TEMPLATE (deployment_id, deployment_version_id) VALUES (?, ?)";

    /**
     * In this Oracle-compatible form the id comes from session_stats_template_seq.nextval, and
     * createSessionTemplate names session_stats_template_id as the key column to return.
     */
    private static final String SQL_SESSION_TEMPLATE_INSERT_ORACLE =
        "insert into SESSION_STATS_TEMPLATE (session_stats_template_id, deployment_id, deployment_version_id)" +
        " values (session_stats_template_seq.nextval, ?, ?)";

    /**
     * Column order matters because buildSessionScreenTemplate reads these five columns by
     * position, 1 to 5.
     */
    private static final String SQL_SCREEN_TEMPLATE_SELECT =
        "SELECT session_screen_template_id, screen_id, screen_title, screen_action_code, screen_order " +
        "FROM SESSION_SCREEN_TEMPLATE ";
    private static final String SQL_SCREEN_TEMPLATE_SELECT_BY_TEMPLATE_ID =
        SQL_SCREEN_TEMPLATE_SELECT +
        " WHERE session_stats_template_id=?";

    private static final String SQL_SCREEN_TEMPLATE_INSERT_MYSQL =
        "INSERT INTO SESSION_SCREEN_TEMPLATE " +
        "(session_stats_template_id, screen_id, screen_title, screen_action_code, screen_order) " +
        "VALUES (?, ?, ?, ?, ?)";

    /**
     * The id is taken from session_screen_template_seq; the five placeholders are bound in the
     * same order as the MySQL form.
     */
    private static final String SQL_SCREEN_TEMPLATE_INSERT_ORACLE =
        "insert into SESSION_SCREEN_TEMPLATE (session_screen_template_id, session_stats_template_id, screen_id, screen_title, screen_action_code, screen_order)" +
        " values (session_screen_template_seq.nextval, ?, ?, ?, ?, ?)";

    /**
     * All values, including the starting screens_visited count, are bound in the order
     * buildInsertSession appends them.
     */
    private static final String SQL_SESSION_LOG_INSERT_MYSQL =
        "INSERT INTO SESSION_STATS_LOG_V2 " +
        "(session_stats_template_id, " +
        "deployment_id, " +
        "deployment_version_id, " +
        "product_code, product_version, product_function_code , " +
        "created_timestamp, created_year, created_month, created_day, created_hour, " +
        "last_modified_timestamp, last_modified_year, last_modified_month, last_modified_day, last_modified_hour, " +
        "duration_millis, " +
        "duration_sec, " +
        "duration_min, " +
        "auth_id, auth_role, completed, " +
        "product_function_version, " +
        "data_service_id, data_service_type, " +
        "data_service_version, agent, screens_visited) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Takes the same 28 bound values as the MySQL form; only the leading id differs, coming from
     * session_stats_log_v2_seq, and batchInsertSessions asks for session_stats_log_v2_id back as
     * the generated key.
     */
    private static final String SQL_SESSION_LOG_INSERT_ORACLE =
        "insert into SESSION_STATS_LOG_V2 ( " +
        "session_stats_log_v2_id, " +
        "session_stats_template_id, " +
        "deployment_id, " +
        "deployment_version_id, " +
        "product_code, product_version, product_function_code, " +
        "created_timestamp, created_year, created_month, created_day, created_hour, " +
        "last_modified_timestamp, last_modified_year, last_modified_month, last_modified_day, last_modified_hour, " +
        "duration_millis, duration_sec, duration_min, auth_id, auth_role, completed, " +
        "product_function_version, data_service_id, data_service_type, " +
        "data_service_version, agent, screens_visited) " +
        "values (session_stats_log_v2_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
        " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Used through a prepared statement only when the type is neither MYSQL nor Oracle-compatible;
     * its 26 placeholders are filled in order by buildInsertSessionScreen.
     */
    private static final String SQL_SCREEN_LOG_INSERT_MYSQL =
        "INSERT INTO SESSION_SCREEN_LOG_V2 " +
        "(  session_stats_log_v2_id, " +
        "session_stats_template_id, " +
        "deployment_id, " +
        "deployment_version_id, " +
        "product_code, product_version, product_function_code, " +
        "session_created_timestamp, " +
        "auth_id, auth_role, " +
        "screen_id, screen_order, screen_action_code, screen_sequence, " +
        "entry_transition_code, entry_timestamp, " +
        "submit_timestamp, " +
        "exit_transition_code, exit_timestamp, duration_millis, " +
        "duration_sec, " +
        "duration_min, " +
        "data_service_id, data_service_type, " +
        "data_service_version," +
        " agent) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_SCREEN_LOG_INSERT_ORACLE =
        "insert into SESSION_SCREEN_LOG_V2 (" +
        " session_screen_log_v2_id," +
        " session_stats_log_v2_id," +
        " session_stats_template_id," +
        " deployment_id," +
        " deployment_version_id," +
        " product_code, product_version, product_function_code," +
        " session_created_timestamp," +
        " auth_id, auth_role, screen_id," +
        " screen_order, screen_action_code, screen_sequence," +
        " entry_transition_code, entry_timestamp," +
        " submit_timestamp," +
        " exit_transition_code, exit_timestamp, duration_millis," +
        " duration_sec," +
        " duration_min," +
        " data_service_id, data_service_type," +
        " data_service_version," +
        " agent)" +
        " values (session_screen_log_v2_seq.nextval, ?, ?, ?, ?, ?, ?," +
        " ?, ?, ?, ?," +
        " ?, ?, ?, ?," +
        " ?, ?," +
        " ?," +
        " ?, ?, ?," +
        " ?," +
        " ?," +
        " ?, ?, " +
        "?, ?)";

    /**
     * Yields the smallest created_hour value, which findEarliestSessionStatisticsDate turns back
     * into a Date; on an empty table the aggregate still returns one row holding NULL.
     */
    private final static String SQL_SELECT_MIN_SESSION_STATS_CREATED_DATE =
        "select min(created_hour) from SESSION_STATS_LOG_V2";

    /**
     * Screen logs are matched to the cutoff through their parent session's created_hour, so this
     * must run while the parent rows still exist.
     */
    private final static String SQL_DELETE_SESSION_SCREEN_LOGS_MYSQL =
        "DELETE screen FROM SESSION_SCREEN_LOG_V2 screen " +
        "JOIN SESSION_STATS_LOG_V2 stats ON screen.session_stats_log_v2_id = stats.session_stats_log_v2_id " +
        "WHERE stats.created_hour <= ?";

    /**
     * Performs the same purge for non-MySQL types with an IN subquery instead of a multi-table
     * DELETE with JOIN.
     */
    private final static String SQL_DELETE_SESSION_SCREEN_LOGS_ORACLE =
        "DELETE FROM SESSION_SCREEN_LOG_V2 " +
        "WHERE session_stats_log_v2_id IN (" +
        "SELECT session_stats_log_v2_id FROM SESSION_STATS_LOG_V2 WHERE created_hour <= ?)";

    private final static String SQL_DELETE_SESSION_STATS_UID_MYSQL =
        "DELETE u FROM SESSION_STATS_UID_V2 u " +
        "JOIN SESSION_STATS_LOG_V2 l ON (u.session_stats_log_v2_id = l.session_stats_log_v2_id) " +
        "WHERE l.created_hour <= ?";

    private final static String SQL_DELETE_SESSION_STATS_UID_ORACLE =
        "DELETE FROM SESSION_STATS_UID_V2 " +
        "WHERE session_stats_log_v2_id IN (" +
        "SELECT session_stats_log_v2_id FROM SESSION_STATS_LOG_V2 WHERE created_hour <= ?)";

    /**
     * Parent rows go last: both child deletes above find their rows through this table, so running
     * this first would leave them unmatched.
     */
    private final static String SQL_DELETE_SESSION_STATS_LOG =
        "DELETE FROM SESSION_STATS_LOG_V2 " +
        "WHERE created_hour <= ?";

    private final ConnectionFactory connectionFactory;
    /**
     * Picks dialect and batching throughout. MYSQL gets multi-row SQL builders and
     * Oracle-compatible types get sequence-based inserts. Any other type runs the MySQL statements
     * through plain prepared statements.
     */
    private final DBType type;

    /**
     * Rejects a null type at once with NullPointerException, since nearly every write path
     * branches on it.
     */
    public SessionStatisticsV2DAOImpl (ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = Objects.requireNonNull(type);
    }

    /**
     * Returns null when no template exists for the version. Screen templates are loaded on the
     * same connection only when the session template is found, because their query needs its id.
     */
    public SessionStatisticsTemplate findTemplate (int deploymentVersionId) throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        try {
            SessionStatisticsTemplate result = findSessionTemplate (c, deploymentVersionId);
            if (result != null) {
                populateScreenTemplates (c, result);
            }
            return result;
        } finally {
            DataSourceUtil.close (c);
        }
    }

    /**
     * Binds the version id into the single placeholder and maps the first matching row, if any.
     * SQL errors are logged and rethrown as HubStorageException, and the statement and result set
     * are closed on every exit.
     */
    private final static SessionStatisticsTemplate findSessionTemplate (Connection c, int deploymentVersionId)
                                                                       throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            SessionStatisticsTemplate result = null;
            ps = c.prepareStatement (SQL_SESSION_TEMPLATE_SELECT_BY_VERSION_ID);
            ps.setInt (1, deploymentVersionId);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = buildSessionTemplate (rs);
            }
            return result;
        } catch (SQLException ex) {
            String message = "SQL exception occurred when finding session template";
            LOGGER.error (message, ex);
            throw new HubStorageException (message, ex);
        } finally {
            DataSourceUtil.close (ps, rs);
        }
    }

    /**
     * Reads id, deployment id and version id by position to match the SELECT column order; the id
     * is set after construction because the constructor takes only deployment and version.
     */
    private final static SessionStatisticsTemplate buildSessionTemplate (ResultSet rs)
                                                                        throws SQLException {
        int id = rs.getInt(1);
        int deploymentId = rs.getInt(2);
        int versionId = rs.getInt(3);

        SessionStatisticsTemplate result =
                new SessionStatisticsTemplate (deploymentId, versionId);
        result.setId (id);

        return result;
    }

    /**
     * Adds one SessionScreenTemplate per row for the template's stored id, in the order the
     * database returns rows since the query has no ORDER BY; no rows leaves the template's screen
     * list as it was.
     */
    private final static void populateScreenTemplates (Connection c, SessionStatisticsTemplate sessionTemplate)
                                                      throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement (SQL_SCREEN_TEMPLATE_SELECT_BY_TEMPLATE_ID);
            ps.setInt (1, sessionTemplate.getId());
            for (rs = ps.executeQuery(); rs.next();) {
                sessionTemplate.addScreenTemplate (buildSessionScreenTemplate (rs));
            }
        } catch (SQLException ex) {
            String message = "SQL exception occurred while finding session screen templates";
            LOGGER.error (message, ex);
            throw new HubStorageException (message, ex);
        } finally {
            DataSourceUtil.close (ps, rs);
        }
    }

    /**
     * The screen_id column becomes the template's guid, and the stored action code is converted
     * with SessionScreenActionType.fromId.
     */
    private final static SessionScreenTemplate buildSessionScreenTemplate (ResultSet rs)
                                                                          throws SQLException {
        int id = rs.getInt(1);
        String guid = rs.getString(2);
        String title = rs.getString(3);
        int action = rs.getInt(4);
        int order = rs.getInt(5);

        SessionScreenTemplate result =
                new SessionScreenTemplate (guid, title, SessionScreenActionType.fromId (action), order);
        result.setId (id);

        return result;
    }

    /**
     * Maps one SESSION_SCREEN_LOG_V2 row by column name, so it works with the screen query in
     * loadSessionLogs whatever its column order. entry_timestamp is read without a null check,
     * while submit date, exit date and exit transition are optional and set only when their column
     * was not NULL.
     */
    private final static SessionScreenLog buildSessionScreenLog (ResultSet rs)
                                                                 throws SQLException {
        long id = rs.getLong("session_screen_log_v2_id");
        String guid = rs.getString("screen_id");
        int order = rs.getInt("screen_order");
        int action = rs.getInt("screen_action_code");
        int sequence = rs.getInt("screen_sequence");

        byte[] authId = rs.getBytes("auth_id");
        StatisticsAuthRole authRole = StatisticsAuthRole.valueOf (rs.getInt("auth_role"));

        SessionScreenLog result =
                        new SessionScreenLog (guid, order, SessionScreenActionType.fromId (action),
                                    sequence, authRole, authId);

        result.setId (id);

        Date entryDate = new Date (rs.getTimestamp("entry_timestamp").getTime());
        result.setEntryDate (entryDate);
        SessionScreenTransitionType entryTransition =
            SessionScreenTransitionType.fromId (rs.getInt("entry_transition_code"));
        result.setEntryTransition (entryTransition);

        Timestamp submitTimestamp = rs.getTimestamp("submit_timestamp");
        // wasNull reports on the last column read, so it must follow the getter it refers to, here
        // submit_timestamp.
        if (!rs.wasNull()) {
            Date submitDate = new Date (submitTimestamp.getTime());
            result.setSubmitDate (submitDate);
        }

        Timestamp exitTimestamp = rs.getTimestamp("exit_timestamp");
        if (!rs.wasNull()) {
            Date exitDate = new Date (exitTimestamp.getTime());
            result.setExitDate (exitDate);
        }

        // getInt returns 0 for NULL, so wasNull is what separates a missing exit transition from a
        // stored code of 0.
        int exitTransition = rs.getInt("exit_transition_code");
        if (!rs.wasNull()) {
            SessionScreenTransitionType exitTransitionType =
                SessionScreenTransitionType.fromId (exitTransition);
            result.setExitTransition (exitTransitionType);
        }

        return result;
    }

    /**
     * Inserts the session template, then each screen template with the new id as its foreign key,
     * all on one connection closed at the end. Returns the generated session template id.
     */
    public int createTemplate (SessionStatisticsTemplate template) throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        try {
            int id = createSessionTemplate (c, template);
            for (SessionScreenTemplate screenTemplate : template.getScreenTemplates()) {
                createScreenTemplate (c, id, screenTemplate);
            }
            return id;
        } finally {
            DataSourceUtil.close (c);
        }
    }

    /**
     * Oracle-compatible databases need the key column named explicitly because the id is produced
     * by a sequence inside the SQL; other types use RETURN_GENERATED_KEYS. If the driver returns
     * no key row, a HubStorageException is thrown rather than returning an id.
     */
    private final int createSessionTemplate (Connection c, SessionStatisticsTemplate template)
                                                        throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = type.isOracleCompatible() ? c.prepareStatement(SQL_SESSION_TEMPLATE_INSERT_ORACLE,new String[] { "session_stats_template_id" }) :
                c.prepareStatement(SQL_SESSION_TEMPLATE_INSERT_MYSQL, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, template.getDeploymentId());
            ps.setInt(2, template.getDeploymentVersionId());
            
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (!rs.next()) {
                throw new HubStorageException("Generated key not returned for new session statistics template");
            }
            
            return rs.getInt(1);
        } catch (SQLException ex) {
            String message = "SQL exception occurred when creating session template";
            LOGGER.error (message, ex);
            throw new HubStorageException (message, ex);
        } finally {
            DataSourceUtil.close (ps, rs);
        }
    }

    /**
     * Binds the parent id, guid, title, action id and order in the order of both insert column
     * lists, and returns the generated screen template id read from the first key row.
     */
    private final int createScreenTemplate (Connection c, int sessionTemplateId, SessionScreenTemplate screenTemplate)
                                                       throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = type.isOracleCompatible() ? c.prepareStatement(SQL_SCREEN_TEMPLATE_INSERT_ORACLE,new String[] { "session_screen_template_id" }) :
                c.prepareStatement(SQL_SCREEN_TEMPLATE_INSERT_MYSQL, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, sessionTemplateId);
            ps.setString(2, screenTemplate.getGuid());
            ps.setString(3, screenTemplate.getTitle());
            ps.setInt(4, screenTemplate.getAction().getId());
            ps.setInt(5, screenTemplate.getOrder());
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (!rs.next()) {
                throw new HubStorageException("Generated key not returned for new session screen template");
            }
            return rs.getInt(1);
        } catch (SQLException ex) {
            String message = "SQL exception occurred when creating session screen template";
            LOGGER.error (message, ex);
            throw new HubStorageException (message, ex);
        } finally {
            DataSourceUtil.close (ps, rs);
        }
    }

    /**
     * Maps one row of the session query in loadSessionLogs by column name into a
     * SessionStatisticsLog.Builder; session_uid comes from the joined uid table. Optional values
     * are guarded so that auth_id is set only when not NULL. The data service id, type and version
     * are set only when data_service_id is not NULL.
     */
    private final static SessionStatisticsLog buildSessionFromRS (ResultSet rs)
                                                                 throws SQLException {
        SessionStatisticsLog.Builder builder = new SessionStatisticsLog.Builder();
        builder.withId (rs.getLong("session_stats_log_v2_id"));
        builder.forSessionUid (rs.getString("session_uid"));

        int templateId = rs.getInt ("session_stats_template_id");
        int deploymentId = rs.getInt ("deployment_id");
        int versionId = rs.getInt ("deployment_version_id");
        builder.forTemplateId (templateId);
        builder.forDeploymentId (deploymentId);
        builder.forDeploymentVersionId (versionId);

        SessionProductType productType = SessionProductType.fromId (rs.getInt("product_code"));
        String releaseVersion = rs.getString ("product_version");
        builder.forProduct (productType, releaseVersion);

        SessionFunctionType functionType = SessionFunctionType.fromId (rs.getInt("product_function_code"));
        String functionVersion = rs.getString ("product_function_version");
        builder.forFunction (functionType, functionVersion);

        builder.createdOn (new Date (rs.getTimestamp ("created_timestamp").getTime()));
        builder.lastModifiedOn (new Date (rs.getTimestamp ("last_modified_timestamp").getTime()));
        builder.forDuration (rs.getLong ("duration_millis"));

        byte[] authId = rs.getBytes ("auth_id");
        if (!rs.wasNull()) {
            builder.withAuthId (authId);
        }
        builder.withAuthRole (StatisticsAuthRole.valueOf (rs.getInt ("auth_role")));

        builder.asCompleted (rs.getBoolean ("completed"));

        // getInt yields 0 for NULL before autoboxing, so only wasNull tells a missing data service
        // apart; its type and version are then ignored.
        Integer dataServiceId = rs.getInt ("data_service_id");
        if (!rs.wasNull()) {
            DataServiceType dataServiceType = DataServiceType.fromId (rs.getInt ("data_service_type"));
            String dataServiceVersion = rs.getString ("data_service_version");
            builder.withDataService (dataServiceId, dataServiceType, dataServiceVersion);
        }

        return builder.build();
    }

    /**
     * Appends the 28 values of one session row in exactly the column order of the session insert
     * statements. The same sequence feeds the MySQL multi-row builder and the per-row prepared
     * statement, so adding a column means changing this method and every column list together.
     */
    private void buildInsertSession (SQLStatementBuilder ps, SessionStatisticsLog sessionStatistics)
            throws SQLException {
        ps.appendInt (sessionStatistics.getTemplateId ());

        ps.appendInt (sessionStatistics.getDeploymentId ());

        ps.appendInt (sessionStatistics.getDeploymentVersionId ());

        ps.appendInt (sessionStatistics.getProductType ().getId ());

        ps.appendString (sessionStatistics.getReleaseVersion ());

        ps.appendInt (sessionStatistics.getFunctionType ().getId ());

        // The timestamp and its derived columns start from one millisecond value, so the split
        // year, month, day and hour columns agree with created_timestamp.
        long createdMillis = sessionStatistics.getCreatedDate ().getTime ();

        Timestamp createdTimestamp = new Timestamp (createdMillis);

        // Store this timestamp.
        ps.appendTimestamp (createdTimestamp);

        // Separate year, month, day and hour columns allow sessions to be queried
        // at the granularity needed.
        ps.appendLong ( DateUtil.formatAsTruncatedLong (createdTimestamp, Calendar.YEAR) );
        ps.appendLong ( DateUtil.formatAsTruncatedLong (createdTimestamp, Calendar.MONTH) );
        ps.appendLong ( DateUtil.formatAsTruncatedLong (createdTimestamp, Calendar.DAY_OF_MONTH) );
        ps.appendLong ( DateUtil.formatAsTruncatedLong (createdTimestamp, Calendar.HOUR_OF_DAY) );

        long lastModifiedMillis = sessionStatistics.getLastModifiedDate ().getTime ();
        Timestamp lastModifiedTimestamp = new Timestamp (lastModifiedMillis);

        // Store this timestamp.
        ps.appendTimestamp (lastModifiedTimestamp);

        // Separate year, month, day and hour columns allow sessions to be queried
        // at the granularity needed.
        ps.appendLong ( DateUtil.formatAsTruncatedLong (lastModifiedTimestamp, Calendar.YEAR));
        ps.appendLong ( DateUtil.formatAsTruncatedLong (lastModifiedTimestamp, Calendar.MONTH));
        ps.appendLong ( DateUtil.formatAsTruncatedLong (lastModifiedTimestamp, Calendar.DAY_OF_MONTH));

        ps.appendLong ( DateUtil.formatAsTruncatedLong (lastModifiedTimestamp, Calendar.HOUR_OF_DAY));

        // The duration is last modified minus created, truncated at each step: 125,500 ms gives
        // 125 s and 2 min. A last modified date before creation gives negative values, truncated
        // toward zero.
        long durationMillis = lastModifiedMillis - createdMillis;
        long durationSec = durationMillis / 1000L;
        long durationMin = durationSec / 60L;
        ps.appendLong (durationMillis);
        ps.appendLong (durationSec);
        ps.appendLong (durationMin);

        // SQL NULL is bound with Types.BINARY when there is no auth id, so the driver is told the
        // parameter type.
        if (sessionStatistics.hasAuthId () ) {
            ps.appendBytes (sessionStatistics.getAuthId ());
        } else {
            ps.appendNull (Types.BINARY);
        }
        // A missing role is stored as the id of StatisticsAuthRole.UNKNOWN instead of NULL, so
        // auth_role is always populated.
        ps.appendInt (sessionStatistics.hasAuthRole () ? sessionStatistics.getAuthRole ().getId () : StatisticsAuthRole.UNKNOWN.getId ());
        ps.appendBoolean (sessionStatistics.isCompleted ());

        ps.appendString (sessionStatistics.getFunctionVersion ());
        // Each data service part is bound as NULL on its own when absent; the three are not
        // required to be present together.
        if (sessionStatistics.getDataServiceId () != null) {
            ps.appendInt (sessionStatistics.getDataServiceId ());
        } else {
            ps.appendNull (Types.INTEGER);
        }
        if (sessionStatistics.getDataServiceType () != null) {
            ps.appendInt (sessionStatistics.getDataServiceType ().getId ());
        } else {
            ps.appendNull (Types.INTEGER);
        }
        if (sessionStatistics.getDataServiceVersion () != null) {
            ps.appendString (sessionStatistics.getDataServiceVersion ());
        } else {
            ps.appendNull (Types.VARCHAR);
        }
        ps.appendBoolean (sessionStatistics.isAgentSession ());
        // A new session starts with screens_visited at 0, and buildUpdateSession later writes the
        // distinct screen count.
        ps.appendInt (0);
    }

    /**
     * Appends the 13 update values in the column order given in batchUpdateSessions, which adds
     * the session id as the row key. The date parts and the second and minute durations are
     * narrowed to int to match the INTEGER types declared there, while duration_millis stays a
     * long for BIGINT.
     */
    private final static void buildUpdateSession (SQLStatementBuilder ps, SessionStatisticsLog sessionStatistics)
                                                                throws SQLException {
        // The created date is needed only to recompute the duration; the created columns
        // themselves are not rewritten by the update.
        long createdMillis = sessionStatistics.getCreatedDate ().getTime ();
        long lastModMillis = sessionStatistics.getLastModifiedDate ().getTime ();
        Timestamp lastModTimestamp = new Timestamp (lastModMillis);
        ps.appendTimestamp (lastModTimestamp);

        ps.appendInt ((int) DateUtil.formatAsTruncatedLong (lastModTimestamp, Calendar.YEAR));
        ps.appendInt ((int) DateUtil.formatAsTruncatedLong (lastModTimestamp, Calendar.MONTH));
        ps.appendInt ((int) DateUtil.formatAsTruncatedLong (lastModTimestamp, Calendar.DAY_OF_MONTH));
        ps.appendInt ((int) DateUtil.formatAsTruncatedLong (lastModTimestamp, Calendar.HOUR_OF_DAY));

        long durationMillis = lastModMillis - createdMillis;
        long durationSec = durationMillis / 1000;
        long durationMin = durationSec / 60;
        ps.appendLong (durationMillis);
        ps.appendInt ((int) durationSec);
        ps.appendInt ((int) durationMin);

        if (sessionStatistics.hasAuthId ()) {
            ps.appendBytes (sessionStatistics.getAuthId ());
        } else {
            ps.appendNull (Types.BINARY);
        }
        ps.appendInt (sessionStatistics.hasAuthRole () ? sessionStatistics.getAuthRole ().getId () : StatisticsAuthRole.UNKNOWN.getId ());
        ps.appendBoolean (sessionStatistics.isCompleted ());
        ps.appendBoolean (sessionStatistics.isAgentSession());

        // Each update refreshes screens_visited from the session's distinct screen count.
        ps.appendInt (sessionStatistics.getDistinctScreenCount ());
    }

    /**
     * Appends the 26 values of one screen row. First come fields copied from the parent session:
     * its id, template, deployment, product, created time, auth and data service. Then come the
     * screen's own fields. The session id must already be set, which saveSessionLogs ensures by
     * inserting new sessions first.
     */
    private static void buildInsertSessionScreen (SQLStatementBuilder ps, SessionStatisticsLog session, SessionScreenLog screen)
                                                                        throws SQLException {
        ps.appendLong (session.getId ());

        ps.appendInt (session.getTemplateId ());

        ps.appendInt (session.getDeploymentId ());

        ps.appendInt (session.getDeploymentVersionId ());

        ps.appendInt (session.getProductType ().getId ());

        ps.appendString (session.getReleaseVersion ());

        ps.appendInt (session.getFunctionType ().getId ());

        ps.appendTimestamp (new Timestamp (session.getCreatedDate ().getTime ()));

        if (session.hasAuthId ()) {
            ps.appendBytes (session.getAuthId ());
        } else {
            ps.appendNull (Types.BINARY);
        }

        ps.appendInt (session.hasAuthRole () ? session.getAuthRole ().getId () : StatisticsAuthRole.UNKNOWN.getId ());

        ps.appendString (screen.getGuid ());

        ps.appendInt (screen.getOrder ());

        ps.appendInt (screen.getAction ().getId ());

        ps.appendInt (screen.getSequence ());

        ps.appendInt (screen.getEntryTransition ().getId ());

        // entryMillis is kept so the screen's duration up to its exit can be measured below.
        Long entryMillis = screen.getEntryDate ().getTime ();
        ps.appendTimestamp (new Timestamp (entryMillis));

        if (screen.hasSubmitDate ()) {
            ps.appendTimestamp (new Timestamp (screen.getSubmitDate ().getTime ()));
        } else {
            ps.appendNull (Types.TIMESTAMP);
        }

        // A screen without an exit transition is stored with the id of NONE, not NULL.
        ps.appendInt (screen.hasExitTransition () ? screen.getExitTransition ().getId () : SessionScreenTransitionType.NONE.getId ());
        // The duration runs from entry to exit: entry at 0 ms and exit at 61,000 ms stores 61000,
        // 61 and 1.
        if (screen.hasExitDate ()) {
            long exitMillis = screen.getExitDate ().getTime ();
            long durationMillis = exitMillis - entryMillis;
            long durationSec = durationMillis / 1000;
            long durationMin = durationSec / 60;
            ps.appendTimestamp (new Timestamp (exitMillis));
            ps.appendLong (durationMillis);
            ps.appendLong (durationSec);
            ps.appendLong (durationMin);
        } else {
            // With no exit yet, exit_timestamp is NULL and all three durations are 0, to be filled
            // by buildUpdateScreen later.
            ps.appendNull (Types.TIMESTAMP);
            ps.appendLong (0);
            ps.appendLong (0);
            ps.appendLong (0);
        }

        if (session.getDataServiceId () != null) {
            ps.appendInt (session.getDataServiceId ());
        } else {
            ps.appendNull (Types.INTEGER);
        }

        if (session.getDataServiceType () != null) {
            ps.appendInt (session.getDataServiceType ().getId ()); 
        } else {
            ps.appendNull (Types.INTEGER);
        }

        if (session.getDataServiceVersion () != null) {
            ps.appendString (session.getDataServiceVersion ());
        } else {
            ps.appendNull (Types.VARCHAR);
        }
        ps.appendBoolean (session.isAgentSession());
    }

    /**
     * Appends the 9 update values in the column order given in batchUpdateScreens. Auth id and
     * role come from the screen rather than the session, and agent comes from the session.
     * Durations are computed as long and narrowed to int, matching the INTEGER types declared for
     * the update.
     */
    private final static void buildUpdateScreen (SQLStatementBuilder ps, SessionStatisticsLog sessionLog, SessionScreenLog sessionScreen)
                                                               throws SQLException {
        long entryMillis = sessionScreen.getEntryDate ().getTime ();

        if (sessionScreen.hasSubmitDate ()) {
            ps.appendTimestamp (new Timestamp (sessionScreen.getSubmitDate ().getTime ()));
        } else {
            ps.appendNull (Types.TIMESTAMP);
        }

        ps.appendInt (sessionScreen.hasExitTransition () ? sessionScreen.getExitTransition ().getId () : SessionScreenTransitionType.NONE.getId ());
        if (sessionScreen.hasExitDate ()) {
            long exitMillis = sessionScreen.getExitDate ().getTime ();
            int durationMillis = (int) (exitMillis - entryMillis);
            int durationSec = durationMillis / 1000;
            int durationMin = durationSec / 60;
            ps.appendTimestamp (new Timestamp (exitMillis));
            ps.appendInt (durationMillis);
            ps.appendInt (durationSec);
            ps.appendInt (durationMin);
        } else if (sessionScreen.hasSubmitDate ()) {
            long submitMillis = sessionScreen.getSubmitDate ().getTime ();
            int durationMillis = (int) (submitMillis - entryMillis);
            int durationSec = durationMillis / 1000;
            int durationMin = durationSec / 60;
            ps.appendTimestamp (new Timestamp (submitMillis));
            ps.appendInt (durationMillis);
            ps.appendInt (durationSec);
            ps.appendInt (durationMin);
        } else {
            ps.appendNull (Types.TIMESTAMP);
            ps.appendInt (0);
            ps.appendInt (0);
            ps.appendInt (0);
        }
        if (sessionScreen.hasAuthId ()) {
            ps.appendBytes (sessionScreen.getAuthId ());
        } else {
            ps.appendNull (Types.BINARY);
        }
        ps.appendInt (sessionScreen.hasAuthRole () ? sessionScreen.getAuthRole ().getId () : StatisticsAuthRole.UNKNOWN.getId ());

        ps.appendBoolean (sessionLog.isAgentSession());
    }

    /**
     * Returns null when the table is empty or holds no created_hour values; otherwise the minimum
     * created_hour is parsed back at hour precision. The connection, statement and result set are
     * closed together in the finally block.
     */
    public Date findEarliestSessionStatisticsDate() throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Find the earliest session stats created hour.
            ps = c.prepareStatement(SQL_SELECT_MIN_SESSION_STATS_CREATED_DATE);

            rs = ps.executeQuery();
            Date result = null;
            if (rs.next()) {
                // getLong returns 0 for NULL, so the wasNull check on the next line decides
                // between null and a parsed date.
                Long l = rs.getLong (1);
                result = rs.wasNull() ? null : DateUtil.parseFromTruncatedLong (l, Calendar.HOUR_OF_DAY);
            }

            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating sessions by date", ex);
        } catch (ParseException ex) {
            throw new HubStorageException("Parse exception occurred while finding earliest date from session statistics", ex);
        } finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    /**
     * Closes both open IN lists, then runs the session query first so sessionsById is filled
     * before the screen query attaches each screen row to the session with the same
     * session_stats_log_v2_id. Sessions are added to result in the order the database returns
     * them.
     */
    private void accumulateBatchSessionLogs(Connection c, List<SessionStatisticsLog> result, SQLBatchBuilder sessionQuery, SQLBatchBuilder screenQuery)
            throws SQLException {
        Map<Long, SessionStatisticsLog> sessionsById = new HashMap<>();
        sessionQuery.appendSQL(")");
        screenQuery.appendSQL(")");
        try (
            PreparedStatement ps = sessionQuery.prepareStatement(c); ResultSet rs = ps.executeQuery();
        ) {
            while ( rs.next() ) {
                SessionStatisticsLog log = buildSessionFromRS (rs);
                sessionsById.put (log.getId(), log);
                result.add (log);
            }
        }

        try (
            PreparedStatement ps = screenQuery.prepareStatement(c); ResultSet rs = ps.executeQuery();
        ) {
            while ( rs.next() ) {
                // The lookup relies on the screen query covering the same uids as the session
                // query, which loadSessionLogs ensures by appending each uid to both builders.
                SessionStatisticsLog log = sessionsById.get(rs.getLong ("session_stats_log_v2_id") );
                log.addExistingSessionScreenLog ( buildSessionScreenLog(rs) );
            }
        }
    }

    /**
     * Returns sessions with their stored screen logs for the given uids; an empty set runs no
     * query and returns an empty list. The uids are split into batches as the builder's
     * shouldExecute decides, all on one connection, and SQL errors are logged and rethrown as
     * HubStorageException.
     */
    public List<SessionStatisticsLog> loadSessionLogs (Set<String> sessionUids) {
        List<SessionStatisticsLog> result = new ArrayList<>();
        try (Connection c = this.connectionFactory.getConnection()) {
            SQLBatchBuilder sessionQueryBuilder = null;
            SQLBatchBuilder screenQueryBuilder = null;

            // Both builders are created on the first uid of each batch and reset to null after it
            // executes, so the next uid starts a fresh pair.
            for (String uid: sessionUids) {
                if (sessionQueryBuilder == null) {
                    sessionQueryBuilder = new SQLBatchBuilder(
                        "SELECT  U.session_uid, U.session_stats_log_v2_id, session_stats_template_id, deployment_id, deployment_version_id, " +
                        "product_code, product_version, product_function_code, created_timestamp, last_modified_timestamp, duration_millis, " +
                        "auth_id, auth_role, completed, product_function_version, data_service_id, data_service_type, data_service_version " +
                        "FROM SESSION_STATS_LOG_V2 L " +
                        "LEFT JOIN SESSION_STATS_UID_V2 U on L.session_stats_log_v2_id=U.session_stats_log_v2_id " +
                        "WHERE U.session_UID IN ("
                    );

                    screenQueryBuilder = new SQLBatchBuilder(
                        "SELECT S.session_stats_log_v2_id, session_screen_log_v2_id, screen_id, " +
                        "screen_order, screen_action_code, screen_sequence, " +
                        "entry_timestamp, entry_transition_code, submit_timestamp, exit_timestamp, " +
                        "exit_transition_code, auth_id, auth_role " +
                        "FROM SESSION_SCREEN_LOG_V2 S " +
                        "LEFT JOIN SESSION_STATS_UID_V2 U on S.session_stats_log_v2_id=U.session_stats_log_v2_id " +
                        "WHERE U.session_UID IN ("
                    );
                }

                sessionQueryBuilder.appendString(uid);
                screenQueryBuilder.appendString(uid);

                // Only the screen builder is asked whether to flush; both received the same uids,
                // so flushing them together keeps the two queries aligned.
                if (screenQueryBuilder.shouldExecute()) {
                    accumulateBatchSessionLogs(c, result, sessionQueryBuilder, screenQueryBuilder);
                    sessionQueryBuilder = null;
                    screenQueryBuilder = null;
                }
            }

            // Runs the last partial batch; null here means the set was empty or the last uid
            // completed a batch.
            if (screenQueryBuilder != null) {
                accumulateBatchSessionLogs(c, result, sessionQueryBuilder, screenQueryBuilder);
            }
        } catch (SQLException ex) {
            String message = "SQL exception occurred while retrieving session logs";
            LOGGER.error (message, ex);
            throw new HubStorageException (message, ex);
        }
        return result;
    }

    /**
     * Writes one uid-to-session-id row per map entry, and an empty map writes nothing. For MYSQL a
     * multi-row INSERT is built and flushed whenever the builder asks. Other types send a JDBC
     * batch every 1000 rows and once more for any remainder.
     */
    private void batchInsertSessionUIDMapping (Connection c, Map<String, Long> sessionUidToSessionMap)
            throws SQLException {
        if (type==DBType.MYSQL) {
            SQLBatchBuilder builder = null;
            for (Map.Entry<String, Long> entry: sessionUidToSessionMap.entrySet()) {
                if (builder == null) {
                    builder = new SQLBatchBuilder(
                        "INSERT INTO SESSION_STATS_UID_V2(session_uid, session_stats_log_v2_id) VALUES ("
                    );
                }
                else {
                    // Rows after the first in a batch continue the VALUES list with a comma and a
                    // new opening parenthesis.
                    builder.appendSQL(",(");
                }
                builder.appendString(entry.getKey());
                builder.appendLong(entry.getValue().longValue() );
                builder.appendSQL(")");

                if (builder.shouldExecute()) {
                    builder.batchExecute(c);
                    builder = null;
                }
            }

            if (builder != null) {
                builder.batchExecute(c);
            }
        } else {
            int batchCount = 0;

            try (PreparedStatement ps = c.prepareStatement (
                "INSERT INTO SESSION_STATS_UID_V2(session_uid, session_stats_log_v2_id) VALUES (?,?)"
            )) {
                for (Map.Entry<String, Long> entry: sessionUidToSessionMap.entrySet()) {
                    ps.setString (1, entry.getKey());
                    ps.setLong (2, entry.getValue().longValue());
                    ps.addBatch();

                    // Sends a batch each time the count reaches 1000: 2,500 entries go as batches
                    // of 1000 and 1000 here, then 500 after the loop.
                    if (++batchCount >= 1000) {
                        ps.executeBatch();
                        batchCount = 0;
                    }
                }

                if (batchCount > 0) {
                    ps.executeBatch();
                }
            }
        }
    }

    /**
     * Relies on the generated keys arriving in the same order the rows were queued, giving the
     * i-th key to the i-th log. Both lists are cleared so the caller's queued list can collect the
     * next batch.
     */
    private void bindSessionLogs (List<SessionStatisticsLog> newSessionLogs,
                                    List<Long> generatedKeys) {
        // Assign the ids of the generated keys to the session statistics
        for (int idx=0; idx<newSessionLogs.size(); ++idx) {
            newSessionLogs.get(idx).setId(generatedKeys.get(idx) );
        }

        // Clear the lists for further processing
        newSessionLogs.clear();
        generatedKeys.clear();
    }

    /**
     * Sets the generated id on each new session. MYSQL builds multi-row inserts and assigns ids
     * per batch through bindSessionLogs. Other types run one executeUpdate per session and read
     * its key before the next. A missing key raises HubStorageException.
     */
    private void batchInsertSessions (Connection c, List<SessionStatisticsLog> newSessionLogs) throws SQLException {
        if (type==DBType.MYSQL) {
            SQLBatchBuilder builder = null;
            ArrayList<SessionStatisticsLog> queuedLogs = new ArrayList<>();

            for (SessionStatisticsLog session: newSessionLogs) {
                if (builder == null) {
                    builder = new SQLBatchBuilder(
                        "INSERT INTO SESSION_STATS_LOG_V2 (session_stats_template_id, deployment_id, deployment_version_id, " +
                        "product_code, product_version, product_function_code , " +
                        "created_timestamp, created_year, created_month, created_day, created_hour, " +
                        "last_modified_timestamp, last_modified_year, last_modified_month, last_modified_day, last_modified_hour, " +
                        "duration_millis, duration_sec, duration_min, auth_id, auth_role, completed, " +
                        "product_function_version, data_service_id, data_service_type, data_service_version, agent, screens_visited) " +
                        "VALUES ("
                    );
                }
                else {
                    builder.appendSQL(",(");
                }

                buildInsertSession (builder, session);
                builder.appendSQL(")");

                // Logs are queued in step with the rows appended, so bindSessionLogs can pair them
                // with keys by position.
                queuedLogs.add(session);

                if (builder.shouldExecute()) {
                    bindSessionLogs(queuedLogs, builder.batchInsertGeneratedLongMySQL(c) );
                    builder = null;
                }
            }

            if (builder != null) {
                bindSessionLogs(queuedLogs, builder.batchInsertGeneratedLongMySQL (c) );
            }
        } else {
            // Oracle-compatible types name the id column to return; any other non-MYSQL type uses
            // the MySQL statement with RETURN_GENERATED_KEYS.
            try (
                PreparedStatement ps = type.isOracleCompatible() ? c.prepareStatement(SQL_SESSION_LOG_INSERT_ORACLE, new String[] { "session_stats_log_v2_id" }) :
                    c.prepareStatement (SQL_SESSION_LOG_INSERT_MYSQL, Statement.RETURN_GENERATED_KEYS);
            ) {
                // Wrapping the prepared statement lets buildInsertSession bind positional
                // parameters through the same interface it uses for the SQL builder.
                SQLBatchPreparedStatement builder = new SQLBatchPreparedStatement(ps);
                for (SessionStatisticsLog session: newSessionLogs) {
                    buildInsertSession(builder, session);
                    ps.executeUpdate();
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        if (!rs.next()) {
                            throw new HubStorageException("Generated keys not returned when creating new session statistics");
                        }
                        session.setId (rs.getLong(1));
                    }
                }
            }
        }
    }

    /**
     * Inserts only the new screen logs of every given session, each row copying fields from its
     * session, so all sessions must already have ids. MYSQL uses multi-row inserts flushed when
     * the builder asks. Other types use a JDBC batch sent every 1000 rows plus a final partial
     * batch. No generated keys are read back.
     */
    static void batchInsertScreens (Connection c, DBType type, Collection<SessionStatisticsLog> sessions)
            throws SQLException {
        if (type==DBType.MYSQL) {
            SQLBatchBuilder builder = null;

            for (SessionStatisticsLog session: sessions) {
                for (SessionScreenLog screen: session.getNewSessionScreenLogs()) {
                    if (builder == null) {
                        builder = new SQLBatchBuilder(
                            "INSERT INTO SESSION_SCREEN_LOG_V2 (session_stats_log_v2_id, session_stats_template_id, " +
                            "deployment_id, deployment_version_id, product_code, product_version, product_function_code, " +
                            "session_created_timestamp, auth_id, auth_role, screen_id, screen_order, screen_action_code, " +
                            "screen_sequence, entry_transition_code, entry_timestamp, submit_timestamp, exit_transition_code, " +
                            "exit_timestamp, duration_millis, duration_sec, duration_min, data_service_id, data_service_type, " +
                            "data_service_version, agent) VALUES ("
                        );
                    }
                    else {
                        builder.appendSQL(",(");
                    }

                    buildInsertSessionScreen (builder, session, screen);
                    builder.appendSQL(")");

                    if (builder.shouldExecute()) {
                        builder.batchExecute(c);
                        builder = null;
                    }
                }
            }

            if (builder != null) {
                builder.batchExecute(c);
            }
        } else {
            try (PreparedStatement ps = type.isOracleCompatible() ? c.prepareStatement(SQL_SCREEN_LOG_INSERT_ORACLE) : c.prepareStatement (SQL_SCREEN_LOG_INSERT_MYSQL)) {
                SQLBatchPreparedStatement batchPreparedStatement = new SQLBatchPreparedStatement(ps);
                int batchCount = 0;

                for (SessionStatisticsLog session : sessions) {
                    for (SessionScreenLog screen : session.getNewSessionScreenLogs()) {
                        buildInsertSessionScreen(batchPreparedStatement, session, screen);
                        batchPreparedStatement.addBatch();

                        batchCount++;

                        if (batchCount >= 1000) {
                            ps.executeBatch();
                            batchCount = 0;
                        }
                    }
                }

                if (batchCount > 0) {
                    ps.executeBatch();
                }
            }
        }
    }

    /**
     * Updates the saved screen logs of the given sessions through one SQLBatchUpdateStatement
     * keyed by session_screen_log_v2_id. The column names and JDBC types here must line up one to
     * one with the values buildUpdateScreen appends.
     */
    static void batchUpdateScreens (Connection c, DBType type, List<SessionStatisticsLog> updatedSessions)
            throws SQLException {
        SQLBatchUpdateStatement updater = new SQLBatchUpdateStatement(
            c,
            "SESSION_SCREEN_LOG_V2", "session_screen_log_v2_id",
            new String[]{
                "submit_timestamp", "exit_transition_code", "exit_timestamp",
                "duration_millis", "duration_sec", "duration_min",
                "auth_id", "auth_role",
                "agent"
            },
            new int[] { Types.TIMESTAMP, Types.INTEGER, Types.TIMESTAMP,
              Types.INTEGER, Types.INTEGER, Types.INTEGER,
              Types.BINARY, Types.INTEGER, Types.BOOLEAN},
            10000
        );

        for (SessionStatisticsLog session: updatedSessions) {
            for (SessionScreenLog screen: session.getUpdatedSessionScreenLogs()) {
                buildUpdateScreen (updater, session, screen);
                // addBatch receives the row key after that row's values have been appended.
                updater.addBatch (screen.getId());
            }
        }

        updater.executeBatch();
    }

    /**
     * Follows the pattern of batchUpdateScreens for the session rows, keyed by
     * session_stats_log_v2_id. The 13 names and types must match buildUpdateSession's appends, and
     * duration_millis is the one BIGINT.
     */
    static void batchUpdateSessions (Connection c, DBType type, List<SessionStatisticsLog> updatedSessions)
            throws SQLException {

        SQLBatchUpdateStatement updater = new SQLBatchUpdateStatement(
            c,
            "SESSION_STATS_LOG_V2", "session_stats_log_v2_id",
            new String[]{
                "last_modified_timestamp",
                "last_modified_year", "last_modified_month", "last_modified_day", "last_modified_hour",
                "duration_millis", "duration_sec", "duration_min",
                "auth_id",
                "auth_role",
                "completed",
                "agent",
                "screens_visited"
            },
            new int[] { Types.TIMESTAMP,
              Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
              Types.BIGINT, Types.INTEGER, Types.INTEGER,
              Types.BINARY,
              Types.INTEGER,
              Types.BOOLEAN,
              Types.BOOLEAN,
              Types.INTEGER},
            10000
        );

        for (SessionStatisticsLog session: updatedSessions) {
            buildUpdateSession (updater, session);
            updater.addBatch (session.getId());
        }

        updater.executeBatch();
    }

    /**
     * Persists new and saved sessions on one connection, and the order is required. New sessions
     * are inserted first to get ids, which the uid mapping and the screen inserts both need. Then
     * saved screens are updated, new screens of all sessions are inserted, and saved session rows
     * are updated last. SQL errors become HubStorageException.
     */
    public void saveSessionLogs(Collection<SessionStatisticsLog> sessions) {
        try (Connection c = this.connectionFactory.getConnection()) {
            List<SessionStatisticsLog> newSessionLogs = new ArrayList<>();
            List<SessionStatisticsLog> updatedSessionLogs = new ArrayList<>();

            // Split the session statistics into ones with and without IDs, so that
            // inserts and updates can be done in bulk.
            for (SessionStatisticsLog session: sessions) {
                // A null id marks a session that was never saved; batchInsertSessions assigns it.
                if (session.getId() == null) {
                    newSessionLogs.add(session);
                }
                else {
                    updatedSessionLogs.add(session);
                }
            }

            // Insert the new session log data
            batchInsertSessions (c, newSessionLogs);

            // Add the new session log data to the session UID lookup
            HashMap<String, Long> newSessionUidMap = new HashMap<>();
            // The map is built after the insert because the ids exist only then; if two new
            // sessions share a uid, the later one wins in the map.
            for (SessionStatisticsLog log: newSessionLogs) {
                newSessionUidMap.put (log.getSessionUid(), log.getId());
            }

            batchInsertSessionUIDMapping (c, newSessionUidMap);

            // Update all previously saved screen logs that could now have exit info.
            batchUpdateScreens (c, type, updatedSessionLogs);

            // Insert the new screen logs of all sessions.
            batchInsertScreens (c, type, sessions);

            // Do final session updates.
            batchUpdateSessions (c, type, updatedSessionLogs);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while inserting new transactions", ex);
        }
    }

    /**
     * Deletes every session whose created hour is at or before the cutoff's hour, together with
     * its screen logs and uid rows. Child tables go first because their deletes find rows through
     * the created_hour of SESSION_STATS_LOG_V2. Here the MySQL statements are chosen by
     * isMySQLCompatible rather than by type equal to MYSQL.
     */
    public void deleteSessionStatisticsData(Date cutoffDate) throws HubStorageException {
        // The cutoff is converted with the same hour truncation used when created_hour was
        // written, so the <= comparison in all three statements works on values of the same form.
        try (SQLContext sqlContext = new SQLContext(this.connectionFactory.getConnection()) ) {
            // Convert the cutoff date to its truncated hour value
            long cutoffLong = DateUtil.formatAsTruncatedLong (cutoffDate, Calendar.HOUR_OF_DAY);

            sqlContext.update (
                type.isMySQLCompatible() ? SQL_DELETE_SESSION_SCREEN_LOGS_MYSQL : SQL_DELETE_SESSION_SCREEN_LOGS_ORACLE,
                cutoffLong
            );

            sqlContext.update (
                type.isMySQLCompatible() ? SQL_DELETE_SESSION_STATS_UID_MYSQL : SQL_DELETE_SESSION_STATS_UID_ORACLE,
                cutoffLong
            );

            sqlContext.update (
                SQL_DELETE_SESSION_STATS_LOG,
                cutoffLong
            );
        } catch (SQLException ex) {
            throw new HubStorageException ("SQL exception occurred while deleting session statistics data", ex);
        }
    }
}

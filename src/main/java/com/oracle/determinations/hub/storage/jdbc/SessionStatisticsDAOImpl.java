/*
 * Stores and reads session statistics through JDBC for either a MySQL-style or an Oracle-style
 * database, choosing the SQL dialect from the DBType given at construction. A template is one row
 * per deployment version plus its screen templates; createTemplate writes it and findTemplate
 * reads it back. Each session gets a log row from createSessionStatistics, and
 * updateSessionStatistics later writes its screen logs before rewriting that row, whose
 * screens_visited count is computed from those screen logs. Most public methods take their own
 * connection from the factory, share it with private helpers that close only their statements and
 * result sets, and close it in a finally block. SQL failures are wrapped in HubStorageException,
 * most after being logged, and deleteSessionStatisticsData purges old rows by the hour-encoded
 * created_hour column.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenActionType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.model.StatisticsAuthRole;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DAO implementation for JDBC database access related to SessionStatistics objects.
 */
public final class SessionStatisticsDAOImpl implements SessionStatisticsDAO {

    private static final Logger LOGGER = LogManager.getLogger(SessionStatisticsDAOImpl.class);

    /**
     * Column order here is the contract for buildSessionTemplate, which reads id, deployment id
     * and version id by position 1 to 3; the trailing space keeps the appended WHERE clause
     * separated.
     */
    private static final String SQL_SESSION_TEMPLATE_SELECT = "SELECT session_stats_template_id, deployment_id, deployment_version_id FROM SESSION_STATS_TEMPLATE ";
    private static final String SQL_SESSION_TEMPLATE_SELECT_BY_VERSION_ID = SQL_SESSION_TEMPLATE_SELECT + " WHERE deployment_version_id=?";
    /**
     * The MySQL forms omit the id column and let the database generate it, while the Oracle forms
     * fill it from a sequence; both keep the same placeholder order, so one set of setter indexes
     * serves both dialects.
     */
    private static final String SQL_SESSION_TEMPLATE_INSERT_MYSQL = "INSERT INTO SESSION_STATS_TEMPLATE (deployment_id, deployment_version_id) VALUES (?, ?)";
    private static final String SQL_SESSION_TEMPLATE_INSERT_ORACLE = "insert into SESSION_STATS_TEMPLATE (session_stats_template_id, deployment_id, deployment_version_id) values (session_stats_template_seq.nextval, ?, ?)";

    /**
     * Read by position in buildSessionScreenTemplate: 1 id, 2 screen id, 3 title, 4 action code, 5
     * order.
     */
    private static final String SQL_SCREEN_TEMPLATE_SELECT = "SELECT session_screen_template_id, screen_id, screen_title, screen_action_code, screen_order FROM SESSION_SCREEN_TEMPLATE ";
    private static final String SQL_SCREEN_TEMPLATE_SELECT_BY_TEMPLATE_ID = SQL_SCREEN_TEMPLATE_SELECT + " WHERE session_stats_template_id=?";
    private static final String SQL_SCREEN_TEMPLATE_INSERT_MYSQL = "INSERT INTO SESSION_SCREEN_TEMPLATE (session_stats_template_id, screen_id, screen_title, screen_action_code, screen_order) VALUES (?, ?, ?, ?, ?)";
    private static final String SQL_SCREEN_TEMPLATE_INSERT_ORACLE = "insert into SESSION_SCREEN_TEMPLATE (session_screen_template_id, session_stats_template_id, screen_id, screen_title, screen_action_code, screen_order) values (session_screen_template_seq.nextval, ?, ?, ?, ?, ?)";

    /**
     * Thirteen columns read by position in buildSessionStatisticsLog, with
     * product_function_version last as column 13, so a new column must be appended or the indexes
     * there shifted.
     */
    private static final String SQL_SESSION_LOG_SELECT = "SELECT session_stats_log_id, session_stats_template_id, deployment_id, deployment_version_id, product_code, product_version, product_function_code, created_timestamp, last_modified_timestamp, duration_millis, auth_id, completed, product_function_version FROM SESSION_STATS_LOG ";
    private static final String SQL_SESSION_LOG_SELECT_BY_SESSION_LOG_ID = SQL_SESSION_LOG_SELECT + " WHERE session_stats_log_id=?";
    /**
     * Twenty-three placeholders, bound by index in createSessionStatistics; screens_visited starts
     * at the literal 0 and is only recomputed by the update statement. Each timestamp is stored
     * next to year, month, day and hour columns derived from it, plus the duration in three units.
     */
    private static final String SQL_SESSION_LOG_INSERT_MYSQL = "INSERT INTO SESSION_STATS_LOG (session_stats_template_id, deployment_id, deployment_version_id, product_code, product_version, product_function_code , created_timestamp, created_year, created_month, created_day, created_hour, last_modified_timestamp, last_modified_year, last_modified_month, last_modified_day, last_modified_hour, duration_millis, duration_sec, duration_min, auth_id, authenticated, completed, product_function_version, screens_visited) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
    private static final String SQL_SESSION_LOG_INSERT_ORACLE = "insert into SESSION_STATS_LOG ( session_stats_log_id, session_stats_template_id, deployment_id, deployment_version_id, product_code, product_version, product_function_code, created_timestamp, created_year, created_month, created_day, created_hour, last_modified_timestamp, last_modified_year, last_modified_month, last_modified_day, last_modified_hour, duration_millis, duration_sec, duration_min, auth_id, authenticated, completed, product_function_version, screens_visited) values (session_stats_log_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
    /**
     * screens_visited is recomputed on each update as the number of distinct screen ids among this
     * session's screen log rows, so a screen visited twice counts once; screen rows must be
     * written before this runs for the count to include them.
     */
    private static final String SQL_SESSION_LOG_UPDATE = "UPDATE SESSION_STATS_LOG l SET l.created_timestamp=?, l.created_year=?, l.created_month=?, l.created_day=?, l.created_hour=?, l.last_modified_timestamp=?, l.last_modified_year=?, l.last_modified_month=?, l.last_modified_day=?, l.last_modified_hour=?, l.duration_millis=?, l.duration_sec=?, l.duration_min=?, l.auth_id=?, l.authenticated=?, l.completed=?, l.screens_visited=(SELECT COUNT(DISTINCT s.screen_id) FROM SESSION_SCREEN_LOG s WHERE s.session_stats_log_id=l.session_stats_log_id) WHERE l.session_stats_log_id=?";

    /**
     * Eleven columns read by position in buildSessionScreenLog; this base select has no trailing
     * space, which the derived query supplies with its leading space.
     */
    private static final String SQL_SCREEN_LOG_SELECT = "SELECT session_screen_log_id, screen_id, screen_order, screen_action_code, screen_sequence, entry_timestamp, entry_transition_code, submit_timestamp, exit_timestamp, exit_transition_code, auth_id FROM SESSION_SCREEN_LOG";
    private static final String SQL_SCREEN_LOG_SELECT_BY_SESSION_LOG_ID = SQL_SCREEN_LOG_SELECT + " WHERE session_stats_log_id=?";
    /**
     * Twenty-two placeholders bound in insertSessionScreenLog; the session's identifying fields,
     * created timestamp and auth id are copied onto each screen row beside the screen's own
     * values.
     */
    private static final String SQL_SCREEN_LOG_INSERT_MYSQL = "INSERT INTO SESSION_SCREEN_LOG (  session_stats_log_id, session_stats_template_id, deployment_id, deployment_version_id, product_code, product_version, product_function_code, session_created_timestamp, auth_id, authenticated, screen_id, screen_order, screen_action_code, screen_sequence, entry_transition_code, entry_timestamp, submit_timestamp, exit_transition_code, exit_timestamp, duration_millis, duration_sec, duration_min) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_SCREEN_LOG_INSERT_ORACLE = "insert into SESSION_SCREEN_LOG ( session_screen_log_id, session_stats_log_id, session_stats_template_id, deployment_id, deployment_version_id, product_code, product_version, product_function_code, session_created_timestamp, auth_id, authenticated, screen_id, screen_order, screen_action_code, screen_sequence, entry_transition_code, entry_timestamp, submit_timestamp, exit_transition_code, exit_timestamp, duration_millis, duration_sec, duration_min) values (session_screen_log_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Besides the screen's own values, session_created_timestamp is re-read from the parent
     * session row as currently stored, rather than bound from Java.
     */
    private static final String SQL_SCREEN_LOG_UPDATE = "UPDATE SESSION_SCREEN_LOG l SET l.entry_transition_code=?, l.entry_timestamp=?, l.submit_timestamp=?, l.exit_transition_code=?, l.exit_timestamp=?, l.duration_millis=?, l.duration_sec=?, l.duration_min=?, l.auth_id=?, l.authenticated=?, l.session_created_timestamp = (SELECT s.created_timestamp FROM SESSION_STATS_LOG s WHERE s.session_stats_log_id = l.session_stats_log_id) WHERE l.session_screen_log_id=?";

    /**
     * MIN yields one row even on an empty table, holding NULL, which
     * findEarliestSessionStatisticsDate turns into a null Date.
     */
    private static final String SQL_SELECT_MIN_SESSION_STATS_CREATED_DATE = "select min(created_hour) from SESSION_STATS_LOG";

    /**
     * Both dialects remove screen rows whose parent session has created_hour at or before the
     * cutoff; MySQL uses a multi-table DELETE with a join, Oracle an IN subquery. They find rows
     * through the parent, so they must run before SQL_DELETE_SESSION_STATS_LOG.
     */
    private static final String SQL_DELETE_SESSION_SCREEN_LOGS_MYSQL = "DELETE screen FROM SESSION_SCREEN_LOG screen JOIN SESSION_STATS_LOG stats ON screen.session_stats_log_id = stats.session_stats_log_id WHERE stats.created_hour <= ?";
    private static final String SQL_DELETE_SESSION_SCREEN_LOGS_ORACLE = "DELETE FROM SESSION_SCREEN_LOG WHERE session_stats_log_id IN (SELECT session_stats_log_id FROM SESSION_STATS_LOG WHERE created_hour <= ?)";
    private static final String SQL_DELETE_SESSION_STATS_UID_MYSQL = "DELETE u FROM SESSION_STATS_UID u JOIN SESSION_STATS_LOG l ON (u.session_stats_log_id = l.session_stats_log_id) WHERE l.created_hour <= ?";
    private static final String SQL_DELETE_SESSION_STATS_UID_ORACLE = "DELETE FROM SESSION_STATS_UID WHERE session_stats_log_id IN (SELECT session_stats_log_id FROM SESSION_STATS_LOG WHERE created_hour <= ?)";
    /**
     * Compares the encoded hour value numerically, so the bound cutoff must be encoded the same
     * way, through DateUtil at HOUR_OF_DAY granularity.
     */
    private static final String SQL_DELETE_SESSION_STATS_LOG = "DELETE FROM SESSION_STATS_LOG WHERE created_hour <= ?";

    /**
     * Supplies the connection for each public operation; it is not checked for null, so a null
     * factory fails on first use rather than in the constructor.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Decides between the MySQL and Oracle SQL forms and how generated keys are requested.
     */
    private final DBType type;

    public SessionStatisticsDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        // Fails fast with NullPointerException when no database type is given, since every insert
        // and the purge branch on it.
        this.type = Objects.requireNonNull(type);
    }

    /**
     * Returns the template whose deployment_version_id matches, with its screen templates
     * attached, or null when no row matches; both lookups share this connection, which is fetched
     * before the try, so a failure in getConnection propagates without reaching the close.
     */
    @Override
    public SessionStatisticsTemplate findTemplate(int deploymentVersionId) throws HubStorageException {
        Connection c = connectionFactory.getConnection();
        try {
            SessionStatisticsTemplate result = findSessionTemplate(c, deploymentVersionId);
            if (result != null) {
                populateScreenTemplates(c, result);
            }
            return result;
        }
        finally {
            DataSourceUtil.close(c);
        }
    }

    /**
     * Reads only the first matching row; if several templates share a version id, which one is
     * returned depends on the database's row order.
     */
    private static final SessionStatisticsTemplate findSessionTemplate(Connection c, int deploymentVersionId) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            SessionStatisticsTemplate result = null;
            ps = c.prepareStatement(SQL_SESSION_TEMPLATE_SELECT_BY_VERSION_ID);
            ps.setInt(1, deploymentVersionId);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = buildSessionTemplate(rs);
            }
            return result;
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred when finding session template";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(ps, rs);
        }
    }

    /**
     * Column indexes follow SQL_SESSION_TEMPLATE_SELECT; the template returned has no screen
     * templates until populateScreenTemplates adds them.
     */
    private static final SessionStatisticsTemplate buildSessionTemplate(ResultSet rs) throws SQLException {
        int id = rs.getInt(1);
        int deploymentId = rs.getInt(2);
        int versionId = rs.getInt(3);
        SessionStatisticsTemplate result = new SessionStatisticsTemplate(deploymentId, versionId);
        result.setId(id);
        return result;
    }

    /**
     * The template's id must already be set, as it is the query key. One screen template is
     * appended per row, in whatever order the database returns them, since the query has no ORDER
     * BY; zero rows leaves the template unchanged.
     */
    private static final void populateScreenTemplates(Connection c, SessionStatisticsTemplate sessionTemplate) throws HubStorageException {
         PreparedStatement ps = null;
         ResultSet rs = null;
         try {
             ps = c.prepareStatement(SQL_SCREEN_TEMPLATE_SELECT_BY_TEMPLATE_ID);
             ps.setInt(1, sessionTemplate.getId());
             rs = ps.executeQuery();
             while (rs.next()) {
                 sessionTemplate.addScreenTemplate(buildSessionScreenTemplate(rs));
             }
         }
         catch (SQLException ex) {
             String message = "SQL exception occurred while finding session screen templates";
             LOGGER.error(message, ex);
             throw new HubStorageException(message, ex);
         }
         finally {
             DataSourceUtil.close(ps, rs);
         }
    }

    /**
     * Loads every screen log row of the session, keyed by the session's id, and hands each to
     * addExistingSessionScreenLog; rows arrive in database order, not by sequence or screen order.
     */
    private static final void populateScreenStatistics(Connection c, SessionStatisticsLog sessionStatistics) throws HubStorageException {
         PreparedStatement ps = null;
         ResultSet rs = null;
         try {
             ps = c.prepareStatement(SQL_SCREEN_LOG_SELECT_BY_SESSION_LOG_ID);
             ps.setLong(1, sessionStatistics.getId());
             rs = ps.executeQuery();
             while (rs.next()) {
                 sessionStatistics.addExistingSessionScreenLog(buildSessionScreenLog(rs));
             }
         }
         catch (SQLException ex) {
             String message = "SQL exception occurred while finding session screen statistics";
             LOGGER.error(message, ex);
             throw new HubStorageException(message, ex);
         }
         finally {
             DataSourceUtil.close(ps, rs);
         }
    }

    /**
     * The stored integer action code is mapped back through SessionScreenActionType.fromId,
     * mirroring the getId value written by createScreenTemplate.
     */
    private static final SessionScreenTemplate buildSessionScreenTemplate(ResultSet rs) throws SQLException {
        int id = rs.getInt(1);
        String guid = rs.getString(2);
        String title = rs.getString(3);
        int action = rs.getInt(4);
        int order = rs.getInt(5);
        SessionScreenTemplate result = new SessionScreenTemplate(guid, title, SessionScreenActionType.fromId(action), order);
        result.setId(id);
        return result;
    }

    /**
     * Entry timestamp (column 6) and entry transition are read without null checks, so
     * entry_timestamp must be non-null here or getTime throws NullPointerException.
     */
    private static final SessionScreenLog buildSessionScreenLog(ResultSet rs) throws SQLException {
        long id = rs.getLong(1);
        String guid = rs.getString(2);
        int order = rs.getInt(3);
        int action = rs.getInt(4);
        int sequence = rs.getInt(5);
        SessionScreenLog result = new SessionScreenLog(guid, order, SessionScreenActionType.fromId(action), sequence);
        result.setId(id);
        result.setEntryDate(new Date(rs.getTimestamp(6).getTime()));
        result.setEntryTransition(SessionScreenTransitionType.fromId(rs.getInt(7)));
        // getTimestamp returns null for SQL NULL, and wasNull confirms that before getTime is
        // called, leaving submit and exit dates unset when absent.
        Timestamp submitTimestamp = rs.getTimestamp(8);
        if (!rs.wasNull()) {
            result.setSubmitDate(new Date(submitTimestamp.getTime()));
        }
        Timestamp exitTimestamp = rs.getTimestamp(9);
        if (!rs.wasNull()) {
            result.setExitDate(new Date(exitTimestamp.getTime()));
        }
        // getInt yields 0 for SQL NULL, so wasNull is what tells an absent exit transition apart
        // from a stored code of 0.
        int exitTransition = rs.getInt(10);
        if (!rs.wasNull()) {
            result.setExitTransition(SessionScreenTransitionType.fromId(exitTransition));
        }
        byte[] authId = rs.getBytes(11);
        if (!rs.wasNull()) {
            result.setAuthId(authId);
        }
        // The role is derived, not stored: a row with an auth id becomes AGENT, one without
        // becomes ANONYMOUS.
        result.setAuthRole(result.hasAuthId() ? StatisticsAuthRole.AGENT : StatisticsAuthRole.ANONYMOUS);
        return result;
    }

    /**
     * Inserts the session template, then one row per screen template under the generated template
     * id, which is returned but not set on the passed template. No commit or rollback is issued
     * here, so whether a failure part-way keeps earlier rows rests on the connection's own commit
     * mode.
     */
    @Override
    public int createTemplate(SessionStatisticsTemplate template) throws HubStorageException {
        Connection c = connectionFactory.getConnection();
        try {
            int id = createSessionTemplate(c, template);
            // Screen templates are inserted in the template's own order; an empty list leaves just
            // the session template row.
            for (SessionScreenTemplate screenTemplate : template.getScreenTemplates()) {
                createScreenTemplate(c, id, screenTemplate);
            }
            return id;
        }
        finally {
            DataSourceUtil.close(c);
        }
    }

    private final int createSessionTemplate(Connection c, SessionStatisticsTemplate template) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = type.isOracleCompatible() ? c.prepareStatement(SQL_SESSION_TEMPLATE_INSERT_ORACLE, new String[] {"session_stats_template_id"}) : c.prepareStatement(SQL_SESSION_TEMPLATE_INSERT_MYSQL, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, template.getDeploymentId());
            ps.setInt(2, template.getDeploymentVersionId());
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (!rs.next()) {
                throw new HubStorageException("Generated key not returned for new session statistics template");
            }
            return rs.getInt(1);
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred when creating session template";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(ps, rs);
        }
    }

    /**
     * Binds the parent template id first, then the screen fields in column order; the action is
     * stored as its numeric id.
     */
    private final int createScreenTemplate(Connection c, int sessionTemplateId, SessionScreenTemplate screenTemplate) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = type.isOracleCompatible() ? c.prepareStatement(SQL_SCREEN_TEMPLATE_INSERT_ORACLE, new String[] {"session_screen_template_id"}) : c.prepareStatement(SQL_SCREEN_TEMPLATE_INSERT_MYSQL, Statement.RETURN_GENERATED_KEYS);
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
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred when creating session screen template";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(ps, rs);
        }
    }

    /**
     * Rebuilds a full session on one connection: the log row, then its template's screen
     * templates, then its screen logs; returns null when the id is unknown.
     */
    @Override
    public SessionStatisticsLog findSessionStatistics(long sessionStatisticsId) throws HubStorageException {
        Connection c = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            SessionStatisticsLog result = null;
            ps = c.prepareStatement(SQL_SESSION_LOG_SELECT_BY_SESSION_LOG_ID);
            ps.setLong(1, sessionStatisticsId);
            rs = ps.executeQuery();
            if (rs.next()) {
                result = buildSessionStatisticsLog(rs);
                // The template here is rebuilt from the log row's own id, deployment and version
                // columns, with no separate template lookup, so its screen templates are loaded
                // into it now.
                populateScreenTemplates(c, result.getTemplate());
                populateScreenStatistics(c, result);
            }
            return result;
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred while finding session statistics by id";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    /**
     * Created and last-modified timestamps must be non-null, as getTime is called on them
     * directly; completed reads as false for SQL NULL, because getBoolean returns false then.
     */
    private static final SessionStatisticsLog buildSessionStatisticsLog(ResultSet rs) throws SQLException {
        long id = rs.getLong(1);
        int templateId = rs.getInt(2);
        int deploymentId = rs.getInt(3);
        int versionId = rs.getInt(4);
        SessionStatisticsTemplate template = new SessionStatisticsTemplate(deploymentId, versionId);
        template.setId(templateId);
        int productCode = rs.getInt(5);
        String productVersion = rs.getString(6);
        int functionCode = rs.getInt(7);
        Date createdDate = new Date(rs.getTimestamp(8).getTime());
        Date lastModifiedDate = new Date(rs.getTimestamp(9).getTime());
        long durationMillis = rs.getLong(10);
        byte[] authId = rs.getBytes(11);
        boolean completed = rs.getBoolean(12);
        String funcVersion = rs.getString(13);
        // Example: with auth_id NULL, getBytes returns null, the role becomes ANONYMOUS and
        // setAuthId receives null; any non-null byte array, even an empty one, makes it AGENT.
        StatisticsAuthRole authRole = authId != null ? StatisticsAuthRole.AGENT : StatisticsAuthRole.ANONYMOUS;
        SessionStatisticsLog result = new SessionStatisticsLog(template, SessionProductType.fromId(productCode), productVersion, SessionFunctionType.fromId(functionCode), funcVersion, authRole, createdDate);
        result.setId(id);
        result.setLastModifiedDate(lastModifiedDate);
        result.setDuration(durationMillis);
        result.setAuthId(authId);
        result.setCompleted(completed);
        return result;
    }

    /**
     * Inserts the session row and returns its generated id without setting it on the passed
     * object; the duration is stored from the two dates rather than from the object's own
     * duration.
     */
    @Override
    public long createSessionStatistics(SessionStatisticsLog sessionStatistics) throws HubStorageException {
        Connection c = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = type.isOracleCompatible() ? c.prepareStatement(SQL_SESSION_LOG_INSERT_ORACLE, new String[] {"session_stats_log_id"}) :  c.prepareStatement(SQL_SESSION_LOG_INSERT_MYSQL, Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, sessionStatistics.getTemplate().getId());
            ps.setInt(2, sessionStatistics.getTemplate().getDeploymentId());
            ps.setInt(3, sessionStatistics.getTemplate().getDeploymentVersionId());
            ps.setInt(4, sessionStatistics.getProductType().getId());
            ps.setString(5, sessionStatistics.getProductVersion());
            ps.setInt(6, sessionStatistics.getFunctionType().getId());

            // Each timestamp is stored as is and four more times as DateUtil encodings truncated
            // to year, month, day and hour; created_hour is the column the purge and earliest-date
            // queries rely on.
            long createdMillis = sessionStatistics.getCreatedDate().getTime();
            Timestamp createdTimestamp = new Timestamp(createdMillis);
            ps.setTimestamp(7, createdTimestamp);
            ps.setLong(8, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.YEAR));
            ps.setLong(9, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.MONTH));
            ps.setLong(10, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.DAY_OF_MONTH));
            ps.setLong(11, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.HOUR_OF_DAY));

            long lastModifiedMillis = sessionStatistics.getLastModifiedDate().getTime();
            Timestamp lastModifiedTimestamp = new Timestamp(lastModifiedMillis);
            ps.setTimestamp(12, lastModifiedTimestamp);
            ps.setLong(13, DateUtil.formatAsTruncatedLong(lastModifiedTimestamp, Calendar.YEAR));
            ps.setLong(14, DateUtil.formatAsTruncatedLong(lastModifiedTimestamp, Calendar.MONTH));
            ps.setLong(15, DateUtil.formatAsTruncatedLong(lastModifiedTimestamp, Calendar.DAY_OF_MONTH));
            ps.setLong(16, DateUtil.formatAsTruncatedLong(lastModifiedTimestamp, Calendar.HOUR_OF_DAY));

            // Example: created at 10:00:00.000 and last modified at 10:02:30.500 give 150500 ms,
            // 150 s and 2 min. Integer division truncates toward zero, so a last-modified time
            // 1500 ms before creation gives -1500 ms, -1 s and 0 min.
            long durationMillis = lastModifiedMillis - createdMillis;
            long durationSec = durationMillis / 1000;
            long durationMin = durationSec / 60;
            ps.setLong(17, durationMillis);
            ps.setLong(18, durationSec);
            ps.setLong(19, durationMin);
            // auth_id and the authenticated flag both follow hasAuthId, so a row stored here with
            // NULL auth_id is always marked unauthenticated.
            if (sessionStatistics.hasAuthId()) {
                ps.setBytes(20, sessionStatistics.getAuthId());
            }
            else {
                ps.setNull(20, Types.BINARY);
            }
            ps.setBoolean(21, sessionStatistics.hasAuthId());
            ps.setBoolean(22, sessionStatistics.isCompleted());
            // Placeholder 23 is product_function_version; screens_visited needs no binding, as the
            // SQL fixes it at 0.
            ps.setString(23, sessionStatistics.getFunctionVersion());

            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (!rs.next()) {
                throw new HubStorageException("Generated keys not returned when creating new session statistics");
            }
            return rs.getLong(1);
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred while creating session statistics";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    /**
     * Order matters: new screen logs are inserted and changed ones updated before the session row,
     * because the session UPDATE counts distinct screen ids in SESSION_SCREEN_LOG and would miss
     * rows written afterwards. The screen updates copy the session's created_timestamp as already
     * stored, before this call rewrites it.
     */
    @Override
    public void updateSessionStatistics(SessionStatisticsLog sessionStatistics) throws HubStorageException {
        Connection c = connectionFactory.getConnection();
        try {
            for (SessionScreenLog sessionScreen : sessionStatistics.getNewSessionScreenLogs()) {
                insertSessionScreenLog(c, sessionStatistics, sessionScreen);
            }
            for (SessionScreenLog sessionScreen : sessionStatistics.getUpdatedSessionScreenLogs()) {
                updateSessionScreenLog(c, sessionScreen);
            }
            updateSessionStatistics(c, sessionStatistics);
        }
        finally {
            DataSourceUtil.close(c);
        }
    }

    /**
     * Rewrites the mutable columns of the session row with this id; the update count is not
     * checked, so a missing row changes nothing and raises no error.
     */
    private static final void updateSessionStatistics(Connection c, SessionStatisticsLog sessionStatistics) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(SQL_SESSION_LOG_UPDATE);

            // Same derived date columns and duration arithmetic as createSessionStatistics, at
            // indexes shifted because the template and product columns are not updated.
            long createdMillis = sessionStatistics.getCreatedDate().getTime();
            Timestamp createdTimestamp = new Timestamp(createdMillis);
            ps.setTimestamp(1, createdTimestamp);
            ps.setLong(2, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.YEAR));
            ps.setLong(3, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.MONTH));
            ps.setLong(4, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.DAY_OF_MONTH));
            ps.setLong(5, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.HOUR_OF_DAY));

            long lastModMillis = sessionStatistics.getLastModifiedDate().getTime();
            Timestamp lastModTimestamp = new Timestamp(lastModMillis);
            ps.setTimestamp(6, lastModTimestamp);
            ps.setLong(7, DateUtil.formatAsTruncatedLong(lastModTimestamp, Calendar.YEAR));
            ps.setLong(8, DateUtil.formatAsTruncatedLong(lastModTimestamp, Calendar.MONTH));
            ps.setLong(9, DateUtil.formatAsTruncatedLong(lastModTimestamp, Calendar.DAY_OF_MONTH));
            ps.setLong(10, DateUtil.formatAsTruncatedLong(lastModTimestamp, Calendar.HOUR_OF_DAY));

            long durationMillis = lastModMillis - createdMillis;
            long durationSec = durationMillis / 1000;
            long durationMin = durationSec / 60;
            ps.setLong(11, durationMillis);
            ps.setLong(12, durationSec);
            ps.setLong(13, durationMin);
            if (sessionStatistics.hasAuthId()) {
                ps.setBytes(14, sessionStatistics.getAuthId());
            }
            else {
                ps.setNull(14, Types.BINARY);
            }
            ps.setBoolean(15, sessionStatistics.hasAuthId());
            ps.setBoolean(16, sessionStatistics.isCompleted());
            // The row key is bound last, matching the WHERE placeholder after the sixteen SET
            // values; screens_visited takes no parameter.
            ps.setLong(17, sessionStatistics.getId());
            ps.executeUpdate();
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred while updating session statistics";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(ps, rs);
        }
    }

    /**
     * Copies the parent session's identifying fields, created timestamp and auth state onto the
     * new screen row; sessionStatistics.getId must already hold the database key, since it becomes
     * session_stats_log_id.
     */
    private final long insertSessionScreenLog(Connection c, SessionStatisticsLog sessionStatistics, SessionScreenLog sessionScreen) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = type.isOracleCompatible() ? c.prepareStatement(SQL_SCREEN_LOG_INSERT_ORACLE, new String[] {"session_screen_log_id"}) :  c.prepareStatement(SQL_SCREEN_LOG_INSERT_MYSQL, Statement.RETURN_GENERATED_KEYS);
            ps.setLong(1, sessionStatistics.getId());
            ps.setInt(2, sessionStatistics.getTemplate().getId());
            ps.setInt(3, sessionStatistics.getTemplate().getDeploymentId());
            ps.setInt(4, sessionStatistics.getTemplate().getDeploymentVersionId());
            ps.setInt(5, sessionStatistics.getProductType().getId());
            ps.setString(6, sessionStatistics.getProductVersion());
            ps.setInt(7, sessionStatistics.getFunctionType().getId());
            ps.setTimestamp(8, new Timestamp(sessionStatistics.getCreatedDate().getTime()));
            // The auth state bound here is the session's, not the screen's; updateSessionScreenLog
            // later uses the screen's own auth id.
            if (sessionStatistics.hasAuthId()) {
                ps.setBytes(9, sessionStatistics.getAuthId());
            }
            else {
                ps.setNull(9, Types.BINARY);
            }
            ps.setBoolean(10, sessionStatistics.hasAuthId());
            ps.setString(11, sessionScreen.getGuid());
            ps.setInt(12, sessionScreen.getOrder());
            ps.setInt(13, sessionScreen.getAction().getId());
            ps.setInt(14, sessionScreen.getSequence());
            ps.setInt(15, sessionScreen.getEntryTransition().getId());
            Long entryMillis = sessionScreen.getEntryDate().getTime();
            ps.setTimestamp(16, new Timestamp(entryMillis));
            if (sessionScreen.hasSubmitDate()) {
                ps.setTimestamp(17, new Timestamp(sessionScreen.getSubmitDate().getTime()));
            }
            else {
                ps.setNull(17, Types.TIMESTAMP);
            }
            // An absent exit transition is stored as the NONE id rather than NULL, so the column
            // carries a code whenever this method inserts a row.
            ps.setInt(18, sessionScreen.hasExitTransition() ? sessionScreen.getExitTransition().getId() : SessionScreenTransitionType.NONE.getId());
            // Duration is measured from entry to exit only; a screen with a submit time but no
            // exit stores zero durations here. Example: entry at 0 ms and exit at 125000 ms gives
            // 125000 ms, 125 s and 2 min.
            if (sessionScreen.hasExitDate()) {
                long exitMillis = sessionScreen.getExitDate().getTime();
                long durationMillis = exitMillis - entryMillis;
                long durationSec = durationMillis / 1000;
                long durationMin = durationSec / 60;
                ps.setTimestamp(19, new Timestamp(exitMillis));
                ps.setLong(20, durationMillis);
                ps.setLong(21, durationSec);
                ps.setLong(22, durationMin);
            }
            else {
                ps.setNull(19, Types.TIMESTAMP);
                ps.setLong(20, 0);
                ps.setLong(21, 0);
                ps.setLong(22, 0);
            }
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (!rs.next()) {
                throw new HubStorageException("Generated key not returned for new session screen log");
            }
            return rs.getLong(1);
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred while inserting session screen log";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(ps, rs);
        }
    }

    /**
     * Updates the screen row by its id; unlike the insert, a screen with a submit date but no exit
     * date is treated as exited at the submit time.
     */
    private static final void updateSessionScreenLog(Connection c, SessionScreenLog sessionScreen) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(SQL_SCREEN_LOG_UPDATE);
            // Placeholders 1 to 10 follow the SET list order and 11 is the row key;
            // session_created_timestamp is filled by the subquery.
            ps.setInt(1, sessionScreen.getEntryTransition().getId());
            long entryMillis = sessionScreen.getEntryDate().getTime();
            ps.setTimestamp(2, new Timestamp(entryMillis));
            if (sessionScreen.hasSubmitDate()) {
                ps.setTimestamp(3, new Timestamp(sessionScreen.getSubmitDate().getTime()));
            }
            else {
                ps.setNull(3, Types.TIMESTAMP);
            }
            ps.setInt(4, sessionScreen.hasExitTransition() ? sessionScreen.getExitTransition().getId() : SessionScreenTransitionType.NONE.getId());
            // The end point is the exit date if present, else the submit date, which is then also
            // written into exit_timestamp, else nothing, giving NULL exit and zero durations.
            // Example: entry 1000 ms, no exit, submit 61000 ms gives exit_timestamp 61000, 60000
            // ms, 60 s and 1 min.
            if (sessionScreen.hasExitDate()) {
                long exitMillis = sessionScreen.getExitDate().getTime();
                long durationMillis = exitMillis - entryMillis;
                long durationSec = durationMillis / 1000;
                long durationMin = durationSec / 60;
                ps.setTimestamp(5, new Timestamp(exitMillis));
                ps.setLong(6, durationMillis);
                ps.setLong(7, durationSec);
                ps.setLong(8, durationMin);
            }
            else if (sessionScreen.hasSubmitDate()) {
                long submitMillis = sessionScreen.getSubmitDate().getTime();
                long durationMillis = submitMillis - entryMillis;
                long durationSec = durationMillis / 1000;
                long durationMin = durationSec / 60;
                ps.setTimestamp(5, new Timestamp(submitMillis));
                ps.setLong(6, durationMillis);
                ps.setLong(7, durationSec);
                ps.setLong(8, durationMin);
            } else {
                ps.setNull(5, Types.TIMESTAMP);
                ps.setLong(6, 0);
                ps.setLong(7, 0);
                ps.setLong(8, 0);
            }
            // Here the screen's own auth id drives auth_id and authenticated, so a screen update
            // can mark its row authenticated independently of its session.
            if (sessionScreen.hasAuthId()) {
                ps.setBytes(9, sessionScreen.getAuthId());
            }
            else {
                ps.setNull(9, Types.BINARY);
            }
            ps.setBoolean(10, sessionScreen.hasAuthId());
            ps.setLong(11, sessionScreen.getId());
            ps.executeUpdate();
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred while updating session screen log";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(ps, rs);
        }
    }

    /**
     * Decodes the smallest created_hour value back into a Date through DateUtil at HOUR_OF_DAY
     * granularity; returns null when the table has no rows. Failures here are wrapped without
     * being logged.
     */
    @Override
    public Date findEarliestSessionStatisticsDate() throws HubStorageException {
        Connection c = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(SQL_SELECT_MIN_SESSION_STATS_CREATED_DATE);
            rs = ps.executeQuery();
            Date result = null;
            if (rs.next()) {
                // getLong returns 0 for NULL, so wasNull must be checked before parsing, or a 0
                // would be decoded as a date.
                Long l = rs.getLong(1);
                result = rs.wasNull() ? null : DateUtil.parseFromTruncatedLong(l, Calendar.HOUR_OF_DAY);
            }
            return result;
        }
        catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while aggregating sessions by date", ex);
        }
        catch (ParseException ex) {
            throw new HubStorageException("Parse exception occurred while finding earliest date from session statistics", ex);
        }
        finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    /**
     * Maps a session UID to a session log id with a single insert; no duplicate check is made
     * here.
     */
    @Override
    public void recordSessionStatsIDForSessionUid(String sessionUid, long sessionStatsID) throws HubStorageException {
        Connection c = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = c.prepareStatement("INSERT INTO SESSION_STATS_UID(session_uid, session_stats_log_id) VALUES (?, ?)");
            ps.setString(1, sessionUid);
            ps.setLong(2, sessionStatsID);
            ps.execute();
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred while looking up session stats id";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(c, ps);
        }
    }

    /**
     * Returns null when the UID has no mapping; if more than one row matches, only the first
     * returned is used.
     */
    @Override
    public Long getSessionStatsIDBySessionUid(String sessionUid) throws HubStorageException {
        Connection c = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement("SELECT session_stats_log_id FROM SESSION_STATS_UID WHERE session_uid=?");
            ps.setString(1, sessionUid);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getLong(1);
        }
        catch (SQLException ex) {
            String message = "SQL exception occurred while looking up session stats id";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        }
        finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    /**
     * Purges every session whose created_hour is at or before the cutoff's hour encoding, with its
     * screen logs and UID mappings. Child tables go first because their deletes find rows through
     * the parent SESSION_STATS_LOG entries, and deleting the parents first would leave those
     * children unmatched. The three statements run between delayCommit and commit on one
     * SQLContext.
     */
    @Override
    public void deleteSessionStatisticsData(Date cutoffDate) throws HubStorageException {
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            long cutoffLong = DateUtil.formatAsTruncatedLong(cutoffDate, Calendar.HOUR_OF_DAY);
            sqlContext.delayCommit();
            // isMySQLCompatible picks the join-based MySQL form; every other type gets the
            // subquery form.
            sqlContext.update(
                    type.isMySQLCompatible() ? SQL_DELETE_SESSION_SCREEN_LOGS_MYSQL : SQL_DELETE_SESSION_SCREEN_LOGS_ORACLE,
                    cutoffLong);
            sqlContext.update(
                    type.isMySQLCompatible() ? SQL_DELETE_SESSION_STATS_UID_MYSQL : SQL_DELETE_SESSION_STATS_UID_ORACLE,
                    cutoffLong);
            sqlContext.update(SQL_DELETE_SESSION_STATS_LOG, cutoffLong);
            sqlContext.commit();
        }
        catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while deleting session statistics data", ex);
        }
    }
}

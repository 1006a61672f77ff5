/*
 * Writes, queries and prunes rows of the ASSESSMENT_STATS_LOG table through a ConnectionFactory,
 * choosing between two insert statements by the configured DBType. Each method opens its own
 * SQLContext on a new connection and closes it in a try-with-resources block, so the methods share
 * only the two final fields. Creation time is stored as a timestamp and also as truncated year,
 * month, day and hour values. The hour value is what the earliest-date lookup reads back and what
 * the delete compares against, and SQL errors, plus parse errors on read, are rethrown as
 * HubStorageException.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AssessmentStatisticsLog;
import com.oracle.determinations.hub.storage.AssessmentStatisticsDAO;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssessmentStatisticsDAOImpl implements AssessmentStatisticsDAO {
    private static final Logger LOGGER = LogManager.getLogger( AssessmentStatisticsDAOImpl.class );
    
    /**
     * In the Oracle-compatible variant the key comes from ASSESSMENT_STATS_LOG_SEQ.NEXTVAL inside
     * the statement, so the 18 placeholders hold only the values bound in
     * createAssessmentStatisticsLog.
     */
    private static final String SQL_INSERT_ORACLE
            = "INSERT INTO ASSESSMENT_STATS_LOG ("
            + "assessment_stats_log_id, "
            + "deployment_id, "
            + "deployment_version_id,"
            + " product_code, "
            + "product_version, "
            + "product_function_code, "
            + "product_function_version, "
            + "created_timestamp, "
            + "created_year, "
            + "created_month, "
            + "created_day, "
            + "created_hour, "
            + "duration_millis, "
            + "duration_sec, "
            + "duration_min, "
            + "cases_read, "
            + "cases_processed, "
            + "auth_id, "
            + "authenticated"
            + ") VALUES (ASSESSMENT_STATS_LOG_SEQ.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Uses the same column list without assessment_stats_log_id, which leaves the key for the
     * database to assign. In both variants the placeholder order must match the argument order
     * passed to insertRow exactly.
     */
    private static final String SQL_INSERT_MYSQL
            = "INSERT INTO ASSESSMENT_STATS_LOG ("
            + "deployment_id, "
            + "deployment_version_id,"
            + " product_code, "
            + "product_version, "
            + "product_function_code, "
            + "product_function_version, "
            + "created_timestamp, "
            + "created_year, "
            + "created_month, "
            + "created_day, "
            + "created_hour, "
            + "duration_millis, "
            + "duration_sec, "
            + "duration_min, "
            + "cases_read, "
            + "cases_processed, "
            + "auth_id, "
            + "authenticated"
            + ") VALUES ("
            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * MIN over the truncated hour yields SQL NULL when the table is empty, which
     * findEarliestAssessmentStatisticsDate checks for.
     */
    private static final String SQL_SELECT_EARLIEST_STATS_DATE
            = "SELECT MIN(created_hour) FROM ASSESSMENT_STATS_LOG";
    
    /**
     * The bound is inclusive, so rows whose truncated hour equals that of endDate are deleted too.
     */
    private static final String SQL_DELETE_OLDER_STATS_LOG
            = "DELETE FROM ASSESSMENT_STATS_LOG WHERE created_hour <= ?";
    
    private final ConnectionFactory connectionFactory;
    private final DBType dbType;

    public AssessmentStatisticsDAOImpl(ConnectionFactory connectionFactory, DBType dbType) {
        this.connectionFactory = connectionFactory;
        this.dbType = dbType;
    }
    
    @Override
    public int createAssessmentStatisticsLog( final AssessmentStatisticsLog assessmentStatisticsLog ) throws HubStorageException {
        LOGGER.debug( "Creating assessment statistics log record" );
        try ( SQLContext sqlCtx = new SQLContext( connectionFactory.getConnection() ) ) {
            // The Date is converted once so that the timestamp column and the four truncated
            // fields all come from the same instant.
            final Timestamp created = new Timestamp( assessmentStatisticsLog.getCreatedDate().getTime() );
            
            // insertRow gets the key column name and returns the generated key, which becomes the
            // result. Durations use integer division, so 125000 ms is stored as 125 seconds and 2
            // minutes, truncated and not rounded. A null auth id binds SQL NULL and sets
            // authenticated to false, while a non-null one is wrapped and sets it to true.
            final int genKey = sqlCtx.insertRow(
                    dbType.isOracleCompatible() ? SQL_INSERT_ORACLE : SQL_INSERT_MYSQL,
                    "assessment_stats_log_id",
                    assessmentStatisticsLog.getDeploymentId(),
                    assessmentStatisticsLog.getDeploymentVersionId(),
                    assessmentStatisticsLog.getProductType().getId(),
                    assessmentStatisticsLog.getProductVersion(),
                    assessmentStatisticsLog.getFunctionType().getId(),
                    assessmentStatisticsLog.getFunctionVersion(),
                    created,
                    /* created_year */ DateUtil.formatAsTruncatedLong( created, Calendar.YEAR ),
                    /* created_month */ DateUtil.formatAsTruncatedLong( created, Calendar.MONTH ),
                    /* created_day */ DateUtil.formatAsTruncatedLong( created, Calendar.DATE ),
                    /* created_hour */ DateUtil.formatAsTruncatedLong( created, Calendar.HOUR_OF_DAY ),
                    assessmentStatisticsLog.getDurationMillis(),
                    assessmentStatisticsLog.getDurationMillis() / 1000L,
                    assessmentStatisticsLog.getDurationMillis() / 60000L,
                    assessmentStatisticsLog.getCasesRead(),
                    assessmentStatisticsLog.getCasesProcessed(),
                    assessmentStatisticsLog.getAuthId() != null ? ByteBuffer.wrap( assessmentStatisticsLog.getAuthId() ) : null,
                    ( assessmentStatisticsLog.getAuthId() != null )
            );
            
            return genKey;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while creating assessment statistics log", ex);
        }
    }

    @Override
    public Date findEarliestAssessmentStatisticsDate() throws HubStorageException {
        LOGGER.debug( "Finding earliest assessment statistics date" );
        try ( SQLContext sqlCtx = new SQLContext( connectionFactory.getConnection() ) ) {
            final ResultSet res = sqlCtx.select( SQL_SELECT_EARLIEST_STATS_DATE );
            
            if ( res.next() ) {
                final long createdHour = res.getLong( 1 );
                
                // getLong returns 0 for SQL NULL, so wasNull is what tells an empty table apart
                // from a real minimum.
                if ( ! res.wasNull() ) {
                    // Rebuilds a Date at hour precision; the minutes and seconds of the original
                    // creation time were never stored in this column.
                    return DateUtil.parseFromTruncatedLong( createdHour, Calendar.HOUR_OF_DAY );
                }
            }
            
            // Reached when no row or a NULL minimum comes back, meaning there are no log rows.
            return null;
        } catch (ParseException ex) {
            throw new HubStorageException("Parse exception occurred while finding earliest assessment statistics log", ex);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while finding earliest assessment statistics log", ex);
        }
    }

    @Override
    public void deleteAssessmentStatisticsData( final Date endDate ) throws HubStorageException {
        LOGGER.debug( "Deleting assessmetn statistics data" );
        try ( SQLContext sqlCtx = new SQLContext( connectionFactory.getConnection() ) ) {
            // endDate is truncated to the hour the same way as on insert, so both sides of the
            // comparison have one form; the affected row count is not used.
            sqlCtx.update(
                    SQL_DELETE_OLDER_STATS_LOG,
                    /* created_hour */ DateUtil.formatAsTruncatedLong( endDate, Calendar.HOUR_OF_DAY )
            );
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred while deleting assessment statistics log", ex);
        }
    }
    
}

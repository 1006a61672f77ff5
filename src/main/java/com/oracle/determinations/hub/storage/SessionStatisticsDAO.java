/*
 * Declares storage operations for session statistics. Templates are found by an int id and
 * statistics logs by a long id, and logs can also be updated. The create methods return int and
 * long values. A session UID string can be mapped to a statistics id and looked up again. The
 * interface can also find the earliest recorded date and delete data by an end date, and every
 * failure surfaces as HubStorageException.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;

import java.util.Date;

public interface SessionStatisticsDAO {

    SessionStatisticsTemplate findTemplate( int id ) throws HubStorageException;
    
    int createTemplate( final SessionStatisticsTemplate statsLog ) throws HubStorageException;
    
    SessionStatisticsLog findSessionStatistics( long id ) throws HubStorageException;
    
    long createSessionStatistics( final SessionStatisticsLog statsLog ) throws HubStorageException;

    void updateSessionStatistics(final SessionStatisticsLog statsLog) throws HubStorageException;

    Date findEarliestSessionStatisticsDate() throws HubStorageException;

    void recordSessionStatsIDForSessionUid(final String sessionUid, long sessionStatsID ) throws HubStorageException;

    Long getSessionStatsIDBySessionUid( String sessionUid ) throws HubStorageException;

    void deleteSessionStatisticsData( final Date endDate ) throws HubStorageException;
}

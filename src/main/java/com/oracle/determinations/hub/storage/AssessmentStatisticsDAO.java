package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AssessmentStatisticsLog;

import java.util.Collection;
import java.util.Date;

/**
 * A contract defining operations for the DAO used to write assessment statistic data and query it back for
 * purging old data.
 */
public interface AssessmentStatisticsDAO {

    /**
     * Writes a single assessment statistic record to the persistent storage.
     *
     * @param entry an entry to be written
     * @return a number of rows affected
     * @throws HubStorageException any error preventing proper execution
     */
    public int createAssessmentStatisticsLog(AssessmentStatisticsLog entry) throws HubStorageException;

    /**
     * Stores each log in turn, as createAssessmentStatisticsLog does.
     */
    public default void saveAssessmentStatistics(Collection<AssessmentStatisticsLog> entries) throws HubStorageException {
        for (AssessmentStatisticsLog entry : entries) {
            createAssessmentStatisticsLog(entry);
        }
    }

    /**
     * Retrieves the earliest record in the assessment statistic log.
     *
     * @return the date of the assessment which occurred the earliest or <code>null</code> if there are no
     * statistic entries
     * @throws HubStorageException any error preventing proper execution
     */
    public Date findEarliestAssessmentStatisticsDate() throws HubStorageException;

    /**
     * Deletes all assessments in the assessment statistics log that were started before {@code date}.
     *
     * @param date a date
     * @throws HubStorageException any error preventing proper execution
     */
    public void deleteAssessmentStatisticsData(Date date) throws HubStorageException;
}

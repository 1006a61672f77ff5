/*
 * Serves a database as a batch data source whose base table is shared among processes by stride
 * and offset. The constructor opens a connection and counts the base table rows at once, so a
 * reachable database is needed to build one. Readers and interfaces all receive the one cached
 * connection, which is reopened only when missing or closed, and close shuts it. A limit caps the
 * cases read: -1 means no cap in the counts and 0 means none, while other values are shared among
 * the processes, with the non-slave one taking the remainder.
 */
package com.oracle.determinations.batch.dataset.datasource;

import com.oracle.determinations.batch.dataset.DataTableReader;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.dbset.ConnectionFactory;
import com.oracle.determinations.batch.dbset.DbDataInterface;
import com.oracle.determinations.batch.dbset.DbDataTableCounter;
import com.oracle.determinations.batch.dbset.DbDataTableReader;
import com.oracle.determinations.batch.exceptions.DataSourceException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbDataSource implements DataSource {

    private static final Logger LOGGER = LogManager.getLogger(DbDataSource.class);
    private final MetaData metaData;
    private final String connectionUrl;
    private final String driverName;
    private final String driverSource;
    private final String providerName;
    private final String userId;
    private final String password;
    private final int stride;
    private final int offset;
    private final int limit;
    private final boolean slave;
    private final int totalCases;
    /**
     * Holds the last connection opened; getConnection replaces it when it is null or closed.
     */
    private Connection currentConnection;

    public DbDataSource(MetaData metaData, String connectionUrl, String driverName, String driverSource, String providerName, String userId, String password, int stride, int offset, int limit, boolean slave) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initialising DB datasource");
        }
        this.metaData = metaData;
        this.connectionUrl = connectionUrl;
        this.driverName = driverName;
        this.driverSource = driverSource;
        this.providerName = providerName;
        this.userId = userId;
        this.password = password;
        this.stride = stride;
        this.offset = offset;
        this.limit = limit;
        this.slave = slave;

        // The row count is taken once here, so totalCases stays fixed for this object's lifetime
        // and rows added later are not counted.
        DbDataTableCounter tableCounter = new DbDataTableCounter(getConnection(), metaData.getBaseTable());
        totalCases = tableCounter.getRowCount();
    }

    private Connection getNewConnection() {

        currentConnection = ConnectionFactory.getConnection(connectionUrl, driverName, driverSource, providerName, userId, password);
        return currentConnection;
    }

    public Connection getConnection() {
        try {
            // A closed connection is replaced rather than reused, so a reader created after close
            // still receives an open connection.
            if (currentConnection == null || currentConnection.isClosed()) {
                currentConnection = getNewConnection();
            }

            return currentConnection;
        } catch (SQLException ex) {
            throw new DataSourceException("Could not retrieve connection", ex);
        }

    }

    @Override
    public DataInterface initialiseDataInterface() throws DataSourceException {

        LOGGER.debug("Initialising DB data interface");
        return new DbDataInterface(getConnection());
    }

    @Override
    public DataTableReader initialiseMainTableReader() throws DataSourceException {

        LOGGER.debug("Initialising main table reader");
        return new DbDataTableReader(getConnection(), metaData.getBaseTable(), stride, offset, getCaseReadLimit());
    }

    /*
     * Used to determine what the appropriate limit to the number of records to be read from the main table for this 
     * reader
     */
    private int getCaseReadLimit() {

        // Both 0 and -1 are passed through unchanged, so the reader sees them as given.
        if (limit == 0 || limit == -1) {
            return limit;
        }

        // With fewer cases than processes, each process reads at most one. With limit 2 and stride
        // 3, a slave at offset 2 gets 0 because 3 > 2, a slave at offset 1 gets 1, and the
        // non-slave process gets 1.
        if (limit < stride + 1) {
            if(slave && offset + 1 > limit) {
                return 0;
            }
            
            return 1;
        } else {
            if (slave) {
                return limit / (stride + 1);
            } else {
                // The non-slave process also takes the remainder so the shares add up to the
                // limit: limit 10 with stride 2 gives each slave 3 and the non-slave 3 + 1 = 4.
                return (limit / (stride + 1)) + (limit % (stride + 1));
            }
        }
    }

    @Override
    public void close() {

        try {
            LOGGER.debug("Closing DB data source");
            if (currentConnection != null) {
                currentConnection.close();
            }
        } catch (SQLException ex) {
            throw new DataSourceException("Could not close connection", ex);
        }
    }

    @Override
    public int getLocalCaseCount() {
        int casesForThisProc = totalCases / (stride + 1);
        // A -1 limit means every process gets its full share. Otherwise the share is capped at the
        // number of cases this process's main table reader is limited to.
        return limit == -1 ? casesForThisProc : Math.min(casesForThisProc, getCaseReadLimit());
    }

    @Override
    public int getTotalCaseCount() {
        switch (limit) {
            case -1: // limit not set, use total case count
                return totalCases; 
            case 0: // limit set to 0, return 0 cases
                return 0;
            default:
                // Any other limit caps the total: 50 rows with limit 10 gives 10, and 5 rows with
                // limit 10 gives 5.
                return Math.min(totalCases, limit);
        }

    }
}

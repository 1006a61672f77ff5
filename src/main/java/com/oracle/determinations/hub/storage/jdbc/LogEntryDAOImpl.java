/*
 * Writes, reads, counts and prunes rows of the LOG_ENTRY table over JDBC, picking between two SQL
 * dialects by whether the DBType is Oracle-compatible. Each public method borrows its own
 * connection from the factory and closes it before returning, so an instance holds no open
 * connection between calls. The only mutable state is the cached chunk size, fetched lazily
 * through a DbServerDAO when an insert first fails and reused after that. Newlines are escaped on
 * insert and restored on read, so addEntry and getAllLogEntries must keep matching encodings.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.storage.DbServerDAO;
import com.oracle.determinations.hub.storage.LogEntryDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This is for interacting with the LOG_ENTRY table in the database.
 */
public final class LogEntryDAOImpl implements LogEntryDAO {
    
    
    /**
     * No id column is supplied here, unlike the Oracle form. Both inserts bind the same five
     * parameters in the same order, so addEntry fills either one with identical setter calls.
     */
    private static final String INSERT_LOG_MYSQL = "INSERT INTO LOG_ENTRY (entry_timestamp, entry_type, code, origin, message) VALUES (?, ?, ?, ?, ?)";

    /**
     * The id is drawn from log_entry_seq inside the statement, so callers never supply one.
     */
    private static final String INSERT_LOG_ORACLE = "INSERT INTO LOG_ENTRY (log_entry_id, entry_timestamp, entry_type, code, origin, message) VALUES (log_entry_seq.NEXTVAL, ?, ?, ?, ?, ?)";
    
    private static final Logger log = LogManager.getLogger(LogEntryDAOImpl.class);
    
    /**
     * Deletes every row older than the oldest of the newest N rows. The inner select sits in the
     * derived table l because MySQL rejects a subquery that reads the same table a DELETE changes.
     * Example with N=3 and timestamps 10,20,30,40,50: the newest three are 50,40,30, their minimum
     * is 30, so rows 10 and 20 go. Rows that tie with the cutoff timestamp survive, so more than N
     * may remain.
     */
    private static final String DELETE_OVERFLOW_MYSQL =
            "DELETE FROM LOG_ENTRY WHERE entry_timestamp < (SELECT Min(l.entry_timestamp) FROM (SELECT entry_timestamp FROM LOG_ENTRY ORDER BY entry_timestamp DESC LIMIT ?) as l)";
    /**
     * Same cutoff rule as the MySQL form. ROWNUM is applied in an outer query so it counts rows
     * after the descending sort. With N=0 or an empty table the MIN is NULL, the comparison is
     * never true, and nothing is deleted in either form.
     */
    private static final String DELETE_OVERFLOW_ORACLE =
            "DELETE FROM LOG_ENTRY WHERE entry_timestamp < (SELECT Min(entry_timestamp) FROM (SELECT * FROM (SELECT * FROM LOG_ENTRY ORDER BY entry_timestamp DESC) WHERE ROWNUM <= ?))";

    private final ConnectionFactory connectionFactory;

    /**
     * Built by the constructor over the same factory and type, and used only to read the server's
     * chunk limit.
     */
    private final DbServerDAO dbServerDAO;
    
    /**
     * Zero means not fetched yet. A non-positive value stays cached, so later calls throw again
     * without querying.
     */
    private int _maxChunkSize = 0;
    
    private final DBType type;
    

    public LogEntryDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = Objects.requireNonNull(type);
        dbServerDAO = new DbServerDAOImpl(connectionFactory, type);
    }
    
    /**
     * Returns the server's max chunk size minus a 10000-byte margin, fetched once per instance.
     * Example: a server value of 1048576 gives 1038576, while a value of 10000 or less gives under
     * 1 and throws. The strategies build a new DAO on each getter call, so every fresh instance
     * fetches again.
     */
    private int getMaxChunkSize() throws HubStorageException {
        if (_maxChunkSize == 0) { // not fetched yet
            _maxChunkSize = dbServerDAO.getMaxChunkSize() - 10000;
        }
        if (_maxChunkSize < 1) {
            throw new HubStorageException("error getting chunk size from database");
        }
        return _maxChunkSize;
    }
    
    /**
     * Keeps the first maxSizeInBytes UTF-8 bytes and decodes them back into a string; a message
     * within the limit is returned unchanged. Example: "héllo" is 6 bytes because é takes two, so
     * a limit of 4 keeps "hél".
     */
    private String getTruncatedByBytes(String message, int maxSizeInBytes) throws HubStorageException {
        byte[] messageBytes;
        try {
            messageBytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HubStorageException("Error trying to get UTF-8 bytes of a string", e);
        }
        if (messageBytes.length <= maxSizeInBytes) {
            return message;
        } else {
            byte[] newMessageBytes = new byte[maxSizeInBytes];
            System.arraycopy(messageBytes, 0, newMessageBytes, 0, maxSizeInBytes);
            return new String(newMessageBytes, Charset.forName("UTF-8"));
        }
    }

    /**
     * Inserts one row. On an SQLException it retries once with the message cut to the chunk size,
     * but only if the message is over that size; otherwise the first failure is wrapped and
     * thrown. A null message fails at replace before any connection is taken.
     */
    @Override
    public void addEntry(long timestamp, String entryType, String code, String message, String origin) throws HubStorageException {
        // newlines are stored escaped; getAllLogEntries restores them
        message = message.replace("\n", "\\n");
        // Inserts ask the factory for NO_WAIT, while the read methods below use the default
        // getConnection.
        Connection connection = connectionFactory.getConnection(ConnectionFactory.WaitForConnection.NO_WAIT);
        try {
            final String insertSql = type.isOracleCompatible() ? INSERT_LOG_ORACLE : INSERT_LOG_MYSQL;
            try (PreparedStatement createStatement = connection.prepareStatement(insertSql)) {
                createStatement.setTimestamp(1, new Timestamp(timestamp));
                createStatement.setString(2, entryType);
                createStatement.setString(3, code);
                createStatement.setString(4, origin);
                createStatement.setString(5, message);
                createStatement.executeUpdate();
            } catch (SQLException e) {
                // Fetching the limit can throw too, and that HubStorageException then replaces the
                // SQL failure.
                final int maxSize = getMaxChunkSize();
                // Example: with a limit of 1038576, a failed 2000000-byte message is retried,
                // while a failed 500-byte message is reported as is, since truncating would not
                // change it.
                if (message.getBytes(Charset.forName("UTF-8")).length <= maxSize) {
                    throw new HubStorageException("Failed to add log entry", e);
                }
                // let's try truncating it...
                log.warn("LOG_ENTRY message is too large to log, truncating...");
                message = getTruncatedByBytes(message, maxSize);
                // The retry uses a new statement on the same connection, and any exception here is
                // wrapped, not only SQLException.
                try (PreparedStatement createStatement = connection.prepareStatement(insertSql)) {
                    createStatement.setTimestamp(1, new Timestamp(timestamp));
                    createStatement.setString(2, entryType);
                    createStatement.setString(3, code);
                    createStatement.setString(4, origin);
                    createStatement.setString(5, message);
                    createStatement.executeUpdate();
                } catch (Exception e2) {
                    throw new HubStorageException("Failed to add log entry, even after truncation", e2);
                }
            }
        } finally {
            // Runs on every path, including the rethrows above, so the borrowed connection is
            // released.
            DataSourceUtil.close(connection);
        }
    }

    /**
     * Returns all log entries, newest id first.
     */
    @Override
    public List<CustomerLogEntry> getAllLogEntries() throws HubStorageException {
      CustomerLogEntry logEntry;
      Connection connection = connectionFactory.getConnection();
      PreparedStatement ps = null;
      ResultSet rs = null;
      ArrayList<CustomerLogEntry> logEntries = new ArrayList<> ();
      try
      {
         // Sorted by id, not by timestamp, so the callers' timestamps do not decide the order.
         ps = connection.prepareStatement("SELECT log_entry_id, entry_timestamp, entry_type, code, origin, message FROM LOG_ENTRY ORDER BY log_entry_id DESC");
         rs = ps.executeQuery();
         while (rs.next())
         {
          String message = rs.getString(6);
          if (message != null) {
              // Reverses the escape from addEntry. A literal backslash-n pair already in a stored
              // message also turns into a newline; null messages pass through.
              message = message.replace("\\n", "\n");
          }
          // The constructor receives message before origin, the reverse of their order in the
          // select list.
          logEntry = new CustomerLogEntry(
          rs.getInt(1),
          rs.getTimestamp(2),
          rs.getString(3),
          rs.getString(4),
          message,
          rs.getString(5));
          logEntries.add(logEntry);
         }
         return logEntries;
      }
      catch (SQLException ex)
      {
         throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
      }
      finally
      {
         // Closes result set, statement and connection on both the return path and the exception
         // path.
         DataSourceUtil.close(rs, ps, connection);
      }
   }

    /**
     * Get the number of existing log entries in the database
     */
    @Override
    public int getLogEntryCount() throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement("SELECT COUNT(*) FROM LOG_ENTRY");
            rs = ps.executeQuery();
            // COUNT(*) yields one row, so an empty result is reported as a storage error, not as
            // zero.
            if (!rs.next()) {
                throw new HubStorageException("could not get count from LOG_ENTRY table. ResultSet was empty");
            }
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new HubStorageException("Error getting count from LOG_ENTRY table", e);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Removes all log entries except the <code>maxLogEntries</code> most recent
     * pieces.
     */
    @Override
    public void trimLogEntries(int maxLogEntries) throws HubStorageException {
        // try-with-resources closes the SQLContext wrapping the borrowed connection whether or not
        // the delete succeeds.
        try (final SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
           String DELETE_OVERFLOW = type.isOracleCompatible() ? DELETE_OVERFLOW_ORACLE : DELETE_OVERFLOW_MYSQL;
            // The chosen statement has one placeholder, the N of the cutoff, and maxLogEntries is
            // passed with it as that value.
            sqlContext.execute(DELETE_OVERFLOW, maxLogEntries);
        } catch (SQLException ex) {
            throw new HubStorageException("Error removing overflow log messages", ex);
        }
        
    }

}

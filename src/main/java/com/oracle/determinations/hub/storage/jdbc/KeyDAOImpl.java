/*
 * Persists keys in the SITEKEY table, one row per kid holding its contents, a status (0 for
 * active, 1 for expired) and a last_modified time. Each method opens its own connection from the
 * ConnectionFactory, runs its SQL, and closes the result set, statement and connection in a
 * finally block. Any SQLException is rethrown as HubStorageException. setActiveKey is the only
 * multi-statement write: it inserts the new key as active and expires every other row in one
 * transaction, so after it commits only the new kid has status 0.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.storage.KeyDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyDAOImpl implements KeyDAO {
    private static final Logger log = LogManager.getLogger(KeyDAOImpl.class);

    /**
     * Status 0 marks the active key; both hasActiveKey and getActiveKey use this query.
     */
    private static final String SELECT_ACTIVE = "SELECT * FROM SITEKEY WHERE STATUS=0";
    private static final String SELECT_BY_ID = "SELECT * FROM SITEKEY WHERE kid=?";
    private static final String SELECT_ALL = "SELECT * FROM SITEKEY";
    private static final String DELETE_BY_ID = "DELETE FROM SITEKEY WHERE kid =?";
    private static final String INSERT_ACTIVE_KEY = "INSERT INTO SITEKEY (status, kid, contents,  last_modified) VALUES(0, ?, ?, ?)";
    private static final String UPDATE_KEY = "UPDATE SITEKEY set contents=?, last_modified=? WHERE kid = ?";
    /**
     * The kid != ? condition keeps the row just inserted active. Every other row, even one already
     * expired, is set to status 1 and gets a new last_modified.
     */
    private static final String EXPIRE_ALL_EXCEPT = "UPDATE SITEKEY set status=1, last_modified=? WHERE kid != ?";
    private static final String ID_FIELD = "kid";
    private static final String CONTENTS_FIELD = "contents";

    /**
     * This is the only source of connections, and each method closes the connection it opened
     * before returning.
     */
    private final ConnectionFactory connectionFactory;

    public KeyDAOImpl(ConnectionFactory connectionFactory, DBType dbType) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public boolean hasActiveKey() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = connectionFactory.getConnection();
            ps = conn.prepareStatement(SELECT_ACTIVE);
            rs = ps.executeQuery();
            // The result is true when at least one STATUS=0 row exists; only the first row is
            // examined.
            boolean hasKey = rs.next();
            log.debug("Key table has active key check {}", hasKey);
            return hasKey;
        } catch (SQLException e) {
            throw new HubStorageException("error getting public properties", e);
        } finally {
            DataSourceUtil.close(rs, ps, conn);
        }
    }

    @Override
    public String getActiveKey() throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = null;
        String key = null;
        try {
            conn = connectionFactory.getConnection();
            ps = conn.prepareStatement(SELECT_ACTIVE);
            rs = ps.executeQuery();
            // The query has no ORDER BY, so if several rows had status 0, which one's contents are
            // returned is up to the database.
            if (rs.next()) {
                key = rs.getString(CONTENTS_FIELD);
            } else {
                // A null return, rather than an exception, signals that there is no active key.
                log.warn("Key table has no active key. returning null");
            }
        } catch (SQLException e) {
            throw new HubStorageException("error getting active key", e);
        } finally {
            DataSourceUtil.close(rs, ps, conn);
        }
        return key;
    }

    @Override
    public void setActiveKey(String kid, String encContents) {
        log.debug("Setting active key. kid={}", kid);
        Connection conn = null;
        try {
            conn = connectionFactory.getConnection();
            // Auto-commit is turned off so the insert and the expiry commit together. If the
            // expiry fails, the rollback below also removes the inserted row, and the previous
            // active key stays active.
            conn.setAutoCommit(false);
            try (PreparedStatement insertPs = conn.prepareStatement(INSERT_ACTIVE_KEY)) {
                insertPs.setString(1, kid);
                insertPs.setString(2, encContents);
                // Each statement reads the clock separately, so the new row's last_modified and
                // the expired rows' last_modified may differ slightly.
                insertPs.setTimestamp(3, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                insertPs.execute();
            }

            try (PreparedStatement updatePs = conn.prepareStatement(EXPIRE_ALL_EXCEPT)) {
                updatePs.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                updatePs.setString(2, kid);
                updatePs.execute();
            }

            conn.commit();

        } catch (SQLException e) {
            // The rollback runs before the exception is rethrown. The finally block then restores
            // auto-commit before closing, whether or not the commit succeeded.
            DataSourceUtil.rollback(conn);
            throw new HubStorageException("error setting active key", e);
        } finally {
            DataSourceUtil.setAutoCommit(conn, true);
            DataSourceUtil.close(conn);
        }
    }

    @Override
    public String getKey(String id) {
        String key = null;
        PreparedStatement ps = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            ps = conn.prepareStatement(SELECT_BY_ID);
            ps.setString(1, id);
            rs = ps.executeQuery();
            // The kid is used as the lookup key. An unknown id returns null and is logged only at
            // debug level.
            if (rs.next()) {
                key = rs.getString(CONTENTS_FIELD);
            } else {
                log.debug("tried to get non-existent key with id={}", id);
            }
        } catch (SQLException e) {
            throw new HubStorageException("error getting key", e);
        } finally {
            DataSourceUtil.close(rs, ps ,conn);
        }
        return key;
    }

    @Override
    public void deleteKey(String kid) {
        PreparedStatement ps = null;
        Connection conn = null;
        try {
            conn = connectionFactory.getConnection();
            ps = conn.prepareStatement(DELETE_BY_ID);
            ps.setString(1, kid);
            // Deleting an unknown kid is not an error; executeUpdate returns 0 and only the count
            // is logged.
            int deleted = ps.executeUpdate();
            log.debug("{} entry in id table deleted", deleted);
        } catch (SQLException e) {
            throw new HubStorageException("error deleting key", e);
        } finally {
            DataSourceUtil.close(ps, conn);
        }
    }

    @Override
    public Map<String, String> getAllKeys() throws HubStorageException {
        Map<String,String> keys = new HashMap<>();
        PreparedStatement ps = null;
        Connection conn = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            ps = conn.prepareStatement(SELECT_ALL);
            rs = ps.executeQuery();
            // Every row is included, expired keys as well as the active one, mapped from kid to
            // contents.
            while (rs.next()) {
                keys.put(rs.getString(ID_FIELD), rs.getString(CONTENTS_FIELD));
            }
        } catch (SQLException e) {
            throw new HubStorageException("error getting all keys", e);
        } finally {
            DataSourceUtil.close(rs, ps, conn);
        }
        return keys;
    }

    /**
     * Only contents and last_modified change, and the status is left as it was. An id with no row
     * updates 0 rows without an exception.
     */
    @Override
    public void updateKey(String id, String encContents) {
        log.debug("updating key with id={}", id);
        PreparedStatement ps = null;
        Connection conn = null;
        try {
            conn = connectionFactory.getConnection();
            ps = conn.prepareStatement(UPDATE_KEY);
            ps.setString(1, encContents);
            ps.setTimestamp(2, new Timestamp(Calendar.getInstance().getTimeInMillis()));
            ps.setString(3, id);
            int updated = ps.executeUpdate();
            log.debug("{} entry in id table updated", updated);
        } catch (SQLException e) {
            throw new HubStorageException("error updating key", e);
        } finally {
            DataSourceUtil.close(ps, conn);
        }
    }

}

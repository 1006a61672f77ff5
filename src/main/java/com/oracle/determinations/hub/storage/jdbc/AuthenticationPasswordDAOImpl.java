/*
 * Stores user passwords as AUTHENTICATION_PWD rows, where status 1 marks a user's current row and
 * status 0 marks history. Both write paths go through addPassword, which first retires the current
 * row and then inserts the new one. This happens inside a transaction that commits or rolls back
 * as a unit. Reads either fetch the status 1 row or walk the history newest first, stopping at the
 * caller's limit.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationPassword;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Passwords are rows of AUTHENTICATION_PWD (authentication_id, password, created_date, status);
 * the current password has status 1, earlier ones status 0.
 */
public class AuthenticationPasswordDAOImpl implements AuthenticationPasswordDAO {

    private static final String RETIRE_CURRENT = "UPDATE AUTHENTICATION_PWD SET status=0 WHERE authentication_id=? AND status=1";
    private static final String INSERT_CURRENT = "INSERT INTO AUTHENTICATION_PWD (authentication_id, password, created_date, status) VALUES (?, ?, ?, 1)";
    private static final String SELECT_ALL_USERS = "SELECT authentication_id FROM AUTHENTICATION";
    private static final String SELECT_CURRENT = "SELECT authentication_id, password, created_date FROM AUTHENTICATION_PWD WHERE authentication_id=? AND status=1";
    /**
     * Rows with equal created_date fall back to status DESC, so a current row sorts before a
     * retired row stamped in the same instant.
     */
    private static final String SELECT_HISTORY = "SELECT authentication_id, password, created_date FROM AUTHENTICATION_PWD WHERE authentication_id=? ORDER BY created_date DESC, status DESC";

    private final ConnectionFactory connectionFactory;

    public AuthenticationPasswordDAOImpl(ConnectionFactory connectionFactory, DBType dbType) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void addUserPassword(int userId, String passwordEncoded) throws HubStorageException {
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            // Commit is delayed so the retire and the insert land together. If the insert fails,
            // the rollback restores the old current row instead of leaving the user with none.
            ctx.delayCommit();
            try {
                addPassword(ctx, userId, passwordEncoded, new Timestamp(System.currentTimeMillis()));
                ctx.commit();
            } catch (SQLException | RuntimeException ex) {
                ctx.rollback();
                // The original exception is rethrown after rollback. An SQLException is then
                // wrapped below as HubStorageException, while a RuntimeException passes through
                // unchanged.
                throw ex;
            }
        } catch (SQLException ex) {
            throw new HubStorageException("error updating password", ex);
        }
    }

    @Override
    public void addPasswordAllUsers(String passwordEncoded) throws HubStorageException {
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            List<Integer> userIds = new ArrayList<>();
            // All ids are collected before the transaction starts, so a user added after this
            // select gets no new password.
            ResultSet rs = ctx.select(SELECT_ALL_USERS);
            while (rs.next()) {
                userIds.add(rs.getInt(1));
            }
            // One timestamp is shared by every user, so the whole change carries a single
            // created_date.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            ctx.delayCommit();
            try {
                // A failure for any user rolls back the passwords already written for the others.
                for (int userId : userIds) {
                    addPassword(ctx, userId, passwordEncoded, now);
                }
                ctx.commit();
            } catch (SQLException | RuntimeException ex) {
                ctx.rollback();
                throw ex;
            }
        } catch (SQLException ex) {
            throw new HubStorageException("error updating password", ex);
        }
    }

    private static void addPassword(SQLContext ctx, int userId, String passwordEncoded, Timestamp created) throws SQLException {
        // Retiring first keeps the new row from being demoted too. A user with no current row just
        // has the UPDATE change nothing.
        ctx.update(RETIRE_CURRENT, userId);
        ctx.update(INSERT_CURRENT, userId, passwordEncoded, created);
    }

    @Override
    public AuthenticationPassword getPasswordByUserId(int userId) throws HubStorageException {
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            ResultSet rs = ctx.select(SELECT_CURRENT, userId);
            // Only the first status 1 row is read, and no matching row gives null.
            return rs.next() ? fromResultSet(rs) : null;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public List<AuthenticationPassword> getAllPasswordsByUserId(int userId, int count) throws HubStorageException {
        List<AuthenticationPassword> result = new ArrayList<>();
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            ResultSet rs = ctx.select(SELECT_HISTORY, userId);
            // The size is checked before rs.next(), so no extra row is read once count is reached.
            // A count of 0 or less gives an empty list, and a count of 3 with five stored rows
            // returns the three newest.
            while (result.size() < count && rs.next()) {
                result.add(fromResultSet(rs));
            }
            return result;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    private static AuthenticationPassword fromResultSet(ResultSet rs) throws SQLException {
        // Column positions follow the select lists of SELECT_CURRENT and SELECT_HISTORY. Status is
        // not read, so history entries do not show which one is current.
        return new AuthenticationPassword(rs.getInt(1), rs.getString(2), rs.getTimestamp(3));
    }
}

/*
 * Stores, looks up, refreshes and deletes security tokens, and each public method sends one
 * statement through update or readOne. Both helpers open and close their own SQLContext and wrap
 * SQLException in HubStorageException. Dates cross into SQL as Timestamps through ts, and the
 * long-term flag is stored as 1 or 0. A lookup by value accepts a token only if its last
 * verification is recent enough for its kind, and updateAccess moves that date forward.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Tokens are rows of SECURITY_TOKEN (user_name, token_value, created_date, last_verified_date,
 * long_term); the system token has a null user_name.
 */
public class SecurityTokenDAOImpl implements SecurityTokenDAO {

    private static final String COLUMNS = "SELECT user_name, token_value, created_date, last_verified_date, long_term FROM SECURITY_TOKEN ";
    private static final String INSERT = "INSERT INTO SECURITY_TOKEN (user_name, token_value, created_date, last_verified_date, long_term) VALUES (?, ?, ?, ?, ?)";
    /**
     * A short term token must have been verified on or after the first date, and a long term one
     * on or after the second. For example, with the first date at 30 minutes ago and the second at
     * 30 days ago, a long term token last verified two days ago is found, but a short term one is
     * not.
     */
    private static final String SELECT_BY_VALUE = COLUMNS + "WHERE token_value=? AND ((long_term=0 AND last_verified_date>=?) OR (long_term=1 AND last_verified_date>=?))";
    private static final String SELECT_SHORT_TERM_BY_VALUE = COLUMNS + "WHERE token_value=? AND long_term=0 AND last_verified_date>=?";
    /**
     * Orders the newest verification first, so when there are several system tokens readOne
     * returns the most recently verified one.
     */
    private static final String SELECT_SYSTEM = COLUMNS + "WHERE user_name IS NULL ORDER BY last_verified_date DESC";
    private static final String UPDATE_ACCESS = "UPDATE SECURITY_TOKEN SET last_verified_date=? WHERE token_value=?";
    /**
     * A token is deleted only when both its last verification and its creation come before the
     * given dates. If either date is on or after its bound, the token is kept.
     */
    private static final String EXPIRE_BY_USER = "DELETE FROM SECURITY_TOKEN WHERE user_name=? AND last_verified_date<? AND created_date<?";
    private static final String DELETE_BY_VALUE = "DELETE FROM SECURITY_TOKEN WHERE token_value=?";
    private static final String DELETE_SYSTEM = "DELETE FROM SECURITY_TOKEN WHERE user_name IS NULL";
    private static final String DELETE_ALL = "DELETE FROM SECURITY_TOKEN";

    private final ConnectionFactory connectionFactory;

    public SecurityTokenDAOImpl(ConnectionFactory connectionFactory, DBType dbType) {
        this.connectionFactory = connectionFactory;
    }

    private static Timestamp ts(Date date) {
        // A null date stays null instead of throwing, and it is then bound as a null parameter.
        return date == null ? null : new Timestamp(date.getTime());
    }

    @Override
    public void create(SecurityToken token) throws HubStorageException {
        update(INSERT, token.getUserName(), token.getTokenValue(), ts(token.getCreatedDate()), ts(token.getLastVerifiedDate()),
                token.isLongTerm() ? 1 : 0);
    }

    @Override
    public SecurityToken readFromTokenValue(String tokenValue, Date refDate, Date longTermRefDate) throws HubStorageException {
        // Without a long term reference date, no long term token can pass.
        if (longTermRefDate == null) {
            return readOne(SELECT_SHORT_TERM_BY_VALUE, tokenValue, ts(refDate));
        }
        return readOne(SELECT_BY_VALUE, tokenValue, ts(refDate), ts(longTermRefDate));
    }

    @Override
    public SecurityToken readSystemToken() throws HubStorageException {
        return readOne(SELECT_SYSTEM);
    }

    @Override
    public boolean updateAccess(String tokenValue, Date verifiedDate) throws HubStorageException {
        // Returns true when at least one row has this token value. An unknown token gives false
        // and changes nothing.
        return update(UPDATE_ACCESS, ts(verifiedDate), tokenValue) > 0;
    }

    @Override
    public void expireByUserName(String userName, Date minimumLastVerifiedDate, Date minimumCreatedDate) throws HubStorageException {
        update(EXPIRE_BY_USER, userName, ts(minimumLastVerifiedDate), ts(minimumCreatedDate));
    }

    @Override
    public void deleteByTokenValue(String tokenValue) throws HubStorageException {
        update(DELETE_BY_VALUE, tokenValue);
    }

    @Override
    public void deleteSystemToken() throws HubStorageException {
        update(DELETE_SYSTEM);
    }

    @Override
    public void deleteAll() throws HubStorageException {
        update(DELETE_ALL);
    }

    private int update(String sql, Object... params) throws HubStorageException {
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            return ctx.update(sql, params);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    private SecurityToken readOne(String sql, Object... params) throws HubStorageException {
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            ResultSet rs = ctx.select(sql, params);
            // Only the first row is read, and when there is no row the method returns null instead
            // of throwing.
            if (!rs.next()) {
                return null;
            }
            // A long_term value of 1 becomes true, and any other value becomes false.
            return new SecurityToken(rs.getString(1), rs.getString(2), rs.getTimestamp(3), rs.getTimestamp(4), rs.getInt(5) == 1);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
}

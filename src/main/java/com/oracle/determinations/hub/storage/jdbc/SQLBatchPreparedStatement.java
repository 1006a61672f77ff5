/*
 * Binds typed values to an existing PreparedStatement by position, one row at a time. Each append
 * sets the next parameter, and addBatch queues the row and resets the position for the next one.
 * The statement comes from the caller, which also executes the batch and closes it.
 */
package com.oracle.determinations.hub.storage.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SQLBatchPreparedStatement implements SQLStatementBuilder {

    /**
     * JDBC parameter indexes start at 1.
     */
    private int paramIndex = 1;
    private PreparedStatement ps;

    public SQLBatchPreparedStatement(PreparedStatement ps) {
        this.ps = ps;
    }

    @Override
    public SQLStatementBuilder appendLong(long value) throws SQLException {
        ps.setLong(paramIndex++, value);
        return this;
    }

    @Override
    public SQLStatementBuilder appendInt(int value) throws SQLException {
        ps.setInt(paramIndex++, value);
        return this;
    }

    @Override
    public SQLStatementBuilder appendString(String value) throws SQLException {
        ps.setString(paramIndex++, value);
        return this;
    }

    @Override
    public SQLStatementBuilder appendNull(int sqlType) throws SQLException {
        ps.setNull(paramIndex++, sqlType);
        return this;
    }

    @Override
    public SQLStatementBuilder appendBoolean(boolean value) throws SQLException {
        ps.setBoolean(paramIndex++, value);
        return this;
    }

    @Override
    public SQLStatementBuilder appendBytes(byte[] data) throws SQLException {
        ps.setBytes(paramIndex++, data);
        return this;
    }

    @Override
    public SQLStatementBuilder appendTimestamp(Timestamp ts) throws SQLException {
        ps.setTimestamp(paramIndex++, ts);
        return this;
    }

    public void addBatch() throws SQLException {
        ps.addBatch();
        // Without this reset the next row's values would bind past the placeholders of the first
        // row.
        paramIndex = 1;
    }
}

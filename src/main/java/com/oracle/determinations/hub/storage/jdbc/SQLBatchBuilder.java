/*
 * Builds one SQL statement as text, writing integers, booleans and NULL as literals and strings,
 * byte arrays and timestamps as ? placeholders whose values are kept in order and bound when the
 * statement is prepared. Callers alternate appendSQL fragments with typed values, and consecutive
 * values are joined by commas. shouldExecute reports when the text or parameter count has grown
 * large enough to run. The statement can be executed and closed here, returned prepared for the
 * caller, or run to collect generated keys.
 */
package com.oracle.determinations.hub.storage.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SQLBatchBuilder implements SQLStatementBuilder {
    /**
     * Thresholds for shouldExecute: more than 3,000,000 characters of SQL, or at least 30,000
     * bound parameters.
     */
    final static int SPILL_SQL_LENGTH = 3000000;
    final static int SPILL_PARAM_COUNT = 30000;
    private final StringBuilder builder = new StringBuilder();
    /**
     * True until a value follows the last SQL fragment, so only the second and later values get a
     * leading comma.
     */
    private boolean firstParam;
    /**
     * Holds only String, byte[] and Timestamp values, in placeholder order; bindParameters relies
     * on that.
     */
    private final ArrayList<Object> params = new ArrayList<>();

    public SQLBatchBuilder(String sql) {
        firstParam = true;
        builder.append(sql);
    }

    public boolean shouldExecute() {
        return builder.length() > SPILL_SQL_LENGTH || params.size() >= SPILL_PARAM_COUNT;
    }

    public String toString() {
        return builder.toString();
    }

    public int sqlLength() {
        return builder.length();
    }

    public int preparedParamCount() {
        return params.size();
    }

    private void nextParam() {
        if (firstParam) {
            firstParam = false;
        } else {
            // Example: appendSQL("IN ("), appendLong(1), appendLong(2) yields "IN (1,2".
            builder.append(',');
        }
    }

    public SQLBatchBuilder appendSQL(String sql) {
        builder.append(sql);
        // Resetting here means a value placed right after a fragment such as " THEN " gets no
        // comma.
        firstParam = true;
        return this;
    }

    @Override
    public SQLBatchBuilder appendLong(long value) {
        nextParam();
        builder.append(value);
        return this;
    }

    @Override
    public SQLBatchBuilder appendInt(int value) {
        nextParam();
        builder.append(value);
        return this;
    }

    @Override
    public SQLBatchBuilder appendString(String value) {
        Objects.requireNonNull(value);
        nextParam();
        params.add(value);
        builder.append('?');
        return this;
    }

    @Override
    public SQLBatchBuilder appendNull(int sqlType) {
        nextParam();
        // sqlType is ignored; a plain NULL literal fits any column.
        builder.append("NULL");
        return this;
    }

    @Override
    public SQLBatchBuilder appendBoolean(boolean value) {
        nextParam();
        builder.append(value ? '1' : '0'); // mysql specific literal
        return this;
    }

    @Override
    public SQLBatchBuilder appendBytes(byte[] data) {
        Objects.requireNonNull(data);
        nextParam();
        params.add(data);
        builder.append('?');
        return this;
    }

    @Override
    public SQLBatchBuilder appendTimestamp(Timestamp ts) {
        if (ts == null) {
            throw new IllegalArgumentException("Should null be supported here");
        }
        nextParam();
        params.add(ts);
        builder.append('?');
        return this;
    }

    private void bindParameters(PreparedStatement ps) throws SQLException {
        // JDBC parameters are 1-based, so list entry idx binds placeholder idx + 1.
        for (int idx = 0; idx < params.size(); ++idx) {
            Object v = params.get(idx);
            if (v instanceof String) {
                ps.setString(idx + 1, (String)v);
            } else if (v instanceof Timestamp) {
                ps.setTimestamp(idx + 1, ((Timestamp)v));
            } else {
                ps.setBytes(idx + 1, ((byte[])v));
            }
        }
    }

    public void batchExecute(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(builder.toString())) {
            bindParameters(ps);
            ps.execute();
        }
    }

    /**
     * The caller owns the returned statement and must close it.
     */
    public PreparedStatement prepareStatement(Connection c) throws SQLException {
        PreparedStatement ps = c.prepareStatement(builder.toString());
        bindParameters(ps);
        return ps;
    }

    public List<Long> batchInsertGeneratedLongMySQL(Connection c) throws SQLException {
        ArrayList<Long> result = new ArrayList<Long>();
        // Collects the first column of each generated-key row, in the order the driver returns
        // them.
        try (PreparedStatement ps = c.prepareStatement(builder.toString(), Statement.RETURN_GENERATED_KEYS)) {
            bindParameters(ps);
            ps.execute();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                while (rs.next()) {
                    result.add(rs.getLong(1));
                }
            }
        }
        return result;
    }
}

/*
 * Buffers row updates keyed by primary key and writes them as one multi-row UPDATE. Values are
 * appended column by column in the order of columnNames, each checked against columnTypes.
 * addBatch closes a row with its key and flushes once batchSize rows are buffered, and
 * executeBatch flushes the rest. A flush emits one CASE expression per column that picks each
 * row's value by key, limits the update with WHERE key IN the buffered keys, and runs it on the
 * supplied connection.
 */
package com.oracle.determinations.hub.storage.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

class SQLBatchUpdateStatement implements SQLStatementBuilder {
    private final Connection connection;
    private final String tableName;
    private final String primaryKey; // pk column name
    private final String[] columnNames;
    private final int[] columnTypes;
    private final int batchSize;
    /**
     * Each row holds one value per column, then its key as a Long at index columnNames.length.
     */
    private final ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
    private ArrayList<Object> currentRow;
    /**
     * Position of the next value within the current row; zero means the next append starts a new
     * row.
     */
    int paramIndex = 0;

    SQLBatchUpdateStatement(Connection connection, String tableName, String primaryKey, String[] columnNames,
                            int[] columnTypes, int batchSize) {
        if (columnNames.length != columnTypes.length) throw new IllegalArgumentException("Mismatched names and types length");
        this.connection = connection;
        this.tableName = tableName;
        this.primaryKey = primaryKey;
        this.columnTypes = columnTypes;
        this.columnNames = columnNames;
        this.batchSize = batchSize;
    }

    private void validateParam(int type) {
        if (paramIndex >= columnTypes.length) throw new IllegalArgumentException("Too many arguments to SQL update batch");
        // Types.NULL passes any column, so appendNull fits every column type.
        if (type != Types.NULL) {
            // The expected type is fixed per append method, so a BIGINT column accepts only
            // appendLong and an INTEGER column only appendInt.
            if (type != columnTypes[paramIndex]) {
                throw new IllegalArgumentException("Mismatched type to SQL update batch");
            }
        }
        if (paramIndex == 0) { // start a new row
            currentRow = new ArrayList<Object>();
            rows.add(currentRow);
        }
        ++paramIndex;
    }

    public SQLStatementBuilder appendLong(long value) throws SQLException {
        validateParam(Types.BIGINT);
        currentRow.add(value);
        return this;
    }

    public SQLStatementBuilder appendInt(int value) throws SQLException {
        validateParam(Types.INTEGER);
        currentRow.add(value);
        return this;
    }

    public SQLStatementBuilder appendString(String value) throws SQLException {
        validateParam(Types.VARCHAR);
        currentRow.add(value);
        return this;
    }

    public SQLStatementBuilder appendNull(int sqlType) throws SQLException {
        validateParam(Types.NULL);
        currentRow.add(null);
        return this;
    }

    public SQLStatementBuilder appendBoolean(boolean value) throws SQLException {
        validateParam(Types.BOOLEAN);
        currentRow.add(value);
        return this;
    }

    public SQLStatementBuilder appendBytes(byte[] data) throws SQLException {
        validateParam(Types.BINARY);
        currentRow.add(data);
        return this;
    }

    @Override
    public SQLStatementBuilder appendTimestamp(Timestamp ts) throws SQLException {
        validateParam(Types.TIMESTAMP);
        currentRow.add(ts);
        return this;
    }

    void addBatch(long rowKey) throws SQLException{
        // A row must have exactly one value per column before its key is added; with three
        // columns, paramIndex must be 3.
        if(paramIndex != columnTypes.length){
            throw new IllegalArgumentException("Not enough arguments for batch");
        }
        currentRow.add(rowKey);
        paramIndex = 0; // start building a new row
        // With batchSize 500, the 500th addBatch runs the UPDATE and empties the buffer.
        if (rows.size() >= batchSize) {
            processBatch();
        }
    }

    void executeBatch() throws SQLException {
        // Flushes rows still buffered below batchSize; does nothing when none are buffered.
        processBatch();
    }

    private static void addSQLUpdateCaseClause(SQLBatchBuilder builder, String pkfield, long id, Boolean v) {
        // Boolean values are written as literal 1 or 0 rather than bound.
        builder.appendSQL(" WHEN " + pkfield + " = " + String.valueOf(id)+ " THEN " + ((v) ? "1" : "0"));
    }

    private static void addSQLUpdateCaseClause(SQLBatchBuilder builder, String pkfield, long id, int v) {
        builder.appendSQL(" WHEN " + pkfield + " = " + String.valueOf(id)+ " THEN " + String.valueOf(v));
    }

    private static void addSQLUpdateCaseClause(SQLBatchBuilder builder, String pkfield, long id, long v) {
        builder.appendSQL(" WHEN " + pkfield + " = " + String.valueOf(id)+ " THEN " + String.valueOf(v));
    }

    private static void addSQLUpdateCaseClause(SQLBatchBuilder builder, String pkfield, long id, byte[] v) {
        builder.appendSQL( " WHEN " + pkfield + " = " + String.valueOf(id)+ " THEN ");
        if (v !=null) {
            // byte[] values are bound as parameters; the null branch writes a NULL literal.
            builder.appendBytes(v);
        } else {
            builder.appendNull(Types.BINARY);
        }
    }

    private static void addSQLUpdateCaseClause(SQLBatchBuilder builder, String pkfield, long id, String v) {
        builder.appendSQL( " WHEN " + pkfield + " = " + String.valueOf(id)+ " THEN ");
        builder.appendString(v);
    }

    private static void addSQLUpdateCaseClause(SQLBatchBuilder builder, String pkfield, long id, Timestamp ts) {
        builder.appendSQL(" WHEN " + pkfield + " = " + String.valueOf(id)+ " THEN ");
        if (ts != null) {
            builder.appendTimestamp(ts);
        } else {
            builder.appendNull(Types.TIMESTAMP);
        }
    }

    /**
     * For columns a and b, key column id and rows keyed 7 and 9, this builds UPDATE t SET a=CASE
     * WHEN id = 7 THEN ... WHEN id = 9 THEN ... END,b=CASE ... END WHERE id IN (7,9).
     */
    private void processBatch() throws SQLException {
        if (rows.size() == 0) {
            return;
        }
        SQLBatchBuilder builder  = new SQLBatchBuilder("UPDATE " + tableName + " SET ");
        for (int idx = 0; idx < columnNames.length; ++idx) {
            if (idx > 0) {
                builder.appendSQL(",");
            }
            builder.appendSQL(columnNames[idx] + "=CASE");
            // If a key is added twice in one batch, the earlier row's WHEN matches first in the
            // CASE.
            for (ArrayList<Object> row: rows) {
                // The key was boxed to Long by addBatch.
                long id = ((Long)row.get(columnNames.length)).longValue();
                // Null values from appendNull or appendString(null) become a NULL literal whatever
                // the column type.
                if (row.get(idx) == null) {
                    builder.appendSQL(" WHEN " + primaryKey + " = " + String.valueOf(id) + " THEN ");
                    builder.appendNull(columnTypes[idx]);
                    continue;
                }
                switch (columnTypes[idx]) {
                    case Types.BIGINT:
                        addSQLUpdateCaseClause(builder, primaryKey, id, ((Long)row.get(idx)).longValue());
                        break;
                    case Types.INTEGER:
                        addSQLUpdateCaseClause(builder, primaryKey, id, ((Integer)row.get(idx)).intValue());
                        break;
                    case Types.VARCHAR:
                        addSQLUpdateCaseClause(builder, primaryKey, id, (String)row.get(idx));
                        break;
                    case Types.BOOLEAN:
                        addSQLUpdateCaseClause(builder, primaryKey, id, (Boolean)row.get(idx));
                        break;
                    case Types.BINARY:
                        addSQLUpdateCaseClause(builder, primaryKey, id, (byte[])row.get(idx));
                        break;
                    case Types.TIMESTAMP:
                        addSQLUpdateCaseClause(builder, primaryKey, id, (Timestamp)row.get(idx));
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupport SQL type");
                }
            }
            builder.appendSQL(" END");
        }
        // Every key listed here has a WHEN in each CASE, so no updated row falls through to the
        // CASE's default.
        builder.appendSQL(" WHERE " + primaryKey + " IN (");
        for (ArrayList<Object> row: rows) {
            long id = ((Long)row.get(columnNames.length)).longValue();
            // appendLong joins the keys with commas because appendSQL reset the first-value flag
            // just before.
            builder.appendLong(id);
        }
        builder.appendSQL(")");
        try (PreparedStatement ps = builder.prepareStatement(connection)) {
            ps.execute();
        }
        // Reached only after a successful execute; if execute throws, the rows stay buffered.
        rows.clear();
    }
}

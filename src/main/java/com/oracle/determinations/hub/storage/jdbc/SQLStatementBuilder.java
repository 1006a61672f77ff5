/*
 * Appends one typed value to a statement under construction and returns the builder so calls
 * chain; implementations write values into SQL text, bind them to a prepared statement, or buffer
 * them as rows.
 */
package com.oracle.determinations.hub.storage.jdbc;

import java.sql.SQLException;
import java.sql.Timestamp;

public interface SQLStatementBuilder {
    SQLStatementBuilder appendLong(long value) throws SQLException;
    SQLStatementBuilder appendInt(int value) throws SQLException;
    SQLStatementBuilder appendString(String value) throws SQLException;
    SQLStatementBuilder appendNull(int sqlType) throws SQLException;
    SQLStatementBuilder appendBoolean(boolean value) throws SQLException;
    SQLStatementBuilder appendBytes(byte[] data) throws SQLException;
    SQLStatementBuilder appendTimestamp(Timestamp ts) throws SQLException;
}

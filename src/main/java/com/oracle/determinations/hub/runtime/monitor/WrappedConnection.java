/*
 * Forwards every JDBC call to one underlying connection fixed at construction, except close, which
 * is empty. Several borrowers can therefore each take a wrapper, use it and close it while the
 * underlying connection stays open. Every call lands on that shared connection, so state set
 * through one wrapper remains for the next user after the wrapper is closed. That state includes
 * auto-commit, isolation, catalog, schema, read-only mode, open transactions and warnings.
 */
package com.oracle.determinations.hub.runtime.monitor;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connection that a ProvidedConnectionFactory hands out: it passes every call on to the
 * provided connection, except close, so that DAOs closing their connection leave the provided
 * one open for the monitor.
 */
final class WrappedConnection implements Connection
{
    /**
     * Never reassigned and not checked for null here; with a null, every delegated call fails with
     * NullPointerException, but close does not.
     */
    private final Connection connection;

    /**
     * Package-private, so only code in this package can create a wrapper.
     */
    WrappedConnection(Connection connection)
    {
        this.connection = connection;
    }

    @Override
    public java.sql.Statement createStatement() throws SQLException
    {
        // Statements and calls are created on the underlying connection and returned unwrapped;
        // closing them releases them there as usual.
        return connection.createStatement();
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return connection.prepareStatement(sql);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql) throws SQLException
    {
        return connection.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        return connection.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // The auto-commit mode changes on the shared connection and is not restored by close, so
        // the next user of the underlying connection inherits it.
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException
    {
        // Commit and rollback act on the underlying connection's single transaction, so they
        // include all work done on that connection since the last commit, whichever wrapper it
        // went through.
        connection.commit();
    }

    @Override
    public void rollback() throws SQLException
    {
        connection.rollback();
    }

    /** The provided connection stays open: closing the wrapper does nothing. */
    @Override
    public void close() throws SQLException
    {
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Reports the underlying connection's state, so it stays false after this wrapper's close
        // unless that connection was closed or aborted some other way.
        return connection.isClosed();
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException
    {
        return connection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        connection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        connection.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        // The isolation level persists on the shared connection after this wrapper is closed, as
        // do read-only mode, catalog, type map and holdability.
        connection.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        return connection.getTransactionIsolation();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException
    {
        return connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        // Warnings belong to the underlying connection, so they include any raised through earlier
        // wrappers until some user clears them.
        connection.clearWarnings();
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return connection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException
    {
        connection.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        connection.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return connection.getHoldability();
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws SQLException
    {
        // Savepoints are created on the underlying connection and stay valid across wrappers until
        // its transaction commits or rolls back.
        return connection.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(String name) throws SQLException
    {
        return connection.setSavepoint(name);
    }

    @Override
    public void rollback(java.sql.Savepoint savepoint) throws SQLException
    {
        connection.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException
    {
        connection.releaseSavepoint(savepoint);
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return connection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return connection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        return connection.prepareStatement(sql, columnNames);
    }

    @Override
    public java.sql.Clob createClob() throws SQLException
    {
        return connection.createClob();
    }

    @Override
    public java.sql.Blob createBlob() throws SQLException
    {
        return connection.createBlob();
    }

    @Override
    public java.sql.NClob createNClob() throws SQLException
    {
        return connection.createNClob();
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws SQLException
    {
        return connection.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // Checks the underlying connection, whose liveness this wrapper's close never changes.
        return connection.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException
    {
        // Declares SQLClientInfoException, as Connection.setClientInfo does; client info set here
        // stays on the shared connection after this wrapper closes.
        connection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException
    {
        connection.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException
    {
        return connection.getClientInfo(name);
    }

    @Override
    public java.util.Properties getClientInfo() throws SQLException
    {
        return connection.getClientInfo();
    }

    @Override
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        // Arrays, structs and LOBs are created by the underlying connection and belong to it, not
        // to this wrapper.
        return connection.createArrayOf(typeName, elements);
    }

    @Override
    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return connection.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException
    {
        connection.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException
    {
        return connection.getSchema();
    }

    @Override
    public void abort(java.util.concurrent.Executor executor) throws SQLException
    {
        // Unlike close, abort is passed on, so it ends the underlying connection for every later
        // user too.
        connection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException
    {
        // The timeout persists on the shared connection after this wrapper is closed.
        connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        return connection.getNetworkTimeout();
    }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // This wrapper itself is not considered; only the underlying connection answers.
        return connection.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Returns whatever the underlying connection yields, never this wrapper itself, so calls
        // on the result, close included, bypass the empty close above.
        return connection.unwrap(iface);
    }
}

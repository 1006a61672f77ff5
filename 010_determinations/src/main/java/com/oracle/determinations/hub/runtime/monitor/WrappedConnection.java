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
    private final Connection connection;

    WrappedConnection(Connection connection)
    {
        this.connection = connection;
    }

    @Override
    public java.sql.Statement createStatement() throws SQLException
    {
        return connection.createStatement();
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0) throws SQLException
    {
        return connection.prepareStatement(a0);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String a0) throws SQLException
    {
        return connection.prepareCall(a0);
    }

    @Override
    public String nativeSQL(String a0) throws SQLException
    {
        return connection.nativeSQL(a0);
    }

    @Override
    public void setAutoCommit(boolean a0) throws SQLException
    {
        connection.setAutoCommit(a0);
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException
    {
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
        return connection.isClosed();
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException
    {
        return connection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean a0) throws SQLException
    {
        connection.setReadOnly(a0);
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(String a0) throws SQLException
    {
        connection.setCatalog(a0);
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int a0) throws SQLException
    {
        connection.setTransactionIsolation(a0);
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
        connection.clearWarnings();
    }

    @Override
    public java.sql.Statement createStatement(int a0, int a1) throws SQLException
    {
        return connection.createStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException
    {
        return connection.prepareStatement(a0, a1, a2);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException
    {
        return connection.prepareCall(a0, a1, a2);
    }

    @Override
    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> a0) throws SQLException
    {
        connection.setTypeMap(a0);
    }

    @Override
    public void setHoldability(int a0) throws SQLException
    {
        connection.setHoldability(a0);
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return connection.getHoldability();
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws SQLException
    {
        return connection.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(String a0) throws SQLException
    {
        return connection.setSavepoint(a0);
    }

    @Override
    public void rollback(java.sql.Savepoint a0) throws SQLException
    {
        connection.rollback(a0);
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint a0) throws SQLException
    {
        connection.releaseSavepoint(a0);
    }

    @Override
    public java.sql.Statement createStatement(int a0, int a1, int a2) throws SQLException
    {
        return connection.createStatement(a0, a1, a2);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException
    {
        return connection.prepareStatement(a0, a1, a2, a3);
    }

    @Override
    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException
    {
        return connection.prepareCall(a0, a1, a2, a3);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, int a1) throws SQLException
    {
        return connection.prepareStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException
    {
        return connection.prepareStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException
    {
        return connection.prepareStatement(a0, a1);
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
    public boolean isValid(int a0) throws SQLException
    {
        return connection.isValid(a0);
    }

    @Override
    public void setClientInfo(String a0, String a1) throws java.sql.SQLClientInfoException
    {
        connection.setClientInfo(a0, a1);
    }

    @Override
    public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException
    {
        connection.setClientInfo(a0);
    }

    @Override
    public String getClientInfo(String a0) throws SQLException
    {
        return connection.getClientInfo(a0);
    }

    @Override
    public java.util.Properties getClientInfo() throws SQLException
    {
        return connection.getClientInfo();
    }

    @Override
    public java.sql.Array createArrayOf(String a0, Object[] a1) throws SQLException
    {
        return connection.createArrayOf(a0, a1);
    }

    @Override
    public java.sql.Struct createStruct(String a0, Object[] a1) throws SQLException
    {
        return connection.createStruct(a0, a1);
    }

    @Override
    public void setSchema(String a0) throws SQLException
    {
        connection.setSchema(a0);
    }

    @Override
    public String getSchema() throws SQLException
    {
        return connection.getSchema();
    }

    @Override
    public void abort(java.util.concurrent.Executor a0) throws SQLException
    {
        connection.abort(a0);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException
    {
        connection.setNetworkTimeout(a0, a1);
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        return connection.getNetworkTimeout();
    }
    @Override
    public boolean isWrapperFor(Class<?> a0) throws SQLException
    {
        return connection.isWrapperFor(a0);
    }

    @Override
    public <T> T unwrap(Class<T> a0) throws SQLException
    {
        return connection.unwrap(a0);
    }
}

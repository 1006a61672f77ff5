/*
 * Serves one JDBC connection supplied by the caller instead of opening connections itself.
 * setConnection must come first; until then, and after clearConnection, both getConnection
 * variants and getSQLContext throw HubStorageException. getDatabaseDescriptor builds its result
 * from the held connection's metadata.
 */
package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * ConnectionFactory that serves a connection provided by the caller.
 */
public final class ProvidedConnectionFactory
  implements ConnectionFactory
{
  /**
   * This field is null until setConnection is called. Once set, it holds the WrappedConnection,
   * not the raw connection the caller passed in.
   */
  private Connection providedConnection;

  public void setConnection(Connection conn)
  {
    if (conn == null)
    {
      throw new IllegalArgumentException("Connection cannot be null");
    }
    
    // Every caller of getConnection receives this wrapper rather than the object passed to
    // setConnection.
    this.providedConnection = new WrappedConnection(conn);
  }

  @Override
  public boolean hasConnection()
  {
    return providedConnection != null;
  }

  @Override
  public Connection getConnection() throws HubStorageException
  {
    if (providedConnection == null) 
    {
      throw new HubStorageException("ProvidedConnectionFactory) has been created, but does not have a connection");
    }
    
    return providedConnection;
  }

  /**
   * The wait argument is ignored: the call returns the held connection at once, or throws if there
   * is none.
   */
  @Override
  public Connection getConnection(ConnectionFactory.WaitForConnection wait) throws HubStorageException
  {
    return getConnection();
  }

  public void clearConnection()
  {
    // This only drops the reference and does not close the connection, so closing it stays the
    // caller's job.
    providedConnection = null;
  }

  @Override
  public DatabaseDescriptor getDatabaseDescriptor() throws HubStorageException
  {
    try 
    {
      DatabaseMetaData metaData = providedConnection.getMetaData();
      String connectionUrl = metaData.getURL();
      // DriverManager looks up a registered driver that accepts this URL. If none does, it throws
      // SQLException, which the catch below rethrows as HubStorageException.
      String driverClass = DriverManager.getDriver(connectionUrl).getClass().getCanonicalName();
      
      return new DatabaseDescriptor(connectionUrl, driverClass, null, null);
    }
    catch (SQLException e)
    {
      String message = "SQL exception occurs: " + e.getMessage();
      
      throw new HubStorageException(message, e);
    }
  }

  @Override
  public SQLContext getSQLContext() throws HubStorageException
  {
    // Building the context through getConnection() means the same HubStorageException is thrown
    // when no connection is held.
    return new SQLContext(getConnection());
  }
}

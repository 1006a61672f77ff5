/*
 * Opens JDBC connections through DriverManager from a connection URL, an optional driver class and
 * optional credentials. Each connection call loads the driver class when one is set and opens a
 * new connection; nothing is pooled or reused. Credentials are set after construction through the
 * setters, or copied from a DatabaseDescriptor by getConnectionFactory. They are read on every
 * call, so later changes apply to the next connection. Driver-loading and SQL failures are wrapped
 * in HubStorageException.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JDBCConnectionFactory implements ConnectionFactory
{
  private static final Logger log = LogManager.getLogger(JDBCConnectionFactory.class);
  
  private final String driverClass;
  private final String connectionUrl;
  /**
   * Mutable, unlike the URL and driver class; when userName is null, getConnection ignores the
   * password entirely.
   */
  private String userName, password;

  public JDBCConnectionFactory(String driverClass, String connectionUrl)
  {
    this.driverClass = driverClass;
    this.connectionUrl = connectionUrl;
  }
  
  @Override
  public boolean hasConnection()
  {
    // Only reports whether a URL was given; no connection is attempted.
    return this.connectionUrl != null;
  }
  
  @Override
  public java.sql.Connection getConnection() throws HubStorageException
  {
    return getConnection(WaitForConnection.NORMAL);
  }

  @Override
  public java.sql.Connection getConnection(WaitForConnection wait) throws HubStorageException
  {
    // The wait mode is only logged; both overloads open the connection the same way.
    log.info("getConnection called with wait " + wait);
    try
    {
      if (driverClass != null)
      {
        // Loading the driver class lets older JDBC drivers register themselves with DriverManager
        // before the connect call.
        Class.forName(driverClass);
      }

      final Connection conn;
      if (userName != null)
      {
        conn = DriverManager.getConnection(connectionUrl, userName, password);
      }
      else
      {
        conn = DriverManager.getConnection(connectionUrl);
      }

      return conn;
    }
    catch (ClassNotFoundException e)
    {
      throw new HubStorageException("Connection failure. Driver class not found: " + driverClass, e);
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Connection failure. SQL error occurred: " + e.getMessage(), e);
    }
  }
  
  public java.sql.Connection getConnectionWithProperties() throws HubStorageException
  {
    log.info("getConnectionWithProperties called");
    Properties p = new Properties();
    // With no user name the properties stay empty; the password and useInformationSchema are set
    // only together with a user.
    if (userName != null)
    {
      p.setProperty("user", userName);
      if (password != null)
      {
        p.setProperty("password", password);
      }
      p.setProperty("useInformationSchema", "true");
    }
    try
    {
      if (driverClass != null)
      {
        Class.forName(driverClass);
      }

      final Connection conn = DriverManager.getConnection(connectionUrl, p);

      return conn;
    }
    catch (ClassNotFoundException e)
    {
      throw new HubStorageException("Connection failure. Driver class not found: " + driverClass, e);
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Connection failure. SQL error occurred: " + e.getMessage(), e);
    }
  }
  
  @Override
  public DatabaseDescriptor getDatabaseDescriptor()
  {
    // Built from the current field values, so it reflects any later setUserName or setPassword
    // calls.
    return new DatabaseDescriptor(connectionUrl, driverClass, userName, password);
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public static JDBCConnectionFactory getConnectionFactory(DatabaseDescriptor dbDescriptor)
  {
    JDBCConnectionFactory cf = new JDBCConnectionFactory(dbDescriptor.getDriverClass(), dbDescriptor.getConnectionUrl());

    String dbUser = dbDescriptor.getDbUser();
    if (dbUser != null)
    {
      cf.setUserName(dbUser);
      cf.setPassword(dbDescriptor.getDbPassword());
    }
    return cf;
  }

  @Override
  public SQLContext getSQLContext() throws HubStorageException
  {
    return new SQLContext(getConnection());
  }
}

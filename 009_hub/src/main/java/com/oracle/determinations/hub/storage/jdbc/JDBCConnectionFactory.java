package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection factory that allows {@link Connection} objects to be created from a
 * JDBC URL and driver class.
 */
public class JDBCConnectionFactory
implements ConnectionFactory {

    private static final Logger log = LogManager
            .getLogger(JDBCConnectionFactory.class);

    private static final String TIMESTEN_DRIVER_CLASS = "com.timesten.jdbc.TimesTenDriver";
    private static final String TIMESTEN_STATE_DATASOURCE_NOT_FOUND = "IM002";
    private static final String TIMESTEN_STATE_AUTHENTICATION_FAIL = "S1000";

    private final String driverClass;
    private final String connectionUrl;
    /**
     * Unlike the driver class and URL, the user name and password can be changed after
     * construction through the setters.
     */
    private String userName;
    private String password;

    /**
     * Creates a new instance that will be used to connect using the specified jdbc
     * driver
     *
     * @param driverClass   A {@link String} containing the fully qualified class
     *                      name of a JDBC driver, or {@code null} if no driver
     *                      class needs to be loaded.
     * @param connectionUrl A {@link String} containing a valid JDBC connection URL
     *                      for constructing connections.
     */
    public JDBCConnectionFactory(
            final String driverClass,
            final String connectionUrl) {

        this.driverClass = driverClass;
        this.connectionUrl = connectionUrl;
    }

    @Override
    public boolean hasConnection() {
        // A factory built with a null URL reports that it has no connection.
        return connectionUrl != null;
    }

	@Override
	public Connection getConnection() throws HubStorageException {
		return getConnection(WaitForConnection.NORMAL);
	}

    @Override
    public Connection getConnection(
            WaitForConnection wait)
    throws HubStorageException {
        // The wait argument is only logged, so both getConnection overloads open the connection
        // the same way.
        log.info("getConnection called with wait " + wait);

        try {
            if (driverClass != null) {
                // fully qualified name of driver class supplied so
                // load it, remembering that it will often not
                // actually be used in any way

                Class.forName(driverClass);

            }

            Connection conn;
            // The password is used only when a user name is set; otherwise the URL alone is
            // passed.
            if (userName != null) {
                conn = DriverManager.getConnection(connectionUrl, userName, password);
            }
            else {
                conn = DriverManager.getConnection(connectionUrl);
            }
            return conn;
        }
        catch (ClassNotFoundException e) {
            throw new HubStorageException(
                    "Connection failure. Driver class not found: " + driverClass,
                    e);
        }
        catch (SQLException e) {
            // The two TimesTen SQL states get specific messages, raised without the SQLException
            // as cause. All other failures keep the cause and its message.
            if (isTimesTenConnection()
                && TIMESTEN_STATE_DATASOURCE_NOT_FOUND.equals(e.getSQLState())) {
                throw new HubStorageException(
                        "Connection failure. The data source name '"
                                + connectionUrl + "' was not found.");
            }
            else if (isTimesTenConnection()
                && TIMESTEN_STATE_AUTHENTICATION_FAIL.equals(e.getSQLState())) {
                throw new HubStorageException(
                        "Connection failure. User authentication failed.");
            }
            throw new HubStorageException(
                    "Connection failure. SQL error occurred: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Returns A {@link Connection} using {@link DriverManager} using a set of
     * {@link Properties} consisting of the connection user name and password.
     *
     * @throws HubStorageException if the driver class cannot be loaded or the
     *                             connection fails.
     */
    public Connection getConnectionWithProperties()
    throws HubStorageException {
        log.info("getConnectionWithProperties called");

        Properties p = new Properties();
        // With no user name, an empty Properties object is passed, so the information-schema
        // option is not set either.
        if (userName != null) {
            p.setProperty("user", userName);
            if (password != null) {
                p.setProperty("password", password);
            }

            // MySQL driver option: use INFORMATION_SCHEMA for metadata queries
            p.setProperty("useInformationSchema", "true");
        }

        try {
            if (driverClass != null) {
                // fully qualified name of driver class supplied so
                // load it, remembering that it will often not
                // actually be used in any way

                Class.forName(driverClass);
            }

            Connection conn = DriverManager
                    .getConnection(connectionUrl, p);
            return conn;
        }
        catch (ClassNotFoundException e) {
            throw new HubStorageException(
                    "Connection failure. Driver class not found: " + driverClass,
                    e);
        }
        catch (SQLException e) {
            throw new HubStorageException(
                    "Connection failure. SQL error occurred: " + e.getMessage(),
                    e);
        }
    }

    @Override
    public DatabaseDescriptor getDatabaseDescriptor() {
        // The descriptor carries the password along with the URL, driver class and user name.
        return new DatabaseDescriptor(connectionUrl, driverClass, userName,
                password);
    }

    public void setUserName(
            final String userName) {
        this.userName = userName;
    }

    public void setPassword(
            final String passWord) {
        this.password = passWord;
    }

    private boolean isTimesTenConnection() {
        // Only the exact TimesTen driver class name counts. A null driver class never matches.
        return driverClass != null
                && TIMESTEN_DRIVER_CLASS.equals(driverClass);
    }

    /**
     * Returns a connection factory initialised from a {@link DatabaseDescriptor}
     * that defines the driver class, connection URL and, optionally, the
     * connection user name and password.
     */
    public static JDBCConnectionFactory getConnectionFactory(
            final DatabaseDescriptor dbDescriptor) {
        // The password is copied only when the descriptor has a user name.
        JDBCConnectionFactory cf = new JDBCConnectionFactory(
                dbDescriptor.getDriverClass(), dbDescriptor.getConnectionUrl());

        String dbUser = dbDescriptor.getDbUser();
        if (dbUser != null) {
            cf.setUserName(dbUser);
            cf.setPassword(dbDescriptor.getDbPassword());
        }

        return cf;
    }
}

package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This class provides a factory method for retrieving connections.
 *
 * Connections are taken from a DataSource looked up by JNDI name, one factory instance per name.
 */
public class JNDIConnectionFactory implements ConnectionFactory {
    private static final Logger log = LogManager.getLogger(JNDIConnectionFactory.class);

    /**
     * Keyed by JNDI name. HashMap accepts a null key, so getInstance(null) also yields a cached
     * factory, whose hasConnection() is false.
     */
    private final static Map<String, JNDIConnectionFactory> instanceMap = new HashMap<>();

    public static final String JNDI_HUB_DATASOURCE = "java:comp/env/hubDS";

    /**
     * With a one-second sleep after each failed attempt, NORMAL allows about 30 attempts and SHORT
     * about 2.
     */
    private static final int NORMAL_RETRY_CONNECTION_MILLIS = 30000; // 30 seconds
    private static final int SHORT_RETRY_CONNECTION_MILLIS = 2000; // 2 seconds

    // When set, used instead of the JNDI lookup
    public static DataSource overrideDataSource = null;

    // Datasource to get database connections from
    private DataSource dataSource;
    private final String jndiName;

    /**
     * Constructor for the factory object
     * @param jndiName JNDI name for the datasource to get from
     *                 Passing null results in all connections being reported as invalid
     */
    private JNDIConnectionFactory(String jndiName) {
        this.jndiName = jndiName;
    }

    /** Gets a handle to the connection to the datastore
     *
     * @return Connection to the datastore
     * @throws HubStorageException If any issues occur obtaining or enhancing the connection
     */
    @Override
    public Connection getConnection() throws HubStorageException {
        return getConnection(WaitForConnection.NORMAL);
    }

    /**
     * Tells the caller if this connectionsFactory is valid or not
     * A valid connectionsFactory is one that is capable of providing a connection
     *
     * The JNDIConnectionsFactory is considered valid if it has a JNDI name
     *
     * @return true if the connectionFactory has a valid JNDI name
     */
    @Override
    public boolean hasConnection() {
        // Only checks that a name was given. No lookup is tried, so true does not promise
        // getConnection will succeed.
        return jndiName != null;
    }

    /***
     * Grabs a reference to the DataSource for use later.
     */
    private void initDataSource() throws NamingException {
        // overrideDataSource is read only when dataSource is still null. It must be set before the
        // first connection, and later changes are ignored until shutdown() clears dataSource.
        if (dataSource == null) {
            synchronized (this) {
                if (overrideDataSource != null) {
                    dataSource = overrideDataSource;
                } else {
                    Context ctx = new InitialContext();
                    try {
                        dataSource = (DataSource) ctx.lookup(jndiName);
                    } finally {
                        // Closed in finally so the naming context is released even if the lookup
                        // throws. The DataSource already fetched stays usable.
                        ctx.close();
                    }
                }
            }
        }
    }

    /**
     * Retries getting a connection from the datasource, sleeping between attempts,
     * until the wait time for the given wait type has passed.
     *
     * @param waitType, wait before throwing error
     * @return Connection
     * @throws HubStorageException If a storage exception occurs
     */
    @Override
    public Connection getConnection(WaitForConnection waitType) throws HubStorageException {
        int maxWait = NORMAL_RETRY_CONNECTION_MILLIS;
        Exception lastExc = null;
        int tries = 0;

        log.info("getConnection called with waitType " + waitType);
        // A null wait type is treated as NORMAL. The log line above runs first, so it prints
        // "null".
        if (waitType == null) {
            waitType = WaitForConnection.NORMAL;
        }

        // No default branch: NORMAL keeps the 30000 ms set above. NO_WAIT is the last case, so it
        // needs no break.
        switch (waitType) {
            case SHORT:
                maxWait = SHORT_RETRY_CONNECTION_MILLIS;
                break;
            case NO_WAIT:
                maxWait = 0;
        }

        long endWaitMillis = System.currentTimeMillis() + maxWait;

        // The body always runs at least once, so NO_WAIT (maxWait 0) still makes one attempt.
        boolean keepTrying = true;
        while (keepTrying) {
            tries++;
            lastExc = null;
            try {
                if (dataSource == null) {
                    initDataSource();
                }
                log.trace("Got connection from " + jndiName);
                return dataSource.getConnection();
            } catch (Exception e) {
                lastExc = e;
                // NO_WAIT fails on the first error without sleeping or retrying.
                if (waitType == WaitForConnection.NO_WAIT) {
                    throw new HubStorageException("Error getting connection", e);
                }
                if (tries % 10 == 1) {  // traces: 1, 11, 21, 31, ...
                    log.warn("Error getting datasource after " + tries + " attempts message: " + e.getMessage() + " will retry");
                }
                try {
                    log.trace("Sleeping ....");
                    // The deadline is checked only after this sleep. A new attempt starts whenever
                    // time remains, so the total can pass maxWait by up to a second plus one
                    // attempt.
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                    // An interrupt ends the retries at once as a HubStorageException.
                    throw new HubStorageException("Error waiting for the datasource to appear", e2);
                }
            }
            keepTrying = System.currentTimeMillis() < endWaitMillis;
        }

        log.error("failed to get connection after " + tries + " attempts over " + maxWait + " ms");
        if (lastExc != null) {
            throw new HubStorageException("Error getting datasource connection: " + lastExc.getMessage(), lastExc);
        } else {
            throw new HubStorageException("Connection failed but no lastError, ran out of time after " + tries + " attempts over " + maxWait + " ms");
        }
    }

    /**
     * Get the database descriptor for the datasource of this factory.
     * @return DatabaseDescriptor containing:
     * - jdbc URL
     * - JDBC Driver
     * User name and password are left null.
     */
    @Override
    public DatabaseDescriptor getDatabaseDescriptor() throws HubStorageException {
        log.debug("Retrieving database descriptor");
        // Uses the NORMAL window, so this can block for about 30 seconds if the datasource is
        // unavailable.
        Connection con = getConnection();

        try {
            DatabaseMetaData metaData = con.getMetaData();

            String jdbcUrl = metaData.getURL();
            // DriverManager must hold a registered driver that accepts this URL, or this throws
            // SQLException, which is reported below.
            Driver driver = DriverManager.getDriver(jdbcUrl);
            String driverName = driver.getClass().getCanonicalName();

            return new DatabaseDescriptor(jdbcUrl, driverName, null, null);
        } catch (SQLException e) {
            String message = "SQL exception occurs: " + e.getMessage();
            log.error(message);
            throw new HubStorageException(message, e);
        } finally {
            // Closed in finally so the connection is released whether or not the metadata calls
            // fail.
            closeConnection(con);
        }
    }

    /**
     * Closes a passed connection as long as it's valid
     * @param con Connection to close
     */
    public void closeConnection(Connection con) {
        try {
            // An already closed connection is skipped. A close failure is only logged, so a
            // caller's finally block does not replace its own exception.
            if (con != null && !con.isClosed()) {
                con.close();
            }
        } catch (SQLException e) {
            log.warn("Ignoring SQL exception when closing connection: " + e.getMessage());
        }
    }

    /**
     * Static method for getting an instance of the class based on the JNDI name.
     * It exists to protect the user from accidentally getting multiple instances of the factory using the same JNDI name.
     * @param jndiName JNDI name to get the datasource from
     * @return The instance to the connection Factory
     */
    public static JNDIConnectionFactory getInstance(String jndiName) {
        // The same name returns the same instance until shutdown() clears the map. After that, a
        // new instance is created.
        JNDIConnectionFactory instance = instanceMap.get(jndiName);
        if(instance == null) {
            instance = new JNDIConnectionFactory(jndiName);
            instanceMap.put(jndiName, instance);
        }
        return instance;
    }

    /**
     * Static method that clears the instanceMap and sets the dataSource to null in any created instances
     */
    public static void shutdown() {
        log.warn("HubRuntimeMonitor shutdown() called");

        Iterator<JNDIConnectionFactory> instances = instanceMap.values().iterator();
        JNDIConnectionFactory factory;
        while(instances.hasNext()) {
            // Set the datasource to null and then null the instance
            factory = instances.next();
            // Callers still holding this instance will do a fresh lookup (or reuse
            // overrideDataSource) on their next getConnection.
            factory.dataSource = null;
            factory = null;
        }
        instanceMap.clear();
    }

    @Override
    public SQLContext getSQLContext() throws HubStorageException {
        // The connection is taken with the NORMAL retry window.
        return new SQLContext(getConnection());
    }

}

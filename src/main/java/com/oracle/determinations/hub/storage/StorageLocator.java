/*
 * Static factory for storage back ends: it picks and initializes the JDBC dialect strategy for a
 * connection factory, and creates memcached and ClamAV virus-scanner objects. The strategy is
 * chosen in a fixed precedence: a ServiceLoader provider first, then a class named by a system
 * property, then the product name reported by a live connection, and finally a MySQL fallback.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.antivirus.clamav.ClamAVScanner;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.HSQLJDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.MySQLJDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.OracleJDBCStrategy;
import com.oracle.determinations.hub.storage.memcached.MemcachedDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ServiceLoader;

public final class StorageLocator {
    /**
     * System property key for a fully qualified JDBCStrategy class name; the key is the
     * interface's own name.
     */
    public static final String JDBC_STRATEGY = "com.oracle.determinations.hub.storage.jdbc.JDBCStrategy";

    /**
     * returns appropriate JDBCStrategy based on a service, a system property or DatabaseMetaData
     */
    private static JDBCStrategy chooseStrategy(ConnectionFactory cf) {
        // Only the first provider found is used, and any others are ignored.
        Iterator<JDBCStrategy> services = ServiceLoader.load(JDBCStrategy.class).iterator();
        if (services.hasNext())
            return services.next();
        // no service found, check for system property class
        String strategyClass = System.getProperty(JDBC_STRATEGY);
        if (strategyClass != null) {
            try {
                Class<?> cls = Class.forName(strategyClass);
                // A class that loads but is not a JDBCStrategy is skipped without error, so
                // detection falls through to the metadata check.
                if (JDBCStrategy.class.isAssignableFrom(cls))
                    return (JDBCStrategy)cls.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                // A missing class or a failed no-argument construction is fatal rather than
                // falling through.
                throw new IllegalStateException("Unable to initialize storage locator " + strategyClass, e);
            }
        }
        // no system property either, create connection and check db software type
        try (Connection c = cf.getConnection()) {
            // The product name must match exactly; any other name, or a connection or metadata
            // failure, leads to the MySQL fallback.
            switch (c.getMetaData().getDatabaseProductName()) {
                case "Oracle":
                    return new OracleJDBCStrategy();
                case "MySQL":
                    return new MySQLJDBCStrategy();
                case "HSQL Database Engine":
                    return new HSQLJDBCStrategy();
            }
        } catch (HubStorageException | SQLException e) {
        }
        // no idea, just pick the most common
        return new MySQLJDBCStrategy();
    }

    private StorageLocator() {
        // NOOP
    }

    /**
     * The chosen strategy is initialized with the same connection factory before it is returned.
     */
    public static JDBCStrategy createJDBCStrategy(ConnectionFactory cf) {
        JDBCStrategy jdbcStrategy = chooseStrategy(cf);
        jdbcStrategy.initialize(cf);
        return jdbcStrategy;
    }

    public static MemcachedDAO createMemcachedDAO() {
        return new MemcachedDAOImpl();
    }

    public static MemcachedDAO createMemcachedDAO(MemcachedProperties props) {
        return new MemcachedDAOImpl(props);
    }

    public static ClamdDAO createClamdDAO() {
        // The default ClamAV scanner is returned as a ClamdDAO, so VirusScanner must be a ClamdDAO
        // subtype.
        return createVirusScanner();
    }

    public static VirusScanner createVirusScanner() {
        return new ClamAVScanner();
    }

    /**
     * Uses the given clamd socket instead of the scanner's default.
     */
    public static VirusScanner createVirusScanner(String clamdSocket) {
        return new ClamAVScanner(clamdSocket);
    }

}

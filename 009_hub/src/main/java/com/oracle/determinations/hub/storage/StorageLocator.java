package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.storage.clamd.ClamdDAOImpl;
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

/**
 * A utility factory class to provide the default implementations of each required data access object.
 * This class will expose the constructors of the underlying data access objects without the caller
 * being aware of the concrete implementation.
 * 
 * For example, instead of invoking {@link MemcachedDAOImpl} directly, the caller should call
 * {@link #createMemcachedDAO} to obtain a return of type {@link MemcachedDAO}.
 */
public final class StorageLocator {

    /** Name of the system property or service loader service for a user DAO strategy */
    public static final String JDBC_STRATEGY = "com.oracle.determinations.hub.storage.jdbc.JDBCStrategy";

    /**
     * Chooses an appropriate JDBC strategy for the datasource represented by the supplied
     * {@link ConnectionFactory}. 
     * 
     * If a {@link JDBCStrategy} has been provided as a {@link java.util.ServiceLoader service},
     * then that service is returned.
     * 
     * Else if a System.property has been set for {@value #JDBC_STRATEGY}, then an instance of
     * the class named by that property is returned.
     * 
     * Else, if the connection is successful, metadata will be probed to determine the database's
     * vendor - one of: Oracle, MySQL or HSQL Database Engine.
     * 
     * Otherwise, return the MySQL JDBC strategy.
     * 
     * @param cf A connection factory for the datasource for which a JDBCStrategy is to be chosen.
     * 
     * @return An appropriate JDBCstrategy for the datasource represented by the supplied
     * {@link ConnectionFactory}.
     */
    private static JDBCStrategy chooseStrategy(ConnectionFactory cf) {

        // Precedence is ServiceLoader, then the system property, then probing. Only the first
        // service found is used, and any others are ignored.
        Iterator<JDBCStrategy> services = ServiceLoader.load(JDBCStrategy.class).iterator();
        if (services.hasNext()) {
            return services.next();
        }

        String strategyClass = System.getProperty(JDBC_STRATEGY);
        if (strategyClass != null) {
            try {
                Class<?> cls = Class.forName(strategyClass);
                // A named class that does not implement JDBCStrategy is skipped without error, and
                // probing continues.
                if (JDBCStrategy.class.isAssignableFrom(cls)) {
                    // Needs an accessible no-argument constructor. Otherwise the failure is
                    // rethrown as IllegalStateException.
                    return (JDBCStrategy)cls.newInstance();
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                throw new IllegalStateException("Unable to initialize storage locator " + strategyClass, ex);
            }
        }

        // Probe

        try (final Connection connection = cf.getConnection()) {
            // The product name must match one of the cases exactly. Any other name, or a failed
            // connection or metadata call, falls through to the MySQL default.
            String dbProduct = connection.getMetaData().getDatabaseProductName();
            switch (dbProduct) {
                case "Oracle":
                    return new OracleJDBCStrategy();
                case "MySQL":
                    return new MySQLJDBCStrategy();
                case "HSQL Database Engine":
                    return new HSQLJDBCStrategy();
                default:
            }
        } catch (HubStorageException | SQLException ex) {
            // Do nothing
        }
        
        // If the database couldn't be probed or wasn't recognised, default to a MySQLJDBCStrategy
        return new MySQLJDBCStrategy();
    }
    
    private StorageLocator() {
        // not instantiable
    }
    
    /**
     * Chooses a JDBC strategy for the supplied connection factory and initializes it with that factory.
     * @param cf The connection factory through which data access objects should obtain pooled connections.
     * @return The initialized JDBC strategy.
     */
    public static JDBCStrategy createJDBCStrategy(ConnectionFactory cf) {
        // The probing connection is already closed here; initialize receives the factory, not a
        // connection.
        JDBCStrategy jdbcStrategy = chooseStrategy(cf);
        jdbcStrategy.initialize(cf);
        return jdbcStrategy;
    }
    
    /**
     * Creates an instance of the Memcached data access object which manages (get, put, increment, decrement, delete)
     * Memcached-based data.
     * @return An instance of the Memcached data access object which manages (get, put, increment, decrement, delete) Memcached-based data.
     */
    public static MemcachedDAO createMemcachedDAO() {
        return new MemcachedDAOImpl();
    }
    
    /**
     * Creates an instance of the Memcached data access object with supplied memcached properties,
     * which manages (get, put, increment, decrement, delete) Memcached-based data.
     * @param mp The memcached properties to use.
     * @return An instance of the Memcached data access object which manages (get, put, increment, decrement, delete) Memcached-based data.
     */
    public static MemcachedDAO createMemcachedDAO(MemcachedProperties mp) {
        return new MemcachedDAOImpl( mp );
    }
    
    /**
     * This overload passes no server, so the choice of server is left to ClamdDAOImpl.
     */
    public static ClamdDAO createClamdDAO() {
        return new ClamdDAOImpl();
    }
    
    public static ClamdDAO createClamdDAO (String clamdServer) {
        return new ClamdDAOImpl( clamdServer );
    }
}

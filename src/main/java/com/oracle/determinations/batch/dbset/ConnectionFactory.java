/*
 * Opens a JDBC connection through a driver proxy built from a driver name and a driver resource,
 * and wraps any connection failure in a DataSourceException.
 */
package com.oracle.determinations.batch.dbset;

import com.oracle.determinations.batch.dbset.jdbc.DriverProxy;
import com.oracle.determinations.batch.exceptions.DataSourceException;
import com.oracle.determinations.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ConnectionFactory {

	private static final Logger LOGGER = LogManager.getLogger(ConnectionFactory.class);

	/**
	 * The class is abstract and getConnection is static, so no instance is ever needed.
	 */
	protected ConnectionFactory() {
	}

	public static final Connection getConnection(String dbConnection, String dbDriver, String dbResource, String dbProvider, String userId, String password) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Preparing database connection");
			LOGGER.debug("\tdbConnection: " + dbConnection);
			LOGGER.debug("\tdbDriver: " + dbDriver);
			LOGGER.debug("\tdbResource: " + dbResource);
			LOGGER.debug("\tdbProvider: " + dbProvider);
			LOGGER.debug("\tuserId: " + userId);
			// Logs only whether a password was given, never its value.
			LOGGER.debug("\tpassword: " + !StringUtil.isBlank(password));
		}

		Connection result = null;

		try {
			// Each call registers a new DriverProxy, built from the driver name and resource, with
			// DriverManager before connecting, and deregisters it once the attempt is over.
			DriverProxy driverProxy = new DriverProxy(dbDriver, dbResource);
			DriverManager.registerDriver(driverProxy);
			try {
				result = DriverManager.getConnection(dbConnection, userId, password);
			} finally {
				// Deregistering in finally keeps the proxy from staying registered with
				// DriverManager after a failed attempt.
				DriverManager.deregisterDriver(driverProxy);
			}
		} catch (IOException ioe) {
			// Both IOException and SQLException become DataSourceException, which is thrown
			// without a throws clause and so is unchecked. Its message names the connection
			// string.
			throw new DataSourceException("Cannot connect to database '" + dbConnection + "': " + ioe.getMessage(), ioe);
		} catch (SQLException sqle) {
			throw new DataSourceException("Cannot connect to database '" + dbConnection + "': " + sqle.getMessage(), sqle);
		}

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Database connection established");
		}

		return result;
	}	
}

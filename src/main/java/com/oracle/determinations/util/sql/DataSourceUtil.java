package com.oracle.determinations.util.sql;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Quiet JDBC clean-up helpers for finally blocks: failures are logged, never thrown, so they
 * cannot hide the exception that is already on its way out.
 */
public final class DataSourceUtil
{
	private static final Logger log = LogManager.getLogger(DataSourceUtil.class);

	private DataSourceUtil() {}

	/**
	 * Closes each non-null resource in the order given (result sets before their statements,
	 * statements before their connection). A failure to close one does not stop the others.
	 */
	public static void close(AutoCloseable... resources)
	{
		if (resources == null)
			return;
		for (AutoCloseable resource : resources)
		{
			if (resource == null)
				continue;
			try
			{
				resource.close();
			}
			catch (Exception ex)
			{
				log.warn("Unable to close " + resource.getClass().getName() + ": " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Rolls back the connection's transaction, if any. A null connection is ignored.
	 */
	public static void rollback(Connection connection)
	{
		if (connection == null)
			return;
		try
		{
			connection.rollback();
		}
		catch (SQLException ex)
		{
			log.warn("Unable to roll back: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Sets the connection's auto-commit mode. A null connection is ignored.
	 */
	public static void setAutoCommit(Connection connection, boolean autoCommit)
	{
		if (connection == null)
			return;
		try
		{
			connection.setAutoCommit(autoCommit);
		}
		catch (SQLException ex)
		{
			log.warn("Unable to set auto-commit: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Escapes a value for use inside a single-quoted string literal of a query: each single quote
	 * is doubled, so "O'Brien" gives "O''Brien". Null gives null.
	 */
	public static String sqlEscape(String value)
	{
		if (value == null)
			return null;
		return value.replace("'", "''");
	}
}

/*
 * Holds the settings for opening a JDBC connection: the URL, driver class name, user and password,
 * all fixed when the object is built.
 */
package com.oracle.determinations.hub.model;

import java.util.Objects;

public final class DatabaseDescriptor
{
	/** The default DB driver class name. */
	public static final String DEFAULT_DRIVER_CLASS = "com.timesten.jdbc.TimesTenDriver";

	private final String connectionUrl;
	private final String driverClass;
	private final String dbUser;
	private final String dbPassword;

	public DatabaseDescriptor( String connectionUrl, String driverClass, String dbUser, String dbPassword )
		{
		super();
		// Only the URL is required: null throws NullPointerException here, while the driver class,
		// user and password may be null.
		this.connectionUrl = Objects.requireNonNull( connectionUrl );
		this.driverClass = driverClass;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		}

	public String getConnectionUrl()
		{
		return connectionUrl;
		}

	public String getDriverClass()
		{
		return driverClass;
		}

	public String getDbUser()
		{
		return dbUser;
		}

	public String getDbPassword()
		{
		return dbPassword;
		}

}

/*
 * Declares how storage code obtains database access: plain JDBC connections, connections under a
 * chosen wait policy, an SQLContext, which the DAO uses in try-with-resources for queries, and a
 * DatabaseDescriptor.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;

public interface ConnectionFactory
{
	/** Specifies the wait behavior for acquiring a connection. */
	enum WaitForConnection
	{
		NORMAL,
		SHORT,
		NO_WAIT
	}

	boolean hasConnection();

	Connection getConnection() throws HubStorageException;

	Connection getConnection(WaitForConnection waitForConnection) throws HubStorageException;

	DatabaseDescriptor getDatabaseDescriptor() throws HubStorageException;

	SQLContext getSQLContext() throws HubStorageException;
}

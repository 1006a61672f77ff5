/*
 * Counts the rows of one data table with a SELECT COUNT(*) query on a connection that it uses but
 * never closes.
 */
package com.oracle.determinations.batch.dbset;

import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.exceptions.DataException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbDataTableCounter {

	private static final Logger LOGGER = LogManager.getLogger(DbDataTableCounter.class);

	private final Connection connection;
	private final DataTable dataTable;

	public DbDataTableCounter(Connection connection, DataTable dataTable) {
		this.connection = connection;
		this.dataTable = dataTable;
	}

	/**
	 * COUNT(*) yields exactly one row, so a single next() call positions on it. The statement and
	 * result set close on return, and SQL errors become DataException.
	 */
	public int getRowCount() {

		try {
			LOGGER.debug("Getting total number of rows from " + this.dataTable.getSource());

			StringBuffer query = new StringBuffer();
			query.append("SELECT COUNT(*) AS NUM_ROWS FROM ");
			// The table source is appended to the query text as it stands.
			query.append(this.dataTable.getSource());

			try (Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					ResultSet result = statement.executeQuery(query.toString())) {
				result.next();

				return result.getInt("NUM_ROWS");
			}

		} catch (SQLException ex) {

			throw new DataException("SQL error occurred getting total number of rows", ex);
		}
	}
}

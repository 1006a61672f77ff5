/*
 * Reads a data table row by row through one forward-only, read-only cursor over the table's full
 * SELECT. The constructor opens the cursor and skips offset rows. After the first read, each
 * readNext call skips stride rows, and at most limit rows are returned in total. The reader owns
 * the connection, and close closes it.
 */
package com.oracle.determinations.batch.dbset;

import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableReader;
import com.oracle.determinations.batch.dbset.sql.SelectBuilder;
import com.oracle.determinations.batch.exceptions.DataException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbDataTableReader implements DataTableReader {

	private static final Logger LOGGER = LogManager.getLogger(DbDataTableReader.class);

	private DataTable dataTable;
	private ResultSet resultSet;
	private Connection dbConnection;

	/**
	 * stride is the number of rows skipped between reads; limit is the maximum number of rows
	 * returned, where 0 returns none and a negative value sets no cap; readCount counts the rows
	 * returned so far.
	 */
	private int stride = 0;
	private int limit = 0;
	private int readCount = 0;
	private Integer numRows;

	public DbDataTableReader(final Connection dbConnection, final DataTable dataTable, final int stride, final int offset, final int limit) throws DataException {

		try {
			this.dataTable = dataTable;
			this.dbConnection = dbConnection;
			this.stride = stride;
			this.limit = limit;

			resultSet = initialiseResultSet();
			skipAhead(offset);

		} catch (SQLException ex) {

			throw new DataException("SQL error occurred when preparing cursor for table '" + dataTable.getSource() + ": " + ex.getMessage(), ex);
		}
	}

	@Override
	public void close() throws DataException {

		try {

			// An already closed connection is left alone, so close can be called more than once.
			if (dbConnection != null && !dbConnection.isClosed()) {
				this.dbConnection.close();
			}

		} catch (SQLException ex) {

			throw new DataException("SQL error occurred when closing data table reader", ex);
		}
	}

	/**
	 * Stops early at the end of the data, so the next read returns null.
	 */
	private void skipAhead(int rowsToSkip) throws SQLException {

		LOGGER.debug("Skipping ahead: rowsToSkip=" + rowsToSkip);

		for (int i = 0; i < rowsToSkip; i++) {
			if (!resultSet.next())
				break;
		}
	}

	@Override
	public DataRow readNext() throws DataException {

		try {
			// Check we're allowed to read any rows
			if (limit == 0) {
				LOGGER.debug("No rows to read.");
				return null;
			}

			// Check we haven't surpassed the limit
			if (limit > 0 && readCount >= limit) {
				LOGGER.debug("No more rows to read. Limit has been reached: limit=" + limit);
				return null;
			}

			// For example, offset 2 with stride 3 returns the rows at zero-based positions 2, 6,
			// 10 and so on, since each later read skips three rows and then advances one.
			if (readCount > 0) {
				skipAhead(stride);
			}

			if (!resultSet.next()) {
				LOGGER.debug("No more rows to read. End of data has been reached: readCount=" + readCount);
				return null;
			}

			DataRow dataRow = new DataRow(this.dataTable, this.resultSet);
			readCount++;

			LOGGER.debug("Next row read: rowKey=" + dataRow.buildRowKey());

			return dataRow;

		} catch (SQLException ex) {

			throw new DataException("SQL error occurred reading from data table", ex);
		}
	}

	private final ResultSet initialiseResultSet() throws SQLException {

		String query = SelectBuilder.getSelectBuilder(dataTable).getSQL();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Initialising result set: query=" + query);
		}

		Statement statement = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet result = statement.executeQuery(query);

		return result;
	}

	public Integer getTotalNumberOfRows() {

		try {
			// The count is queried once and cached in numRows; later calls return it without a
			// query.
			if (numRows == null) {

				LOGGER.debug("Getting total number of rows from " + dataTable.getSource());

				String query = SelectBuilder.getSelectBuilder(dataTable.getSource(),
										Arrays.asList("COUNT(*) AS NUM_ROWS")).getSQL();

				// Runs on the same connection while the reading cursor is still open.
				try (Statement statement = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
						ResultSet result = statement.executeQuery(query)) {
					result.next();

					numRows = new Integer(result.getInt("NUM_ROWS"));
				}
			}

			return numRows;

		} catch (SQLException ex) {

			throw new DataException("SQL error occurred getting total number of rows", ex);
		}
	}

}

/*
 * Stores and reads per-deployment usage records for product functions in the FUNCTION_STATS_LOG
 * table. Each row is keyed by deployment, product, function and version and carries a last-used
 * time. Every public method opens its own connection through the connection factory, wraps it in
 * an SQLContext and closes that context in a finally block, so calls share nothing but the factory
 * and the database type. Single-row reads are mapped by buildFunctionStatisticsLog, while
 * getDeprecatedFunctionUse builds a grouped query at run time and maps each row with
 * buildAggregate.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.APIDeprecationInfo;
import com.oracle.determinations.hub.model.FunctionStatisticsAggregate;
import com.oracle.determinations.hub.model.FunctionStatisticsLog;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.storage.FunctionStatisticsDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JDBC implementation of {@link FunctionStatisticsDAO}. Each method acquires its
 * own connection and uses {@link SQLContext} helper methods to execute its
 * operations.
 */
public class FunctionStatisticsDAOImpl
implements FunctionStatisticsDAO {

	private static final Logger LOGGER = LogManager.getLogger(FunctionStatisticsDAOImpl.class);

	private static final String SQL_SELECT_FUNCTION_STATS =
			"SELECT function_stats_log_id, deployment_id, product_code, product_function_code, product_function_version, "
					+ "last_used_timestamp "
					+ "FROM FUNCTION_STATS_LOG";

	/**
	 * The column order of this select and the next is what the positional reads in
	 * buildFunctionStatisticsLog expect, so the two must change together.
	 */
	private static final String SQL_SELECT_FUNCTION_STATS_BY_ID =
			"SELECT function_stats_log_id, deployment_id, product_code, product_function_code, product_function_version, "
					+ "last_used_timestamp "
					+ "FROM FUNCTION_STATS_LOG "
					+ "WHERE function_stats_log_id = ?";

	private static final String SQL_SELECT_FUNCTION_STATS_BY_DEPLOY_PRODUCT_AND_FUNCTION =
			"SELECT function_stats_log_id, deployment_id, product_code, product_function_code, product_function_version, "
					+ "last_used_timestamp "
					+ "FROM FUNCTION_STATS_LOG "
					+ "WHERE deployment_id=? AND "
					+ "product_code=? AND "
					+ "product_function_code=? AND "
					+ "product_function_version=?";

	/**
	 * The key column is left out so the database supplies it; the five placeholders are bound in
	 * the order deployment, product, function, version, time.
	 */
	private static final String SQL_INSERT_FUNCTION_STATS_MYSQL =
			"INSERT INTO FUNCTION_STATS_LOG (deployment_id, product_code, product_function_code, "
						+ "product_function_version, last_used_timestamp) "
					+ "VALUES (?, ?, ?, ?, ?)";

	/**
	 * The key comes from FUNCTION_STATS_LOG_SEQ, and the five placeholders keep the same order as
	 * the other insert, so both statements take one parameter array.
	 */
	private static final String SQL_INSERT_FUNCTION_STATS_ORACLE =
			"INSERT INTO FUNCTION_STATS_LOG (function_stats_log_id, deployment_id, product_code, product_function_code, "
						+ "product_function_version, last_used_timestamp) "
					+ "VALUES (FUNCTION_STATS_LOG_SEQ.NEXTVAL, ?, ?, ?, ?, ?)";

	private static final String SQL_UPDATE_FUNCTION_STATS =
			"UPDATE FUNCTION_STATS_LOG "
					+ "SET last_used_timestamp=? "
					+ "WHERE function_stats_log_id=?";

	private final ConnectionFactory connectionFactory;
	/**
	 * The only use of dbType is in createFunctionStatisticsLog, where it picks between the two
	 * insert statements.
	 */
	private final DBType dbType;

	/**
	 * Creates a new instance that will acquire JDBC connections from the specified
	 * {@link ConnectionFactory}.
	 *
	 * @param dbType            A {@link DBType} indicating the specific SQL variant
	 *                          supported by the JDBC connection.
	 * @param connectionFactory A {@link ConnectionFactory} that will be used to
	 *                          acquire JDBC connections.
	 */
	public FunctionStatisticsDAOImpl(
			final ConnectionFactory connectionFactory,
			final DBType dbType) {

		this.connectionFactory = connectionFactory;
		this.dbType = dbType;
	}

	/**
	 * Columns are read by position 1 to 6. Each wasNull check sits straight after its getter
	 * because wasNull reports on the last column read. A SQL NULL product or function code
	 * therefore becomes a null type rather than fromId(0).
	 */
	private static final FunctionStatisticsLog buildFunctionStatisticsLog(
			final ResultSet rs)
	throws SQLException {

		int id = rs.getInt(1);
		int deploymentId = rs.getInt(2);
		int productCode = rs.getInt(3);
		SessionProductType productType = rs.wasNull()
				? null
				: SessionProductType.fromId(productCode);
		int functionCode = rs.getInt(4);
		SessionFunctionType functionType = rs.wasNull()
				? null
				: SessionFunctionType.fromId(functionCode);
		String functionVersion = rs.getString(5);
		Timestamp lastUsedTime = rs.getTimestamp(6);
		Date lastUsedDate = rs.wasNull()
				? null
				: new Date(lastUsedTime.getTime());

		FunctionStatisticsLog result =
				new FunctionStatisticsLog(deploymentId, productType, functionType, functionVersion);
		// The id and last-used time are set after construction because the constructor takes only
		// the four identifying values.
		result.setId(id);
		result.setLastUsed(lastUsedDate);

		return result;
	}

	@Override
	public FunctionStatisticsLog getFunctionStatisticsLog(
			final int id)
	throws HubStorageException {

		// The connection is taken before the try, so if getConnection throws there is no context
		// to close.
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try {
			ResultSet rs = context.select(
					SQL_SELECT_FUNCTION_STATS_BY_ID,
					new Object[] { Integer.valueOf(id) });

			// A missing row is an error here, whereas findFunctionStatisticsLog returns null for
			// the same case.
			if (!rs.next()) {
				throw new HubStorageException("No function statistics log found for id: " + id);

			}

			return buildFunctionStatisticsLog(rs);
		}
		catch (SQLException ex) {
			String message =
					"SQL exception occurred while retrieving function statistics by id";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			context.close();
		}
	}

	@Override
	public FunctionStatisticsLog findFunctionStatisticsLog(
			final int deploymentId,
			final SessionProductType productType,
			final SessionFunctionType functionType,
			final String functionVersion)
	throws HubStorageException {

		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try {
			// productType and functionType must be non-null, because their ids are read
			// unconditionally while the parameter array is built.
			ResultSet rs = context.select(
					SQL_SELECT_FUNCTION_STATS_BY_DEPLOY_PRODUCT_AND_FUNCTION,
					new Object[] {
							Integer.valueOf(deploymentId),
							Integer.valueOf(productType.getId()),
							Integer.valueOf(functionType.getId()),
							functionVersion });

			// Only the first matching row is mapped; if no row matches, the result is null.
			return rs.next() ? buildFunctionStatisticsLog(rs) : null;
		}
		catch (SQLException ex) {
			String message =
					"SQL exception occurred while finding function statistics by deployment, product and function";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			context.close();
		}
	}

	@Override
	public int createFunctionStatisticsLog(
			final FunctionStatisticsLog functionStatisticsLog)
	throws HubStorageException {

		SQLContext context = new SQLContext(connectionFactory.getConnection());

		try {
			// The database type decides whether the key comes from the sequence or is left to the
			// database.
			String insertSQL = dbType.isOracleCompatible()
					? SQL_INSERT_FUNCTION_STATS_ORACLE
					: SQL_INSERT_FUNCTION_STATS_MYSQL;

			Integer deploymentId = functionStatisticsLog.getDeploymentId();
			// A null product or function type is bound as SQL NULL, which
			// buildFunctionStatisticsLog reads back as a null type.
			Integer productCode = functionStatisticsLog.getProductType() != null
					? Integer.valueOf(functionStatisticsLog.getProductType().getId())
					: null;
			Integer functionCode = functionStatisticsLog.getFunctionType() != null
					? Integer.valueOf(functionStatisticsLog.getFunctionType().getId())
					: null;
			String functionVersion = functionStatisticsLog.getFunctionVersion();
			// A log with no last-used time is stored with the current time, so every inserted row
			// has a timestamp.
			Timestamp lastUsed = functionStatisticsLog.getLastUsed() != null
					? new Timestamp(functionStatisticsLog.getLastUsed().getTime())
					: new Timestamp(System.currentTimeMillis());

			// The value insertRow returns for the named key column becomes the result. This method
			// does not call setId on the passed log, so a caller that needs the id on the object
			// must set it.
			return Integer.valueOf(
					context.insertRow(
							insertSQL,
							"function_stats_log_id",
							new Object[] {
									deploymentId,
									productCode,
									functionCode, functionVersion,
									lastUsed }));
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while creating function statistics";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			context.close();
		}
	}

	@Override
	public void updateFunctionStatisticsLog(
			final FunctionStatisticsLog functionStatisticsLog)
	throws HubStorageException {

		SQLContext context = new SQLContext(connectionFactory.getConnection());

		try {
			// Unlike create, this requires getLastUsed to be non-null. Only the timestamp column
			// changes, and the row is chosen by getId.
			Timestamp lastUsed = new Timestamp(functionStatisticsLog.getLastUsed().getTime());
			int rowsUpdated = context.update(
					SQL_UPDATE_FUNCTION_STATS,
					new Object[] {
							lastUsed,
							functionStatisticsLog.getId() });
			// Any count other than one, including zero when the id matches no row, is reported as
			// a failure. This exception is not a SQLException, so it passes the handler below
			// without being logged.
			if (rowsUpdated != 1) {
				throw new HubStorageException("Function statistics log not updated");
			}
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while updating function statistics";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			context.close();
		}
	}

	@Override
	public List<FunctionStatisticsAggregate> getDeprecatedFunctionUse(
			final List<APIDeprecationInfo> deprecatedFunctions,
			final int thresholdDays)
	throws HubStorageException {

		// An empty id array adds no deployment filter, so every deployment that is not deleted is
		// searched.
		return getDeprecatedFunctionUse(new Integer[0], deprecatedFunctions, thresholdDays);
	}

	@Override
	public List<FunctionStatisticsAggregate> getDeprecatedFunctionUse(
			final Integer[] deploymentIDs,
			final List<APIDeprecationInfo> deprecatedFunctions,
			final int thresholdDays)
	throws HubStorageException {

		// Bind values are added in exactly the order their placeholders are appended below, and
		// binding relies on that order.
		List<Object> params = new ArrayList<>();

		// No deprecated functions means there is no deprecated use to report.
		if (deprecatedFunctions.isEmpty()) {
			// Returning here also keeps the query from ending with an empty "AND ()" group, and it
			// avoids opening a connection.
			return new ArrayList<>();
		}

		// cut-off time: thresholdDays before now, with the smaller time fields cleared
		Calendar c = new GregorianCalendar();
		// The hour and smaller fields are zeroed before the days are subtracted. For example, a
		// call at 14:25 on the 31st of a 31-day month with thresholdDays 30 gives midnight on the
		// 1st of that month, in the default time zone.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		c.add(Calendar.DATE, 0 - thresholdDays);

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ")
				.append("f.deployment_id, f.product_code, f.product_function_code, f.product_function_version, MAX(f.last_used_timestamp) ")
				.append("FROM FUNCTION_STATS_LOG f ")
				.append("JOIN DEPLOYMENT d ON d.deployment_id = f.deployment_id ")
				.append("WHERE d.deleted_timestamp IS NULL ");

		// A null or empty array adds nothing here. Otherwise each id adds one OR-ed equality and
		// one parameter, so {4, 9} gives "AND (d.deployment_id = ?  OR d.deployment_id = ? )" with
		// 4 and 9 bound.
		if (deploymentIDs != null && deploymentIDs.length > 0) {
			sql.append("AND (");
			int i = 0;
			for (Integer id : deploymentIDs) {
				if (i++ > 0) {
					sql.append(" OR ");
				}
				sql.append("d.deployment_id = ? ");
				params.add(id);
			}
			sql.append(")");
		}

		sql.append("AND f.last_used_timestamp >= ?  AND (");
		// The cut-off parameter follows any deployment ids, matching the position of its
		// placeholder.
		params.add(new Timestamp(c.getTime().getTime()));

		int i = 0;
		// Each deprecated entry adds one bracketed triple and three parameters in product,
		// function, version order. Two entries therefore add six parameters after the cut-off.
		for (APIDeprecationInfo info : deprecatedFunctions) {
			if (i++ > 0) {
				sql.append(" OR ");
			}
			sql.append("(f.product_code = ? AND f.product_function_code = ? AND f.product_function_version=?)");
			params.add(info.getProduct().getId());
			params.add(info.getFunction().getId());
			params.add(info.getFunctionVersion());
		}
		// Grouping by the four identifying columns yields one row per deployment and function
		// version, holding its latest use. Rows are ordered by deployment, then function code,
		// with versions in descending order.
		sql.append(") ")
				.append("GROUP BY f.deployment_id, f.product_code, f.product_function_code, f.product_function_version ")
				.append("ORDER BY f.deployment_id, f.product_function_code, f.product_function_version DESC");


		// The connection is opened only after the SQL is built, so an early return never reaches
		// the database.
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try {
			List<FunctionStatisticsAggregate> result = new ArrayList<>();
			ResultSet rs = context.select(sql.toString(), params.toArray());
			while (rs.next()) {
				result.add(buildAggregate(rs));
			}
			return result;
		}
		catch (SQLException ex)
		{
			String message = "SQL exception while finding deprecated function use";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			context.close();
		}
	}

	/**
	 * Reads the five grouped columns by position in SELECT order, with each wasNull check straight
	 * after its getter. A NULL maximum timestamp gives a null date.
	 */
	private static FunctionStatisticsAggregate buildAggregate(
			final ResultSet rs)
	throws SQLException {

		int deploymentId = rs.getInt(1);
		int productCode = rs.getInt(2);
		SessionProductType productType = rs.wasNull()
				? null
				: SessionProductType.fromId(productCode);
		int functionCode = rs.getInt(3);
		SessionFunctionType functionType = rs.wasNull()
				? null
				: SessionFunctionType.fromId(functionCode);
		String functionVersion = rs.getString(4);
		Timestamp lastUsedTime = rs.getTimestamp(5);
		Date lastUsed = rs.wasNull()
				? null
				: new Date(lastUsedTime.getTime());

		return new FunctionStatisticsAggregate(
				deploymentId, productType, functionType, functionVersion, lastUsed);
	}

}

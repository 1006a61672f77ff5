/*
 * Records, per deployment, when each product function version was last used, in the
 * FUNCTION_STATS_LOG table, and reports recent use of deprecated functions. Batch writes stamp
 * each item with the current time. On MySQL they go out as multi-row upserts; on other databases
 * each item gets an update followed, if needed, by an insert. Single rows can also be fetched by
 * their four-part key, created, or updated by id. The dbType given at construction picks the
 * insert dialect, and each method takes its own connection from the factory.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.APIDeprecationInfo;
import com.oracle.determinations.hub.model.FunctionStatisticsAggregate;
import com.oracle.determinations.hub.model.FunctionStatisticsItem;
import com.oracle.determinations.hub.model.FunctionStatisticsLog;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.storage.FunctionStatisticsDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FunctionStatisticsDAOImpl implements FunctionStatisticsDAO {
	private static final Logger LOGGER =
			LogManager.getLogger(FunctionStatisticsDAOImpl.class);
	
	/**
	 * The MySQL form leaves function_stats_log_id out of the column list, while the Oracle form
	 * fills it from function_stats_log_seq; both bind the same five values in the same order, so
	 * one parameter array fits either.
	 */
	private static final String SQL_INSERT_FUNCTION_STATS_MYSQL =
			"INSERT INTO FUNCTION_STATS_LOG " +
			"(deployment_id, product_code, product_function_code, " +
			"product_function_version, last_used_timestamp) VALUES (?, ?, ?, ?, ?)";
	private static final String SQL_INSERT_FUNCTION_STATS_ORACLE =
			"INSERT INTO FUNCTION_STATS_LOG " +
			"(function_stats_log_id, deployment_id, product_code, product_function_code, " +
			"product_function_version, last_used_timestamp) VALUES " +
			"(function_stats_log_seq.NEXTVAL, ?, ?, ?, ?, ?)";
	/**
	 * Matches on the four-part key rather than the id, so it can touch several rows;
	 * upsertFunctionStatisticsLog reads the count it returns to decide whether to insert.
	 */
	private static final String SQL_UPDATE_FUNCTION_STATS =
			"UPDATE FUNCTION_STATS_LOG SET last_used_timestamp=? " +
			"WHERE deployment_id=? AND product_code=? AND product_function_code=? " +
			"AND product_function_version=?";
	
	// Single-row reads and writes of a deployment function's last use (StatisticsServiceImpl).
	private static final String SQL_SELECT_FUNCTION_STATS_BY_DEPLOY_PRODUCT_AND_FUNCTION =
			"SELECT function_stats_log_id, deployment_id, product_code, product_function_code, product_function_version, "
					+ "last_used_timestamp "
					+ "FROM FUNCTION_STATS_LOG "
					+ "WHERE deployment_id=? AND "
					+ "product_code=? AND "
					+ "product_function_code=? AND "
					+ "product_function_version=?";

	/**
	 * Used by updateFunctionStatisticsLog, which treats any row count other than one as a failure.
	 */
	private static final String SQL_UPDATE_FUNCTION_STATS_BY_ID =
			"UPDATE FUNCTION_STATS_LOG "
					+ "SET last_used_timestamp=? "
					+ "WHERE function_stats_log_id=?";

	private final ConnectionFactory connectionFactory;
	/**
	 * Chooses between the MySQL batch upsert and the per-item path, and which insert statement is
	 * bound.
	 */
	private final DBType dbType;

	public FunctionStatisticsDAOImpl(ConnectionFactory connectionFactory, DBType dbType) {
		this.connectionFactory = connectionFactory;
		this.dbType = dbType;
	}

	@Override
	public List<FunctionStatisticsAggregate> getDeprecatedFunctionUse(
			List<APIDeprecationInfo> deprecatedFunctions,
			int thresholdDays)
	throws HubStorageException {
		// An empty array, like null, adds no deployment filter, so every deployment whose
		// deleted_timestamp is null is covered.
		return this.getDeprecatedFunctionUse(new Integer[0], deprecatedFunctions, thresholdDays);
	}

	@Override
	public List<FunctionStatisticsAggregate> getDeprecatedFunctionUse(
			Integer[] deploymentIDs,
			List<APIDeprecationInfo> deprecatedFunctions,
			int thresholdDays)
	throws HubStorageException {
		List<Object> params = new ArrayList<>();
		
		// No deprecated functions means there is no deprecated use to report.
		if (deprecatedFunctions.isEmpty()) {
			return new ArrayList<>();
		}
		
		// The cutoff is local midnight today minus thresholdDays. For example, with 30 at 15:20,
		// the calendar becomes 00:00:00.000 today and then moves back 30 days. A threshold of 0
		// keeps today's midnight, and a negative one moves the cutoff forward.
		Calendar c = new GregorianCalendar();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		c.add(Calendar.DATE, 0 - thresholdDays);
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ")
			.append("f.deployment_id, ")
			.append("f.product_code, ")
			.append("f.product_function_code, ")
			.append("f.product_function_version, ")
			.append("MAX(f.last_used_timestamp) ")
			.append("FROM FUNCTION_STATS_LOG f ")
			.append("JOIN DEPLOYMENT d ON d.deployment_id = f.deployment_id ")
			.append("WHERE d.deleted_timestamp IS NULL ");
		
		// Each id becomes one OR-ed placeholder, so ids {3, 7} give (d.deployment_id = ? OR
		// d.deployment_id = ?) with 3 and 7 pushed first. params must follow placeholder order,
		// hence ids, then the cutoff, then the function triples, each added as its SQL is
		// appended.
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
		
		sql.append("AND f.last_used_timestamp >= ? ");
		params.add(new Timestamp(c.getTime().getTime()));
		
		sql.append(" AND (");
		int i = 0;
		// Each deprecated entry adds one parenthesised product, function and version triple joined
		// by OR; the early return above keeps this group from being an empty AND ().
		for (APIDeprecationInfo info : deprecatedFunctions) {
			if (i++ > 0) {
				sql.append(" OR ");
			}
			sql.append("(f.product_code = ? AND f.product_function_code = ? AND f.product_function_version=?)");
			params.add(info.getProduct().getId());
			params.add(info.getFunction().getId());
			params.add(info.getFunctionVersion());
		}
		sql.append(") ");
		
		// Grouping on the four key columns leaves one row per deployment and function version,
		// carrying its latest use through MAX. Within a deployment and function, versions sort
		// descending as the column's values compare.
		sql.append("GROUP BY f.deployment_id, f.product_code, f.product_function_code, f.product_function_version ");
		sql.append("ORDER BY f.deployment_id, f.product_function_code, f.product_function_version DESC");
		
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try {
			List<FunctionStatisticsAggregate> result = new ArrayList<>();
			// Rows are mapped in query order, so the list keeps the ORDER BY ordering.
			ResultSet rs = context.select(sql.toString(), params.toArray());

			while (rs.next()) {
				result.add(buildAggregate(rs));
			}
			
			return result;
		} catch (SQLException ex) {
			String message = "SQL exception while finding deprecated function use";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			// Runs on success and on failure alike, including after the return inside try.
			context.close();
		}
	}
	
	/**
	 * Reads columns by position in the SELECT order above. getInt yields 0 for SQL NULL, so
	 * wasNull right after each read decides between resolving the code and leaving the type null.
	 * The deployment id is taken as read, without that check.
	 */
	private static FunctionStatisticsAggregate buildAggregate(ResultSet rs)
	throws SQLException {
		int deploymentId = rs.getInt(1);
				
		int productCode = rs.getInt(2);
		SessionProductType productType =
				rs.wasNull() ? null : SessionProductType.fromId(productCode);

		int functionCode = rs.getInt(3);
		SessionFunctionType functionType =
				rs.wasNull() ? null : SessionFunctionType.fromId(functionCode);

		String functionVersion = rs.getString(4);
		
		Timestamp lastUsedTime = rs.getTimestamp(5);
		Date lastUsed = rs.wasNull() ? null : new Date(lastUsedTime.getTime());
		
		return new FunctionStatisticsAggregate(deploymentId, productType, functionType,
				functionVersion, lastUsed);
	}
	
	/**
	 * Builds INSERT ... VALUES (...),(...) statements with one tuple per item. Each ends with ON
	 * DUPLICATE KEY UPDATE, so a row clashing on a unique key only has its last_used_timestamp
	 * replaced. When the builder reports it should execute, the statement is finished, run, and
	 * builder reset to null, so the next item opens a fresh INSERT. The remainder runs after the
	 * loop, and an empty set runs nothing.
	 */
	private void batchUpdateFunctionStatisticsLogMySQL(
			Set<FunctionStatisticsItem> updatedItems)
	throws HubStorageException {
		SQLBatchBuilder builder = null;
		
		try (Connection c = connectionFactory.getConnection()) {
			for (FunctionStatisticsItem item : updatedItems) {
				if (builder == null) {
					// multi-row insert; the values of each row are appended below
					builder = new SQLBatchBuilder("INSERT INTO FUNCTION_STATS_LOG " +
							"(deployment_id, product_code, product_function_code, " +
							"product_function_version, last_used_timestamp) VALUES (");
				} else {
					builder.appendSQL(",(");
				}
				
				builder.appendInt(item.getDeploymentId());
				builder.appendInt(item.getProductType().getId());
				builder.appendInt(item.getFunctionType().getId());
				builder.appendString(item.getFunctionVersion());
				// Each tuple reads the clock as it is appended, so items in one batch can carry
				// slightly different timestamps.
				builder.appendTimestamp(new Timestamp(System.currentTimeMillis()));
				builder.appendSQL(")");
				
				if (builder.shouldExecute()) {
					builder.appendSQL(" ON DUPLICATE KEY UPDATE " +
							"last_used_timestamp=VALUES(last_used_timestamp)");
					builder.batchExecute(c);
					builder = null;
				}
			}
			
			if (builder != null) {
				builder.appendSQL(" ON DUPLICATE KEY UPDATE " +
						"last_used_timestamp=VALUES(last_used_timestamp)");
				builder.batchExecute(c);
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception while batch updating function stats", ex);
		}
	}
	
	/**
	 * Update first and insert only when the update did not change exactly one row; zero or more
	 * than one both lead to an insert. Both statements bind the same lastUsed. After delayCommit,
	 * commit is called once, after both statements, and an SQLException skips it.
	 */
	private void upsertFunctionStatisticsLog(FunctionStatisticsItem item)
	throws HubStorageException {
		try (SQLContext context = connectionFactory.getSQLContext()) {
			context.delayCommit();
			
			Timestamp lastUsed = new Timestamp(System.currentTimeMillis());
			int rowsUpdated = context.update(SQL_UPDATE_FUNCTION_STATS,
					lastUsed,
					item.getDeploymentId(),
					item.getProductType().getId(),
					item.getFunctionType().getId(),
					item.getFunctionVersion()
			);
			
			if (rowsUpdated != 1) {
				context.execute(dbType == DBType.MYSQL ?
						SQL_INSERT_FUNCTION_STATS_MYSQL :
						SQL_INSERT_FUNCTION_STATS_ORACLE,
						item.getDeploymentId(),
						item.getProductType().getId(),
						item.getFunctionType().getId(),
						item.getFunctionVersion(),
						lastUsed
				);
			}
			
			context.commit();
		} catch (SQLException ex) {
			throw new HubStorageException(
					"SQL exception occurred while updating function statistics", ex);
		}
	}

	/**
	 * MySQL takes the multi-row upsert. Any other type goes item by item through
	 * upsertFunctionStatisticsLog, each item in its own context.
	 */
	@Override
	public void batchUpdateFunctionStatisticsLog(Set<FunctionStatisticsItem> updatedItems)
	throws HubStorageException {
		if (dbType == DBType.MYSQL) {
			batchUpdateFunctionStatisticsLogMySQL(updatedItems);
		} else {
			for (FunctionStatisticsItem item : updatedItems) {
				upsertFunctionStatisticsLog(item);
			}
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
			ResultSet rs = context.select(
					SQL_SELECT_FUNCTION_STATS_BY_DEPLOY_PRODUCT_AND_FUNCTION,
					new Object[] {
							Integer.valueOf(deploymentId),
							Integer.valueOf(productType.getId()),
							Integer.valueOf(functionType.getId()),
							functionVersion });

			// Only the first matching row is read; no match gives null rather than an exception.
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
			// Oracle-compatible types take the sequence-based insert and all others the MySQL one.
			// function_stats_log_id is passed to insertRow as the key column, and its result is
			// returned as this method's int.
			String insertSQL = dbType.isOracleCompatible()
					? SQL_INSERT_FUNCTION_STATS_ORACLE
					: SQL_INSERT_FUNCTION_STATS_MYSQL;

			Integer deploymentId = functionStatisticsLog.getDeploymentId();
			// A missing product or function type binds SQL NULL, and a missing last-used date
			// defaults to the current time.
			Integer productCode = functionStatisticsLog.getProductType() != null
					? Integer.valueOf(functionStatisticsLog.getProductType().getId())
					: null;
			Integer functionCode = functionStatisticsLog.getFunctionType() != null
					? Integer.valueOf(functionStatisticsLog.getFunctionType().getId())
					: null;
			String functionVersion = functionStatisticsLog.getFunctionVersion();
			Timestamp lastUsed = functionStatisticsLog.getLastUsed() != null
					? new Timestamp(functionStatisticsLog.getLastUsed().getTime())
					: new Timestamp(System.currentTimeMillis());

			return context.insertRow(
							insertSQL,
							"function_stats_log_id",
							new Object[] {
									deploymentId,
									productCode,
									functionCode, functionVersion,
									lastUsed });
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
			Timestamp lastUsed = new Timestamp(functionStatisticsLog.getLastUsed().getTime());
			int rowsUpdated = context.update(
					SQL_UPDATE_FUNCTION_STATS_BY_ID,
					new Object[] {
							lastUsed,
							functionStatisticsLog.getId() });
			// This HubStorageException is not an SQLException, so it bypasses the catch below and
			// reaches the caller directly, while finally still closes the context.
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

	/**
	 * Column positions follow SQL_SELECT_FUNCTION_STATS_BY_DEPLOY_PRODUCT_AND_FUNCTION: id,
	 * deployment, product code, function code, version, last used. Null codes and a null timestamp
	 * map to null as in buildAggregate.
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
		result.setId(id);
		result.setLastUsed(lastUsedDate);

		return result;
	}
}

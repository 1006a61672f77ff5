/*
 * Stores and loads statistics charts over JDBC. Each chart's type and JSON definition sit in a
 * STATISTICS_CHART row, and a link row in OVERVIEW_STATS_CHART or DEPLOYMENT_STATS_CHART records
 * its chart number and, for deployment charts, its deployment. Reads join the link table to the
 * chart row, rebuild the chart from its JSON, and then set the link row's id, numbers and data
 * type on it. Creation inserts the chart row first and takes its generated key, then inserts the
 * link row on the same connection, wrapping both in one transaction when the connection arrives in
 * auto-commit mode. Updates rewrite the chart row that a link row id points at.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsDataType;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatisticsChartDAOImpl implements StatisticsChartDAO {
	
	private static final Logger LOGGER = LogManager.getLogger(StatisticsChartDAOImpl.class);
	
	// SQL to insert a new statistics chart
	private static final String SQL_INSERT_STATISTICS_CHART_MYSQL = "insert into STATISTICS_CHART (chart_type, chart_data) values (?, ?)";
	/**
	 * The Oracle form draws each new id from a sequence, while the MySQL form above leaves the id
	 * column out, so the database must fill it in. In both cases the new id is read back through
	 * getGeneratedKeys.
	 */
	private static final String SQL_INSERT_STATISTICS_CHART_ORACLE = "insert into STATISTICS_CHART (statistics_chart_id, chart_type, chart_data)" +
																	  " values (statistics_chart_seq.nextval, ?, ?)";
	
	// SQL to insert a new deployment statistics chart
	private static final String SQL_INSERT_DEPLOYMENT_STATISTICS_CHART_MYSQL = "insert into DEPLOYMENT_STATS_CHART (statistics_chart_id, deployment_id, chart_number) values (?, ?, ?)";
	private static final String SQL_INSERT_DEPLOYMENT_STATISTICS_CHART_ORACLE = "insert into DEPLOYMENT_STATS_CHART (deployment_stats_chart_id, statistics_chart_id, deployment_id, chart_number)" +
																				 " values (deployment_stats_chart_seq.nextval, ?, ?, ?)";
	
	// SQL to insert a new overview statistics chart
	private static final String SQL_INSERT_OVERVIEW_STATISTICS_CHART_MYSQL = "insert into OVERVIEW_STATS_CHART (statistics_chart_id, chart_number) values (?, ?)";
	private static final String SQL_INSERT_OVERVIEW_STATISTICS_CHART_ORACLE = "insert into OVERVIEW_STATS_CHART (overview_stats_chart_id, statistics_chart_id, chart_number)" +
																			   " values (overview_stats_chart_seq.nextval, ?, ?)";
	
	// SQL to update a statistics chart
	private static final String SQL_UPDATE_STATISTICS_CHART = "update STATISTICS_CHART set chart_type=?, chart_data=? ";
	
	// SQL to update a deployment chart
	private static final String SQL_UPDATE_DEPLOYMENT_STATISTICS_CHART = SQL_UPDATE_STATISTICS_CHART + 
																         "where statistics_chart_id = " +
																		 "(select statistics_chart_id from DEPLOYMENT_STATS_CHART where deployment_stats_chart_id=?)";

	// SQL to update an overview chart
	private static final String SQL_UPDATE_OVERVIEW_STATISTICS_CHART = SQL_UPDATE_STATISTICS_CHART + " " +
																	    "where statistics_chart_id = " +
																	    "(select statistics_chart_id from OVERVIEW_STATS_CHART where overview_stats_chart_id=?)";
	
	// SQL to fetch overview charts
	private static final String SQL_SELECT_OVERVIEW_CHART =
			"select "
					+ " o.overview_stats_chart_id, o.chart_number, c.chart_type, c.chart_data"
					+ " from OVERVIEW_STATS_CHART o join STATISTICS_CHART c on c.statistics_chart_id = o.statistics_chart_id";
	
	/**
	 * Adds a chart-number filter to the overview select, whose column order (link id, chart
	 * number, type, data) is what buildOverviewChart reads by position.
	 */
	private static final String SQL_SELECT_OVERVIEW_CHART_BY_CHART_NUMBER = SQL_SELECT_OVERVIEW_CHART + " where o.chart_number=?";
	
	// SQL to fetch deployment charts
	private static final String SQL_SELECT_DEPLOYMENT_CHART =
			"select "
					+ " d.deployment_stats_chart_id, d.deployment_id, d.chart_number, c.chart_type, c.chart_data"
					+ " from DEPLOYMENT_STATS_CHART d join STATISTICS_CHART c on c.statistics_chart_id = d.statistics_chart_id";

	/**
	 * The deployment select yields link id, deployment id, chart number, type and data in that
	 * order, matching the positions buildDeploymentChart reads.
	 */
	private static final String SQL_SELECT_DEPLOYMENT_CHART_BY_DEPLOYMENT_ID = SQL_SELECT_DEPLOYMENT_CHART + " where d.deployment_id = ?";
	
	private static final String SQL_SELECT_DEPLOYMENT_CHART_BY_DEPLOYMENT_ID_AND_CHART_NUMBER = SQL_SELECT_DEPLOYMENT_CHART + " where d.deployment_id=? and d.chart_number=?";
	
	private final ConnectionFactory connectionFactory;
	/**
	 * Picks between the Oracle and MySQL insert statements; the select and update statements are
	 * shared by both.
	 */
	private final DBType type;
	
	public StatisticsChartDAOImpl(ConnectionFactory connectionFactory, DBType type) {
		this.connectionFactory = connectionFactory;
		// Only the database type is checked for null here; a null factory fails at the first
		// getConnection call instead.
		this.type = Objects.requireNonNull(type);
	}

	@Override
	public List<StatisticsChart> findOverviewCharts() throws HubStorageException {
		// Each call takes its own connection and closes it in the finally block together with the
		// statement and result set.
		final Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(SQL_SELECT_OVERVIEW_CHART);
			rs = ps.executeQuery();
			final List<StatisticsChart> result = new ArrayList<>();
			while (rs.next()) {
				// One chart per joined row; with no overview charts the list is empty rather than
				// null.
				result.add(buildOverviewChart(rs));
			}
			return result;
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while finding overview charts";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { c, ps, rs });
		}
	}

	@Override
	public StatisticsChart findOverviewChart(int chartNumber) throws HubStorageException {
		final Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(SQL_SELECT_OVERVIEW_CHART_BY_CHART_NUMBER);
			ps.setInt(1, chartNumber);
			rs = ps.executeQuery();
			// Stays null when no overview chart has this number; if several rows share the number,
			// only the first one returned is used.
			StatisticsChart result = null;
			if (rs.next()) {
				result = buildOverviewChart(rs);
			}
			return result;
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while finding overview chart";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { c, ps, rs });
		}
	}
	
	/**
	 * The id set on the chart is the overview link row's id, not the STATISTICS_CHART id, so it is
	 * the value updateOverviewChart expects. For example, chart row 10 linked by overview row 4
	 * comes back with id 4.
	 */
	private static final StatisticsChart buildOverviewChart(ResultSet rs) throws SQLException {
		final int id = rs.getInt(1);
		final int chartNumber = rs.getInt(2);
		final String type = rs.getString(3);
		final String def = rs.getString(4);
		
		final StatisticsChart result = StatisticsChart.parseFromJSONString(def);
		result.setId(id);
		result.setChartNumber(chartNumber);
		// Reads back the chart_type that creation stored through getDataType().getName(), so that
		// name must be one StatisticsDataType.valueOf accepts.
		result.setDataType(StatisticsDataType.valueOf(type));
		return result;
	}
	
	@Override
	public List<StatisticsChart> findDeploymentCharts(int deploymentId) throws HubStorageException {
		final Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Returns every chart linked to this deployment, or an empty list when there are none.
			ps = c.prepareStatement(SQL_SELECT_DEPLOYMENT_CHART_BY_DEPLOYMENT_ID);
			ps.setInt(1, deploymentId);
			rs = ps.executeQuery();
			final List<StatisticsChart> result = new ArrayList<>();
			while (rs.next()) {
				result.add(buildDeploymentChart(rs));
			}
			return result;
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while finding overview charts";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { c, ps, rs });
		}
	}

	@Override
	public StatisticsChart findDeploymentChart(int deploymentId, int chartNumber) throws HubStorageException {
		final Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(SQL_SELECT_DEPLOYMENT_CHART_BY_DEPLOYMENT_ID_AND_CHART_NUMBER);
			ps.setInt(1, deploymentId);
			ps.setInt(2, chartNumber);
			rs = ps.executeQuery();
			// Null when the deployment has no chart with this number; if several rows match, only
			// the first is used.
			StatisticsChart result = null;
			if (rs.next()) {
				result = buildDeploymentChart(rs);
			}
			return result;
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while finding overview chart";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { c, ps, rs });
		}
	}
	
	/**
	 * Same as buildOverviewChart, but it also sets the deployment id; the id set is the deployment
	 * link row's id.
	 */
	private static final StatisticsChart buildDeploymentChart(ResultSet rs) throws SQLException {
		final int id = rs.getInt(1);
		final int deploymentId = rs.getInt(2);
		final int chartNumber = rs.getInt(3);
		final String type = rs.getString(4);
		final String def = rs.getString(5);
		
		final StatisticsChart result = StatisticsChart.parseFromJSONString(def);
		result.setId(id);
		result.setDeploymentId(deploymentId);
		result.setChartNumber(chartNumber);
		result.setDataType(StatisticsDataType.valueOf(type));
		return result;
	}
	
	/**
	 * Inserts only the STATISTICS_CHART row, on the caller's connection, and returns its generated
	 * id. It closes its own statement and result set but leaves the connection and any open
	 * transaction to the caller.
	 */
	private final int createStatisticsChart(Connection c, StatisticsChart statisticsChart) throws HubStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String insertSQL = type.isOracleCompatible() ? SQL_INSERT_STATISTICS_CHART_ORACLE : SQL_INSERT_STATISTICS_CHART_MYSQL; 
			// Naming the key column lets the driver return the new statistics_chart_id from
			// getGeneratedKeys under both insert forms.
			ps = c.prepareStatement(insertSQL, new String[] {"statistics_chart_id"});
			ps.setString(1, statisticsChart.getDataType().getName()); // chart_type
			ps.setString(2, statisticsChart.toJsonObject().toString()); // chart_data
			
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			// This HubStorageException is not an SQLException, so it skips the catch below. In the
			// calling create methods it still leaves committed false, so their finally block rolls
			// back.
			if (!rs.next()) {
				throw new HubStorageException("Generated key not returned for new statistics chart");
			}
			return rs.getInt(1);
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while inserting new statistics chart";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { ps, rs });
		}
	}
	
	@Override
	public int createOverviewChart(int chartNumber, StatisticsChart statisticsChart) throws HubStorageException {
		final Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean ownTransaction = false;
		boolean committed = false;
		try {
			// The method runs its own transaction only when the connection is in auto-commit mode
			// on entry. Otherwise the caller's transaction covers both inserts and is left for the
			// caller to commit or roll back.
			ownTransaction = c.getAutoCommit();
			if (ownTransaction) {
				c.setAutoCommit(false);
			}
			// Must come before the link insert, because the link row stores this id; a failure
			// here means no link row is written.
			final int statisticsChartId = createStatisticsChart(c, statisticsChart);
			String insertSQL = type.isOracleCompatible() ? 
					SQL_INSERT_OVERVIEW_STATISTICS_CHART_ORACLE : SQL_INSERT_OVERVIEW_STATISTICS_CHART_MYSQL; 
			// The returned id is the overview link row's id, which finders set on the chart and
			// which updateOverviewChart takes. For example, chart row 10 with chart number 3 might
			// produce link row 4, and 4 is returned.
			ps = c.prepareStatement(insertSQL, new String[] {"overview_stats_chart_id"});
			ps.setInt(1, statisticsChartId);
			ps.setInt(2, chartNumber);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new HubStorageException("Generated key not returned for new overview statistics chart");
			}
			final int result = rs.getInt(1);
			// Commits both inserts together, so a chart row is never left without its link row
			// when this method owns the transaction.
			if (ownTransaction) {
				c.commit();
			}
			// Set even when the caller owns the transaction; endTransaction ignores it in that
			// case.
			committed = true;
			return result;
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while inserting overview statistics chart";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			// Has to run before the connection is closed, since rolling back and restoring
			// auto-commit both need it open.
			endTransaction(c, ownTransaction, committed);
			DataSourceUtil.close(new AutoCloseable[] { c, ps, rs });
		}
	}

	/**
	 * Rolls back an uncommitted insert started by this DAO and restores auto-commit. Does nothing
	 * when the connection was not in auto-commit mode on entry.
	 */
	private static void endTransaction(Connection c, boolean ownTransaction, boolean committed) {
		// A transaction begun by the caller is neither rolled back nor altered here.
		if (!ownTransaction) {
			return;
		}
		if (!committed) {
			DataSourceUtil.rollback(c);
		}
		// Runs after a commit as well as after a rollback, handing the connection back in the
		// auto-commit mode it had on entry.
		DataSourceUtil.setAutoCommit(c, true);
	}

	@Override
	public void updateOverviewChart(int id, StatisticsChart statisticsChart) throws HubStorageException {
		final Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			// The subselect turns the overview link id into its STATISTICS_CHART id. When no link
			// row has that id, the subselect is null, no row matches, and zero rows are updated
			// without any error.
			ps = c.prepareStatement(SQL_UPDATE_OVERVIEW_STATISTICS_CHART);
			ps.setString(1, statisticsChart.getDataType().getName()); // chart_type
			ps.setString(2, statisticsChart.toJsonObject().toString()); // chart_data
			// This is the link row id that the finders set on each chart, not the STATISTICS_CHART
			// id.
			ps.setInt(3, id); // Used in the where overview_stats_chart_id clause
			ps.executeUpdate(); // We will just attempt to update the chart. If not found, no problem.
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while updating overview statistics chart";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { c, ps });
		}
	}

	@Override
	public int createDeploymentChart(int deploymentId, int chartNumber, StatisticsChart statisticsChart)
			throws HubStorageException {
		final Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean ownTransaction = false;
		boolean committed = false;
		try {
			// Same transaction rule as createOverviewChart: the method owns the transaction only
			// if auto-commit was on when it was called.
			ownTransaction = c.getAutoCommit();
			if (ownTransaction) {
				c.setAutoCommit(false);
			}
			// The chart row is inserted first so that the deployment link row can reference its
			// generated id.
			final int statisticsChartId = createStatisticsChart(c, statisticsChart);
			String insertSQL = type.isOracleCompatible() ? 
					SQL_INSERT_DEPLOYMENT_STATISTICS_CHART_ORACLE : SQL_INSERT_DEPLOYMENT_STATISTICS_CHART_MYSQL; 
			ps = c.prepareStatement(insertSQL, new String[] {"deployment_stats_chart_id"});
			ps.setInt(1, statisticsChartId);
			ps.setInt(2, deploymentId);
			ps.setInt(3, chartNumber);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new HubStorageException("Generated key not returned for new deployment-specific statistics chart");
			}
			// Returns the deployment link row's id, which is what updateDeploymentChart takes and
			// what buildDeploymentChart sets on loaded charts.
			final int result = rs.getInt(1);
			if (ownTransaction) {
				c.commit();
			}
			committed = true;
			return result;
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while inserting deployment-specific statistics chart";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			endTransaction(c, ownTransaction, committed);
			DataSourceUtil.close(new AutoCloseable[] { c, ps, rs });
		}
	}

	@Override
	public void updateDeploymentChart(int id, StatisticsChart statisticsChart) throws HubStorageException {
		final Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			// Finds the chart row through the deployment link id. An unknown id updates nothing
			// and raises no error, the same as the overview update.
			ps = c.prepareStatement(SQL_UPDATE_DEPLOYMENT_STATISTICS_CHART);
			ps.setString(1, statisticsChart.getDataType().getName()); // chart_type
			ps.setString(2, statisticsChart.toJsonObject().toString()); // chart_data
			ps.setInt(3, id); // Used in the where deployment_stats_chart_id clause
			ps.executeUpdate(); // We will just attempt to update the chart. If not found, no problem.
		} catch (SQLException ex) {
			final String message = "SQL exception occurred while updating deployment statistics chart";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { c, ps });
		}

	}

}

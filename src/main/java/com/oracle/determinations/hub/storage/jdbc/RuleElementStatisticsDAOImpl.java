/*
 * Records, for one deployment version, how often each named rule element is referenced.
 * createRuleElementStatistics goes through the referenced names of a RuleElementSet and looks each
 * one up in RULE_ELEMENT with getRuleElement, inserting it through createRuleElement when absent.
 * It then adds one stats-log row per name to a batch. The lookups, inserts and batch all share one
 * connection with auto-commit off, so they commit or roll back together. DBType picks between SQL
 * that lets the database generate ids and SQL that draws them from named sequences.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.RuleElement;
import com.oracle.determinations.hub.model.RuleElementSet;
import com.oracle.determinations.hub.storage.RuleElementStatisticsDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleElementStatisticsDAOImpl implements RuleElementStatisticsDAO {

	private static final Logger LOGGER = LogManager.getLogger(RuleElementStatisticsDAOImpl.class);

	private static final String SELECT_RULE_ELEMENT =
			"SELECT rule_element_id, rule_element_name FROM RULE_ELEMENT";

	private static final String SELECT_RULE_ELEMENT_BY_NAME =
			"SELECT rule_element_id, rule_element_name FROM RULE_ELEMENT WHERE rule_element_name=?";

	/**
	 * The MySQL-compatible form leaves rule_element_id to the database, while the Oracle form
	 * below takes it from RULE_ELEMENT_SEQ.
	 */
	private static final String INSERT_RULE_ELEMENT_MYSQL =
			"INSERT INTO RULE_ELEMENT (rule_element_name) VALUES (?)";

	private static final String INSERT_RULE_ELEMENT_ORACLE =
			"INSERT INTO RULE_ELEMENT " +
			"(rule_element_id, rule_element_name) " +
			"VALUES (RULE_ELEMENT_SEQ.nextval, ?)";

	private static final String INSERT_RULE_ELEMENT_STATS_MYSQL =
			"INSERT INTO RULE_ELEMENT_STATS_LOG " +
			"(rule_element_id, deployment_id, deployment_version_id, " +
			 "reference_count) " +
			"VALUES (?, ?, ?, ?)";

	private static final String INSERT_RULE_ELEMENT_STATS_ORACLE =
			"INSERT INTO RULE_ELEMENT_STATS_LOG " +
			"(rule_element_stats_log_id, rule_element_id, deployment_id, " +
			 "deployment_version_id, reference_count) " +
			"VALUES (RULE_ELEMENT_STATS_LOG_SEQ.nextval, ?, ?, ?, ?)";

	private final ConnectionFactory connectionFactory;
	private final DBType type;

	public RuleElementStatisticsDAOImpl(ConnectionFactory connectionFactory, DBType type) {

		this.connectionFactory = connectionFactory;
		this.type = type;

	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.hub.storage.RuleElementStatisticsDAO#createRuleElementStatistics(int, int, com.oracle.determinations.hub.model.RuleElementSet)
	 */
	@Override
	public void createRuleElementStatistics(int deploymentId, int deploymentVersionId, RuleElementSet ruleElementSet) throws HubStorageException {

		LOGGER.debug("Creating rule element statistics: deploymentId=" + deploymentId +
				", deploymentVersionId=" + deploymentVersionId);

		// Chosen once per call; both variants bind the same four parameters in the same order,
		// because the Oracle one fills the log id from RULE_ELEMENT_STATS_LOG_SEQ itself.
		String sql = this.type.isMySQLCompatible()
				? INSERT_RULE_ELEMENT_STATS_MYSQL
				: INSERT_RULE_ELEMENT_STATS_ORACLE;

		try (Connection connection = this.connectionFactory.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {

			// The caller's auto-commit setting is saved so the finally block can restore it before
			// the connection is closed, whether the work committed or rolled back.
			boolean lastAutoCommit = connection.getAutoCommit();
			try {

				connection.setAutoCommit(false);

				try {

					boolean batchNonEmpty = false;
					for (String ruleElementName : ruleElementSet.getReferencedElementNames()) {

						// The lookup and any insert run on this same connection inside the open
						// transaction, so a newly created rule element commits or rolls back
						// together with the stats rows.
						RuleElement ruleElement = getRuleElement(connection, ruleElementName);
						if (ruleElement == null) {

							ruleElement = createRuleElement(connection, ruleElementName);

						}

						statement.setInt(1, ruleElement.getId());
						statement.setInt(2, deploymentId);
						statement.setInt(3, deploymentVersionId);
						// The count comes from the set for this name; if "x" is referenced 3
						// times, its row stores reference_count 3 against the id of "x".
						statement.setInt(4, ruleElementSet.getReferenceCount(ruleElementName));

						statement.addBatch();
						batchNonEmpty = true;

					}

					// The batch runs only when at least one name was added; an empty set still
					// reaches commit and writes nothing.
					if (batchNonEmpty) {
						statement.executeBatch();
					}

					connection.commit();

				} catch (SQLException exc) {

					// The transaction is undone before the exception is rethrown, so the outer
					// catch logs it and wraps it in a HubStorageException.
					connection.rollback();
					throw exc;

				}

			} finally {

				connection.setAutoCommit(lastAutoCommit);

			}

		} catch (SQLException exc) {

			final String message = "SQL exception occurred while recording "
					+ "rule element statistics:" + exc.getMessage();
			LOGGER.error(message);
			throw new HubStorageException(
					"SQL exception occurred while recording rule element statistics", exc);

		}

	}

	private RuleElement createRuleElement(Connection connection, String ruleElementName) throws SQLException, HubStorageException {

		String sql = this.type.isMySQLCompatible()
				? INSERT_RULE_ELEMENT_MYSQL
				: INSERT_RULE_ELEMENT_ORACLE;

		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {

			// Requesting the rule_element_id column by name lets getGeneratedKeys return the new
			// id for both the database-generated and the sequence-based insert.
			statement = connection.prepareStatement(sql, new String[] {"rule_element_id"});
			statement.setString(1, ruleElementName);
			statement.execute();
			resultSet = statement.getGeneratedKeys();

			// Without a generated-key row the new id can't be known, so this is reported as a
			// failed insert.
			if (resultSet.next()) {

				return new RuleElement(resultSet.getInt(1), ruleElementName);

			} else {

				throw new HubStorageException("New rule element was not inserted");

			}

		} finally {

			DataSourceUtil.close(statement, resultSet);

		}

	}

	/**
	 * Returns a RuleElement built from the first row whose name matches exactly, or null when none
	 * exists; null tells the caller to insert the name.
	 */
	private RuleElement getRuleElement(Connection connection, String ruleElementName) throws SQLException {

		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {

			statement = connection.prepareStatement(SELECT_RULE_ELEMENT_BY_NAME);
			statement.setString(1, ruleElementName);
			resultSet = statement.executeQuery();

			RuleElement ruleElement = null;
			if (resultSet.next()) {

				final int id = resultSet.getInt(1);
				final String name = resultSet.getString(2);
				ruleElement = new RuleElement(id, name);

			}

			return ruleElement;

		} finally {

			DataSourceUtil.close(statement, resultSet);

		}

	}

}

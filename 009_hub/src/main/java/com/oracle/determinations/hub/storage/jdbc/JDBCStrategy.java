package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.storage.AuditDAO;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.FunctionStatisticsDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.LogEntryDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.hub.storage.UserDAO;

/**
 * Interface for supplying the DAO implementations suited to a single
 * JDBC-accessible database type.
 */
public interface JDBCStrategy {

	/**
	 * Initializes a JDBC strategy with a {@link ConnectionFactory} bound to a
	 * specific JDBC database.
	 *
	 * @param cf A {@link ConnectionFactory} that can be used to acquire connections
	 *           to a specific JDBC database.
	 */
	public void initialize(
			ConnectionFactory cf);

	/**
	 * Returns an {@link AuthenticationPasswordDAO} implementation suitable for
	 * use with the selected database.
	 *
	 * @return An {@link AuthenticationPasswordDAO} that can be used with the
	 * target database.
	 */
	public AuthenticationPasswordDAO getAuthenticationPasswordDAO();

	/**
	 * Returns a {@link ConfigPropertyDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link ConfigPropertyDAO} that can be used with the target
	 *         database.
	 */
	public ConfigPropertyDAO getConfigPropertyDAO();

	/**
	 * Returns a {@link DataServiceDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link DataServiceDAO} that can be used with the target database.
	 */
	public DataServiceDAO getDataServiceDAO();

	/**
	 * Returns a {@link DatabaseDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link DatabaseDAO} that can be used with the target database.
	 */
	public DatabaseDAO getDatabaseDAO();

	/**
	 * Returns a {@link DeploymentDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link DeploymentDAO} that can be used with the target database.
	 */
	public DeploymentDAO getDeploymentDAO();

	/**
	 * Returns a {@link HubCollectionDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link HubCollectionDAO} that can be used with the target database.
	 */
	public HubCollectionDAO getHubCollectionDAO();

	/**
	 * Returns a {@link LogEntryDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link LogEntryDAO} that can be used with the target database.
	 */
	public LogEntryDAO getLogEntryDAO();

	/**
	 * Returns a {@link ProjectDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link ProjectDAO} that can be used with the target database.
	 */
	public ProjectDAO getProjectDAO();

	/**
	 * Returns a {@link RoleDAO} implementation suitable for use with the selected
	 * database.
	 *
	 * @return A {@link RoleDAO} that can be used with the target database.
	 */
	public RoleDAO getRoleDAO();

	/**
	 * Returns a {@link RulebaseDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link RulebaseDAO} that can be used with the target database.
	 */
	public RulebaseDAO getRulebaseDAO();

	/**
	 * Returns a {@link SecurityTokenDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link SecurityTokenDAO} that can be used with the target database.
	 */
	public SecurityTokenDAO getSecurityTokenDAO();

	/**
	 * Returns a {@link SnapshotDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return A {@link SnapshotDAO} that can be used with the target database.
	 */
	public SnapshotDAO getSnapshotDAO();

	/**
	 * Returns a {@link UserDAO} implementation suitable for use with the selected
	 * database.
	 *
	 * @return A {@link UserDAO} that can be used with the target database.
	 */
	public UserDAO getUserDAO();

	/**
	 * Returns a {@link SessionStatisticsDAO} implementation suitable for use with
	 * the selected database.
	 *
	 * @return A {@link SessionStatisticsDAO} that can be used with the target
	 * database.
	 */
	public SessionStatisticsDAO getSessionStatisticsDAO();

	/**
	 * Returns a {@link FunctionStatisticsDAO} implementation suitable for use with
	 * the selected database.
	 *
	 * @return A {@link FunctionStatisticsDAO} that can be used with the target
	 * database.
	 */
	public FunctionStatisticsDAO getFunctionStatisticsDAO();

	/**
	 * Returns a {@link StatisticsChartDAO} implementation suitable for use with
	 * the selected database.
	 *
	 * @return A {@link StatisticsChartDAO} that can be used with the target
	 * database.
	 */
	public StatisticsChartDAO getStatisticsChartDAO();

	/**
	 * Returns an {@link SSLPublicCertificateDAO} implementation suitable for use
	 * with the selected database.
	 *
	 * @return An {@link SSLPublicCertificateDAO} that can be used with the target
	 * database.
	 */
	public SSLPublicCertificateDAO getSSLPublicCertificateDAO();

	/**
	 * Returns an {@link SSLPrivateKeyDAO} implementation suitable for use with the
	 * selected database.
	 *
	 * @return An {@link SSLPrivateKeyDAO} that can be used with the target
	 * database.
	 */
	public SSLPrivateKeyDAO getSSLPrivateKeyDAO();

	/**
	 * Returns an {@link AuditDAO} implementation suitable for use with the selected
	 * database.
	 *
	 * @return An {@link AuditDAO} that can be used with the target database.
	 */
	public AuditDAO getAuditDAO();

	/**
	 * Returns the {@link DBType} identifying the SQL variant that this {@link
	 * JDBCStrategy} is intended to interact with.
	 *
	 * @return A {@link DBType} describing the target database for this {@link
	 * JDBCStrategy}.
	 */
	public DBType getStrategyType();

}

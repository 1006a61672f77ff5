/*
 * Hands out data-access objects bound to a single connection factory and set up for MySQL. A
 * caller must run initialize once with a non-null factory before any getter; each getter checks
 * the stored factory and throws NullPointerException if initialize has not run. Getters build a
 * new DAO on every call and keep no reference to it, so per-DAO caches such as LogEntryDAOImpl's
 * chunk size start empty for each returned object. Most getters pass DBType.MYSQL, so the DAO uses
 * the MySQL form of its SQL.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.storage.AssessmentStatisticsDAO;
import com.oracle.determinations.hub.storage.AuditDAO;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.FunctionStatisticsDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.KeyDAO;
import com.oracle.determinations.hub.storage.LogEntryDAO;
import com.oracle.determinations.hub.storage.OperationDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.RuleElementStatisticsDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.hub.storage.UserDAO;

import java.util.Objects;

public final class MySQLJDBCStrategy implements JDBCStrategy {

    /**
     * Null until initialize stores it, and never replaced after that, because a second initialize
     * throws.
     */
    private ConnectionFactory cf;

    /**
     * Accepts a factory only once. A null argument throws NullPointerException before the state
     * check, and any later call throws IllegalStateException even with the same factory. Example:
     * initialize(f) followed by initialize(f) fails on the second call.
     */
    @Override
    public void initialize(ConnectionFactory cf) {
        Objects.requireNonNull(cf);
        if (this.cf == null) {
            this.cf = cf;
        } else {
            throw new IllegalStateException("JDBC strategy already initialized");
        }
    }

    @Override
    public AuthenticationPasswordDAO getAuthenticationPasswordDAO() {
        // Fails fast with NullPointerException when initialize has not run, instead of handing out
        // a DAO built on a null factory; the getters below repeat this guard.
        Objects.requireNonNull(cf);
        return new AuthenticationPasswordDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public ConfigPropertyDAO getConfigPropertyDAO() {
        Objects.requireNonNull(cf);
        return new ConfigPropertyDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public DataServiceDAO getDataServiceDAO() {
        Objects.requireNonNull(cf);
        return new DataServiceDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public DatabaseDAO getDatabaseDAO() {
        Objects.requireNonNull(cf);
        return new DatabaseDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public DeploymentDAO getDeploymentDAO() {
        Objects.requireNonNull(cf);
        return new DeploymentDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public HubCollectionDAO getHubCollectionDAO() {
        Objects.requireNonNull(cf);
        return new HubCollectionDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public OperationDAO getOperationDAO() {
        Objects.requireNonNull(cf);
        return new OperationDAOImpl(cf, DBType.HSQL);
    }

    @Override
    public LogEntryDAO getLogEntryDAO() {
        // Each call yields a LogEntryDAOImpl with its own DbServerDAO and an unfetched chunk size.
        // With MYSQL it uses the insert without an id column and the derived-table delete.
        Objects.requireNonNull(cf);
        return new LogEntryDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public ProjectDAO getProjectDAO() {
        Objects.requireNonNull(cf);
        return new ProjectDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public RoleDAO getRoleDAO() {
        Objects.requireNonNull(cf);
        return new RoleDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public RulebaseDAO getRulebaseDAO() {
        Objects.requireNonNull(cf);
        return new RulebaseDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public SecurityTokenDAO getSecurityTokenDAO() {
        Objects.requireNonNull(cf);
        return new SecurityTokenDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public SnapshotDAO getSnapshotDAO() {
        Objects.requireNonNull(cf);
        return new SnapshotDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public UserDAO getUserDAO() {
        // A new instance on each call, so two calls never share a DAO object or its fields.
        Objects.requireNonNull(cf);
        return new UserDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public SessionStatisticsDAO getSessionStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new SessionStatisticsDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public AssessmentStatisticsDAO getAssessmentStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new AssessmentStatisticsDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public StatisticsAggregateDAO getStatisticsAggregateDAO() {
        Objects.requireNonNull(cf);
        return new StatisticsAggregateDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public FunctionStatisticsDAO getFunctionStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new FunctionStatisticsDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public StatisticsChartDAO getStatisticsChartDAO() {
        Objects.requireNonNull(cf);
        return new StatisticsChartDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public SSLPublicCertificateDAO getSSLPublicCertificateDAO() {
        Objects.requireNonNull(cf);
        return new SSLPublicCertificateDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public AuditDAO getAuditDAO() {
        Objects.requireNonNull(cf);
        return new AuditDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public SSLPrivateKeyDAO getSSLPrivateKeyDAO() {
        Objects.requireNonNull(cf);
        return new SSLPrivateKeyDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public KeyDAO getKeyDAO() {
        Objects.requireNonNull(cf);
        return new KeyDAOImpl(cf, DBType.MYSQL);
    }

    @Override
    public RuleElementStatisticsDAO getRuleElementStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new RuleElementStatisticsDAOImpl(cf, DBType.MYSQL);
    }

    /**
     * Plain display name; the DAOs here are configured by the DBType argument, not by this string.
     */
    @Override
    public String toString() {
        return "MySQL";
    }

    /**
     * Constant and independent of initialize, so it can be read before a factory is set.
     */
    @Override
    public DBType getStrategyType() {
        return DBType.MYSQL;
    }

    
}

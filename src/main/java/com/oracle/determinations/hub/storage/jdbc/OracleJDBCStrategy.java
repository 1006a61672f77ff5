/*
 * Hands out data-access objects bound to a single connection factory and set up for Oracle.
 * initialize must run once with a non-null factory before any getter, and each getter throws
 * NullPointerException when the factory is still unset. Each getter creates a fresh DAO per call
 * and passes DBType.ORACLE, so the DAO takes the Oracle-compatible branch of its SQL. The strategy
 * holds no other state.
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

public final class OracleJDBCStrategy implements JDBCStrategy {

    /**
     * Unset until initialize, then fixed, since a second initialize is rejected.
     */
    private ConnectionFactory cf;

    /**
     * Stores the factory on the first call only. A null argument throws NullPointerException, and
     * any second call throws IllegalStateException, whichever factory it passes.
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
        // Rejects use before initialize with NullPointerException rather than building a DAO
        // around a null factory; every getter here begins with this guard.
        Objects.requireNonNull(cf);
        return new AuthenticationPasswordDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public ConfigPropertyDAO getConfigPropertyDAO() {
        Objects.requireNonNull(cf);
        return new ConfigPropertyDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public DataServiceDAO getDataServiceDAO() {
        Objects.requireNonNull(cf);
        return new DataServiceDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public DatabaseDAO getDatabaseDAO() {
        Objects.requireNonNull(cf);
        return new DatabaseDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public DeploymentDAO getDeploymentDAO() {
        Objects.requireNonNull(cf);
        return new DeploymentDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public OperationDAO getOperationDAO() {
        Objects.requireNonNull(cf);
        return new OperationDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public HubCollectionDAO getHubCollectionDAO() {
        Objects.requireNonNull(cf);
        return new HubCollectionDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public LogEntryDAO getLogEntryDAO() {
        // The returned LogEntryDAOImpl draws ids from log_entry_seq and trims with the ROWNUM
        // query, and its chunk size is fetched afresh because the instance is new.
        Objects.requireNonNull(cf);
        return new LogEntryDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public ProjectDAO getProjectDAO() {
        Objects.requireNonNull(cf);
        return new ProjectDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public RoleDAO getRoleDAO() {
        Objects.requireNonNull(cf);
        return new RoleDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public RulebaseDAO getRulebaseDAO() {
        Objects.requireNonNull(cf);
        return new RulebaseDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public SecurityTokenDAO getSecurityTokenDAO() {
        Objects.requireNonNull(cf);
        return new SecurityTokenDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public SnapshotDAO getSnapshotDAO() {
        Objects.requireNonNull(cf);
        return new SnapshotDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public SessionStatisticsDAO getSessionStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new SessionStatisticsDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public AssessmentStatisticsDAO getAssessmentStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new AssessmentStatisticsDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public StatisticsAggregateDAO getStatisticsAggregateDAO() {
        Objects.requireNonNull(cf);
        return new StatisticsAggregateDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public FunctionStatisticsDAO getFunctionStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new FunctionStatisticsDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public StatisticsChartDAO getStatisticsChartDAO() {
        Objects.requireNonNull(cf);
        return new StatisticsChartDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public SSLPublicCertificateDAO getSSLPublicCertificateDAO() {
        Objects.requireNonNull(cf);
        return new SSLPublicCertificateDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public SSLPrivateKeyDAO getSSLPrivateKeyDAO() {
        Objects.requireNonNull(cf);
        return new SSLPrivateKeyDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public UserDAO getUserDAO() {
        Objects.requireNonNull(cf);
        // Like its siblings, returns a new instance on each call, so no state carries over between
        // calls.
        return new UserDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public AuditDAO getAuditDAO() {
        Objects.requireNonNull(cf);
        return new AuditDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public RuleElementStatisticsDAO getRuleElementStatisticsDAO() {
        Objects.requireNonNull(cf);
        return new RuleElementStatisticsDAOImpl(cf, DBType.ORACLE);
    }

    @Override
    public String toString() {
        // Display name only; the SQL dialect comes from the DBType passed to each DAO.
        return "Oracle";
    }

    @Override
    public DBType getStrategyType() {
        // Returns a constant and does not need initialize to have run.
        return DBType.ORACLE;
    }
    
    @Override
    public KeyDAO getKeyDAO() {
        // Needs initialize first like the other getters, and returns a new KeyDAOImpl on each
        // call.
        Objects.requireNonNull(cf);
        return new KeyDAOImpl(cf, DBType.ORACLE);
    }

}

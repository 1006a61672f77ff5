/*
 * Declares the contract for a database backend strategy. It is handed a ConnectionFactory through
 * initialize. Its getters return one data-access object per stored concern: hub configuration and
 * users, deployments and projects, the several statistics families, SSL certificates and private
 * keys, audit records and keys. getStrategyType reports the DBType the strategy targets.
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

/**
 * Interface for selecting backend database strategy
 */
public interface JDBCStrategy {
    /**
     * Receives the ConnectionFactory that backs the strategy; a DAO such as KeyDAOImpl takes one
     * in its constructor and opens a new connection from it on every call.
     */
    void initialize(ConnectionFactory connectionFactory);

    AuthenticationPasswordDAO getAuthenticationPasswordDAO();

    ConfigPropertyDAO getConfigPropertyDAO();

    DataServiceDAO getDataServiceDAO();

    DatabaseDAO getDatabaseDAO();

    DeploymentDAO getDeploymentDAO();

    HubCollectionDAO getHubCollectionDAO();

    OperationDAO getOperationDAO();

    LogEntryDAO getLogEntryDAO();

    ProjectDAO getProjectDAO();

    RoleDAO getRoleDAO();

    RulebaseDAO getRulebaseDAO();

    SecurityTokenDAO getSecurityTokenDAO();

    SnapshotDAO getSnapshotDAO();

    UserDAO getUserDAO();

    /**
     * The statistics getters run from here through getStatisticsChartDAO and cover sessions,
     * assessments, aggregates, functions and charts.
     */
    SessionStatisticsDAO getSessionStatisticsDAO();

    AssessmentStatisticsDAO getAssessmentStatisticsDAO();

    StatisticsAggregateDAO getStatisticsAggregateDAO();

    FunctionStatisticsDAO getFunctionStatisticsDAO();

    StatisticsChartDAO getStatisticsChartDAO();

    SSLPublicCertificateDAO getSSLPublicCertificateDAO();

    SSLPrivateKeyDAO getSSLPrivateKeyDAO();

    AuditDAO getAuditDAO();

    RuleElementStatisticsDAO getRuleElementStatisticsDAO();

    /**
     * Returns the key store DAO; KeyDAOImpl is a JDBC implementation of KeyDAO over the SITEKEY
     * table.
     */
    KeyDAO getKeyDAO();

    /**
     * Names the DBType this strategy serves; KeyDAOImpl's constructor also accepts a DBType.
     */
    DBType getStrategyType();
}

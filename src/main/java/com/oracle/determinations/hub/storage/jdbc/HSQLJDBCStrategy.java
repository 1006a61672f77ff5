/*
 * Hands out the storage DAOs for an HSQL database, all built on one shared connection factory and
 * tagged with DBType.HSQL. initialize must be called exactly once before any getter. A second call
 * throws IllegalStateException, and a getter called first throws NullPointerException from its
 * requireNonNull guard. Every getter builds a new DAO instance on each call, so nothing is cached
 * here.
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

public class HSQLJDBCStrategy implements JDBCStrategy 
{ 
  /**
   * Null until initialize runs; after that it is assigned once and never cleared, so the strategy
   * cannot be rebound to another factory.
   */
  private ConnectionFactory cf;
  
  @Override
  public void initialize(ConnectionFactory cf)
  {
    // The null check runs before the state check, so passing null throws NullPointerException and
    // leaves the strategy uninitialised.
    Objects.requireNonNull(cf);
    if (this.cf == null)
    {
      this.cf =  cf;
    }
    else
    {
      // Also rejects a second call with the same factory object, since any non-null cf counts as
      // initialised.
      throw new IllegalStateException("JDBC strategy already initialized");
    }
  }

  @Override
  public AuthenticationPasswordDAO getAuthenticationPasswordDAO() 
  {
    // Guards against use before initialize; the same guard opens every getter below and throws
    // NullPointerException, not IllegalStateException.
    Objects.requireNonNull(cf);
    // Each call returns a new instance; separate calls share only the factory, never the DAO
    // object.
    return new AuthenticationPasswordDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public ConfigPropertyDAO getConfigPropertyDAO() 
  {
    Objects.requireNonNull(cf);
    return new ConfigPropertyDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public DataServiceDAO getDataServiceDAO() 
  {
    Objects.requireNonNull(cf);
    return new DataServiceDAOImpl(cf, DBType.HSQL);
  }
  
  @Override
  public DatabaseDAO getDatabaseDAO() 
  {
    Objects.requireNonNull(cf);
    // Given DBType.HSQL, DatabaseDAOImpl takes the non-Oracle branch of every method, so it issues
    // the MySQL-form statements and createSchema is not refused.
    return new DatabaseDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public DeploymentDAO getDeploymentDAO()
  {
    Objects.requireNonNull(cf);
    return new DeploymentDAOImpl(cf, DBType.HSQL);
  }
  
  @Override
  public HubCollectionDAO getHubCollectionDAO() 
  {
    Objects.requireNonNull(cf);
    return new HubCollectionDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public OperationDAO getOperationDAO() 
  {
    Objects.requireNonNull(cf);
    return new OperationDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public LogEntryDAO getLogEntryDAO() 
  {
    Objects.requireNonNull(cf);
    return new LogEntryDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public ProjectDAO getProjectDAO() 
  {
    Objects.requireNonNull(cf);
    return new ProjectDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public RoleDAO getRoleDAO() 
  {
    Objects.requireNonNull(cf);
    return new RoleDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public RulebaseDAO getRulebaseDAO() 
  {
    Objects.requireNonNull(cf);
    return new RulebaseDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public SecurityTokenDAO getSecurityTokenDAO() 
  {
    Objects.requireNonNull(cf);
    return new SecurityTokenDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public SnapshotDAO getSnapshotDAO() 
  {
    Objects.requireNonNull(cf);
    return new SnapshotDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public UserDAO getUserDAO() 
  {
    Objects.requireNonNull(cf);
    return new UserDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public SessionStatisticsDAO getSessionStatisticsDAO() 
  {
    Objects.requireNonNull(cf);
    return new SessionStatisticsDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public AssessmentStatisticsDAO getAssessmentStatisticsDAO() 
  {
    Objects.requireNonNull(cf);
    return new AssessmentStatisticsDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public StatisticsAggregateDAO getStatisticsAggregateDAO() 
  {
    Objects.requireNonNull(cf);
    return new StatisticsAggregateDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public FunctionStatisticsDAO getFunctionStatisticsDAO()
  {
    Objects.requireNonNull(cf);
    return new FunctionStatisticsDAOImpl(cf, DBType.HSQL);
  }

  @Override
  public StatisticsChartDAO getStatisticsChartDAO()
  {
    Objects.requireNonNull(cf);
    return new StatisticsChartDAOImpl(cf, DBType.HSQL);
  }
  
  @Override
  public SSLPublicCertificateDAO getSSLPublicCertificateDAO() 
  {
    Objects.requireNonNull(cf);
    return new SSLPublicCertificateDAOImpl(cf, DBType.HSQL);
  }
  
  @Override
  public SSLPrivateKeyDAO getSSLPrivateKeyDAO() 
  {
    Objects.requireNonNull(cf);
    return new SSLPrivateKeyDAOImpl(cf, DBType.HSQL);
  }
  
  @Override
  public AuditDAO getAuditDAO() 
  {
    Objects.requireNonNull(cf);
    return new AuditDAOImpl(cf, DBType.HSQL);
  }
  
  @Override
  public RuleElementStatisticsDAO getRuleElementStatisticsDAO() 
  {
    Objects.requireNonNull(cf);
    return new RuleElementStatisticsDAOImpl(cf, DBType.HSQL);
  }
  
  @Override
  public KeyDAO getKeyDAO() 
  {
    Objects.requireNonNull(cf);
    return new KeyDAOImpl(cf, DBType.HSQL);
  }  

  @Override
  public String toString()
  {
    // A fixed label that matches the type returned by getStrategyType.
    return "HSQL";
  }
  
  @Override  
  public DBType getStrategyType()
  {
    // Always HSQL whatever factory was supplied, because the class fixes the type rather than
    // reading it from the connection.
    return DBType.HSQL;
  }
}

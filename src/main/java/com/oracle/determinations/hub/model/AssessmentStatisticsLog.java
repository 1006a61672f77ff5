/*
 * Holds one assessment statistics entry: the deployment and its version, the product and function
 * types with their versions, a creation date, case counts and a duration in milliseconds. All of
 * these are fixed by the constructor. Three fields stay settable afterwards: the id and auth id
 * start as null, and the auth role is reported as ANONYMOUS until one is set.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * A record or entry in the assessment statistics log.
 * 
 */
public class AssessmentStatisticsLog
{
  private final int deploymentId;
  
  private final int deploymentVersionId;
  
  private final SessionProductType productType;
  
  private final String productVersion;
  
  private final SessionFunctionType functionType;
  
  private final String functionVersion;
  
  private final Date createdDate;
  
  private final int casesRead;
  
  private final int casesProcessed;
  
  private final long durationMillis;
  
  /**
   * The id stays null until setId is called. This lets a caller tell an entry that has not yet
   * been assigned an id from one that has.
   */
  private Long id;
  
  /**
   * The setter stores the array reference it is given, and the getter returns that same reference.
   * A caller that changes the array afterwards therefore changes this entry.
   */
  private byte[] authId;
  
  private StatisticsAuthRole authRole;
  
  /**
   * The constructor sets id and authId to null explicitly and leaves authRole null. getAuthRole
   * maps that null role to ANONYMOUS.
   */
  public AssessmentStatisticsLog(int deploymentId, int deploymentVersionId, 
                   SessionProductType productType, String productVersion,
                   SessionFunctionType functionType, String functionVersion,
                   Date createdDate, int casesRead, int casesProcessed, long durationMillis)
  {
    this.deploymentId = deploymentId;
    this.deploymentVersionId = deploymentVersionId;
    this.productType = productType;
    this.productVersion = productVersion;
    this.functionType = functionType;
    this.functionVersion = functionVersion;
    this.createdDate = createdDate;
    this.casesRead = casesRead;
    this.casesProcessed = casesProcessed;
    this.durationMillis = durationMillis;
    this.id = null;
    this.authId = null;
  }
  
  public int getDeploymentId()
  {
    return deploymentId;
  }

  public int getDeploymentVersionId()
  {
    return deploymentVersionId;
  }

  public SessionProductType getProductType()
  {
    return productType;
  }

  public String getProductVersion()
  {
    return productVersion;
  }

  public SessionFunctionType getFunctionType()
  {
    return functionType;
  }

  public String getFunctionVersion()
  {
    return functionVersion;
  }

  public Date getCreatedDate()
  {
    return createdDate;
  }

  public long getDurationMillis()
  {
    return durationMillis;
  }
  
  public int getCasesRead()
  {
    return casesRead;
  }
  
  public int getCasesProcessed()
  {
    return casesProcessed;
  }
  
  public void setId(Long newId)
  {
    this.id = newId;
  }
  
  public Long getId()
  {
    return this.id;
  }
  
  public void setAuthId(byte[] newAuthId)
  {
    this.authId = newAuthId;
  }
  
  public byte[] getAuthId()
  {
    return this.authId;
  }
  
  public void setAuthRole(StatisticsAuthRole newRole)
  {
    this.authRole = newRole;
  }
  
  public StatisticsAuthRole getAuthRole()
  {
    // A null role is never returned. An entry with no role set, or one given setAuthRole(null),
    // reports StatisticsAuthRole.ANONYMOUS.
    return this.authRole != null ? this.authRole : StatisticsAuthRole.ANONYMOUS;
  }
}

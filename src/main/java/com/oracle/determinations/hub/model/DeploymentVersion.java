package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.VersionUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * A mutable bean filled through setters. Its id is what Deployment.getVersionById matches, and
 * deploymentVersion is what Deployment.getVersion matches.
 */
public class DeploymentVersion implements HubCollectionMember
{

	private int id;
	private int deploymentVersion;
	private int deploymentId;
	private int snapshotId;
	private String opaVersion;
	private String description;
	private Date snapshotDate;
	private String creatorUserName;
	private boolean activatable;
	private String mappingType;
	private Integer dataServiceId;
	private String dataServiceName;
	private DataServiceType dataServiceType;
	/**
	 * Holds one of the DATA_SERVICE_USED_* codes. The default 0 means unknown.
	 */
	private int dataServiceUsed;
	private Date deletedDate;
	private SnapshotMeta snapshotMeta;


	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}


	/**
	 * @param id the id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}


	/**
	 * @return the deploymentVersion
	 */
	public int getDeploymentVersion()
	{
		return deploymentVersion;
	}


	/**
	 * @param deploymentVersion the deploymentVersion to set
	 */
	public void setDeploymentVersion(int deploymentVersion)
	{
		this.deploymentVersion = deploymentVersion;
	}


	/**
	 * @return the deploymentId
	 */
	public int getDeploymentId()
	{
		return deploymentId;
	}


	/**
	 * @param deploymentId the deploymentId to set
	 */
	public void setDeploymentId(int deploymentId)
	{
		this.deploymentId = deploymentId;
	}


	/**
	 * @return the snapshotId
	 */
	public int getSnapshotId()
	{
		return snapshotId;
	}


	/**
	 * @param snapshotId the snapshotId to set
	 */
	public void setSnapshotId(int snapshotId)
	{
		this.snapshotId = snapshotId;
	}


	/**
	 * @return the opaVersion
	 */
	public String getOpaVersion()
	{
		return opaVersion;
	}


	/**
	 * @param opaVersion the opaVersion to set
	 */
	public void setOpaVersion(String opaVersion)
	{
		this.opaVersion = opaVersion;
	}


	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}


	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}


	/**
	 * @return the snapshotDate
	 */
	public Date getSnapshotDate()
	{
		return snapshotDate;
	}


	/**
	 * @param date the snapshotDate to set
	 */
	public void setSnapshotDate(Date date)
	{
		snapshotDate = date;
	}


	/**
	 * Sets whether this deployment version can be activated.
	 *
	 * @param deployable true if the version can be activated
	 */
	public void setActivatable(boolean deployable)
	{
		activatable = deployable;
	}


	public boolean isActivatable()
	{
		return activatable;
	}


	/**
	 * True when VersionUtils reports opaVersion as lower than 12.2.17.
	 */
	public boolean canUseCompatibilityMode()
	{
		return VersionUtils.isLowerVersion(opaVersion, "12.2.17");
	}


	/**
	 * @return the mappingType
	 */
	public String getMappingType()
	{
		return mappingType;
	}


	/**
	 * @param mappingType the mappingType to set
	 */
	public void setMappingType(String mappingType)
	{
		this.mappingType = mappingType;
	}


	/**
	 * @return the creatorUserName
	 */
	public String getCreatorUserName()
	{
		return creatorUserName;
	}


	/**
	 * @param creatorUserName the creatorUserName to set
	 */
	public void setCreatorUserName(String creatorUserName)
	{
		this.creatorUserName = creatorUserName;
	}


	/**
	 * @return the dataServiceId
	 */
	public Integer getDataServiceId()
	{
		return dataServiceId;
	}


	/**
	 * @param dataServiceId the dataServiceId to set
	 */
	public void setDataServiceId(Integer dataServiceId)
	{
		this.dataServiceId = dataServiceId;
	}


	/**
	 * @return the dataServiceName
	 */
	public String getDataServiceName()
	{
		return dataServiceName;
	}


	/**
	 * @param dataServiceName the dataServiceName to set
	 */
	public void setDataServiceName(String dataServiceName)
	{
		this.dataServiceName = dataServiceName;
	}


	/**
	 * @return the dataServiceType
	 */
	public DataServiceType getDataServiceType()
	{
		return dataServiceType;
	}


	/**
	 * @param dataServiceType the dataServiceType to set
	 */
	public void setDataServiceType(DataServiceType dataServiceType)
	{
		this.dataServiceType = dataServiceType;
	}


	/**
	 * @return the dataServiceUsed
	 */
	public int getDataServiceUsed()
	{
		return dataServiceUsed;
	}


	/**
	 * A three-state flag stored as an int. setDataServiceUsed accepts only these values, 0 to 2.
	 */
	public static final int DATA_SERVICE_USED_UNKNOWN = 0;
	public static final int DATA_SERVICE_USED_FALSE = 1;
	public static final int DATA_SERVICE_USED_TRUE = 2;

	/**
	 * @param dataServiceUsed the dataServiceUsed to set
	 */
	public void setDataServiceUsed(int dataServiceUsed)
	{

		// Values outside 0 to 2 throw IllegalArgumentException and leave the current value
		// unchanged. For example, 3 or -1 are rejected.
		if (dataServiceUsed >= DATA_SERVICE_USED_UNKNOWN && dataServiceUsed <=
			DATA_SERVICE_USED_TRUE)
		{
			this.dataServiceUsed = dataServiceUsed;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}


	public Date getDeletedDate()
	{
		return deletedDate;
	}


	public void setDeletedDate(Date deletedDate)
	{
		this.deletedDate = deletedDate;
	}


	public boolean isDeleted()
	{
		return deletedDate != null;
	}


	public SnapshotMeta getSnapshotMeta()
	{
		return snapshotMeta;
	}


	public void setSnapshotMeta(SnapshotMeta snapshotMeta)
	{
		this.snapshotMeta = snapshotMeta;
	}


	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer("DeploymentVersion { ").append("id = ").append(
			id).append(", deploymentVersion = ").append(deploymentVersion).append(
				", deploymentId = ").append(deploymentId).append(", snapshotId = ").append(
					snapshotId).append(", opaVersion = '").append(opaVersion).append(
						"', description = '").append(description).append(
							"', snapshotDate = ").append(snapshotDate).append(
								", creatorUserName = '").append(creatorUserName).append(
									"', activatable = ").append(activatable).append(
										", mappingType = '").append(mappingType).
				append("', deletedDate = ").append(deletedDate).append(
					", dataServiceId = ").append(dataServiceId).append(", dataServiceUsed = ").
				append(dataServiceUsed).append(" }");

		return sb.toString();
	}


	/**
	 * Starts as an empty set, so getCollectionNames never returns null.
	 */
	private Set<String> collectionNames = Collections.emptySet();


	public void setCollectionNames(Set<String> collectionNames)
	{
		// Null throws NullPointerException. The set is stored without copying, so the caller's
		// later changes show through getCollectionNames.
		this.collectionNames = Objects.requireNonNull(collectionNames,
			"Collection names not set!");
	}


	@Override
	public Set<String> getCollectionNames()
	{
		// A read-only view of the stored set, not a copy.
		return Collections.unmodifiableSet(collectionNames);
	}
}

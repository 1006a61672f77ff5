package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.VersionUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * Bean for deployment version
 */
public class DeploymentVersion implements HubCollectionMember {
	/**
	 * Stays 0 until assigned, which getId treats as "not fetched from the database".
	 */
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
	private int dataServiceUsed;
	private Date deletedDate;
    private SnapshotMeta snapshotMeta;

	/**
	 * Constructs a default version of a DeploymentVersion
	 */
	public DeploymentVersion() {
	}

	/**
	 * The deployment version id may be 0 if it is not fetched from the database.
	 * 
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the deploymentVersion
	 */
	public int getDeploymentVersion() {
		return deploymentVersion;
	}

	/**
	 * @param deploymentVersion
	 *            the deploymentVersion to set
	 */
	public void setDeploymentVersion(int deploymentVersion) {
		this.deploymentVersion = deploymentVersion;
	}

	/**
	 * The deployment id may be 0 if it is not fetched from the database.
	 * 
	 * @return the deploymentId
	 */
	public int getDeploymentId() {
		return deploymentId;
	}

	/**
	 * @param deploymentId
	 *            the deploymentId to set
	 */
	public void setDeploymentId(int deploymentId) {
		this.deploymentId = deploymentId;
	}

	/**
	 * @return the snapshotId
	 */
	public int getSnapshotId() {
		return snapshotId;
	}

	/**
	 * @param snapshotId
	 *            the snapshotId to set
	 */
	public void setSnapshotId(int snapshotId) {
		this.snapshotId = snapshotId;
	}

	/**
	 * @return the opaVersion
	 */
	public String getOpaVersion() {
		return opaVersion;
	}

	/**
	 * @param opaVersion
	 *            the opaVersion to set
	 */
	public void setOpaVersion(String opaVersion) {
		this.opaVersion = opaVersion;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the snapshotDate
	 */
	public Date getSnapshotDate() {
		return snapshotDate;
	}

	/**
	 * @param date
	 *            the snapshotDate to set
	 */
	public void setSnapshotDate(Date date) {
		snapshotDate = date;
	}

	/**
	 * @param deployable
	 *            whether the deployment is deployable
	 */
	public void setActivatable(boolean deployable) {
		activatable = deployable;
	}

	/**
	 * @return the deployable flag
	 */
	public boolean isActivatable() {
		return activatable;
	}

	/**
	 * @return true if the OPA version is lower than the hub significant version
	 */
	public boolean canUseCompatibilityMode() {
		// Compares opaVersion against HUB_SIGNIFICANT_VERSION, currently "12.2.14". For example,
		// opaVersion "12.2.13" is checked against "12.2.14".
		return (VersionUtils.isLowerVersion(opaVersion,HubVersion.HUB_SIGNIFICANT_VERSION));
	}

    /**
     * @return the mapping type (e.g. schema)
     */
    public String getMappingType() {
        return mappingType;
    }

    /**
     * @param mappingType as a string defining the mapping type (e.g. schema)
     */
    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }

    /**
     * @return the name of the user who created this deployment version
     */
    public String getCreatorUserName() {
        return creatorUserName;
    }

    /**
     * @param creatorUserName the name of the user who created this deployment version
     */
    public void setCreatorUserName(String creatorUserName) {
        this.creatorUserName = creatorUserName;
    }

	/**
	 * Boxed so that null can stand for "no data service" alongside real ids.
	 */
	public Integer getDataServiceId() {
		return dataServiceId;
	}

	public void setDataServiceId(Integer dataServiceId) {
		this.dataServiceId = dataServiceId;
	}

	/**
	 * The tri-state stored in dataServiceUsed. The field defaults to 0, so a new bean reads as
	 * UNKNOWN until set.
	 */
	public static final int DATA_SERVICE_USED_UNKNOWN = 0;
	public static final int DATA_SERVICE_USED_FALSE = 1;
	public static final int DATA_SERVICE_USED_TRUE = 2;

	public int getDataServiceUsed() {
		return dataServiceUsed;
	}

	/**
	 * Accepts only 0 to 2, the range of the DATA_SERVICE_USED_* constants. Any other value throws
	 * and leaves the current value unchanged.
	 */
	public void setDataServiceUsed(int dataServiceUsed) {
		if (dataServiceUsed < 0 || dataServiceUsed > 2) {
			throw new IllegalArgumentException();
		}

		this.dataServiceUsed = dataServiceUsed;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	/**
	 * Deletion is derived from deletedDate alone. Setting the date back to null makes the version
	 * not deleted again.
	 */
	public boolean isDeleted() {
		return (deletedDate != null);
	}

    public SnapshotMeta getSnapshotMeta() {
        return snapshotMeta;
    }

    public void setSnapshotMeta(SnapshotMeta snapshotMeta) {
        this.snapshotMeta = snapshotMeta;
    }

    /**
     * Override of default Java toString() method
     * @see Object#toString()
     * @return string representation of object
     */
    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a null prints as 'null'. snapshotMeta and
        // collectionNames are not included.
        StringBuffer sb = new StringBuffer("DeploymentVersion { ")
            .append("id = ").append(id)
            .append(", deploymentVersion = ").append(deploymentVersion)
            .append(", deploymentId = ").append(deploymentId)
            .append(", snapshotId = ").append(snapshotId)
            .append(", opaVersion = '").append(opaVersion)
            .append("'")
            .append(", description = '").append(description)
            .append("'")
            .append(", snapshotDate = ").append(snapshotDate)
            .append(", creatorUserName = '").append(creatorUserName)
            .append("'")
            .append(", activatable = ").append(activatable)
            .append(", mappingType = '").append(mappingType)
            .append("'")
            .append(", deletedDate = ").append(deletedDate)
            .append(", dataServiceId = ").append(dataServiceId)
            .append(", dataServiceUsed = ").append(dataServiceUsed)
            .append(" }");
        return sb.toString();
    }

    /** Collection names */
    private Set<String> collectionNames = Collections.emptySet();

    /**
     * Sets the collection names
     * @param collectionNames set of collection names
     */
    public void setCollectionNames(Set<String> collectionNames) {
        // Rejects null to keep the never-null rule. The set is stored as given, so later changes
        // by the caller show through the getter's view.
        this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names not set!");
    }

    /**
     * @see com.oracle.determinations.hub.model.HubCollectionMember#getCollectionNames()
     */
    @Override
    public Set<String> getCollectionNames() {
        // Returns a read-only view. Callers cannot add or remove names through it.
        return Collections.unmodifiableSet(collectionNames);
    }
}

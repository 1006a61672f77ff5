/*
 * Holds one deployment's identity, activated version and channels, soft-delete date and workspace,
 * and answers which channels are live. The version list and activation history start unset and are
 * filled on first read by the deployment service from ServiceLocator, which is handed this object.
 * setVersions and setActivationHistory store those lists. Each channel check needs both a non-null
 * activated version id and the channel in the set, so channels without an activated version count
 * as inactive.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.service.ServiceLocator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Deployment implements HubCollectionMember
{
	public final static int STATUS_NOT_DEPLOY = 0;
	public final static int STATUS_DEPLOY= 1;

	private int id;
	private String name,
		description;
	/**
	 * Null means no version is activated; every channel check and getActivationCount tests this
	 * first.
	 */
	private Integer activatedVersionId;
	private EnumSet<DeploymentChannel> activatedChannels;
	private Date lastUpdated;
	private List<DeploymentVersion> versions;
	private List<DeploymentActivation> activationHistory;
	private CompatibilityType compatibilityMode;
	private Date deletedDate;
	private String workspace;


	public Deployment(
		int id,
		String name,
		String description,
		Integer activatedVersionId,
		Set<DeploymentChannel> activatedChannels,
		Date lastUpdated,
		CompatibilityType compatibilityMode,
		Date deletedDate,
		String workspace)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.activatedVersionId = activatedVersionId;
		// EnumSet.copyOf on a plain empty collection throws IllegalArgumentException because it
		// cannot find the enum type, so the empty case uses noneOf; a null set throws
		// NullPointerException here.
		this.activatedChannels = activatedChannels.isEmpty(
			)
			? EnumSet.noneOf(DeploymentChannel.class)
			: EnumSet.copyOf(activatedChannels);
		this.lastUpdated = lastUpdated;
		this.compatibilityMode = compatibilityMode;
		this.deletedDate = deletedDate;
		this.workspace = workspace;
	}


	public int getIdentity()
	{
		return id;
	}


	public String getName()
	{
		return name;
	}


	/**
	 * True once any list has been set, even an empty one, so callers can tell whether reading
	 * versions would trigger a load.
	 */
	public boolean hasVersions()
	{
		return versions != null;
	}


	public void setVersions(List<DeploymentVersion> versions)
	{
		this.versions = versions;
	}


	/**
	 * Loads only while the field is null; an empty list counts as loaded and is not fetched again.
	 */
	private void autoloadVersions()
	{
		if (versions == null)
		{
			ServiceLocator.getInstance().getDeploymentService().populateDeploymentVersions(
				this);
		}
	}


	public List<DeploymentVersion> getVersions()
	{
		autoloadVersions();
		return versions;
	}


	/**
	 * Matches on the version's id, not its version number, after loading the versions; null when
	 * nothing matches.
	 */
	public DeploymentVersion getVersionById(int deploymentVersionId)
	{
		for (DeploymentVersion version : getVersions())
		{
			if (version.getId() == deploymentVersionId)
			{
				return version;
			}
		}
		return null;
	}


	public DeploymentVersion getVersion(int versionNumber)
	{
		for (DeploymentVersion version : getVersions())
		{
			if (version.getDeploymentVersion() == versionNumber)
			{
				return version;
			}
		}

		return null;
	}


	/**
	 * Returns the first element of the loaded list, so it is the latest only if the list is filled
	 * newest first; an empty list gives null.
	 */
	public DeploymentVersion getLatestVersion()
	{
		autoloadVersions();
		if (versions.isEmpty())
		{
			return null;
		}

		return versions.get(0);
	}


	public String getDescription()
	{
		return description;
	}


	public Integer getActivatedVersionId()
	{
		return activatedVersionId;
	}


	public boolean isActivated()
	{
		return activatedVersionId != null;
	}


	public boolean isInterviewActivated()
	{
		return activatedVersionId != null && activatedChannels.contains(DeploymentChannel.INTERVIEW);
	}


	public boolean isAssessServicesActive()
	{
		return activatedVersionId != null && activatedChannels.contains(
	    		DeploymentChannel.ASSESS_SERVICES);
	}


	public boolean isInterviewServiceActive()
	{
		return activatedVersionId != null && activatedChannels.contains(
			DeploymentChannel.INTERVIEW_SERVICE);
	}


	public boolean isMobileActivated()
	{
		return activatedVersionId != null && activatedChannels.contains(
			DeploymentChannel.MOBILE);
	}


	/**
	 * Chat Service activated
	 * @return
	 * 	Whether the Chat Service is activated
	 */
	public boolean isChatServiceActivated()
	{
		return activatedVersionId != null && activatedChannels.contains(DeploymentChannel.CHATSERVICE);
	}


	/**
	 * Returns a copy, so changes made by the caller do not reach this deployment's channels.
	 */
	public EnumSet<DeploymentChannel> getActiveChannels()
	{
		return activatedChannels.clone();
	}


	/**
	 * INTERVIEW counts as one, and INTERVIEW_SERVICE and ASSESS_SERVICES together count as one
	 * more; other channels add nothing. INTERVIEW, ASSESS_SERVICES and INTERVIEW_SERVICE with an
	 * activated version give 2; any set gives 0 without one.
	 */
	public int getActivationCount()
	{
		int count = 0;
		if (activatedVersionId != null)
		{
			if (activatedChannels.contains(DeploymentChannel.INTERVIEW))
			{
				++count;
			}
			if (activatedChannels.contains(DeploymentChannel.INTERVIEW_SERVICE) ||
			    activatedChannels.contains(DeploymentChannel.ASSESS_SERVICES))
			{
				++count;
			}
		}

		return count;
	}


	/**
	 * Counts every channel except MOBILE, with no activated-version check: INTERVIEW, MOBILE and
	 * ASSESS_SERVICES give 3 - 1 = 2.
	 */
	public static int getActivationCountForChannels(Set<DeploymentChannel> channels)
	{
		return channels.size() - (channels.contains(DeploymentChannel.MOBILE)
			? 1
			: 0);
	}


	public CompatibilityType getCompatibilityMode()
	{
		return compatibilityMode;
	}


	public Date getLastUpdated()
	{
		return lastUpdated;
	}


	public void setActivationHistory(List<DeploymentActivation> history)
	{
		activationHistory = history;
	}


	public List<DeploymentActivation> getActivationHistory()
	{
		if (activationHistory == null)
		{
			ServiceLocator.getInstance().getDeploymentService().populateDeploymentActivationHistory(
				this);
		}

		return activationHistory;
	}


	public Date getDeletedDate()
	{
		return deletedDate;
	}


	public boolean isDeleted()
	{
		return deletedDate != null;
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Deployment { ").append("id = ").append(
			id).append(", name = '").append(name).append("', description = '").append(
				description).append("', activatedVersionId = ").append(
					activatedVersionId).append(", activatedChannels = ").append(
						activatedChannels).append(", lastUpdated = ").append(lastUpdated
		).append(", versions = ").append(versions).append(", activationHistory = ").append(
			activationHistory).append(", compatibilityMode = ").append(compatibilityMode).
				append(", deletedDate = ").append(deletedDate).append(" }");

		return sb.toString();
	}


	@Override
	public Set<String> getCollectionNames()
	{
		// Wraps the single workspace name in a read-only set; a null workspace yields a set
		// holding one null.
		return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(workspace)));
	}


	public String getCollection()
	{
		return workspace;
	}

}

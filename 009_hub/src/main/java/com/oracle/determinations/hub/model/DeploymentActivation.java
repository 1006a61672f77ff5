/*
 * Records one activation of a deployment version: which deployment and version it was, who made
 * it, when, and which channels were switched on. Every field is final, and the channel set is
 * copied in and cloned on the way out, so the channels cannot be changed through an instance.
 * isActivated reports false for a record with an empty channel set.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class DeploymentActivation
{
	private final int id;
	private final int deploymentId;
	private final int deploymentVersionId;
	/**
	 * Kept apart from deploymentVersionId: one is the version row's id and the other is its
	 * version number.
	 */
	private final int deploymentVersion;
	private final String deploymentDescription;
	private final EnumSet<DeploymentChannel> activatedChannels;
	private final String userName;
	private final Date actionDate;
	
	public DeploymentActivation( int id, int deploymentId, int deploymentVersionId, int deploymentVersion, String deploymentDescription, String userName, Date lastUpdated, Set<DeploymentChannel> activatedChannels )
		{
		this.id = id;
		this.deploymentId = deploymentId;
		this.deploymentVersionId = deploymentVersionId;
		this.deploymentVersion = deploymentVersion;
		this.deploymentDescription = deploymentDescription;
		this.userName = userName;
		// The lastUpdated argument becomes the action date.
		actionDate = lastUpdated;
		// Builds an empty EnumSet directly because EnumSet.copyOf rejects an empty non-EnumSet
		// collection. A null set throws NullPointerException.
		this.activatedChannels = activatedChannels.isEmpty() ? EnumSet.noneOf( DeploymentChannel.class ) : EnumSet.copyOf( activatedChannels );
		}

	public boolean isActivatedAssessServices()
		{
		return activatedChannels.contains( DeploymentChannel.ASSESS_SERVICES );
		}
	
	public boolean isActivatedInterviewService()
		{
		return activatedChannels.contains( DeploymentChannel.INTERVIEW_SERVICE );
		}

	public boolean isActivatedInterview()
		{
		return activatedChannels.contains( DeploymentChannel.INTERVIEW );
		}

	public boolean isActivatedEmbedJS()
		{
		return activatedChannels.contains( DeploymentChannel.EMBEDJS );
		}


	public boolean isActivatedMobile()
		{
		return activatedChannels.contains( DeploymentChannel.MOBILE );
		}

	/**
	 * Unlike Deployment.isActivated, this depends only on channels: any channel in the set, mobile
	 * included, makes it true.
	 */
	public boolean isActivated()
		{
		return !activatedChannels.isEmpty();
		}

	public EnumSet<DeploymentChannel> getActivatedChannels()
		{
		return activatedChannels.clone();
		}

	public Date getActionDate()
		{
		return actionDate;
		}

	public int getDeploymentId()
		{
		return deploymentId;
		}

	public int getId()
		{
		return id;
		}

	public int getDeploymentVersionId()
		{
		return deploymentVersionId;
		}

	public int getDeploymentVersion()
		{
		return deploymentVersion;
		}

	public String getDeploymentDescription()
		{
		return deploymentDescription;
		}

	public String getUserName()
		{
		return userName;
		}
	
	
}

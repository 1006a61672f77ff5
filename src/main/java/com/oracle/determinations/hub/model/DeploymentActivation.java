/*
 * Records one activation event as a value that cannot change after construction: which deployment
 * and version were activated, by whom, when and on which channels. Each channel query only tests
 * membership in the stored set, and isActivated is true whenever that set is non-empty.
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
	private final int deploymentVersion;
	private final String deploymentDescription;
	/**
	 * A private EnumSet copy, so later changes to the caller's set do not alter this record.
	 */
	private final EnumSet<DeploymentChannel> activatedChannels;
	private final String userName;
	private final Date actionDate;


	public DeploymentActivation(
		int id,
		int deploymentId,
		int deploymentVersionId,
		int deploymentVersion,
		String deploymentDescription,
		String userName,
		Date lastUpdated,
		Set<DeploymentChannel> activatedChannels)
	{
		this.id = id;
		this.deploymentId = deploymentId;
		this.deploymentVersionId = deploymentVersionId;
		this.deploymentVersion = deploymentVersion;
		this.deploymentDescription = deploymentDescription;
		this.userName = userName;
		// The lastUpdated argument becomes the date returned by getActionDate.
		this.actionDate = lastUpdated;
		// EnumSet.copyOf throws IllegalArgumentException for an empty plain collection, so the
		// empty case builds an empty set directly; a null argument throws NullPointerException.
		this.activatedChannels = activatedChannels.isEmpty(
			)
			? EnumSet.noneOf(DeploymentChannel.class)
			: EnumSet.copyOf(activatedChannels);
	}


	public boolean isActivatedAssessServices()
	{
		return activatedChannels.contains(DeploymentChannel.ASSESS_SERVICES);
	}


	public boolean isActivatedInterviewService()
	{
		return activatedChannels.contains(DeploymentChannel.INTERVIEW_SERVICE);
	}


	public boolean isActivatedInterview()
	{
		return activatedChannels.contains(DeploymentChannel.INTERVIEW);
	}


	public boolean isActivatedEmbedJS()
	{
		return activatedChannels.contains(DeploymentChannel.EMBEDJS);
	}


	public boolean isActivatedMobile()
	{
		return activatedChannels.contains(DeploymentChannel.MOBILE);
	}


	/**
	 * Chat Service activated
	 * @return
	 * 	Whether the Chat Service is activated
	 */
	public boolean isActivatedChatService()
	{
		return activatedChannels.contains(DeploymentChannel.CHATSERVICE);
	}


	/**
	 * Returns true if any channel is activated.
	 *
	 * @return true if any channel is activated
	 */
	public boolean isActivated()
	{
		return !activatedChannels.isEmpty();
	}


	/**
	 * @return set of activated channels.
	 */
	public EnumSet<DeploymentChannel> getActivatedChannels()
	{
		// A clone, so callers cannot change the stored channels.
		return activatedChannels.clone();
	}


	/**
	 * @return the actionDate
	 */
	public Date getActionDate()
	{
		return actionDate;
	}


	/**
	 * @return the deploymentId
	 */
	public int getDeploymentId()
	{
		return deploymentId;
	}


	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}


	/**
	 * @return the deploymentVersionId
	 */
	public int getDeploymentVersionId()
	{
		return deploymentVersionId;
	}


	/**
	 * @return the deploymentVersion
	 */
	public int getDeploymentVersion()
	{
		return deploymentVersion;
	}


	/**
	 * @return the deploymentDescription
	 */
	public String getDeploymentDescription()
	{
		return deploymentDescription;
	}


	public String getUserName()
	{
		return userName;
	}
}

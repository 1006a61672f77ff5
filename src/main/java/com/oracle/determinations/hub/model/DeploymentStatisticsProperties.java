/*
 * Holds three optional statistics settings fixed at construction; each may be null because the
 * fields are Integer, and the getters, including the deprecated cases-per-session one, return them
 * unchanged.
 */
package com.oracle.determinations.hub.model;

public class DeploymentStatisticsProperties
{

	private final Integer loggingInterval;
	private final Integer casesPerSession;
	private final Integer casesPerInteraction;


	public DeploymentStatisticsProperties(
		Integer loggingInterval,
		Integer casesPerSession,
		Integer casesPerInteraction)
	{
		this.loggingInterval = loggingInterval;
		this.casesPerSession = casesPerSession;
		this.casesPerInteraction = casesPerInteraction;
	}


	/**
	 * @return the loggingInterval
	 */
	public Integer getLoggingInterval()
	{
		return loggingInterval;
	}


	/**
	 * @return the casesPerSession
	 */
	@Deprecated
	public Integer getBatchCasesPerSession()
	{
		return casesPerSession;
	}


	/**
	 * @return the casesPerInteraction
	 */
	public Integer getCasesPerInteraction()
	{
		return casesPerInteraction;
	}

}

package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * The different channel types through which deployments may be exposed.
 */
public enum DeploymentChannel
{
	/**
	 * The hosted interview.
	 */
	INTERVIEW( "interview", new LocalizableMessage( "interview" ) ),
	/**
	 * The assess Services (webservice) module.
	 */
	ASSESS_SERVICES( "assessServices", new LocalizableMessage( "assess services" ) ),
	/**
	 * The interview service.
	 */
	INTERVIEW_SERVICE( "interviewService", new LocalizableMessage( "interview service" ) ),
	/**
	 * The mobile channel.
	 */
	MOBILE( "mobile", new LocalizableMessage( "mobile" ) ),
	/**
	 * The chat service channel.
	 */
	CHATSERVICE( "chatservice", new LocalizableMessage( "chat service" ) ),
	
	/**
	 * Embed Javascript into website
	 */
	EMBEDJS( "embedjs", new LocalizableMessage( "javascript" ) );

	/**
	 * Used by both fromString and toString, so toString output parses back to the same constant.
	 */
	private final String channelName;
	private final LocalizableMessage friendlyName;

	private DeploymentChannel( String channelName, LocalizableMessage friendlyName )
		{
		this.channelName = channelName;
		this.friendlyName = friendlyName;
		}

	public LocalizableMessage getFriendlyName()
		{
		return friendlyName;
		}

	@Override
	public String toString()
		{
		return channelName;
		}

	/**
	 * This flyweights instances of this class and throws an
	 * {@link IllegalArgumentException} if the supplied argument is not the name
	 * of a deployment channel.
	 *
	 * @param name The stringified name of the deployment channel.
	 *
	 * @return The deployment channel.
	 */
	public static DeploymentChannel fromString( String name )
		{
		// Compares against channelName, not the enum constant name, and is case-sensitive:
		// "mobile" matches but "MOBILE" throws. A null name throws NullPointerException.
		for( DeploymentChannel channel : DeploymentChannel.values() )
			if( name.equals( channel.channelName ) )
				return channel;
		// "webservice" is accepted as another name for ASSESS_SERVICES
		if( "webservice".equals( name ) )
			return DeploymentChannel.ASSESS_SERVICES;
		throw new IllegalArgumentException( "Name " + name + " is not a deployment channel" );
		}
}

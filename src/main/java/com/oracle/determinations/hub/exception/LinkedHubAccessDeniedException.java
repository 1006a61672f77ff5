/*
 * Unchecked exception signalling that this hub is a linked hub, carrying the master hub URL both
 * in its English message and as the single coded-message argument named MasterHubUrl.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class LinkedHubAccessDeniedException extends RuntimeException implements CodedMessage {

	public LinkedHubAccessDeniedException(String masterHubUrl)
	{
	   // The message builder is static because nothing can be called on the instance before the
	   // super call, which must come first.
	   super(getMessage(masterHubUrl));
	   this.masterHubUrl = masterHubUrl;
	}
	
	private final String masterHubUrl;

	public static String getMessage(String masterHubUrl)
	{
		return "This is a linked hub. Please use this one instead: " + masterHubUrl;
	}

	@Override
	public String getMessageCode() {
		return "LinkHubAccessDenied";
	}

	@Override
	public String[] getArgumentNames() {
		return new String[] { "MasterHubUrl" };
	}

	@Override
	public Object[] getMessageArgs() {
		return new Object[] { masterHubUrl };
	}
}

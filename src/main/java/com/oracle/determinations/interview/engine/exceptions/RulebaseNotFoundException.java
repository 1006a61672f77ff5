/*
 * Exception raised when a rulebase or deployment cannot be found, also usable as an interview
 * Error. Each constructor builds the message once and getMessage returns it. isRelated never ties
 * it to any control.
 */
package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.util.configuration.DeploymentService;

import java.io.Serializable;
import java.util.EnumSet;

public class RulebaseNotFoundException extends InterviewEngineException
		implements com.oracle.determinations.interview.engine.data.error.Error, Serializable
{
	private static final long serialVersionUID = 621289689839969359L;

	private final String message;

	/**
	 * No rulebase is known by the given name or identifier.
	 */
	public RulebaseNotFoundException(String rulebase)
	{
		this.message = "Rulebase not found: " + rulebase;
	}

	public RulebaseNotFoundException(com.oracle.determinations.interview.engine.RulebaseIdentifier identifier)
	{
		// String.valueOf turns a null identifier into "null", giving "Rulebase not found: null".
		this(String.valueOf(identifier));
	}

	public RulebaseNotFoundException(String namespace, String deployName, EnumSet<DeploymentService> services)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("No active deployment called \"")
				.append(deployName)
				.append("\" in namespace \"")
				.append(namespace)
				.append("\" for services: ");

		// Puts ", " before every service but the first, so two services read "A, B". An empty set
		// leaves the message ending in "for services: ".
		boolean first = true;
		for ( DeploymentService s : services )
		{
			if ( !first )
			{
				sb.append(", ");
			}
			else
			{
				first = false;
			}
			sb.append(s.toString());
		}
		this.message = sb.toString();
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	@Override
	public boolean isRelated(InterviewControl ctrl)
	{
		return false;
	}
}

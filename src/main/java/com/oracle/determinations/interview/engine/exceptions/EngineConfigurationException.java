package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the engine configuration is missing or invalid (for example the rulebase directory).
 */
public class EngineConfigurationException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	public EngineConfigurationException(String message)
	{
		super(message);
	}

	public EngineConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public EngineConfigurationException(Throwable cause)
	{
		super(cause);
	}
}

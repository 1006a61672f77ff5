/*
 * Records a failed change-set item: the rulebase identifier plus its exception, whose message is
 * copied as the reason when the object is built.
 */
package com.oracle.determinations.interview.engine;

public final class RulebaseChangeSetError
{
	private String identifier;
	private String reason;
	private Exception cause;

	public RulebaseChangeSetError(String identifier, Exception cause)
	{
		this.identifier = identifier;
		this.reason = cause.getMessage();
		this.cause = cause;
	}

	public String getIdentifier()
	{
		return this.identifier;
	}

	public String getReason()
	{
		return this.reason;
	}

	public Exception getCause()
	{
		return this.cause;
	}
}

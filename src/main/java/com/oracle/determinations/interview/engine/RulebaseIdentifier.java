package com.oracle.determinations.interview.engine;

import java.io.Serializable;

/**
 * Identifies a rulebase (policy model) for the rulebase resolvers: its name, or "name:version"
 * for a particular deployment version. Two identifiers are equal when their ids are.
 */
public final class RulebaseIdentifier implements Serializable, Comparable<RulebaseIdentifier>
{
	private static final long serialVersionUID = 1L;

	public final String id;

	public RulebaseIdentifier(String id)
	{
		if (id == null)
			throw new IllegalArgumentException("Rulebase identifier can not be null");
		this.id = id;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof RulebaseIdentifier) && ((RulebaseIdentifier) o).id.equals(id);
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	/** Orders identifiers by their ids. */
	@Override
	public int compareTo(RulebaseIdentifier other)
	{
		return id.compareTo(other.id);
	}

	@Override
	public String toString()
	{
		return id;
	}
}

package com.oracle.determinations.engine;

/**
 * Describes conditions for guideline and rule silence operators, used to
 * decide what should be tagged as "silence" in the decision report.
 *
 */

public final class DecisionReportCondition 
{
	public static final DecisionReportCondition ALWAYS = new DecisionReportCondition("always");

	public static final DecisionReportCondition NEVER = new DecisionReportCondition("never");

	public static final DecisionReportCondition WHEN_KNOWN = new DecisionReportCondition("known");
	
	public static final DecisionReportCondition WHEN_UNKNOWN = new DecisionReportCondition("unknown");
	
	public final String description;
	
	private DecisionReportCondition(String d)
	{
		description = d;
	}

	/**
	 * ALWAYS and NEVER ignore both arguments, so null is accepted for them; the known and unknown
	 * checks need a non-null relationship.
	 */
	public boolean evaluate(EntityInstance target, Relationship relationship)
	{
		// Identity comparison works because the private constructor limits instances to these four
		// constants.
		if (this == ALWAYS) 
		{
			return true;
		}
		else if (this == NEVER)
		{
			return false;
		}
		else if (this == WHEN_KNOWN)
		{
			return relationship.isKnown(target);
		}
		else if (this == WHEN_UNKNOWN)
		{
			return ! relationship.isKnown(target);
		}
		else
		{
			throw new IllegalStateException("unknown silence operator");
		}
	}
}

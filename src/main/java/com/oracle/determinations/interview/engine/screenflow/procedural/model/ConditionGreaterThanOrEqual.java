/*
 * Condition that holds when the actual value compares greater than or equal to the expected value,
 * whose type is validated at construction.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Uncertain;

public final class ConditionGreaterThanOrEqual implements ConnectionCondition
{
	private Object expVal;
	
	ConditionGreaterThanOrEqual(Object expectedValue)
	{
		EvaluationUtils.vaildateValueTypeNonEqualityOperators(expectedValue);
		
		expVal = expectedValue;
	}

	public boolean satisfies(Object actVal)
	{
		// Unknown or Uncertain never satisfies, even against an equal bound.
		if(actVal == null || actVal == Uncertain.INSTANCE)
		{
			return false;
		}
		
		return (EvaluationUtils.compare(actVal, expVal) >= 0);
	}

}

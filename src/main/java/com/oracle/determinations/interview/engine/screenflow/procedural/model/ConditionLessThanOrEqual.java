/*
 * Condition that holds when the actual value compares less than or equal to the expected value,
 * whose type is validated at construction.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Uncertain;

public final class ConditionLessThanOrEqual implements ConnectionCondition
{
	private Object expVal;
	
	ConditionLessThanOrEqual(Object expectedValue)
	{
		EvaluationUtils.vaildateValueTypeNonEqualityOperators(expectedValue);
		
		expVal = expectedValue;
	}

	public boolean satisfies(Object actVal)
	{
		if(actVal == null || actVal == Uncertain.INSTANCE)
		{
			return false;
		}
		
		// Unknown and Uncertain returned false above, so only known values reach the comparison.
		return (EvaluationUtils.compare(actVal, expVal) <= 0);
	}

}

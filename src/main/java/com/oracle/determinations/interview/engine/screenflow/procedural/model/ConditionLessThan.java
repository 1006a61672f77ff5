/*
 * Condition that holds when the actual value compares below the expected value, whose type is
 * validated at construction.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Uncertain;

public final class ConditionLessThan implements ConnectionCondition
{
	private Object expVal;
	
	ConditionLessThan(Object expectedValue)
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
		
		// The actual value comes first, so compare < 0 means it is the smaller one.
		return (EvaluationUtils.compare(actVal, expVal) < 0);
	}

}

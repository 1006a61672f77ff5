/*
 * Condition that holds when the actual value compares greater than the expected value; the
 * constructor validates the expected value's type first.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Uncertain;

public final class ConditionGreaterThan implements ConnectionCondition
{
	private Object expVal;
	
	ConditionGreaterThan(Object expectedValue)
	{
		EvaluationUtils.vaildateValueTypeNonEqualityOperators(expectedValue);
		
		expVal = expectedValue;
	}

	public boolean satisfies(Object actVal)
	{
		// Unknown and Uncertain actual values never satisfy an ordering.
		if(actVal == null ||
			actVal == Uncertain.INSTANCE)
		{
			return false;
		}
		
		return (EvaluationUtils.compare(actVal, expVal) > 0);
	}

}

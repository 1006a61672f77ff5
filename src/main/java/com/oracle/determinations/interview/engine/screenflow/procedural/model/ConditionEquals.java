/*
 * Condition that holds when the actual value equals the expected value given at construction.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Uncertain;

import java.util.Date;

public final class ConditionEquals implements ConnectionCondition
{
	private Object expVal;
	
	ConditionEquals(Object expectedValue)
	{
		expVal = expectedValue;
	}

	public boolean satisfies(Object actVal)
	{
		// Unknown (null) and Uncertain match only by identity, so only the same marker satisfies
		// them.
		if(expVal == null || expVal == Uncertain.INSTANCE)
		{
			return (actVal == expVal);
		}
		else
		{
			if(expVal instanceof Double ||
					expVal instanceof TimeOfDay ||
					expVal instanceof Date)
			{
				// Doubles, times of day and dates use compare == 0 instead of equals.
				return (EvaluationUtils.compare(expVal, actVal) == 0);
			}
			else
			{
				return expVal.equals(actVal);
			}
		}
	}

}

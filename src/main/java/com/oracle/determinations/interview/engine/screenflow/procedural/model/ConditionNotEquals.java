/*
 * Condition that holds when the actual value differs from the expected one, treating unknown
 * (null) and Uncertain as values of their own.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Uncertain;

import java.util.Date;

public final class ConditionNotEquals implements ConnectionCondition
{
	private Object expVal;
	
	ConditionNotEquals(Object expectedValue)
	{
		expVal = expectedValue;
	}

	public boolean satisfies(Object actVal)
	{
		// Expected unknown: any known or Uncertain value differs, so Uncertain satisfies while
		// null does not.
		if(expVal == null)
		{
			return (actVal != null);
		}
		else if (expVal == Uncertain.INSTANCE)
		{
			// Expected Uncertain: only a known value satisfies.
			return (actVal != null && actVal != Uncertain.INSTANCE);
		}
		else if(actVal != null &&
				actVal != Uncertain.INSTANCE)
		{
			if(expVal instanceof Double ||
					expVal instanceof TimeOfDay ||
					expVal instanceof Date)
			{
				return (EvaluationUtils.compare(expVal, actVal) != 0);
			}
			else
			{
				return !expVal.equals(actVal);
			}
		}
		// null or Uncertain values can not satisfy a 'not equals' condition
		else
		{
			return false;
		}
	}

}

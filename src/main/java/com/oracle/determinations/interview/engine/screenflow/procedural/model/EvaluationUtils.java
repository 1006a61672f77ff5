package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.interview.engine.exceptions.ProceduralFlowError;

import java.util.Date;

/**
 * Helper class that contains important methods used in building a flow and traversing a flow.
 */
class EvaluationUtils {

	/**
	 * Compares two object of the same type. It is assumed that both objects are date, time or number values.
	 * 
	 * @param val1
	 *            The first object to compare.
	 * @param val2
	 *            The second object to compare.
	 * @return <code>-1</code> if the first value is less then the second value, <code>0</code> if the values are equal
	 *         or <code>1</code> is the first value is greater then the second value.
	 */
	static int compare(final Object val1, final Object val2) {
		// Both values are checked before their classes are compared, so an unsupported type is
		// reported as such rather than as a type mismatch.
		vaildateValueTypeNonEqualityOperators(val1);
		vaildateValueTypeNonEqualityOperators(val2);
		if (!val1.getClass().equals(val2.getClass())) {
			throw new ProceduralFlowError("Can not compare two objects of diffrent types.");
		}
		if (val1 instanceof Double) {
			final double dVal1 = ((Double) val1).doubleValue();
			final double dVal2 = ((Double) val2).doubleValue();
			// The tolerance is one part in ten billion of the larger magnitude. For 3.0 and
			// 3.0000000001, epsilon is 3e-10 and the difference is 1e-10, so they compare equal.
			// Two zeros give an epsilon of 0 and need exact equality.
			final double epsilon = Math.max(Math.abs(dVal1), Math.abs(dVal2)) / 10000000000.0d;
			if (Math.abs(dVal1 - dVal2) <= epsilon) {
				return 0;
			} else if (dVal1 > dVal2) {
				return 1;
			} else {
				return -1;
			}
		} else if (val1 instanceof Number && val1 instanceof Comparable) {
			@SuppressWarnings("unchecked")
			final Comparable<Object> cVal1 = (Comparable<Object>) val1;
			return Integer.signum(cVal1.compareTo(val2));
		} else if (val1 instanceof TimeOfDay) {
			return ((TimeOfDay) val1).compareTo((TimeOfDay) val2);
		} else {
			return ((Date) val1).compareTo((Date) val2);
		}
	}

	/**
	 * Validate whether a value is of the appropriate type to use in the non equality opperators (i.e. greater than,
	 * less than ). Only deteminations engine time of day date time, and number values may be used with these opperators
	 * 
	 * @param val
	 *            The value to validate
	 * @throws ProceduralFlowError
	 *             Thrown if the value is not of the proper type
	 */
	static void vaildateValueTypeNonEqualityOperators(Object val) {
		if (val instanceof Date || val instanceof Number || val instanceof TimeOfDay) {
			// do nothing, value is a date, time or number
		} else {
			throw new ProceduralFlowError("Non equality operators only support date, time and number values.");
		}
	}
}

package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Interface to be implemented by expressions that wish to utilize the temporal slice framework.
 *
 */
public interface SliceEvaluator {
    
    /**
     * Compute an expression result for a discrete portion of an evaluation range. 
     * 
     * @param instance The context instance
     * @param start The starting date.
     * @param end The ending date.
     * @param left The left values for the slice.
     * @param leftRel The relevance of the left values.
     * @return The evaluation result for the given slice.
     */
    public Object evaluateSlice(EntityInstance instance, YearMonthDay start, YearMonthDay end, Object[] left, Relevance[] leftRel);
}

/*
 * Computes a result for one date slice of an instance from per-slice values, optionally recording
 * relevance ranges.
 */
package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.local.LocalEntityInstance;
import com.oracle.determinations.engine.local.temporal.ChangePointDate;

public interface SliceEvaluator {
  Object evaluateSlice(LocalEntityInstance instance, ChangePointDate start, ChangePointDate end, Object[] values, Relevance[] relevance);
}

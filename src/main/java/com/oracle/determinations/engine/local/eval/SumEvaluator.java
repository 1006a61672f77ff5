/*
 * Accumulates a weighted sum from values fed one at a time, each with a qualifier. An uncertain
 * value or qualifier stops accumulation and makes the result Uncertain.INSTANCE; otherwise any
 * unknown value makes it null. setRelevance reads the state left by earlier feedValue calls to
 * decide which slice ranges to record.
 */
package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.temporal.ChangePointDate;

import java.math.BigDecimal;

public final class SumEvaluator {
    public SumEvaluator() {
        m_Uncertain = false;
        m_Unknown = false;
        m_Sum = 0.0;
    }

    public boolean feedValue(Object val, Object valQualifier, double weight) {
        // Once uncertain, later values are ignored and false tells the caller to stop feeding.
        if (m_Uncertain) {
            return false;
        }

        boolean needMoreValues = true;

        if (valQualifier == null) {
            m_Unknown = true;
        } else if (valQualifier == Uncertain.INSTANCE) {
            m_Uncertain = true;
            m_Unknown = false;
            needMoreValues = false;
        } else if (valQualifier.equals(Boolean.TRUE)) {
            if (val == null) {
                m_Unknown = true;
            } else if (val == Uncertain.INSTANCE) {
                m_Uncertain = true;
                m_Unknown = false;
                needMoreValues = false;
            } else {
                Number n = (Number) val;
                // BigDecimal(double) keeps each double exactly, so only the final doubleValue
                // rounds; e.g. sum 6.0, weight 1, value 1.5 gives 7.5. A non-Number value throws
                // ClassCastException.
                BigDecimal bd_sum = new BigDecimal(m_Sum);
                BigDecimal bd_weight = new BigDecimal(weight);
                BigDecimal bd_n = new BigDecimal(n.doubleValue());

                m_Sum = bd_weight.multiply(bd_n).add(bd_sum).doubleValue();
            }
        }

        return needMoreValues;
    }

    // Records the time range in which the value and its qualifier affected the result
    public void setRelevance(Object val, Object valQualifier, ChangePointDate valStart, ChangePointDate valEnd, Relevance valRelevance, Relevance qualifierRelevance) {
        if (m_Uncertain) {

            // Once uncertain, only the value or qualifier that caused it is recorded.
            if (valQualifier == Uncertain.INSTANCE) {
                qualifierRelevance.setRelevance(valStart, valEnd);
            } else {
                if (Boolean.TRUE.equals(valQualifier) && val == Uncertain.INSTANCE) {
                    valRelevance.setRelevance(valStart, valEnd);
                    qualifierRelevance.setRelevance(valStart, valEnd);
                }
            }
        } else {
            // Otherwise the qualifier always mattered, and the value mattered unless the qualifier
            // excluded it.
            qualifierRelevance.setRelevance(valStart, valEnd);
            if (valQualifier == null || valQualifier.equals(Boolean.TRUE)) {
                valRelevance.setRelevance(valStart, valEnd);
            }
        }
    }

    /**
     * Get aggregation result
     * @return the weighted sum as a Double, Uncertain.INSTANCE, or null if any value was unknown
     */
    public Object getResult() {
        if (m_Uncertain) {
            return Uncertain.INSTANCE;
        }

        if (m_Unknown) {
            return null;
        }

        return new Double(m_Sum);
    }

    private boolean m_Uncertain = false;
    private boolean m_Unknown = false;
    private double m_Sum = 0.0;
}

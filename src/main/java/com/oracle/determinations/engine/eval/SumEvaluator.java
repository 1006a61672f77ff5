package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.math.BigDecimal;

/**
 * Utility class for performing weighted summation of values that may be unknown or Uncertain.
 *
 */
public final class SumEvaluator {
    /**
     * Uncertain is sticky: once set, feedValue returns false at once and getResult returns
     * Uncertain, whatever is fed afterwards.
     */
    private boolean m_Uncertain = false;
    private boolean m_Unknown = false;
    private double m_Sum = 0;
    private boolean m_FastMath;
       /**
     * The constructor to compute the sum of uncertain/non-uncertain variables. If math is set to
     * fast then the summation will not use BigDecimal for increased performance at the cost of inaccuracy.
     * @param fastMath - true if fast math is to be used
     */
    public SumEvaluator(boolean fastMath) {
        m_Uncertain = false;
        m_Unknown = false;
        m_Sum = 0;
        m_FastMath = fastMath;
    }
    
    /**
     * Incorporate the given value into the current sum. If the value is unknown, a method
     * call to {@link #getResult()}  will return null. If the value is uncertain, a method
     * call to {@link #getResult()} will return Uncertain.INSTANCE.
     * 
     * @param val    The value to add.
     * @param valQualifier  The qualifier for the given value.
     * @param weight  Weighting factor for the sum, applied to the numeric value.
     * @return true if more optimal to continue feeding values; false if a call to
     *         {@link #feedValue(Object, Object, double)} can be skipped.
     */
    public boolean feedValue(Object val, Object valQualifier, double weight) {
        // Later values, even unknown ones, can no longer change an uncertain result.
        if (m_Uncertain) return false;
        boolean needMoreValues = true;
        
        // A null qualifier makes the result unknown but summing goes on, so a later uncertain
        // value can still override it.
        if (valQualifier == null) {
            m_Unknown = true;
        } else if (valQualifier == Uncertain.INSTANCE) {
            m_Uncertain = true;
            // Uncertain outranks unknown, so an earlier unknown flag is cleared.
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
                // At this point a known value must be a Number, or the cast throws
                // ClassCastException.
                Number n = (Number) val;
                if (m_FastMath)
                    m_Sum += weight * n.doubleValue();
                else
                {
                    // The multiply and add are exact, and the result is rounded back to double.
                    // Example: sum 0, weight 0.1, n 3 gives 0.3 here, but 0.30000000000000004 with
                    // fast math.
                    BigDecimal bd_sum = BigDecimal.valueOf(m_Sum);
                    BigDecimal bd_weight = BigDecimal.valueOf(weight);
                    BigDecimal bd_n = BigDecimal.valueOf(n.doubleValue());
                    m_Sum = bd_weight.multiply(bd_n).add(bd_sum).doubleValue();
                }
            }
        }
        
        return needMoreValues;
    }
    
    /**
     * Update the relevance containers for the span valStart to valEnd, according to whether
     * the value and its qualifier contributed to the current result.
     * 
     * @param val
     * @param valQualifier
     * @param valStart
     * @param valEnd
     * @param valRelevance
     * @param qualifierRelevance
     */
    public void setRelevance(Object val, Object valQualifier, YearMonthDay valStart, YearMonthDay valEnd, Relevance valRelevance, Relevance qualifierRelevance) {
        // When uncertain, only the spans that carried Uncertain (in the qualifier or the value)
        // are marked relevant.
        if (m_Uncertain) {
            if (valQualifier == Uncertain.INSTANCE) {
                qualifierRelevance.setRelevance(valStart, valEnd);
            } else if (Boolean.TRUE.equals(valQualifier) && val == Uncertain.INSTANCE) {
                valRelevance.setRelevance(valStart, valEnd);
                qualifierRelevance.setRelevance(valStart, valEnd);
            }
        } else {
            // Otherwise the qualifier is always relevant, and the value is relevant only where the
            // qualifier is unknown or TRUE.
            qualifierRelevance.setRelevance(valStart, valEnd); 
            if (valQualifier == null || valQualifier.equals(Boolean.TRUE))
                valRelevance.setRelevance(valStart, valEnd);
        }
    }
    
    /**
     * Retrieve the current result. May return either null (unknown), Uncertain or a
     * java.lang.Double object for non-null values.
     * 
     * @return The value.
     */
    public Object getResult() {
        // Checked before unknown so that Uncertain wins.
        if (m_Uncertain) return Uncertain.INSTANCE;
        if (m_Unknown) return null;
    
        return Double.valueOf(m_Sum);
    }
}

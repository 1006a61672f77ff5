package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Facilitates the resolution of min/max logical expressions. Each x value is fed into
 * this object one value at a time together with the qualifier stating whether the value
 * satisfies the logical condition. The best fit (minimum or maximum) is kept separately
 * for values qualified as TRUE, as Uncertain and as unknown (null).
 * <br><br>
 * The result is determined as follows:
 * <br>
 * - If any value of x evaluates as Uncertain while its qualifier is known or Uncertain,
 * then the entire result is Uncertain.
 * <br>
 * - If any qualifying value of x is unknown, then the result is null.
 * <br>
 * - Otherwise the best of the three best fits is chosen; the result is that value if it
 * came from the TRUE set, Uncertain if it came from the Uncertain set, and null if it came
 * from the unknown set. If no value qualified at all, the result is Uncertain.
 */
public final class MinMaxEvaluator {

    // Min/max operator codes
    public static final byte MAXIMUM = 1;
    /**
     * The codes must stay contiguous because the constructor validates with a range check from
     * MAXIMUM to MINIMUM.
     */
    public static final byte MINIMUM = 2;

    // The op code being used in the evaluation
    private final byte m_Op;

    // Flags to keep track of meta state to the evaluation
    private boolean m_Unknown = false;
    /**
     * Once this is set it stays set. calculateResult then always returns Uncertain, and feedValue
     * refuses further input.
     */
    private boolean m_Uncertain = false;

    // Holds the best value calculated on calculateResult() to facilitate relevance
    private Comparable m_BestValue = null;

    // Holds the best fit of each qualifier set.
    private final Comparable[] bestFit = new Comparable[3];

    /**
     * Initialise the store for use.
     */
    public MinMaxEvaluator(byte op) {

        // Make sure the op is valid
        if( op < MAXIMUM || op > MINIMUM )
            throw new IllegalArgumentException("Unable to decipher min/max evaluation operator " + op);

        m_Op = op;
    }

    /**
     * Feed in the next x value into the store, provided that the store is not in an
     * Uncertain state. In such an event, the enquiry returns false, to indicate to the
     * calling algorithm to end the evaluation. The qualifier bit must be "TRUE"|"FALSE"|<null>|{@link Uncertain#INSTANCE}
     * indicating whether the associated x value satisfies the condition clause. <null> indicates
     * indeterminate and therefore needs tracking.
     *
     * @param val the value of the x expression to store
     * @param valQualifier qualifier pertaining to whether the value satisfies the condition or not.
     * @return true if the value was accepted, or false if the store is in an uncertain state and no more values are required.
     */
    public boolean feedValue(Object val, Object valQualifier) {
        // Callers must stop feeding as soon as feedValue returns false; any further call throws.
        if( m_Uncertain )
            throw new IllegalStateException("Can't call feedValue() after it has returned false");

        int fitSlot;

        // Slot 0 holds TRUE qualifiers, slot 1 Uncertain and slot 2 unknown (null). FALSE or any
        // other qualifier gets -1 and the value is ignored entirely.
        if( valQualifier == null )
            fitSlot = 2;
        else if( valQualifier == Uncertain.INSTANCE )
            fitSlot = 1;
        else if( Boolean.TRUE.equals(valQualifier) )
            fitSlot = 0;
        else
            fitSlot = -1;

        if( fitSlot >= 0 ) {
            // A null value under any qualifier other than FALSE forces the whole result to null.
            if( val == null )
                m_Unknown = true;
            else if( val == Uncertain.INSTANCE ) {
                // An Uncertain value under an unknown qualifier only counts as unknown. Under a
                // TRUE or Uncertain qualifier it makes the whole result Uncertain.
                if( valQualifier == null )
                    m_Unknown = true;
                else {
                    m_Uncertain = true;
                    return false;
                }
            }
            else {
                // Values are cast to Comparable and compared with each other, so they must be
                // mutually comparable. Ties keep the earlier value: with MAXIMUM, feeding 3, 7, 7
                // keeps the first 7.
                if( bestFit[fitSlot] == null )
                    bestFit[fitSlot] = (Comparable)val;
                else {
                    int cmp = bestFit[fitSlot].compareTo(val);

                    switch(m_Op) {
                        case MAXIMUM:
                            if( cmp < 0 )
                                bestFit[fitSlot] = (Comparable)val;
                            break;

                        case MINIMUM:
                            if( cmp > 0 )
                                bestFit[fitSlot] = (Comparable)val;
                            break;

                        default:
                            throw new IllegalStateException("Min/Max operator is in an unknown state");
                    }
                }
            }
        }

        return true;
    }

    /**
     * Calculate the result of the evaluation held within the store. This strategy can be invoked any
     * number of times without any resetting of the underlying data structures.
     *
     * @return the result of the x expression given as the logical condition and min/max operator
     */
    public Object calculateResult() {
        // Uncertain takes precedence over unknown, and both take precedence over any best fit.
        if( m_Uncertain )
            return Uncertain.INSTANCE;

        if( m_Unknown )
            return null;

        boolean bFirstBest = true;
        // m_BestValue is reset here, and the last branch of setRelevance dereferences it.
        // calculateResult must therefore run, and find a value, before setRelevance reaches that
        // branch.
        m_BestValue = null;
        int bestSlot = 0;

        // The comparison is strict, so on a tie the lower slot wins. With MAXIMUM, a TRUE best of
        // 5 and an Uncertain best of 5 returns 5, but an Uncertain best of 9 returns Uncertain.
        for( int loop = 0; loop <= 2; ++loop ) {
            if( bestFit[loop] == null )
                continue;
            
            boolean bBetter = false;
            if( bFirstBest ) {
                bBetter = true;
                bFirstBest = false;
            }
            else {
                int cmp = bestFit[loop].compareTo(m_BestValue);
                switch(m_Op) {
                    case MAXIMUM:
                        bBetter = cmp > 0;
                        break;

                    case MINIMUM:
                        bBetter = cmp < 0;
                        break;

                    default:
                        throw new IllegalStateException("Min/Max operator is in an unknown state");
                }
            }

            if( bBetter ) {
                m_BestValue = bestFit[loop];
                bestSlot = loop;
            }
        }

        // No slot has a value, for example when every qualifier was FALSE; that case is Uncertain,
        // not null.
        if( bFirstBest )
            return Uncertain.INSTANCE;

        if( bestSlot == 0 )
            return m_BestValue;

        if( bestSlot == 1 )
            return Uncertain.INSTANCE;

        return null;
    }

    /**
     * Set the relevance of the x value and the qualifier of the x value, based on the state
     * of the store. This strategy can be invoked any number of times without any resetting of
     * the underlying data structures.
     */
    public void setRelevance(Object val, Object valQualifier, YearMonthDay valStart, YearMonthDay valEnd,
                             Relevance valRelevance, Relevance qualifierRelevance) {
        // The branches follow the same precedence as calculateResult: Uncertain first, then
        // unknown, then the best-fit outcome.
        if( m_Uncertain ) {
            // If this value couldn't be resolved, then obviously the relevance of both the value
            // and the qualifier is relevant to the result.
            if( val == Uncertain.INSTANCE && (valQualifier == Uncertain.INSTANCE || Boolean.TRUE.equals(valQualifier) ) ) {
                qualifierRelevance.setRelevance(valStart, valEnd);
                valRelevance.setRelevance(valStart, valEnd);
            }
        }
        else if( m_Unknown ) {
            // The qualifier is always relevant; the value is relevant unless the qualifier
            // is false, as false qualifiers have no effect in this circumstance.
            qualifierRelevance.setRelevance(valStart, valEnd);
            // Only FALSE qualifiers exclude the value here; TRUE, Uncertain and null qualifiers
            // all make it relevant.
            if( !Boolean.FALSE.equals(valQualifier) )
                valRelevance.setRelevance(valStart, valEnd);
        }
        else if( Boolean.FALSE.equals(valQualifier) ) {
            // False qualifiers have no effect on the result, so only the qualifier itself is
            // relevant.
            qualifierRelevance.setRelevance(valStart, valEnd);
        }
        else {
            // All other qualifiers have an effect, so value is relevant
            valRelevance.setRelevance(valStart, valEnd);
            
            // If this value was the value returned in the result, then the qualifier
            // has made a difference, and so its relevance is also relevant
            if( m_BestValue.equals(val) )
                qualifierRelevance.setRelevance(valStart, valEnd);
        }
    }
}

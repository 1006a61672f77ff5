package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements a temporal compare against a date value. The result is a boolean temporal value which changes
 * between true and false at the compared date, based on the compare operator.
 */
public final class PremiseTemporalCompare extends NonConditionalSimpleExpression {
    private final TemporalCompareType m_Op; 
    private static final long serialVersionUID = 3824065064813345322L;
    
    /**
     * Construct the temporal expression with the date expression and the compare operator. 
     */
    public PremiseTemporalCompare(Expression compareDateExpr, TemporalCompareType compareOp) {
        super(compareDateExpr);
        
        // Make sure the compare operator is not null.
        if (compareOp == null) {
            // Checked before compareDateExpr's type, so a null operator is reported first.
            throw new NullPointerException("PremiseTemporalCompare needs a non-null temporal compare type");
        }
        
        // The comparison expression needs to have a date value type.
        if ((compareDateExpr.getValueType() & 0x50) == 0) {
            // The date expression's value type must share a bit with this mask. Otherwise
            // construction fails before m_Op is set, so no instance holds an unchecked date
            // expression.
            throw new IllegalArgumentException("Cannot perform PremiseTemporalCompare for compareDateExpr with type " + 
                    AttributeType.toString(compareDateExpr.getValueType()) + ": " + compareDateExpr.toString());
        }
        
        // Set up the internal member variables for later evaluation. 
        m_Op = compareOp;        
    }
    
    @Override
    public byte getValueType() {
        return AttributeType.BOOLEAN;
    }

    public TemporalCompareType getCompareOperator() { return m_Op; }
    
    @Override
    public Object evaluateSliceNonConditional(EntityInstance entityInstance, Object[] params) {
        // params[0] (a day, or a Date) is read as an engine date and dereferenced, so it must not be null here.
        Date comparisonDate = ExpressionUtils.toEngineDate(params[0]);

        // Equals and not equals produce a one day pulse at the comparison date.
        if (m_Op == TemporalCompareType.EQUALS || m_Op == TemporalCompareType.NOT_EQUALS) {
            boolean resultWhenEqual = m_Op == TemporalCompareType.EQUALS;
            // EQUALS and NOT_EQUALS differ only in polarity. For a comparison date D, EQUALS is
            // false before D, true for the one day from D to D plus one day, then false again;
            // NOT_EQUALS is the reverse.
            if (comparisonDate.equals(ExpressionDateConstant.EARLIEST_VALUE) ||
                comparisonDate.equals(ExpressionDateConstant.LATEST_VALUE)) {
                // The earliest and latest dates are never equal to the current date.
                return !resultWhenEqual;
            }
            
            // Return the pulse as a temporal value.
            return new TemporalValue(
                    !resultWhenEqual,
                    YearMonthDay.fromEngineDate(comparisonDate),
                    resultWhenEqual,
                    YearMonthDay.fromEngineDate(comparisonDate).add(Calendar.DAY_OF_MONTH, 1),
                    !resultWhenEqual);
        }
        
        // Based on the operator type, determine the result before the change date.
        boolean resultBeforeChangeDate = 
            m_Op == TemporalCompareType.LESS_THAN ||
            m_Op == TemporalCompareType.LESS_THAN_EQUALS;
            
        // The earliest and latest dates give a constant result.
        if (comparisonDate.equals(ExpressionDateConstant.EARLIEST_VALUE)) {
            // Nothing is earlier than this, so less than is always false.
            return !resultBeforeChangeDate;
        } else if (comparisonDate.equals(ExpressionDateConstant.LATEST_VALUE)) {
            // Nothing is later than this, so less than is always true.
            return resultBeforeChangeDate;
        } else {
            // The result changes once, at the comparison date.
            YearMonthDay changeDate = YearMonthDay.fromEngineDate(comparisonDate);
            
            // For D, LESS_THAN_EQUALS is true up to and including D and turns false at D plus one
            // day, while LESS_THAN turns false on D itself. GREATER_THAN likewise turns true at D
            // plus one day, GREATER_THAN_EQUALS on D.
            if (m_Op == TemporalCompareType.GREATER_THAN ||
                m_Op == TemporalCompareType.LESS_THAN_EQUALS) {
                // The comparison date itself belongs to the earlier period, so the change happens a day later.
                changeDate = changeDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Any operator not named in resultBeforeChangeDate starts false and turns true at the
            // change date.
            return new TemporalValue(
                    resultBeforeChangeDate,
                    changeDate,
                    !resultBeforeChangeDate);
        }
    }

    @Override
    public String toString() {
        String type;
        // An operator not listed prints as Unknown rather than failing.
        if (m_Op == TemporalCompareType.EQUALS)                  type = "Equals";
        else if (m_Op == TemporalCompareType.GREATER_THAN)       type = "GreaterThan";
        else if (m_Op == TemporalCompareType.GREATER_THAN_EQUALS)type = "GreaterThanEquals";
        else if (m_Op == TemporalCompareType.LESS_THAN)          type = "LessThan";
        else if (m_Op == TemporalCompareType.LESS_THAN_EQUALS)   type = "LessThanEquals";
        else if (m_Op == TemporalCompareType.NOT_EQUALS)         type = "NotEquals";
        else                                                     type = "Unknown";            
        return "PremiseTemporal" + type + " { compareDateExpr = " + m_SubExpressions[0] + " }";
    }
}

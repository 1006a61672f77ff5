/*
 * Builds a time-varying count of whole units elapsed from a start date, valid up to an end date.
 * The constructor fixes the unit and requires both operands to carry a date type bit. Evaluation
 * steps forward from the start one unit at a time and records a change point for each step that
 * falls before the end, giving a step function that begins at zero. If either date is a sentinel,
 * the result is Uncertain instead.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

import java.util.ArrayList;
import java.util.Date;

/**
 *  <p>
 *  Information about time-elapsed between an event (entrance date) and a change date.
 *  We are assuming that this operator can only make sense for things that are dated.
 *  This is going to be a step-wise function. All changes will be step-wise.
 *  </p>
 *  
 */
public final class ExpressionTemporalAge extends NonConditionalSimpleExpression {
    /**
     *  Multiples of precision we handle
     */
    public final static int YEARS = 1;
    /**
     * The values match the java.util.Calendar field numbers, YEARS the year field, MONTHS the
     * month field and so on down to SECONDS, which accounts for the gaps.
     */
    public final static int MONTHS = 2;
    public final static int WEEKS = 3;
    public final static int DAYS = 5;
    public final static int HOURS = 11;
    public final static int MINUTES = 12;
    public final static int SECONDS = 13;
    
    private static final long serialVersionUID = 8023975494275798154L;

    /**
     * One of the seven constants above, checked in the constructor; it is the unit passed to
     * YearMonthDay.add and picks the name in toString.
     */
    protected final int m_Mode;
    
    /**
     *  Constructs a new temporal age operator with the given mode
     */
    public ExpressionTemporalAge(int mode, Expression subexp, Expression endDateExpr) {
    	super(subexp, endDateExpr);
    	
        if (mode != YEARS && mode != MONTHS && mode != WEEKS && mode != DAYS && mode != HOURS && mode != MINUTES && mode != SECONDS)
            throw new IllegalArgumentException("Cannot decipher temporal age mode: " + mode);

        byte type = subexp.getValueType();
        if ((type & 0x50) == 0)
            throw new IllegalArgumentException("Cannot perform temporal age with a start-date expression with type " + AttributeType.toString(type) + ": " + subexp.toString());
        
        type = endDateExpr.getValueType();
        if ((type & 0x50) == 0)
            throw new IllegalArgumentException("Cannot perform temporal age with an end-date expression with type " + AttributeType.toString(type) + ": " + endDateExpr.toString());
                
        m_Mode = mode;
    }

    /**
     * Each date in the time-line.
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        // Both params become engine dates so they can be compared with the date sentinels and then
        // converted to YearMonthDay.
        Date d = ExpressionUtils.toEngineDate(params[0]);
        Date endDate = ExpressionUtils.toEngineDate(params[1]);
        
        // if either date is sentinel then we can't compute this
        if ((d.equals(ExpressionDateConstant.EARLIEST_VALUE) || (d.equals(ExpressionDateConstant.LATEST_VALUE)) ) | (endDate.equals(ExpressionDateConstant.EARLIEST_VALUE) | endDate.equals(ExpressionDateConstant.LATEST_VALUE)))
        	return Uncertain.INSTANCE;
        
        ArrayList changes = new ArrayList();
        // idx counts units; each change point is computed as idx units added to the original
        // start, not to the previous point.
        int idx = 1;
        
        YearMonthDay startTime = YearMonthDay.fromEngineDate(d);
        YearMonthDay endTime = YearMonthDay.fromEngineDate(endDate);

        while (true) {
            YearMonthDay changeTime = startTime.add(m_Mode, idx);
            
            // A point equal to or after the end stops the loop, so the end date itself never gets
            // a change. For months, if start plus 1 and plus 2 months fall before the end and plus
            // 3 does not, the changes hold 1.0 and 2.0 at those two dates.
            if (!changeTime.before(endTime))
                break;
         
            changes.add(new ChangePoint(changeTime,new Double(idx)));	
            idx++;
        }

        // When the first step already reaches the end, the change list is empty and the value
        // stays 0 throughout.
        Double initialValue = new Double(0);
        return new TemporalValue(initialValue, changes);
    }

    /**
     *  Return the type.
     */
    public byte getValueType() {
        return AttributeType.NUMBER;
    }
    
    @Override
    public String toString() {
        String type;
        
        switch (m_Mode) {
            case YEARS:
                type = "Years";
                break;
            case MONTHS:
                type = "Months";
                break;
            case WEEKS:
                type = "Weeks";
                break;
            case DAYS:
                type = "Days";
                break;
            case HOURS:
                type = "Hours";
                break;
            case MINUTES:
                type = "Minutes";
                break;
            case SECONDS:
                type = "Seconds";
                break;
            default:
                type = "Unknown";
        }
        
        return "ExpressionTemporalAge" + type + " { subexpression = " + m_SubExpressions[0] + " ; endDate = " + m_SubExpressions[1] + " }";
    }
}

package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 *  <p>
 *  Implements the NEXT_DOW expression, computes the date of the next day-of-week given input, including that date.
 *  </p>
 *  
 */
public final class ExpressionNextDoW extends NonConditionalSimpleExpression {
   
    private static final long serialVersionUID = -3497046775477785063L;

    /**
     * Weekday names come from US English symbols, so only English names such as "Monday" are
     * recognised, whatever the default locale is.
     */
    private static final DateFormatSymbols DATE_FORMAT_SYMBOLS = new DateFormatSymbols(Locale.US);
    
    /**
     *  Constructor, day-of-week given as a string.
     */
    public ExpressionNextDoW(Expression expr, Expression offset) {
    	// Argument types are checked after super(), so a rejected expression still throws; the
    	// date argument must share a bit with 0x50 and the day name must be text.
    	super(expr, offset);
        
        byte type = expr.getValueType();
        if ((type & 0x50) == 0)
            throw new IllegalArgumentException("Cannot perform next day of week expression on expression with type " + AttributeType.toString(type));
        
        type = offset.getValueType();
        if ((type & 2) == 0)
            throw new IllegalArgumentException("Cannot decipher day of week operator " + offset);           
    }
    
    /**
     *  Evaluates the day-of-week addition
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        Object lv = params[0];                                                             // The date
        Object rv = params[1];                                                             // The day of week

        // Use day-of-week to find new date
        Calendar gc = new GregorianCalendar(instance.getSession().getRulebase().getTimeZone());
        gc.setTime(ExpressionUtils.toDate(lv, gc.getTimeZone()));
        
        int currentDayOfWeek = gc.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK and the getWeekdays() index use the same 1 (Sunday) to 7 (Saturday)
        // numbering, so diff falls in -6..6.
        int targetDayOfWeek = reverseLookup((String) rv);
        int diff = targetDayOfWeek - currentDayOfWeek;
        
        // Time of day is cleared only after the weekday is read, so the weekday used is the one at
        // the original time.
        gc.set(Calendar.HOUR_OF_DAY, 0); // The date needs to be zero out the time of day, to ensure iteration at end-date point works correctly.
        gc.clear(Calendar.MINUTE);
        gc.clear(Calendar.SECOND);
        gc.clear(Calendar.MILLISECOND);
        
        // A negative diff wraps forward a week, and zero keeps the same date, so the input day
        // itself counts. Example: Friday (6) to Monday (2) gives -4 + 7 = 3 days.
        if (diff < 0)
            diff += 7;
        
        gc.add(Calendar.DATE, diff);
        
        return YearMonthDay.fromDate(gc.getTime(), gc.getTimeZone());
    }
    
    
    /**
     * Matches ignore case; a name that matches no weekday throws IllegalArgumentException.
     */
    private static int reverseLookup(String name) { 
    	
    	String[] days = DATE_FORMAT_SYMBOLS.getWeekdays();
    	
    	for (int i = 1; i <= 7; i++)
    		if (name.equalsIgnoreCase(days[i]))
    			return i;
    	
        throw new IllegalArgumentException("Cannot translate day of week into numeric value: " + name);
    }
    
    /**
     *  The result is a date (a day)
     */
    public byte getValueType() {
        return AttributeType.DATE;
    }

    @Override
    public String toString() {
        return "ExpressionNextDoW { date = " + m_SubExpressions[0] + " ; day of week = " + m_SubExpressions[1] + " }";
    }
   
    // ---------------------------------------------------------------
    //  READ/WRITE REPLACEMENTS
    //
    //  Java Serialization specification - Section 6        
    // ---------------------------------------------------------------
    
    private Object readResolve() throws ObjectStreamException {
        // Rebuilding through the constructor re-runs its type checks on deserialised
        // sub-expressions.
        return new ExpressionNextDoW(m_SubExpressions[0], m_SubExpressions[1]);
    }
}

/*
 * Extracts one part of a single date, date-time or time-of-day operand: day, month, year, the date
 * alone, hour, minute, second or the time of day. The constructor checks that the operator is in
 * MIN_TYPE..MAX_TYPE and applies three bit-mask checks that refuse some operator and type pairs.
 * It then fixes the result type: DATE for DATE, TIME_OF_DAY for TIME_OF_DAY and NUMBER for the
 * rest. At evaluation a YearMonthDay is read as a GMT Date, any other Date is read in the
 * rulebase's time zone, and any other value is treated as a TimeOfDay. Numeric parts come back as
 * Double.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.util.Calendar;
import com.oracle.determinations.util.datetime.YearMonthDay;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ExpressionExtractDate extends NonConditionalSimpleExpression {

    public static final byte DAY = 1;

    /**
     * MIN_TYPE and MAX_TYPE bound the range that the constructor accepts, so a new operator has to
     * fall inside them.
     */
    public static final byte MIN_TYPE = DAY;
    public static final byte MONTH = 2;
    public static final byte YEAR = 3;
    public static final byte DATE = 4;
    public static final byte HOUR = 5;
    public static final byte MINUTE = 6;
    public static final byte SECOND = 7;
    public static final byte TIME_OF_DAY = 8;
    public static final byte MAX_TYPE = TIME_OF_DAY;

    private final byte m_Op;
    /**
     * This is fixed by the operator alone in the constructor and never changes afterwards.
     */
    private final byte m_ValueType;

    private static final long serialVersionUID = -5423633888055457309L;

    public ExpressionExtractDate(byte op, Expression subExpression) {
        super(subExpression);

        // Check for valid op
        if (op < MIN_TYPE || op > MAX_TYPE) {
            throw new IllegalArgumentException("Cannot decipher extract date operator " + op);
        }

        // Note that the argument must be a date or a time of day
        byte type = subExpression.getValueType();
        // The operand type must have at least one bit set outside 0x2f.
        if ( (type & ~0x2f) == 0 ) {
            throw new IllegalArgumentException("Cannot perform Date unary expression on expression with type " + AttributeType.toString(type));
        }
        // DAY, MONTH, YEAR and DATE sit below HOUR, and they refuse any operand type with a bit
        // above 0x7f set.
        if ( op < HOUR  && (type & ~0x7f) != 0 ) {
            throw new IllegalArgumentException("Cannot extract DAY, MONTH, YEAR, or DATE from expression with type " + AttributeType.toString(type));
        }
        // HOUR, MINUTE, SECOND and TIME_OF_DAY sit above DATE, and they refuse any operand type
        // with bit 0x10 set.
        if( op > DATE && ( (type & 0x10) != 0) )
        {
            throw new IllegalArgumentException("Cannot extract HOUR, MINUTE, SECOND, or TIME_OF_DAY from expression with type " + AttributeType.toString(type));            
        }

        // Save the op
        m_Op = op;

        // Set the value type
        if (op == DATE)
        {
            m_ValueType = AttributeType.DATE;
            
        }
        else if ( op == TIME_OF_DAY)
        {
            m_ValueType = AttributeType.TIME_OF_DAY;
        }
        else
        {
            m_ValueType = AttributeType.NUMBER;
        }
        
    }

    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
        Object theObject = params[0];

        int extracted;
        // A date value (a day) has its parts read from midnight GMT of that day.
        boolean day = theObject instanceof YearMonthDay;
        if (day) {
            theObject = ((YearMonthDay) theObject).toGMTDate();
        }
        if( theObject instanceof java.util.Date ) {
            // Reading a day in GMT matches its GMT-midnight conversion, so the day, month and year
            // come back unchanged. Reading that instant in a zone behind GMT would give the
            // previous day. Other Dates are read in the zone of the rulebase reached through the
            // instance's session.
            Calendar gc = new GregorianCalendar(day ? java.util.TimeZone.getTimeZone("GMT") : instance.getSession().getRulebase().getTimeZone());
            gc.setTime((java.util.Date) theObject);

            switch (m_Op) {
                case DAY:
                    extracted = gc.get(Calendar.DAY_OF_MONTH);
                    break;

                case MONTH:
                    // Calendar.MONTH counts from 0, so January reads 0 and is returned as 1, and
                    // the range is 1 to 12.
                    extracted = (gc.get(Calendar.MONTH) + 1);
                    break;

                case YEAR:
                    extracted = gc.get(Calendar.YEAR);
                    break;

                case DATE:
                    // Clear the hours, minutes, seconds
                    gc.clear(Calendar.MILLISECOND);
                    gc.clear(Calendar.SECOND);
                    gc.clear(Calendar.MINUTE);
                    gc.set(Calendar.HOUR_OF_DAY, 0);

                    // Date values are days.
                    return YearMonthDay.fromDate(gc.getTime(), gc.getTimeZone());

                case HOUR:
                    // HOUR_OF_DAY is the 24-hour field, so 2 pm gives 14 and not 2.
                    extracted = gc.get(Calendar.HOUR_OF_DAY);
                    break;

                case MINUTE:
                    extracted = gc.get(Calendar.MINUTE);
                    break;

                case SECOND:
                    extracted = gc.get(Calendar.SECOND);
                    break;
                    
                case TIME_OF_DAY:
                    {
                        int hr,mnt,sec;
                        // Milliseconds are dropped, because only the hour, minute and second are
                        // copied into the TimeOfDay.
                        hr = gc.get(Calendar.HOUR_OF_DAY);
                        mnt = gc.get(Calendar.MINUTE);
                        sec = gc.get(Calendar.SECOND);
                        
                        return new TimeOfDay(hr,mnt,sec);
                    }
                    
                default:
                    throw new IllegalStateException("ExtractDate expression is in an unknown state");
            }
        }
        else {
            // Any value that is not a Date is cast to TimeOfDay, so day,
            // month, year and date reach the default case here.
            TimeOfDay timeOfDay = (TimeOfDay) theObject;

            switch (m_Op) {
                case HOUR:
                    extracted = timeOfDay.getHour();
                    break;
                case MINUTE:
                    extracted = timeOfDay.getMinute();
                    break;
                case SECOND:
                    extracted = timeOfDay.getSecond();
                    break;
                case TIME_OF_DAY:
                    // The operand is already a time of day, so it is returned unchanged rather
                    // than copied.
                    return(theObject);
                default:
                    throw new IllegalStateException("ExtractDate expression is in an unknown state");
            }
        }

        // Every numeric part is boxed as a Double, so the value matches the NUMBER result type; a
        // month of 3 comes back as 3.0.
        Double result = new Double(extracted);

        // Return the result
        return result;
    }

    public byte getValueType() {
        return m_ValueType;
    }

    public String toString() {
        String aType;

        switch (m_Op) {
            case DAY:
                aType = "Day";
                break;

            case MONTH:
                aType = "Month";
                break;

            case YEAR:
                aType = "Year";
                break;

            case DATE:
                aType = "Date";
                break;

            case HOUR:
                aType = "Hour";
                break;

            case MINUTE:
                aType = "Minute";
                break;

            case SECOND:
                aType = "Second";
                break;
                
            case TIME_OF_DAY:
               aType = "Time of Day";
              break;
            
            default:
                aType = "Unknown";
                break;
        }

        return "ExpressionExtractDate" + aType + " { date = " + m_SubExpressions[0] + " }";

    }
}

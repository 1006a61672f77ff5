/*
 * Adds a whole number of days, weeks, months, years, hours, minutes or seconds, taken from the
 * right operand, to a date, date-time or time-of-day left operand. The result has the left
 * operand's type. The constructor refuses day-to-year operators on some time-of-day types and
 * hour-to-second operators on some date types, then checks the operator range and the bit masks of
 * both operand types. At evaluation, a left type of exactly -128 takes a seconds-after-midnight
 * path that wraps into a single day. Any other left type is moved with Calendar arithmetic in the
 * engine's time zone and clamped to the EARLIEST_VALUE..LATEST_VALUE bounds. readResolve rebuilds
 * through the constructor so that these checks run again.
 */
package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.DeterminationsEngineTimeOfDay;
import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.local.LocalEntityInstance;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ExpressionDateNumeric extends NonConditionalSimpleExpression {

    public static final byte ADD_DAYS = 1;

    public static final byte MIN_OP = ADD_DAYS;
    public static final byte ADD_WEEKS = 2;
    public static final byte ADD_MONTHS = 3;
    public static final byte ADD_YEARS = 4;
    public static final byte ADD_HOURS = 5;
    public static final byte ADD_MINUTES = 6;
    public static final byte ADD_SECONDS = 7;
    public static final byte MAX_OP = ADD_SECONDS;

    private final byte m_Op;

    /**
     * The left type is kept for three uses: it is the result type, it chooses the evaluation path,
     * and it drives the constructor checks.
     */
    private final byte m_LeftType;

    private static final long serialVersionUID = 6844941726211474243L;

    public ExpressionDateNumeric(byte op, Expression left, Expression right) {
        super(left, right);

        // Save the type of the time period expression (pass it on to the result) and make sure
        // it's valid
        m_LeftType = left.getValueType();

        // Make sure that, for days, weeks, months and years, we don't have a time of day
        // on the left hand side
        if ((m_LeftType & ~0x7f) != 0 && op < ADD_HOURS) {
            throw new IllegalArgumentException("Cannot add days, weeks, months, or years to a time of day.");
        }
        // Make sure that hours, minutes and seconds are not added to a date
        if ((m_LeftType & 0x10) != 0 && op >= ADD_HOURS) {
            throw new IllegalArgumentException("Cannot add hours, minutes, or seconds to a date.");
        }

        // Save the operator after some validation
        if (op < MIN_OP || op > MAX_OP) {
            throw new IllegalArgumentException("Cannot decipher operator " + op);
        }
        if ((m_LeftType & ~0x2f) == 0) {
            throw new IllegalArgumentException("Cannot perform date expression on left expression with type " + AttributeType.toString(m_LeftType));
        }

        byte type = right.getValueType();
        if ((type & 0xc) == 0) {
            throw new IllegalArgumentException("Cannot perform date expression on right expression with type " + AttributeType.toString(type));
        }
        m_Op = op;
    }

    public Object evaluateSliceNonConditional(LocalEntityInstance instance, Object[] params) {
        Object leftValue = params[0];
        Object rightValue = params[1];

        // Only this exact type value takes the time-of-day path; every other accepted left type is
        // cast to a Date below.
        if (m_LeftType == -128) {
            DeterminationsEngineTimeOfDay time = (DeterminationsEngineTimeOfDay) leftValue;

            // The earliest and latest times are returned unchanged, so adding to a boundary leaves
            // it where it is.
            if (time.equals(ExpressionTimeOfDayConstant.EARLIEST) ||
               time.equals(ExpressionTimeOfDayConstant.LATEST)) {
                return time;
            } else {
                int tmpSecsAfterMidnight = time.getSecondsAfterMidnight();
                int secsAfterMidnight = tmpSecsAfterMidnight;
                // intValue truncates the fraction, so 1.9 hours adds exactly 1 hour.
                int rv = ((Number) rightValue).intValue();

                switch (m_Op) {
                    case ADD_HOURS:
                        // The multiplication is done in int, so a value of more than about 596,523
                        // hours wraps around before the day wrap below.
                        secsAfterMidnight += (rv * 60 * 60);    // rv should be in hours
                        break;

                    case ADD_MINUTES:
                        secsAfterMidnight += (rv * 60);
                        break;

                    case ADD_SECONDS:
                        secsAfterMidnight += rv;
                        break;

                    default:
                        throw new IllegalArgumentException("Unknown operator specified for time of day numeric expression: " + m_Op);
                }

                // Wrap the result around to a time within a single day
                int theNumberOfSecondsInEachDay = 24 * 60 * 60;
                if (secsAfterMidnight < 0) {
                    // A negative total is lifted by one more day than it falls below zero. For
                    // -3600: 3600 / 86400 = 0 whole days, and adding 86400 gives 82800, which is
                    // 23:00. For exactly -86400 this gives 86400, and the next check brings it to
                    // 0.
                    int numberOfPastDays = (0 - secsAfterMidnight) / theNumberOfSecondsInEachDay;
                    secsAfterMidnight += ((numberOfPastDays + 1) * theNumberOfSecondsInEachDay);
                }
                if (secsAfterMidnight >= theNumberOfSecondsInEachDay) {
                    // Totals of a day or more keep only the remainder: 90000 becomes 3600, which
                    // is 01:00.
                    secsAfterMidnight %= theNumberOfSecondsInEachDay;
                }

                // DeterminationsEngineTimeOfDay is expecting these to be set correctly
                int rem = secsAfterMidnight;
                // Seconds are split into parts: 82800 gives h = 23, leaving 0, so m = 0 and the
                // seconds are 0.
                int h = (int) (rem / (60 * 60));
                rem -= h * (60 * 60);
                int m = (int) (rem / 60);
                rem -= m * 60;

                return (new DeterminationsEngineTimeOfDay(h, m, rem));
            }
        } else {
            // Any left type other than the time-of-day value reaches this point, and its value
            // must be a java.util.Date.
            java.util.Date theDate = (java.util.Date) leftValue;

            // Short-circuit if the date is the earliest or latest possible.
            if ((theDate.equals(ExpressionDateConstant.EARLIEST_VALUE) ||
               (theDate.equals(ExpressionDateConstant.LATEST_VALUE)))) {
                return theDate;
            }

            // Get a reference to the time zone to be used
            Calendar gc = new GregorianCalendar(Engine.INSTANCE.getTimeZone());

            // Get the right value
            int theValue = ((Number) rightValue).intValue();

            int theField;

            // Do check and set it
            gc.setTime(theDate);
            switch (m_Op) {
                case ADD_DAYS:
                    theField = Calendar.DAY_OF_MONTH;
                    break;

                case ADD_WEEKS:
                    theField = Calendar.DAY_OF_MONTH;
                    // Weeks are added as days: 3 weeks adds 21 to DAY_OF_MONTH, and Calendar
                    // carries the result into later months as needed.
                    theValue *= 7;
                    break;

                case ADD_MONTHS:
                    theField = Calendar.MONTH;
                    break;

                case ADD_YEARS:
                    theField = Calendar.YEAR;
                    break;

                case ADD_HOURS:
                    theField = Calendar.HOUR_OF_DAY;
                    break;

                case ADD_MINUTES:
                    theField = Calendar.MINUTE;
                    break;

                case ADD_SECONDS:
                    theField = Calendar.SECOND;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown operator specified for date numeric expression: " + m_Op);
            }

            // Do the add
            try {
                // Calendar.add carries into larger fields and keeps the day valid: adding 1 month
                // to the 31st gives the last day of a shorter month.
                gc.add(theField, theValue);
            }
            catch (IllegalArgumentException iae) {
                // An IllegalArgumentException from the add is turned into a boundary by the sign
                // of the amount. A zero or negative amount gives EARLIEST_VALUE.
                if (theValue > 0) {
                    return ExpressionDateConstant.LATEST_VALUE;
                }
                else {
                    return ExpressionDateConstant.EARLIEST_VALUE;
                }
            }

            // Check for ranges
            java.util.Date newDate = gc.getTime();
            // The bounds are inclusive, so a result equal to or beyond either bound is replaced by
            // that bound's shared constant.
            if (newDate.equals(ExpressionDateConstant.EARLIEST_VALUE) ||
               newDate.before(ExpressionDateConstant.EARLIEST_VALUE)) {
                return ExpressionDateConstant.EARLIEST_VALUE;
            } else if (newDate.equals(ExpressionDateConstant.LATEST_VALUE) ||
                      (newDate.after(ExpressionDateConstant.LATEST_VALUE))) {
                return ExpressionDateConstant.LATEST_VALUE;
            } else {
                return newDate;
            }
        }
    }

    public byte getValueType() {
        return m_LeftType;
    }

    public String toString() {
        String name;
        switch (m_Op) {
            case ADD_DAYS:
                name = "AddDays";
                break;
            case ADD_WEEKS:
                name = "AddWeeks";
                break;
            case ADD_MONTHS:
                name = "AddMonths";
                break;
            case ADD_YEARS:
                name = "AddYears";
                break;
            case ADD_HOURS:
                name = "AddHours";
                break;
            case ADD_MINUTES:
                name = "AddMinutes";
                break;
            case ADD_SECONDS:
                name = "AddSeconds";
                break;
            default:
                name = "Unknown";
                break;
        }

        return "ExpressionDate" + name + " { left = " + m_SubExpressions[0] + " ; right = " + m_SubExpressions[1] + " }";
    }

    private Object readResolve() throws ObjectStreamException {
        return new ExpressionDateNumeric(m_Op, m_SubExpressions[0], m_SubExpressions[1]);
    }
}

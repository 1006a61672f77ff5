/*
 * Holds one fixed date-time value and returns it for every time slice, ignoring the instance, the
 * slice dates, the parameters and relevance. The value is either a Date, built directly or from
 * calendar fields in the engine's time zone, or a TemporalValue. Every instance reports the same
 * value type. EARLIEST and LATEST wrap the same boundary Dates that ExpressionDateConstant uses.
 */
package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.engine.local.LocalEntityInstance;
import com.oracle.determinations.engine.local.temporal.ChangePointDate;
import com.oracle.determinations.engine.local.temporal.TemporalValue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ExpressionDateTimeConstant extends SimpleExpression {

    /**
     * Never null: the object constructors reject null, and the field constructor always stores a
     * Date.
     */
    private final Object m_Value;   // this may be a TemporalValue

    private static final long serialVersionUID = -7894390247097209871L;

    // MIN and MAX
    public static final java.util.Date EARLIEST_VALUE = ExpressionDateConstant.EARLIEST_VALUE;
    public static final java.util.Date LATEST_VALUE = ExpressionDateConstant.LATEST_VALUE;
    /**
     * EARLIEST_VALUE and LATEST_VALUE are declared first, so they are set before these
     * constructors run. Placed after them, they would still be null, and the null check would
     * throw while the class loads.
     */
    public static final ExpressionDateTimeConstant EARLIEST = new ExpressionDateTimeConstant(EARLIEST_VALUE);
    public static final ExpressionDateTimeConstant LATEST = new ExpressionDateTimeConstant(LATEST_VALUE);

    public ExpressionDateTimeConstant(int year, int month, int day, int hour, int minute, int second) {
        super();
        Calendar gc = new GregorianCalendar(Engine.INSTANCE.getTimeZone());
        // Calendar months count from 0, so month 0 means January, and every field is read in the
        // engine's time zone. The calendar starts at the current instant, so clearing milliseconds
        // keeps that instant's milliseconds out of the stored value.
        gc.set(year, month, day, hour, minute, second);
        gc.clear(Calendar.MILLISECOND);
        m_Value = gc.getTime();
    }

    public ExpressionDateTimeConstant(java.util.Date value) {
        super();
        if (value == null) {
            throw new NullPointerException("Constant date-time expression should not be null");
        }
        m_Value = value;
    }

    public ExpressionDateTimeConstant(TemporalValue value) {
        super();
        if (value == null) {
            throw new NullPointerException("Constant date-time expression should not be null");
        }
        m_Value = value;
    }

    public Object evaluateSlice(LocalEntityInstance instance, ChangePointDate startDate, ChangePointDate endDate, Object[] params, Relevance[] relevance) {
        // The same stored object is returned on every call.
        return m_Value;
    }

    /**
     * @return byte
     */
    public byte getValueType() {
        // Every instance reports the same type code, whether it holds a Date or a TemporalValue.
        return 64;
    }

    /**
     * @return java.lang.String
     */
    public String toString() {
        return "ExpressionDateConstant { value = " + m_Value + " }";
    }
}

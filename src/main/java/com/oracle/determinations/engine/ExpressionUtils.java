package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionDateConstant;
import com.oracle.determinations.engine.eval.ExpressionInstance;
import com.oracle.determinations.engine.eval.ExpressionVisitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.oracle.determinations.util.datetime.YearMonthDay;

/***************************************************************************************************
 * Defines convenient static expression routines.
 */
public final class ExpressionUtils
{
    private ExpressionUtils()
    {
        // No instances
    }

    /**
     * Any RuntimeException from evaluation becomes the shared ExpressionFailure.INSTANCE marker.
     * Callers must test the result for it by identity; no exception reaches them.
     */
    public static Object checkedEvaluate(EvaluationContext evalContext, Expression expression, EntityInstance context)
    {
        try
        {
            return expression.evaluate(evalContext, context);
        }
        catch (RuntimeException e)
        {
            return ExpressionFailure.INSTANCE;
        }
    }

    public static Object checkedEvaluate(EvaluationContext evalContext, ExpressionInstance instance)
    {
        try
        {
            return instance.evaluate(evalContext);
        }
        catch (RuntimeException e)
        {
            return ExpressionFailure.INSTANCE;
        }
    }

    /**
     * A date value, held as a day (YearMonthDay) or as a Date, as a Date; a day is taken at midnight
     * in the given zone.
     */
    public static Date toDate(Object date, TimeZone tz)
    {
        return date instanceof YearMonthDay ? ((YearMonthDay) date).toDate(tz) : (Date) date;
    }

    /** A date value, held as a day or as a Date, as an engine date. */
    public static Date toEngineDate(Object date)
    {
        return date instanceof YearMonthDay ? ((YearMonthDay) date).toEngineDate() : (Date) date;
    }

    /**
     * Null, Uncertain and TemporalValue operands are rejected with IllegalArgumentException.
     */
    public static int compare(Object lv, Object rv) // -1=lv<rv, 0=lv==rv, 1=lv>rv
    {
        // NB: Assumes that the values are each Numbers, TemporalValues, Dates, Strings or Booleans

        if (lv == null ||
            rv == null)
            throw new IllegalArgumentException("unknown values not supported");

        if (lv == Uncertain.INSTANCE ||
            rv == Uncertain.INSTANCE)
            throw new IllegalArgumentException("uncertain values not supported");

        if ((lv instanceof TemporalValue) ||
            (rv instanceof TemporalValue))
            throw new IllegalArgumentException("temporal values not supported");


        int cmp;

        if ((lv instanceof Date) &&
            (rv instanceof Date))
        {      // The earliest and latest date constants are recognised by identity
            // Identity is checked first, so EARLIEST_VALUE against itself gives 0 rather than -1.
            // EARLIEST_VALUE sorts before every other date and LATEST_VALUE after every other
            // date.
            if (lv == rv)
                cmp=0;
            else if (lv == ExpressionDateConstant.EARLIEST_VALUE ||
                     rv == ExpressionDateConstant.LATEST_VALUE)
                cmp=-1;
            else if (lv == ExpressionDateConstant.LATEST_VALUE ||
                     rv == ExpressionDateConstant.EARLIEST_VALUE)
                cmp=1;
            else
                cmp=((Date)lv).compareTo((Date)rv);
        }
        else if ((lv instanceof Number) &&
                 (rv instanceof Number))
        {
            // There is a bit of a "hack" in this case to deal with rounding
            // errors and the like.  If the two values are within some
            // sufficiently small tolerance epsilon, then we just treat
            // them as equal.
            double ld = ((Number)lv).doubleValue();
            double rd = ((Number)rv).doubleValue();

            // The tolerance is relative to the larger magnitude. For 1.0 and 1.00000000005 it is
            // about 1e-10, and the difference of 5e-11 counts as equal. Two zeros give an epsilon
            // of 0 and compare equal. Zero against 1e-300 is unequal, because 1e-300 exceeds
            // 1e-310.
            double epsilon = Math.max(Math.abs(ld), Math.abs(rd)) / 10000000000.0;

            if (Math.abs(ld-rd) <= epsilon)
                cmp=0;
            else if (ld > rd)
                cmp=1;
            else
                cmp=-1;
        }
        else
        {
            // Operands of different kinds, such as a String against a Number, fail here with
            // ClassCastException.
            cmp=((Comparable)lv).compareTo(rv);
        }

        return cmp;
    }

    /**
     * Enters the containment relationships from the one nearest the global entity down to the one
     * containing entity. It stops at the first one refused, then leaves only the entered ones, in
     * reverse order. A refused relationship is never left.
     */
    public static void visitContainment(ExpressionVisitor visitor, Entity entity, Object arg)
    {
        List relationships = new ArrayList();

        while (!entity.isGlobal())
        {
            // Inserting at index 0 makes the list run outermost first. A global entity yields an
            // empty list, so nothing is visited.
            relationships.add(0, entity.getContainingRelationship());
            entity = entity.getParentEntity();
        }

        int i;

        for (i=0; i<relationships.size(); i++)
        {
            if (!visitor.enterRelationship((Relationship) relationships.get(i), true, arg))
                break;
        }

        while (i > 0)
            visitor.leaveRelationship((Relationship) relationships.get(--i), arg);
    }


}

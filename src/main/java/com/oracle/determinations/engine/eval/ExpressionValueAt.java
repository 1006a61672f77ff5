package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

import java.util.Calendar;

/**
 * An expression which evaluates an attribute against the context of a
 * particular evaluation date.
 *
 * This expression is only here to support segmented entity instances.
 */
public final class ExpressionValueAt
    extends SimpleExpression
{
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = -8217398009959340680L;

  /**
   * Create a new ExpressionValueAt.
   *
   * @param date the expression which specifies the date
   * @param temporalValue the expression which yields the temporal value
   */
  public ExpressionValueAt(Expression date,
                           Expression temporalValue)
  {
    super(date, temporalValue);
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    // The result type is that of the value sub-expression, not the date.
    return m_SubExpressions[1].getValueType();
  }

  /**
   * @see Expression#getTemporalSliceMask()
   */
  public boolean[] getTemporalSliceMask()
  {
    // Only the first slice expression is treated temporally
    return new boolean[] { true, false};
  }

  /**
   * @see Expression#evaluateSlice(EntityInstance,YearMonthDay,YearMonthDay,Object[],Relevance[])
   */
  public Object evaluateSlice(EntityInstance instance,
                              YearMonthDay     startDate, 
                              YearMonthDay     endDate,
                              Object[]            params,
                              Relevance[]         relevance)
  {
    // A non-null relevance array needs an entry per sub-expression: index 0 for the date and 1 for
    // the value.
    Object atDate = params[0];
    Object v = params[1];
    // Uncertain is tested by identity, before the null check and before the date is read. On this
    // path the value's relevance is left unset.
    if (atDate == Uncertain.INSTANCE)
    {
      // An uncertain Date means that the whole thing is uncertain
      if (relevance != null)
      {
        // Relevant for the supplied time ranges
        relevance[0].setRelevance(startDate, endDate);
      }
      return Uncertain.INSTANCE;
    }
    if (atDate == null)
    {
      // Null date - return null
      if (relevance != null)
      {
        // Relevant for the supplied times
        relevance[0].setRelevance(startDate, endDate);

        // Relevant for the special "unknown date" times
        relevance[1].setRelevance(YearMonthDay.EARLIEST,
                                  YearMonthDay.LATEST);

      }

      return null;
    }
    YearMonthDay changeDate =
      YearMonthDay.fromEngineDate(ExpressionUtils.toEngineDate(atDate));
    // For a known date the value matters only for that one day, from changeDate to one day later.
    if (relevance != null)
    {
      // Relevant for the supplied times
      relevance[0].setRelevance(startDate, endDate);

      // Relevant for the specific changed date
      relevance[1].setRelevance(changeDate, changeDate.add(Calendar.DATE, 1));
    }

    // A non-temporal value does not vary over time, so it is returned unchanged.
    if (v instanceof TemporalValue)
    {
      return ((TemporalValue)v).valueAtDate(changeDate);
    }
    return v;
  }
}

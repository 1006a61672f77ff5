package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

import java.util.Calendar;

/**
 * An expression which evaluates to the date on which the provided
 * boolean temporal value first became true, starting the evaluation
 * at the provided date.
 */
public final class ExpressionWhen
    extends SimpleExpression
{
  /**
   * Whether or not we are moving backwards through time.
   */
  private final boolean m_Backwards;

  /**
   * Serial version UID for serialization.
   */
  private static final long serialVersionUID = 7574485149607669202L;

  /**
   * Create a new ExpressionWhen.
   *
   * @param fromDate the entry date at which we start evaluation
   * @param condition the condition for which we consider if it has become true
   * @param backwards true if we are moving backwards through time from
   * the start date
   */
  public ExpressionWhen(Expression fromDate,
                        Expression condition,
                        boolean    backwards)
  {
    super(fromDate, condition);
    // The start only needs the 0x10 or 0x40 bit, but the condition must be exactly type 1, not
    // merely share a bit with it.
    if ((fromDate.getValueType() & 0x50) == 0)
    {
      throw new IllegalArgumentException("Cannot perform ExpressionWhen for " +
                                         "startExpr with type " +
                                         AttributeType.toString(fromDate.getValueType()) +
                                         ": " + fromDate.toString());
    }
    if (condition.getValueType() != AttributeType.BOOLEAN)
    {
      throw new IllegalArgumentException("Cannot perform ExpressionWhen for " +
                                         "condition with type " +
                                         AttributeType.toString(condition.getValueType()) +
                                         ": " + condition.toString());
    }
    m_Backwards = backwards;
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
    Object fromDateObj = params[0];
    Object conditionObj = params[1];

    // ExpressionWhen is relevant against the time range provided.
    Relevance.setRelevance(relevance, 0, startDate, endDate);

    // The condition's relevance is recorded here only when it is uncertain too. Otherwise only the
    // range already set for the start applies.
    if (fromDateObj == Uncertain.INSTANCE)
    {
      // If the condition is also uncertain - relevant for the
      // entire range.
      if (conditionObj == Uncertain.INSTANCE)
      {
        Relevance.setRelevance(relevance, 1,
                               YearMonthDay.EARLIEST,
                               YearMonthDay.LATEST);
      }
      // Uncertain provided for the fromDate is valid - so if
      // the value is uncertain uncertainty is evaluated as a dependency.
      return Uncertain.INSTANCE;
    }
    if (fromDateObj == null)
    {
      // Date null provided for the fromDate is never valid.  If the
      // fromDate date becomes valid, the value will be recached as a
      // dependency.
      Relevance.setRelevance(relevance, 1,
                             YearMonthDay.EARLIEST,
                             YearMonthDay.LATEST);
      return null;
    }
    // Will have a date here.
    YearMonthDay fromDate =
      YearMonthDay.fromEngineDate(ExpressionUtils.toEngineDate(fromDateObj));
    if (conditionObj instanceof TemporalValue)
    {
      // Condition is temporal - consider everything from fromDate
      // through the end of the range (or beginning if backwards.)
      TemporalValue tv = (TemporalValue)conditionObj;

      // Go looking for true values
      // Three values of the condition are valid: true, null, and uncertain...
      YearMonthDay currentDate = fromDate;
      // With relevance, the walk goes on past null and uncertain values, so the recorded range
      // covers every change point inspected. Whichever of null or uncertain is met first decides
      // the result.
      boolean uncertain = false;
      boolean unknown = false;
      boolean uncertainFirst = false;
      while (currentDate != null)
      {
        Object v = tv.valueAtDate(currentDate);
        // Values are compared by identity, so tv must yield Boolean.TRUE and Uncertain.INSTANCE
        // themselves, not equal copies.
        if (v == Boolean.TRUE)
        {
          // Simples!  Reached end of traversal
          break;
        }
        // Just cache for whatever we find along the way for relevance
        if (v == null)
        {
          // Without relevance, returning at the first null or uncertain gives the same answer the
          // full walk would, since the first of the two decides.
          if (relevance == null)
          {
            // No relevance - special case.. can return null
            return null;
          }
          unknown = true;
        }
        else if (v == Uncertain.INSTANCE)
        {
          if (relevance == null)
          {
            // No relevance - special case.. can return uncertain
            return Uncertain.INSTANCE;
          }
          uncertain = true;
          if (!unknown)
          {
            // Must be able to store this for the next check
            uncertainFirst = true;
          }
        }
        if (m_Backwards)
        {
          currentDate = tv.previousDate(currentDate);
        }
        else
        {
          // The walk ends when tv has no further change point, which leaves currentDate null.
          currentDate = tv.nextDate(currentDate);
        }
      }
      // Record relevance
      if (m_Backwards)
      {
        // The range ends one day after fromDate so that fromDate itself is covered.
        Relevance.setRelevance(relevance, 1,
                               (currentDate == null) ? YearMonthDay.EARLIEST : currentDate,
                               fromDate.add(Calendar.DATE, 1));
      }
      else
      {
        // Going forwards from day 1 with the first true value on day 5, relevance runs from day 1
        // to day 6. With no true value it runs to LATEST.
        Relevance.setRelevance(relevance, 1,
                               fromDate,
                               (currentDate == null) ? YearMonthDay.LATEST : currentDate.add(Calendar.DATE, 1));
      }
      // If the "unknown" flag is true, we set it.  This is either to cater for
      // multiple unknowns, or a known-uncertain, unknown combo.  The
      // uncertainFirst variable covers the unknown - uncertain configuration.
      if (unknown && !uncertainFirst)
      {
        // Outcomes: only nulls gives null, and null then uncertain gives null. Uncertain first
        // gives Uncertain, as does a walk that ran off the end. Otherwise the date of the first
        // true value is returned.
        return null;
      }
      // Whatever is left, we classify as "uncertain"
      return (currentDate == null) || uncertain ? Uncertain.INSTANCE :
        currentDate;
    }
    if (conditionObj == Boolean.TRUE)
    {
      // Relevant for the entire day.
      Relevance.setRelevance(relevance, 1, fromDate, fromDate.add(Calendar.DATE, 1));
      // The original date object is returned, not one rebuilt from fromDate.
      return fromDateObj;
    }
    else 
    {
      // Never here going forwards or backwards!  Nothing about outside world
      // can make this true either.  Instead, the fromDate value evaluated
      // has some relevance about the behaviour of the condition.
      if (m_Backwards)
      {
        // A constant false, null or uncertain never becomes true, so relevance covers everything
        // from fromDate in the walking direction. FALSE ends as Uncertain, as in the temporal
        // case.
        Relevance.setRelevance(relevance, 1,
                               YearMonthDay.EARLIEST,
                               fromDate.add(Calendar.DATE, 1));
      }
      else
      {
        Relevance.setRelevance(relevance, 1,
                               fromDate,
                               YearMonthDay.LATEST);
      }
      // Provide null or uncertain for the unknown or false values
      return conditionObj == null ? null : Uncertain.INSTANCE;
    }
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    // The WHEN expression returns a date.
    return AttributeType.DATE;
  }

  /**
   * @see Expression#getTemporalSliceMask()
   */
  public boolean[] getTemporalSliceMask()
  {
    // Only the first slice expression is treated temporally
    return new boolean[] { true, false };
  }

  /**
   * Return a string representation for testing purposes.
   *
   * @return the string
   */
  public String toString()
  {
    return "ExpressionWhen { fromDate = " + m_SubExpressions[0] +
      " ; condition = " + m_SubExpressions[1] +
      " ; backwards = " + m_Backwards + " }";
  }
}

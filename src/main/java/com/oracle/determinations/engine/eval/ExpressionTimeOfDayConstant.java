package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

/**
 * An expression which consists of a specified constant value.
 */
public final class ExpressionTimeOfDayConstant
    extends SimpleExpression
{
  /**
   * The constant value this expression holds.
   */
  private final Object m_Value;

  /**
   * Serial version UID 
   */
  private static final long serialVersionUID = -57725920204218300L;

  /**
   * A useful instance that refers to midnight.
   */
  public static final ExpressionTimeOfDayConstant EARLIEST =
    new ExpressionTimeOfDayConstant(0, 0, 0);

  /**
   * A useful instance that refers to one second to midnight.
   */
  public static final ExpressionTimeOfDayConstant LATEST =
    new ExpressionTimeOfDayConstant(23, 59, 59);

  /**
   * Create a new ExpressionTimeOfDayConstant.
   *
   * @param hr the time-of-day hour to use
   * @param min the time-of-day minute to use
   * @param sec the time-of-day second to use
   */
  public ExpressionTimeOfDayConstant(int hr, int min, int sec)
  {
    // No range check is made here on hr, min or sec, and the new object is never null.
    m_Value = new TimeOfDay(hr, min, sec);
  }

  /**
   * Create a new ExpressionTimeOfDayConstant.
   *
   * @param v the constant value to use
   */
  public ExpressionTimeOfDayConstant(TimeOfDay v)
  {
    // As in the other constructors, null is rejected so m_Value is never null.
    if (v == null)
    {
      throw new NullPointerException("Constant time of day expression should not be null.");
    }
    m_Value = v;
  }

  /**
   * Create an ExpressionTimeOfDayConstant with a temporal value.
   * @param v the constant value to use
   */
  public ExpressionTimeOfDayConstant(TemporalValue v)
  {
    if (v == null)
    {
      throw new NullPointerException("Constant time of day expression should not be null");
    }
    m_Value = v;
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
    // A TemporalValue is returned as stored, not resolved to a single slice.
    return m_Value;
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    // -128 is the byte with only the top bit set, so it fails the 0x10, 0x50 and 0xc masks tested
    // by the date and numeric expressions here.
    return AttributeType.TIME_OF_DAY;
  }

  /**
   * Return a string representation for testing purposes.
   *
   * @return the string
   */
  public String toString()
  {
    return "ExpressionTimeOfDayConstant { value = " + m_Value + " }";
  }
}

package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

/**
 * An expression which consists of a specified constant text value
 * that is in unprocessed form.
 */
public final class ExpressionTextConstant
    extends SimpleExpression
{
  /**
   * The constant value this expression holds.
   */
  private final Object m_Value;

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = -3886245730582271972L;

  /**
   * Create a new ExpressionTextConstant.
   *
   * @param v the constant value
   */
  public ExpressionTextConstant(String v)
  {
    // Both constructors reject null, so m_Value is always a String or a TemporalValue and
    // evaluateSlice never returns null.
    if (v == null)
    {
      throw new NullPointerException("Constant text expression cannot be null");
    }
    m_Value = v;
  }

  /**
   * Create a new ExpressionTextConstant with a temporal value.
   *
   * @param v the constant value
   */
  public ExpressionTextConstant(TemporalValue v)
  {
    if (v == null)
    {
      throw new NullPointerException("Constant text expression cannot be null");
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
    // The stored value is returned whatever the instance, dates or params, so a TemporalValue is
    // handed back whole, not cut to the slice.
    return m_Value;
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    // Code 2 has none of the 0x4, 0x8, 0x10 or 0x40 bits, so the numeric and date expressions in
    // this package reject a text constant as an operand.
    return AttributeType.TEXT;
  }

  /**
   * Obtain the text constant stored in this expression.
   *
   * @return the text constant
   */
  public Object getValue()
  {
    return m_Value;
  }

  /**
   * Return a string representation for testing purposes.
   *
   * @return the string
   */
  public String toString()
  {
    return "ExpressionTextConstant { value = '" + m_Value + "' }";
  }
}

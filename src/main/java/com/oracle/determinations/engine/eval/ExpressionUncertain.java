package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;

/**
 * A special expression which always evaluates to Uncertain.
 */
public final class ExpressionUncertain
    extends SimpleExpression
{
  /**
   * The single instance that can be created.
   */
  public static final ExpressionUncertain INSTANCE = new ExpressionUncertain();

  /**
   * Serial version UID for serialization.
   */
  private static final long serialVersionUID = 6142562601050960201L;

  /**
   * Create a new ExpressionUncertain.
   */
  private ExpressionUncertain()
  {
  }

  /**
   * @see SimpleExpression#evaluateSlice(EntityInstance,YearMonthDay,YearMonthDay,Object[],Relevance[])
   */
  public Object evaluateSlice(EntityInstance instance,
                              YearMonthDay     startDate, 
                              YearMonthDay     endDate,
                              Object[]            params,
                              Relevance[]         relevance)
  {
    // All arguments are ignored, and the result is always the shared Uncertain.INSTANCE.
    return Uncertain.INSTANCE;
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    // -1 as a byte has every bit set, so any mask test such as (type & 0x10) != 0 succeeds on this
    // expression.
    return -1;
  }

  /**
   * Return a string representation for testing purposes.
   *
   * @return the string
   */
  public String toString()
  {
    return "ExpressionUncertain {}";
  }

  /**
   * Handled via a singleton pattern.
   *
   * @return a singleton instance of ExpressionUncertain.
   * @exception ObjectStreamException if an error occurs resolving the object
   */
  private Object readResolve()
    throws ObjectStreamException
  {
    // Deserialization returns the existing INSTANCE, so there is still only one
    // ExpressionUncertain after reading a stream.
    return INSTANCE;
  }
}

package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

/**
 * An expression which represents a primitive numeric operation which
 * operates on one numeric expression and returns a numeric result, in
 * situations where the expression may overflow without warning.
 * <p>
 * The format of the result is the same as the original operand.
 */
public final class ExpressionUnaryNumericCurrency
    extends NonConditionalSimpleExpression
{
  /**
   * The operator to use. 
   */
  private final byte m_Op;

  public static final byte ABS      = 1;
  public static final byte NEGATE   = 2;
  public static final byte SQRT     = 3;

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 627029288370537052L;

  /**
   * Create a new ExpressionUnaryNumericCurrency.
   *
   * @param op the operator to use
   * @param subExpression the sub-expression on which to evaluate
   */
  public ExpressionUnaryNumericCurrency(byte       op,
                                        Expression subExpression)
  {
    super(subExpression);
    if (op < ABS || op > SQRT)
    {
      throw new IllegalArgumentException("Cannot decipher unary arithmetic operator " + op);
    }
    byte type = subExpression.getValueType();
    // The operand must carry the 0x4 or 0x8 type bit. getValueType relies on this, so its result
    // is never 0.
    if ((type & 0xc) == 0)
    {
      throw new IllegalArgumentException("Cannot perform numeric unary expression on " +
                                         "expression with type " + AttributeType.toString(type));
    }
    m_Op = op;
  }

  /**
   * @see NonConditionalSimpleExpression#evaluateSliceNonConditional(EntityInstance,Object[])
   */
  public Object evaluateSliceNonConditional(EntityInstance instance,
                                            Object[]            params)
  {
    Object lv = params[0];
    double ld = ((Number)lv).doubleValue();
    double result;
    switch (m_Op)
    {
    case ABS:
      result = Math.abs(ld);
      break;
    case NEGATE:
      // Negating or taking the absolute value of a double cannot overflow. Only SQRT of a negative
      // operand yields a special value, NaN.
      result = -ld;
      break;
    case SQRT:
      result = Math.sqrt(ld);
      break;
    default:
      throw new IllegalArgumentException("Unknown operator specified for unary " +
                                         "arithmetic numeric expression: " + m_Op);
    }
    // Check it didn't lose overflow or underflow
    ExpressionEvaluation.checkArithmeticResult(result);
    // The value is always boxed as a Double, even though getValueType keeps the operand's type
    // bits.
    return new Double(result);
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    // Only the 0x4 and 0x8 bits of the operand's type are kept, so an operand of type 0x4 stays
    // 0x4 and one of 0xc stays 0xc.
    return (byte)(m_SubExpressions[0].getValueType() & 0xc);
  }

  /**
   * Return a string representation for testing purposes.
   *
   * @return the string
   */
  public String toString()
  {
    String aType;
    switch (m_Op)
    {
      case ABS:
        aType = "Abs";
        break;
      case NEGATE:
        aType = "Negate";
        break;
      case SQRT:
        aType = "Sqrt";
        break;
      default:
        aType = "Unknown";
        break;
    }
    return "ExpressionyNumeric" + aType + " { number = " + m_SubExpressions[0] + " }";
  }
}

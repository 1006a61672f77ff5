package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.LongDouble;

/**
 * An expression which represents a primitive numeric operation which
 * operates on one numeric expression and returns a numeric result, in
 * situations where the expression will return a numeric result
 * regardless of operand magnitude and scale.
 */
public final class ExpressionUnaryNumeric
    extends NonConditionalSimpleExpression
{
  /**
   * The operator to use. 
   */
  private final byte m_Op;

  public static final byte EXP = 1;
  public static final byte LOG = 2;
  public static final byte LOG10 = 3;
  public static final byte SIN = 4;
  public static final byte COS = 5;
  public static final byte TAN = 6;
  public static final byte ASIN = 7;
  public static final byte ACOS = 8;
  public static final byte ATAN = 9;

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = -1123637006130160362L;

  /**
   * Create a new ExpressionUnaryNumeric.
   *
   * @param op the operator to use
   * @param subExpression the sub-expression on which to evaluate
   */
  public ExpressionUnaryNumeric(byte       op,
                                Expression subExpression)
  {
    super(subExpression);
    if (op < EXP || op > 12)
    {
      throw new IllegalArgumentException("Cannot decipher unary arithmetic operator " + op);
    }
    byte type = subExpression.getValueType();
    // The operand must carry the 0x4 or 0x8 type bit, and its value is read through
    // Number.doubleValue.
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
    // Every operand is widened to double, so results have double precision whatever the operand's
    // own type.
    double ld = ((Number)lv).doubleValue();
    double result = 0;
    switch (m_Op)
    {
    case EXP:
      result = Math.exp(ld);
      break;
    case LOG:
      // Math.log gives negative infinity for zero and NaN for a negative input. Both reach the
      // result check below unchanged.
      result = Math.log(ld);
      break;
    case LOG10:
      // Divide the natural logarithms using LongDouble for extra precision.
      LongDouble bd_logld = new LongDouble(Math.log(ld));
      // log10(x) is computed as ln(x) / ln(10). For x = 1000 that is about 6.9078 / 2.3026 = 3.
      LongDouble bd_intermediate = bd_logld.divide(new LongDouble(Math.log(10.0)));
      result = bd_intermediate.doubleValue();
      break;
    case SIN:
      result = Math.sin(ld);
      break;
    case COS:
      result = Math.cos(ld);
      break;
    case TAN:
      result = Math.tan(ld);
      break;
    case ASIN:
      // Math.asin and Math.acos return NaN for inputs outside -1 to 1.
      result = Math.asin(ld);
      break;
    case ACOS:
      result = Math.acos(ld);
      break;
    case ATAN:
      result = Math.atan(ld);
      break;
    default:
      throw new IllegalArgumentException("Unknown operator specified for unary " +
                                         "arithmetic numeric expression: " + m_Op);
    }
    // Check it didn't lose overflow or underflow
    ExpressionEvaluation.checkArithmeticResult(result);
    // This is always a new Double, and getValueType reports the fixed code 4 whatever the
    // operand's type.
    return new Double(result);
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    return AttributeType.NUMBER;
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
      case EXP:
        aType = "Exp";
        break;
      case LOG:
        aType = "Log";
        break;
      case LOG10:
        aType = "Log10";
        break;
      case SIN:
        aType = "Sin";
        break;
      case COS:
        aType = "Cos";
        break;
      case TAN:
        aType = "Tan";
        break;
      case ASIN:
        aType = "ASin";
        break;
      case ACOS:
        aType = "ACos";
        break;
      case ATAN:
        aType = "ATan";
        break;
      default:
        aType = "Unknown";
        break;
    }
    return "ExpressionyNumeric" + aType + " { number = " + m_SubExpressions[0] + " }";
  }
}

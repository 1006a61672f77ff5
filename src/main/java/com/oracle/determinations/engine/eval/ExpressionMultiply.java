/*
 * Multiplies two numeric parameters and records which inputs the result depended on. A known zero
 * on either side decides the result as 0, even when the other side is unknown or uncertain, and
 * only the zero side is marked relevant. Otherwise both sides are marked relevant, unknown takes
 * precedence over uncertain, and the product is computed in BigDecimal before being turned back
 * into a double.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.math.BigDecimal;

/**
 * Perform multiplication of two numeric values yielding a numeric result. The result type is the
 * numeric type both parameters share, or type 8 if they share none.
 */
public final class ExpressionMultiply extends SimpleExpression{
  
  private final byte m_Type;
  private static final long serialVersionUID = -155075182946294488L;
  
  public ExpressionMultiply(Expression left, Expression right){
    super(left, right);
    // Check parameters are numeric
    byte leftType = left.getValueType();
    if((leftType & 0xc) == 0)
      throw new IllegalArgumentException("Cannot perform numeric expression on left expression with type " + AttributeType.toString(leftType));
    byte rightType = right.getValueType();
    if((rightType & 0xc) == 0)
      throw new IllegalArgumentException("Cannot perform numeric expression on right expression with type " + AttributeType.toString(rightType));
    // When the two types share no bit, CURRENCY is chosen. Otherwise the bits they share within
    // mask 0xc become the result type.
    if((leftType & rightType) == 0)
      m_Type = AttributeType.CURRENCY;
    else
      m_Type = (byte) (leftType & rightType & 0xc);
  }
  
  public Object evaluateSlice(EntityInstance instance,
                              YearMonthDay startDate,
                              YearMonthDay endDate,
                              Object[] params,
                              Relevance[] relevance){
    Object lv = params[0];
    Object rv = params[1];
    boolean lvUnknown = lv == null;
    boolean lvUncertain = lv == Uncertain.INSTANCE;
    boolean rvUnknown = rv == null;
    boolean rvUncertain = rv == Uncertain.INSTANCE;
    // Zero is tested only on known, certain values; the short-circuit keeps a null or
    // Uncertain.INSTANCE from being cast to Number.
    boolean lvZero = !(lvUnknown || lvUncertain) && ((Number)lv).doubleValue() == 0.;
    boolean rvZero = !(rvUnknown || rvUncertain) && ((Number)rv).doubleValue() == 0.;
    // For example, left 0 and right null gives 0 with only relevance[0] set, because no value on
    // the unknown right side could change the product.
    if(lvZero || rvZero){
      if(relevance != null){
        if(lvZero)
          relevance[0].setRelevance(startDate, endDate);
        if(rvZero)
          relevance[1].setRelevance(startDate, endDate);
      }
      return new Double(0.);
    }
    if(relevance != null){
      relevance[0].setRelevance(startDate, endDate);
      relevance[1].setRelevance(startDate, endDate);
    }
    // Unknown is checked before uncertain, so null times Uncertain.INSTANCE gives null.
    if(lvUnknown || rvUnknown)
      return null;
    if(lvUncertain || rvUncertain)
      return Uncertain.INSTANCE;
    // Neither is uncertain or unknown.
    double ld = ((Number)lv).doubleValue();
    double rd = ((Number)rv).doubleValue();
    // new BigDecimal(double) keeps each operand's exact binary value, so the product is exact and
    // is rounded to a double only once.
    BigDecimal bd_ld = new BigDecimal(ld);
    BigDecimal bd_rd = new BigDecimal(rd);
    double result = bd_ld.multiply(bd_rd).doubleValue();
    ExpressionEvaluation.checkArithmeticResult(result);
    return new Double(result);
  }
  
  public byte getValueType(){
    return m_Type;
  }
  
  public String toString() {
    return "ExpressionMultiply {left = "+m_SubExpressions[0]+" ; right = "+m_SubExpressions[1]+" }";
  }
  
  /**
   * Rebuilds the expression through the constructor on deserialization.
   */
  private Object readResolve() throws ObjectStreamException {
    return new ExpressionMultiply(m_SubExpressions[0], m_SubExpressions[1]);
  }
  
}

package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * Returns the length of a text value as a number.
 */
public final class ExpressionLength extends NonConditionalSimpleExpression {
  
  private static final long serialVersionUID = 6579399049536720565L;
  
  public ExpressionLength(Expression textExpression) {
    super(textExpression);
    // Check parameter is text
    if((textExpression.getValueType() & 2) == 0)
      throw new IllegalArgumentException("Length expression needs a text expression as its parameter, got "+AttributeType.toString(textExpression.getValueType()));
  }
  
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
    // Input parm: params[0] -> text
    Object textv = params[0];
    String refText = (String)textv;
    // String.length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
    // counts 2. Empty text gives 0.
    double textLength = refText.length();
    // The value is boxed as Double to match type 4 from getValueType.
    return new Double(textLength);
  }
  
  public byte getValueType() {
    return AttributeType.NUMBER;
  }
  
  public String toString() {
    return "ExpressionLength { Text = "+m_SubExpressions[0]+" }";
  }
  
  /**
   * Rebuilds the expression through the constructor on deserialization.
   */
  private Object readResolve() throws ObjectStreamException {
    // The constructor's text type check runs again on deserialization.
    return new ExpressionLength(m_SubExpressions[0]);
  }
}

/*
 * Answers true when the text parameter parses as a Java double and false otherwise, using the
 * parse attempt itself as the test. The constructor rejects a parameter whose type lacks bit 2.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * Tests whether a text value can be parsed as a number.
 */
public final class ExpressionIsNumber extends NonConditionalSimpleExpression {
  
  private static final long serialVersionUID = -1874525567074563866L;
  
  public ExpressionIsNumber(Expression textExpression) {
    super(textExpression);
    // Check parameter is text
    if((textExpression.getValueType() & 2) == 0)
      throw new IllegalArgumentException("IsNumber expression needs a text expression as its parameter, got "+AttributeType.toString(textExpression.getValueType()));
  }
  
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
    Object textv = params[0];
    String refText = (String)textv;
    // Double.parseDouble trims surrounding whitespace and also accepts forms such as "NaN",
    // "Infinity", "1e3" and "2.5d", so each of these gives true; only a NumberFormatException is
    // turned into false.
    try{
      Double.parseDouble(refText);
    }catch(NumberFormatException ex){
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }
  
  public byte getValueType() {
    return AttributeType.BOOLEAN;
  }
  
  public String toString() {
    return "ExpressionIsNumber { Text = "+m_SubExpressions[0]+" }";
  }
  
  /**
   * Rebuilds the expression through the constructor on deserialization.
   */
  private Object readResolve() throws ObjectStreamException {
    return new ExpressionIsNumber(m_SubExpressions[0]);
  }
}

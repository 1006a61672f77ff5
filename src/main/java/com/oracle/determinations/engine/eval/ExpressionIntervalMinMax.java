package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.temporal.TemporalSlicer;

/**
 * Evaluate the minimum or maximum value that a parameter attained over an interval in time.
 * <ul>
 *   <li>sub expression 0 is start date of the analysis period.</li>
 *   <li>sub expression 1 is end date of the analysis period.</li>
 *   <li>sub expression 2 is the parameter whose of value is tracked over time to obtain
 *   minimum or maximum.</li>
 *   <li>sub expression 3 is a boolean expression.</li>
 * </ul>
 * <p>The minimum or maximum value of sub expression 2 is taken only over periods of time
 * for which sub expression 3 is true. This sub expression is NOT interpreted as a filter.
 * The sub expression 2 is still evaluated but the result is ignored if sub-expression 3
 * is false.</p>
 */
public final class ExpressionIntervalMinMax extends IntervalExpression {
  
  private static final long serialVersionUID = -2906158116252438742L;
  
  /** Operation value to produce maximum. */
  public final static byte MAXIMUM = 1;
  /** Operation value to produce minimum. */
  public final static byte MINIMUM = 2;
  
  /** The recorded operation ({@link #MAXIMUM} or {@link #MINIMUM}). */
  private final byte m_Op;
  
  /**
   * Op must be MAXIMUM or MINIMUM, otherwise IllegalArgumentException. Start and end must carry
   * the date or date-time bit, and the qualifier must be type 1. The tracked value's type is not
   * checked here.
   */
  public ExpressionIntervalMinMax(byte op,
                                  Expression startDate,
                                  Expression endDate,
                                  Expression tv,
                                  Expression qualifier) {
    super(startDate, endDate, tv, qualifier);
    m_Op = op;
    if (m_Op != MAXIMUM && m_Op != MINIMUM)
      throw new IllegalArgumentException("IntervalMinMax - operation must be either maximum nor minimum");
    byte startType = startDate.getValueType();
    byte endType = endDate.getValueType();
    // 0x50: date or date-time
    if ((startType & 0x50) == 0)
      throw new IllegalArgumentException("Cannot perform ExpressionIntervalMinMax for startDate with type " + AttributeType.toString(startType) + ": " + startDate.toString());
    if ((endType & 0x50) == 0)
      throw new IllegalArgumentException("Cannot perform ExpressionIntervalMinMax for endDate with type " + AttributeType.toString(endType) + ": " + endDate.toString());
    // This is an exact comparison, not a bit test, so a qualifier type with any bit besides 1 set
    // is rejected.
    if (qualifier.getValueType() != AttributeType.BOOLEAN)
      throw new IllegalArgumentException("Cannot perform ExpressionIntervalMinMax for qualifier with type " + AttributeType.toString(qualifier.getValueType()) + ": " + qualifier.toString());
  }
  
  /**
   * The result takes the tracked value's type, so the maximum of a number is a number and the
   * minimum of a date is a date.
   */
  public byte getValueType(){
    return m_SubExpressions[2].getValueType();
  }
  
  public Object evaluateSliceInterval(EntityInstance instance,
                                      YearMonthDay sliceStart,
                                      YearMonthDay sliceEnd,
                                      YearMonthDay intervalStart,
                                      YearMonthDay intervalEnd,
                                      Object[] params,
                                      Relevance[] relevance) {
    // Input parms: params[0] -> start, params[1] -> end, params[2] -> param, params[3] -> conditionExpr
    MinMaxEvaluator eval = new MinMaxEvaluator(m_Op);
    // Slice the value and the condition expr over the interval.
    TemporalSlicer slicer = new TemporalSlicer(params, new boolean[]{false, false, true, true});
    slicer.resetToInterval(intervalStart, intervalEnd);
    while(slicer.next()) {
      // A false return from feedValue stops feeding, so later slices in the interval are not fed.
      if(!eval.feedValue(slicer.getValue(2), slicer.getValue(3)))
        break;
    }
    // The result is fixed here, before the relevance pass walks the slices again.
    Object result = eval.calculateResult();
    if(relevance != null) {
      // The reset is needed because the first loop left the slicer at the end or at the early
      // stop. This pass visits every slice in the interval.
      slicer.resetToInterval(intervalStart, intervalEnd);
      while(slicer.next()) {
        eval.setRelevance(slicer.getValue(2), slicer.getValue(3), slicer.getSliceStart(), slicer.getSliceEnd(), relevance[2], relevance[3]);
      }
    }
    return result;
  }
  
  public String toString() {
    return "ExpressionIntervalMinMax { startDate = "+m_SubExpressions[0]+" ; endDate = "+m_SubExpressions[1]+" ; value = "+m_SubExpressions[2]+" ; qualifier = "+m_SubExpressions[3]+" }";
  }

}

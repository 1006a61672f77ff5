package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.temporal.TemporalSlicer;

/**
 * Evaluates the total sum of a parameter over an interval of time, counting only periods during which a
 * given boolean condition is true. Each slice's value is fed together with the slice length in days.
 * <ul>
 *   <li>sub expression 0 is start date of the analysis period.</li>
 *   <li>sub expression 1 is end date of the analysis period.</li>
 *   <li>sub expression 2 is the parameter whose of value is tracked over the duration of the
 *   analysis period.</li>
 *   <li>sub expression 3 is a boolean expression whose calendar is filtered for the analysis period.</li>
 * </ul>
 */
public final class ExpressionIntervalSum extends IntervalExpression{
  
  private static final long serialVersionUID = -1798281133458321419L;
  
  /**
   * Start and end must carry the date or date-time bit, and the qualifier must be type 1. The null
   * check on tv runs only after super has already received it.
   */
  public ExpressionIntervalSum(Expression startDate, Expression endDate, Expression tv, Expression qualifier){
    super(startDate, endDate, tv, qualifier);
    byte startType = startDate.getValueType();
    byte endType = endDate.getValueType();
    // 0x50: date or date-time
    if ((startType & 0x50) == 0)
      throw new IllegalArgumentException("Cannot perform ExpressionIntervalSum for startDate with type " + AttributeType.toString(startType) + ": " + startDate.toString());
    if ((endType & 0x50) == 0)
      throw new IllegalArgumentException("Cannot perform ExpressionIntervalSum for endDate with type " + AttributeType.toString(endType) + ": " + endDate.toString());
    if (tv == null)
      throw new NullPointerException("Temporal value for ExpressionIntervalSum must not be null");
    // This is an exact comparison, so a qualifier type with extra bits besides 1 is rejected.
    if (qualifier.getValueType() != AttributeType.BOOLEAN)
      throw new IllegalArgumentException("Cannot perform ExpressionIntervalSum for conditionExpr with type " + AttributeType.toString(qualifier.getValueType()) + ": " + qualifier.toString());
  }
  
  /**
   * The sum has the same type as the tracked value.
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
    SumEvaluator eval = new SumEvaluator(false);
    // Slice the value and the condition expr over the interval.
    TemporalSlicer slicer = new TemporalSlicer(params, new boolean[]{false, false, true, true});
    slicer.resetToInterval(intervalStart, intervalEnd);
    while(slicer.next()) {
      // Each slice's value is weighted by its length in days, so a 10-day slice with value 5 is
      // fed as (5, 10).
      int sliceLength = slicer.getSliceEnd().dayDelta(slicer.getSliceStart());
      // A false return stops feeding, so later slices add nothing.
      if(!eval.feedValue(slicer.getValue(2), slicer.getValue(3), sliceLength))
        break;
    }
    if(relevance != null) {
      // The reset restarts the walk from intervalStart, so relevance covers every slice even when
      // feeding stopped early.
      slicer.resetToInterval(intervalStart, intervalEnd);
      while(slicer.next()) {
        eval.setRelevance(slicer.getValue(2), slicer.getValue(3), slicer.getSliceStart(), slicer.getSliceEnd(), relevance[2], relevance[3]);
      }
    }
    // The result is read after the relevance pass.
    return eval.getResult();
  }
  
  public String toString() {
    return "ExpressionIntervalSum { startDate = "+m_SubExpressions[0]+" ; endDate = "+m_SubExpressions[1]+" ; averageParam = "+m_SubExpressions[2]+" ; qualifier = "+m_SubExpressions[3]+" }";
  }
  
}

/*
 * Averages a value over the interval between two date expressions, counting only the days on which
 * a boolean selector holds. evaluateSliceInterval walks the day slices of the value and selector,
 * feeds each slice to a SumEvaluator weighted by its length in days, and keeps a separate total
 * weight. It then divides the sum by that weight. A true-selector slice that reaches the earliest
 * or latest date decides the result directly instead.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.temporal.TemporalSlicer;
import com.oracle.determinations.util.LongDouble;

/**
 * Calculates the average of a value over a temporal interval.
 *
 */
public final class ExpressionIntervalAverage extends IntervalExpression
{
  private static final long serialVersionUID = 4152307341416849002L;
  
  public ExpressionIntervalAverage( Expression startDate, Expression endDate, Expression averageParam, Expression selector ) {
    super( startDate, endDate, averageParam, selector );
    
    // The averaged value must be type-compatible with 12, as AttributeType judges it.
    if( !AttributeType.isCompatible( averageParam.getValueType(), AttributeType.NUMBER_OR_CURRENCY ) ) {
      throw new IllegalArgumentException(
        "Cannot perform IntervalAverage on value with type " +
        AttributeType.toString( averageParam.getValueType() ) + ": " + averageParam.toString() );
    }
    // The selector must be exactly BOOLEAN, not merely share a bit with it, while the start and
    // end types must each share a bit with 0x50.
    if( selector.getValueType() != AttributeType.BOOLEAN ) {
      throw new IllegalArgumentException(
          "Cannot perform IntervalAverage for selector with type " +
          AttributeType.toString( selector.getValueType() ) + ": " + selector.toString() );
    }
    byte startType = startDate.getValueType();
    byte endType = endDate.getValueType();
    if( (startType & 0x50) == 0 ) {
      throw new IllegalArgumentException(
          "Cannot perform IntervalAverage for start date with type " +
          AttributeType.toString( startType ) + ": " + startDate.toString() );
    }
    if( (endType & 0x50) == 0 ) {
      throw new IllegalArgumentException(
          "Cannot perform IntervalAverage for end date with type " +
          AttributeType.toString( endType ) + ": " + endDate.toString() );
    }
  }

  @Override
  public byte getValueType()
  {
    return AttributeType.NUMBER;
  }

  @Override
  public Object evaluateSliceInterval( EntityInstance owner, YearMonthDay sStart, YearMonthDay sEnd, YearMonthDay iStart, YearMonthDay iEnd, Object[] variableEvals, Relevance[] variableRelevance ) {
    // calculate the sum and weight over the slice.
    if( !iStart.before( iEnd ) ) return Uncertain.INSTANCE;
    // An empty or reversed interval has already returned Uncertain, so from here iStart is
    // strictly before iEnd.
    SumEvaluator eval = new SumEvaluator(false);
    // Totals the days in slices whose selector is not FALSE, so slices with a true, unknown or
    // uncertain selector all enlarge the divisor.
    int totalWeight = 0;

    // record earliest/latest values in periods that have extended periods
    boolean earliestFound = false;
    Object earliestValue = null;
    boolean latestFound = false;
    Object latestValue = null;
    
    // The mask flags the value and selector positions, the complement of getTemporalSliceMask,
    // which flags the two dates.
    TemporalSlicer slicer = new TemporalSlicer( variableEvals, new boolean[] { false, false, true, true } );
    slicer.resetToInterval( iStart, iEnd );
    while( slicer.next() )
    {
      int sliceLength = slicer.getSliceEnd().dayDelta( slicer.getSliceStart() );
      
      // slices where the selector is false carry no weight
      Object qual = slicer.getValue( 3 );
      if( qual != Boolean.FALSE ) totalWeight += sliceLength;
      if( qual == Boolean.TRUE )
      {
        // Identity comparison with EARLIEST and LATEST finds a true-selector slice open at either
        // end, and its value is kept for the special return below.
        if( slicer.getSliceStart()==YearMonthDay.EARLIEST )
        {
          earliestFound = true;
          earliestValue = slicer.getValue( 2 );
        }
        if( slicer.getSliceEnd()==YearMonthDay.LATEST )
        {
          latestFound = true;
          latestValue = slicer.getValue( 2 );
        }
      }
      
      // The slice is fed after the open-end checks, so a slice that stops the loop still records
      // its open end.
      if( !eval.feedValue( slicer.getValue( 2 ), slicer.getValue( 3 ), sliceLength ) ) break;
    }
    
    // set relevance
    if( variableRelevance != null ) {
      // Relevance is marked in a second pass over all slices, which an early break in the first
      // pass does not affect.
      slicer.resetToInterval( iStart, iEnd );
      while( slicer.next() ) {
        eval.setRelevance( slicer.getValue( 2 ), slicer.getValue( 3 ), slicer.getSliceStart(), slicer.getSliceEnd(), variableRelevance[2], variableRelevance[3] );
      }
    }

    // special processing for external periods
    if( earliestFound ) {
      if( latestFound ) {
        // When the period is open at both ends, the two values must match by identity or equals,
        // or the result is Uncertain; two nulls match and give null.
        if( earliestValue == latestValue || (earliestValue != null && earliestValue.equals( latestValue ) ) ) {
          return earliestValue;
        } else {
          return Uncertain.INSTANCE;
        }
      } else {
        return earliestValue;
      }
    } else if( latestFound ) {
      return latestValue;
    }
    
    // average out the value on the value selection over the period, and return the result
    Object result = eval.getResult();
    //Weight the result based on the slice weight( length )

    if( result instanceof Number )
    {
        // A Number sum with zero total weight cannot be averaged and becomes Uncertain, while
        // non-Number results pass through unchanged.
        if(totalWeight==0) 
        {
            result  = Uncertain.INSTANCE;
        }
        else
        { 
            // Divides in LongDouble before converting back; a sum of 500 over a weight of 40 days,
            // for example, gives 12.5.
            LongDouble bd_sum = new LongDouble( ((Number)result).doubleValue() );
            LongDouble bd_totalWeight = new LongDouble( totalWeight );
            result = new Double( bd_sum.divide( bd_totalWeight ).doubleValue() );
        }
    }

    return result;
  }

  @Override
  public boolean[] getTemporalSliceMask() {
    return new boolean[] { true, true, false, false };
  }

  @Override
  public String toString() {
    return "ExpressionIntervalAverage { startDate = " + m_SubExpressions[0] + " ; endDate = " + m_SubExpressions[1] + " ; averageParam = " + m_SubExpressions[2] + " ; selector = " + m_SubExpressions[3] + " }";
  }

}

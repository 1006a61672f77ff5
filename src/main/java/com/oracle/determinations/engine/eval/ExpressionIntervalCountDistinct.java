/*
 * Counts the distinct values a value expression takes on the days of an interval where a boolean
 * condition holds; an interval whose start equals its end counts 0. evaluateSliceInterval makes up
 * to three passes over the same slices. The first gathers values under a true condition into a
 * HashSet and finds relevant uncertain values. The second finds uncertain-condition slices that
 * could add a new value. The third, run only when nothing was uncertain, marks relevance and finds
 * unknowns. Uncertain outranks unknown (null), which in turn outranks the count.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.temporal.TemporalSlicer;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the distinct values of a value over a temporal interval.
 *
 */
public final class ExpressionIntervalCountDistinct extends IntervalExpression
{
  private static final long serialVersionUID = -3166586305304957639L;
  
  public ExpressionIntervalCountDistinct( Expression startDate, Expression endDate, Expression countValue, Expression condition ) {
    super( startDate, endDate, countValue, condition );    
    byte startType = startDate.getValueType();
    byte endType = endDate.getValueType();
    // The start and end types must each share a bit with 0x50, and the condition must be exactly
    // BOOLEAN.
    if( (startType & 0x50) == 0 ) {
      throw new IllegalArgumentException(
          "Cannot perform ExpressionIntervalCountDistinct for startDate with type " +
          AttributeType.toString( startType ) + ": " + startDate.toString() );
    }
    if( (endType & 0x50) == 0 ) {
      throw new IllegalArgumentException(
          "Cannot perform ExpressionIntervalCountDistinct for endDate with type " +
          AttributeType.toString( endType ) + ": " + endDate.toString() );
    }
    if( condition.getValueType() != AttributeType.BOOLEAN ) {
      throw new IllegalArgumentException(
          "Cannot perform ExpressionIntervalCountDistinct for conditionExpr with type " +
          AttributeType.toString( condition.getValueType() ) + ": " + condition.toString() );
    }
  }

  @Override
  public Object evaluateSliceInterval( EntityInstance owner, YearMonthDay sStart, YearMonthDay sEnd, YearMonthDay iStart, YearMonthDay iEnd, Object[] variableEvals, Relevance[] variableRelevance ) {
    // count the distinct values over the interval.
    if( iStart.equals( iEnd ) ) return new Double( 0 );
    
    TemporalSlicer slicer = new TemporalSlicer( variableEvals, new boolean[] { false, false, true, true } );
    boolean uncertain = false;

    // Add into set respecting interval boundaries
    Set distinctValues = new HashSet();
    // Values are compared by equals and hashCode, so the same value on separate slices counts
    // once; true slices holding A, B and A give 2.
    slicer.resetToInterval( iStart, iEnd );
    Object val;
    Object qual;
    while( slicer.next() )
    {
      val = slicer.getValue( 2 );
      qual = slicer.getValue( 3 );
      if( (qual == Boolean.TRUE || qual == Uncertain.INSTANCE) && val == Uncertain.INSTANCE ) {
        // Without relevance, the first uncertainty decides the result; with relevance, the loop
        // continues so that every such slice is marked.
        if( variableRelevance == null ) return Uncertain.INSTANCE;
        uncertain = true;
        variableRelevance[2].setRelevance( slicer.getSliceStart(), slicer.getSliceEnd() );
        variableRelevance[3].setRelevance( slicer.getSliceStart(), slicer.getSliceEnd() );
      } else if( qual == Boolean.TRUE && val != null ) {
        // Unknown values are left out here and are caught in the third pass.
        distinctValues.add( val );
      }
    }
    
    // If any IntervalDomains are uncertain, then we will have to respect any uncertain secondary timeSlices as well (which in the case of domain uncertainty may have previously been trimmed of) 
    slicer.resetToInterval( iStart, iEnd );
    while( slicer.next() ) {
      val = slicer.getValue( 2 );
      qual = slicer.getValue( 3 );
      //note if "val" is Uncertain and qual is Uncertain, it has already been processed above
      if( qual == Uncertain.INSTANCE && val != null && val != Uncertain.INSTANCE && !distinctValues.contains( val ) ) {
        if( variableRelevance == null ) return Uncertain.INSTANCE;
        uncertain = true;
        Relevance.setRelevance( variableRelevance, 3, slicer.getSliceStart(), slicer.getSliceEnd() );
        if( !distinctValues.isEmpty() ) {
          Relevance.setRelevance( variableRelevance, 2, slicer.getSliceStart(), slicer.getSliceEnd() );
        }
      }
    }
    
    // set result.
    if( uncertain ) return Uncertain.INSTANCE;
    // This is reached only when there was no uncertainty anywhere in the interval, so the
    // remaining question is whether any unknown could change the count.
    boolean unknown = false;
    
    slicer.resetToInterval( iStart, iEnd );
    while( slicer.next() )
    {
      // collect relevance and detect unknown values
      val = slicer.getValue( 2 );
      qual = slicer.getValue( 3 );
      if( qual == Boolean.FALSE ) {
        // A false condition makes only the condition relevant, and the value is ignored.
        Relevance.setRelevance( variableRelevance, 3, slicer.getSliceStart(), slicer.getSliceEnd() );
      } else if( qual == Boolean.TRUE || qual == Uncertain.INSTANCE ) {
        Relevance.setRelevance( variableRelevance, 2, slicer.getSliceStart(), slicer.getSliceEnd() );
        Relevance.setRelevance( variableRelevance, 3, slicer.getSliceStart(), slicer.getSliceEnd() );
        // Under a true or uncertain condition, an unknown value might be new, so the count is
        // unknown.
        if( val == null ) {
          unknown = true;
        }
      } else if( qual == null ) {
        Relevance.setRelevance( variableRelevance, 2, slicer.getSliceStart(), slicer.getSliceEnd() );
        // With an unknown condition, a value already in the set, such as A when the set holds A
        // and B, leaves the count at 2; any other value might add one, so the result is unknown.
        if( val == null || val == Uncertain.INSTANCE || !distinctValues.contains( val ) ) {
          unknown = true;
          Relevance.setRelevance( variableRelevance, 3, slicer.getSliceStart(), slicer.getSliceEnd() );
        }
      }
    }
    
    // return result
    if( unknown ) return null;
    return new Double( distinctValues.size() );
  }


  @Override
  public byte getValueType()
  {
    return AttributeType.NUMBER;
  }

  @Override
  public String toString() {
    return "ExpressionIntervalCountDistinct { startDate = " + m_SubExpressions[0] + " ; endDate = " + m_SubExpressions[1] + " ; countValue = " + m_SubExpressions[2] + " ; conditionExpr = " + m_SubExpressions[3] + " }";
  }

}

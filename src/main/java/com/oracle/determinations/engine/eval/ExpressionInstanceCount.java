/*
 * Counts, for one time slice, the related instances whose condition holds, and returns the count
 * as a Double. evaluateSlice gathers the condition values into a selector array and passes them,
 * with itself as the NonConditionalSliceEvaluator, to
 * ExpressionEvaluation.evaluateNonConditionalFunction; it then copies any selector relevance back
 * into the caller's relevance array.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * This Expression represents a COUNT with an optional WHERE condition (ie. number of employees for company). 
 *
 */
public final class ExpressionInstanceCount extends RelationshipExpression implements NonConditionalSliceEvaluator
{
  private static final long serialVersionUID = 4268877258647595909L;

  /**
   * Constructor
   */
  public ExpressionInstanceCount( RelationshipRef relationship, Expression condition ) {
    super( relationship, condition );
    // The condition's value type must have its lowest bit set; otherwise construction fails with
    // IllegalArgumentException.
    if( (condition.getValueType() & 1) == 0 ) {
      throw new IllegalArgumentException( "Qualifier for instance count must be boolean" );
    }
  }

  public ExpressionInstanceCount( RelationshipRef relationship, Expression condition, String scopeId ) {
    super( relationship, condition, scopeId );
    if( relationship == null ) {
      throw new NullPointerException( "Relationship for instance count should not be null" );
    }
    if( (condition.getValueType() & 1) == 0 ) {
      throw new IllegalArgumentException( "Qualifier for instance count must be boolean" );
    }
  }

  @Override
  public Object evaluateSlice( EntityInstance owner, YearMonthDay startDate, YearMonthDay endDate, Object[] subEval, Relevance[] subRelevance )
  {
    // get the selector from the subExpression
    Object[] selectors = combineSelectors( subEval, 0 , false );
    // A fresh relevance array, with one entry per selector, is built only when the caller asked
    // for relevance; a null argument skips relevance tracking throughout.
    Relevance[] subSelectorRelevance = subRelevance == null ? null : Relevance.create( selectors.length );
    
    // count the selectors
    Object result = ExpressionEvaluation.evaluateNonConditionalFunction( owner, startDate, endDate, selectors, subSelectorRelevance, this );

    // collect relevance
    if( subRelevance != null ) extractSelectorRelevance( subEval, 0 , false , subSelectorRelevance , subRelevance );
    return result;
  }
  
  /**
   * Count the selectors that are true.
   * @param selectors the selected values.
   */
  public Object evaluateSliceNonConditional( EntityInstance owner, Object[] selectors )
  {
    // Only elements equal to Boolean.TRUE are counted and any other value adds nothing, so the
    // selectors [TRUE, FALSE, TRUE] give 2.0.
    int count = 0;
    for( int i=0;i<selectors.length;i++ )
    {
      if( selectors[i].equals(Boolean.TRUE) ) count++;
    }
    return new Double( count );
  }
  

  @Override
  public byte getValueType()
  {
    return AttributeType.NUMBER;
  }

  @Override
  public String toString() {
    return "ExpressionInstanceCount { relationship = '"+ m_RelationshipRef + ", condition = '"+m_RelationshipSubExpressions[0]+" }";
  }

}

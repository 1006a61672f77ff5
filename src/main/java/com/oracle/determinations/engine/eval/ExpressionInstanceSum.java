/*
 * Sums a numeric sequence over the related instances that meet a boolean condition, for one time
 * slice. Selector pairs go to a SumEvaluator with a weight of 1.0 each. If relevance is wanted,
 * the pairs are replayed through the evaluator to mark relevance, which is copied back to the
 * caller's array before the sum is returned.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * This Expression represents a SUM with an optional WHERE condition (ie. sum of salary for company). 
 *
 */
public final class ExpressionInstanceSum extends RelationshipExpression
{
  private static final long serialVersionUID = -6818593752942405976L;

  /**
   * Constructor
   */
  public ExpressionInstanceSum( RelationshipRef relationship, Expression sequence, Expression condition ) {
    super( relationship, sequence, condition );
    // The sequence type must share a bit with 0xc and the condition type must have its lowest bit
    // set; either failure throws IllegalArgumentException.
    if( (sequence.getValueType() & 0xc) == 0 ) {
      throw new IllegalArgumentException( "Sequence for instance summation must be number of currency" );
    }
    if( (condition.getValueType() & 1) == 0 ) {
      throw new IllegalArgumentException( "Qualifier for instance summation must be boolean" );
    }
  }

  /**
   * Runs the same type checks as the constructor above, with a scope id passed to the superclass.
   */
  public ExpressionInstanceSum( RelationshipRef relationship, Expression sequence, Expression condition, String scopeId ) {
    super( relationship, sequence, condition, scopeId );
    if( (sequence.getValueType() & 0xc) == 0 ) {
      throw new IllegalArgumentException( "Sequence for instance summation must be number of currency" );
    }
    if( (condition.getValueType() & 1) == 0 ) {
      throw new IllegalArgumentException( "Qualifier for instance summation must be boolean" );
    }
  }

  @Override
  public Object evaluateSlice( EntityInstance owner, YearMonthDay startDate, YearMonthDay endDate, Object[] subEval, Relevance[] subRelevance )
  {
    // get the selectors from the subExpressions.
    Object[] selectors = combineSelectors( subEval, 1 , false );
    Relevance[] subSelectorRelevance = combineRelevance( subRelevance, 1 );

    // sum the selectors
    SumEvaluator eval = new SumEvaluator(false);
    for( int i=0; i < selectors.length; i+=2 )
    {
      // Every pair counts with weight 1.0, and a false return from feedValue stops feeding further
      // pairs.
      if( !eval.feedValue( selectors[i], selectors[i+1], 1.0 ) ) break;
    }

    // collect relevance
    if( subRelevance != null )
    {
      // Relevance covers all pairs, even those skipped by an early break.
      for( int i=0;i < selectors.length;i+=2 )
      {
        eval.setRelevance( selectors[i], selectors[i+1], startDate, endDate , subSelectorRelevance[i], subSelectorRelevance[i+1]);
      }
      extractSelectorRelevance( subEval, 1, false , subSelectorRelevance , subRelevance);
    }
    return eval.getResult();
  }
  
  @Override
  public byte getValueType()
  {
    return this.m_RelationshipSubExpressions[0].getValueType();
  }

  @Override
  public String toString() {
    return "ExpressionInstanceSum { " + "' ; qualifier = "+m_RelationshipSubExpressions[1]+" ; attribute = " + m_RelationshipSubExpressions[0]+ " }";
  }

}

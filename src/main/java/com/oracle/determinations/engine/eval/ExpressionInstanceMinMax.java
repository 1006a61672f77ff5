/*
 * Computes the maximum or minimum of a sequence over related instances that meet a boolean
 * condition, for one time slice, with the choice made by a byte operator. evaluateSlice feeds the
 * combined selector pairs to a MinMaxEvaluator and takes its result. When relevance is requested,
 * it replays the same pairs through the evaluator to mark relevance and then copies that relevance
 * back.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * This Expression represents the min/max of a set of values with an optional WHERE condition (ie. minimum home size of a set of properties )
 *
 */
public final class ExpressionInstanceMinMax extends RelationshipExpression
{
  /**
   * Holds either MAXIMUM or MINIMUM; the constructors reject any other value.
   */
  private final byte m_Op;
  
  public final static byte MAXIMUM=1;
  public final static byte MINIMUM=2;

  private static final long serialVersionUID = -785261531579004216L;
    
  /**
   * Constructor
   */
  public ExpressionInstanceMinMax( byte op, RelationshipRef relationship, Expression sequence, Expression condition ) {
    super( relationship, sequence, condition );

    // Since MAXIMUM is 1 and MINIMUM is 2, this range check accepts exactly those two operators; 0
    // or 3, for example, throws.
    if( op < MAXIMUM || op > MINIMUM ) {
      throw new IllegalArgumentException( "Cannot decipher operator " + op );
    }
      
    // A BOOLEAN sequence is rejected.
    if( sequence.getValueType() == AttributeType.BOOLEAN ) {
      throw new IllegalArgumentException( "Sequence for instance minimum/maximum cannot be of type Boolean" );
    }

    // The condition's value type must have its lowest bit set.
    if( (condition.getValueType() & 1) == 0 ) {
      throw new IllegalArgumentException( "Qualifier for instance minimum/maximum must be boolean" );
    }
    
    m_Op = op;
  }

  /**
   * Runs the same checks as the other constructor, with a scope id passed to the superclass.
   */
  public ExpressionInstanceMinMax( byte op, RelationshipRef relationship, Expression sequence, Expression condition, String scopeId ) {
    super( relationship, sequence, condition, scopeId );

    if( op < MAXIMUM || op > MINIMUM ) {
      throw new IllegalArgumentException( "Cannot decipher operator " + op );
    }
      
    if( sequence.getValueType() == AttributeType.BOOLEAN ) {
      throw new IllegalArgumentException( "Sequence for instance minimum/maximum cannot be of type Boolean" );
    }

    if( (condition.getValueType() & 1) == 0 ) {
      throw new IllegalArgumentException( "Qualifier for instance minimum/maximum must be boolean" );
    }
    
    m_Op = op;
  }

  @Override
  public Object evaluateSlice( EntityInstance owner, YearMonthDay startDate, YearMonthDay endDate, Object[] subEval, Relevance[] subRelevance )
  {
    // get the selectors from the subExpression
    Object[] selectors = combineSelectors( subEval, 1 , false );
    Relevance[] subSelectorRelevance = combineRelevance( subRelevance, 1 );
    
    // The evaluator is created per call, so no running min/max carries over from another slice.
    MinMaxEvaluator eval = new MinMaxEvaluator( m_Op ); 
    for( int i=0; i < selectors.length; i+=2 )
    {
      // Pairs are fed in order, and a false return from feedValue ends the scan early, before
      // calculateResult.
      if( !eval.feedValue( selectors[i], selectors[i+1] ) ) break;
    }
    Object result = eval.calculateResult();

    // collect relevance
    if( subSelectorRelevance != null )
    {
      // Relevance is set for every pair, including pairs after an early break.
      for( int i=0;i < selectors.length;i+=2 )
        eval.setRelevance( selectors[i], selectors[i+1], startDate, endDate, subSelectorRelevance[i], subSelectorRelevance[i+1] );
      extractSelectorRelevance( subEval, 1, false , subSelectorRelevance , subRelevance );
    }
    return result;
  }
  
  @Override
  public byte getValueType()
  {
    // return the desired value type.
    return m_RelationshipSubExpressions[0].getValueType();
  }

  @Override
  public String toString() {
    String type = (m_Op == MINIMUM) ? "Min" : "Max";
    return "ExpressionInstance" + type + " { relationship = '"+m_RelationshipRef + " }";
  }

}

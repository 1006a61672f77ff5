/*
 * Returns the single value held by the related instances whose condition holds in a slice, or
 * Uncertain when none or more than one qualify. evaluate returns Uncertain at once when the
 * relationship itself is uncertain for the entity. Otherwise evaluateSlice scans condition/value
 * pairs and records which of them the result depended on.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * This Expression represents a DISTINCTVALUE with an optional WHERE condition (ie. EMPLOYEES(salary where time))
 *
 */
public final class ExpressionInstanceDistinctValue extends RelationshipExpression
{
  private static final long serialVersionUID = -2444892503251667075L;

  /**
   * Constructor
   */
  public ExpressionInstanceDistinctValue( RelationshipRef relationship, Expression sequence, Expression condition, String scopeId ) {
    super( relationship, condition, sequence, scopeId );
    if( (condition.getValueType() & 1) == 0 ) {
      throw new IllegalArgumentException( "condition for instance distinct value must be boolean" );
    }
  }

  @Override
  public Object evaluate( EvaluationContext ctx, EntityInstance entity ) {
    if( m_RelationshipRef.isUncertain( entity ) ) return Uncertain.INSTANCE;
    return super.evaluate( ctx, entity );
  }
  
  @Override
  public Object evaluateSlice( EntityInstance owner, YearMonthDay startDate, YearMonthDay endDate, Object[] subEval, Relevance[] subRelevance )
  {
    // get the selectors from the subExpression
    Object[] selectors = combineSelectors( subEval, 0 , false );
    Relevance[] subSelectorRelevance = combineRelevance( subRelevance, 0 );
    Object distinctVal = null;
    boolean uncertain = false;
    boolean unknown = false;
    boolean distinctFound = false;
    // Selectors hold condition/value pairs at i and i+1. The scan stops at the first uncertainty,
    // because nothing later can change an Uncertain result.
    for( int i=0; i < selectors.length && !uncertain; i += 2 )
    {
      Object condition = selectors[i];
      Object val = selectors[i+1];

      // Each visited condition is relevant, but a value becomes relevant only when its condition
      // is true.
      if( subSelectorRelevance != null ) subSelectorRelevance[i].setRelevance( startDate,endDate );

      if( Uncertain.INSTANCE == condition ) {
        uncertain = true;
        distinctFound = false;
      } else if( condition == null ) {
        unknown = true;
      } else if( ((Boolean) condition).booleanValue() ) {
        if( subSelectorRelevance != null ) subSelectorRelevance[i+1].setRelevance( startDate,endDate );
        // A second true condition makes the result Uncertain even when both values are equal. For
        // example, the pairs (TRUE,5), (FALSE,9), (TRUE,5) stop at the third pair with Uncertain.
        if( distinctFound || val == Uncertain.INSTANCE ) {
          uncertain = true;
        } else if( val == null ) {
          unknown = true;
        } else {
          distinctVal = val;
        }
        distinctFound = true;
      }
    }
    
    // collect relevance
    if( subRelevance != null ) extractSelectorRelevance( subEval, 0, false , subSelectorRelevance , subRelevance );

    // set the result value
    if( uncertain ) {
      return Uncertain.INSTANCE;
    } else if( unknown ) {
      return null;
    } else if( distinctFound ) {
      return distinctVal;
    } else {
      // This is reached when no condition was true; with no qualifying instance there is no value,
      // so the result is Uncertain rather than null.
      return Uncertain.INSTANCE;
    }
  }

  @Override
  public byte getValueType()
  {
    return m_RelationshipSubExpressions[1].getValueType();
  }

  @Override
  public String toString() {
    return "ExpressionInstanceDistinctValue { " + "' ; qualifier = "+m_RelationshipSubExpressions[1]+" ; expression = " + m_RelationshipSubExpressions[0]+ " }";
  }

}

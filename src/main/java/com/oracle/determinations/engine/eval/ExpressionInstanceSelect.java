package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * This Expression represents an expression contained (via a relationship) in any instance (ie. salary of employee for company).
 *
 */
public final class ExpressionInstanceSelect extends RelationshipExpression
{
  private static final long serialVersionUID = 8328218238240170906L;

  /**
   * Constructor
   * Relationship is used for inverse reference, and allows the 'relationship' type to be found
   * aSubexpression is the expression that is to be evaluated for all entities in the immediate parent collection
   * represented by the specified relationship 
   */
  public ExpressionInstanceSelect( RelationshipRef aRelationshipRef, Expression aSubexpression ) {
    super( aRelationshipRef, aSubexpression );
  }
  
  public ExpressionInstanceSelect( RelationshipRef aRelationshipRef, Expression aSubexpression, String scopeId ) {
    super( aRelationshipRef, aSubexpression, scopeId );
  }
  
  @Override
  public Object evaluateSlice( EntityInstance owner, YearMonthDay startDate, YearMonthDay endDate, Object[] selector, Relevance[] relevance )
  {
    // No members gives Uncertain, not null.
    if( selector.length == 0 ) return Uncertain.INSTANCE;
    boolean anyUncertain = false;
    boolean anyUnknown = false;
    boolean anyTrue = false;
    boolean multipleTrue = false;
    Object trueValue = null;

    // Entries are (condition, value) pairs; only the condition decides whether a value is picked.
    for( int i=0; i < selector.length; i=i+2 )
    {
      if( selector[i] == null ) {
        anyUnknown = true;
      } else if( selector[i] == Uncertain.INSTANCE ) {
        anyUncertain = true;
      } else if( Boolean.TRUE.equals( selector[i] ) ) {
        // Keeps the last true value. It is returned only when exactly one condition is true.
        trueValue = selector[i+1];
        if( anyTrue ) {
          multipleTrue = true;
        } else {
          anyTrue = true;
        }
      }
    }
    
    // determine relevance
    if( relevance != null ) {
      for( int i=0;i<selector.length;i+=2 ) 
      {
        // When the result is uncertain, only the uncertain conditions are relevant, plus the true
        // ones if several are true. No values are relevant.
        if( anyUncertain || multipleTrue ) {
          if( selector[i] == Uncertain.INSTANCE || (multipleTrue && Boolean.TRUE.equals( selector[i] ) ) ) relevance[i].setRelevance( startDate, endDate );
        } else if( Boolean.TRUE.equals( selector[i] ) ) {
          relevance[i].setRelevance( startDate, endDate );
          relevance[i+1].setRelevance( startDate, endDate );
        } else if( selector[i] == null ) {
          relevance[i].setRelevance( startDate, endDate );
        }
      }
    }
    
    // return the result
    if( anyUncertain || multipleTrue ) {
      return Uncertain.INSTANCE;
    }
    if( anyUnknown ) return null;
    return trueValue;
  }
  
  @Override
  public byte getValueType()
  {
    // return the desired value type.
    return m_RelationshipSubExpressions[0].getValueType();
  }
  
  @Override
  public String toString() {
      StringBuffer sb = new StringBuffer(80);
      sb.append("ExpressionInstanceSelect { m_Relationship = ");
      sb.append(m_RelationshipRef);
      sb.append(", m_Subexpression = ");
      sb.append(m_RelationshipSubExpressions[0]);
      sb.append('}');
      return sb.toString();
  }
}

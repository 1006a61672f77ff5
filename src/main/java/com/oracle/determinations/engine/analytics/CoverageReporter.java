/*
 * Backward-chain reporter that records, while the engine chains toward a goal, which expression
 * markers were relevant and with which values. It also records which entity instances were visited
 * for each attribute, each relationship and each relationship source and target pair.
 * enterExpression evaluates each marker and passes the result to notifyIsRelevant, which folds it
 * into that marker's value set. The getters expose these maps for reading after chaining; most
 * other callbacks do nothing.
 */
package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.TemporalValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CoverageReporter implements BackwardChainReporter {
   /**
    * Maps each marker to the set of values recorded for it; getRelevantExpressions and
    * getRelevantValues(ExpressionMarker) read this map.
    */
   private final Map m_RelevantExpressionValues = new HashMap();
   private final Map m_RelevantAttributes = new HashMap();
   private final Map m_RelevantRelationships = new HashMap();
   /**
    * Maps each relationship to a map from source instance to the set of targets already visited
    * from it.
    */
   private final Map m_VisitedRelationshipTargets = new HashMap();
   
   CoverageReporter() {
   }
   
   public Collection getRelevantExpressions() {
      return m_RelevantExpressionValues.keySet();
   }
   
   public Set getRelevantValues(ExpressionMarker expr) {
      return (Set) m_RelevantExpressionValues.get( expr );
   }
   
   public Collection getRelevantAttributes() {
      return m_RelevantAttributes.keySet();
   }
   
   public Set getRelevantValues(Attribute attribute) {
      return (Set) m_RelevantAttributes.get( attribute );
   }

   /**
    * Evaluates the marker itself in the given context and records the result, then returns true in
    * every case.
    */
   public boolean enterExpression(ExpressionMarker expr,EntityInstance instance,EvaluationContext evalContext,Relevance relevance) {
      Object value = expr.evaluate( evalContext, instance );
      
      // Record the fact that this expression computed this value when it was
      // relevant to the goal we are running for
      notifyIsRelevant( expr, instance, value );
      
      return true;
   }
   
   public void leaveExpression() {
   }

   private void notifyIsRelevant(ExpressionMarker expr, EntityInstance instance, Object value) {
      // If an expression evaluates to a temporal value we should consider every single value that it can take
      if( value instanceof TemporalValue ) {
         TemporalValue tv = (TemporalValue) value;
         for( int i=0;i<tv.size();++i ) {
            notifyIsRelevant( expr, instance, tv.getValue(i) );
         }
      } else {
         Set valueSet = (Set) m_RelevantExpressionValues.get( expr );
         if( valueSet == null ) {
            valueSet = new HashSet();
            m_RelevantExpressionValues.put( expr, valueSet );
         }
         
         // Conditions keep their actual value, so true and false outcomes are tracked separately.
         // Any other expression only records whether it had a value: null for none, Boolean.TRUE
         // otherwise. For example, a non-condition yielding 42 and later 7 leaves a single TRUE
         // entry.
         boolean isCondition = expr.isCondition();
         if( isCondition ) {
            valueSet.add( value );
         } else if( value == null ) {
            valueSet.add( null );
         } else {
            valueSet.add( Boolean.TRUE );
         }
      }
   }
   
   public BackwardChainFlags getFlags() {
      return BackwardChainFlags.RELEVANT;
   }

   public void startBackwardChain(EntityInstance instance) {
   }
   
   public void endBackwardChain() {
   }

   public void markRelationshipInstance(EntityInstance instance,Relationship relationship,Expression[] subExpressions, boolean invisible, Relevance relevance) {
   }

   public void markExpressionFailure(EntityInstance instance) {
   }

   /**
    * Returns true only the first time this instance is seen for the relationship; a repeat call
    * finds it already in the set and returns false.
    */
   public boolean enterRelationshipInstance(EntityInstance instance,Relationship relationship,boolean silent, boolean invisible, Relevance relevance) {
      Set instances = (Set) m_RelevantRelationships.get( relationship );
      if( instances == null ) {
         instances = new HashSet();
         m_RelevantRelationships.put(relationship,instances);
      }
      return instances.add( instance );
   }

   public void leaveRelationshipInstance(EntityInstance instance,Relationship relationship,boolean silent, boolean invisible) {
   }

   /**
    * Same first-visit rule for each source and target pair: the method returns true only when this
    * target was not yet recorded for this source under this relationship.
    */
   public boolean enterRelationshipInstanceItem(EntityInstance instance,EntityInstance target,Relationship relationship, boolean silent, boolean invisible, Relevance relevance) {
      Map sources = (Map) m_VisitedRelationshipTargets.get( relationship );
      if( sources == null ) {
         sources = new HashMap();
         m_VisitedRelationshipTargets.put( relationship, sources );
      }
      
      Set targets = (Set) sources.get( instance );
      if( targets == null ) {
         targets = new HashSet();
         sources.put( instance, targets );
      }
      
      return targets.add( target );
   }

   public void leaveRelationshipInstanceItem(EntityInstance instance,EntityInstance target,Relationship relationship, boolean silent, boolean invisible) {
   }

   public void markAttributeInstance(EntityInstance instance, Attribute attr, boolean invisible, Relevance relevance) {
   }

   /**
    * Records the instance against the attribute and returns false when that pair was already
    * recorded.
    */
   public boolean enterAttributeInstance(EntityInstance instance,Attribute attr,boolean silent,boolean invisible, Relevance relevance) {
      Set instances = (Set) m_RelevantAttributes.get( attr );
      if( instances == null ) {
         instances = new HashSet();
         m_RelevantAttributes.put( attr, instances );
      }
      return instances.add( instance );
   }

   public void leaveAttributeInstance(EntityInstance instance,Attribute attr,boolean silent, boolean invisible) {
   }
}

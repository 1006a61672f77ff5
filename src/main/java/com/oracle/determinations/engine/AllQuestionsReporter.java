/*
 * Collects the questions that a backward chain turns up: attribute and relationship instances that
 * are still open and belong to non-hypothetical instances. Visits are tracked per entity instance
 * in three bit sets indexed by slot, one for boolean attributes, one for other attributes and one
 * for relationships, so each attribute or relationship is entered or turned into a question at
 * most once per chain. startBackwardChain empties the question list and endBackwardChain empties
 * the bit sets, so getAllQuestions still holds the last chain's results after it ends.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.collections.OPABitSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AllQuestionsReporter implements BackwardChainReporter {
    /**
     * Question objects in the order they were found; emptied at the start of each chain.
     */
    private final List m_QuestionList = new ArrayList ();
    /**
     * Per-instance visited bits for boolean attributes, sized by the entity's boolean count.
     */
    private final Map m_BooleanLookup = new HashMap ();
    /**
     * Per-instance visited bits for non-boolean attributes, sized by the entity's value count.
     */
    private final Map m_ValueLookup = new HashMap ();
    /**
     * Per-instance visited bits for relationships, sized by the rulebase's relationship count.
     */
    private final Map m_RelLookup = new HashMap ();

    protected AllQuestionsReporter () {
    }

    @Override
    public void startBackwardChain ( EntityInstance instance ) {
        m_QuestionList.clear();
    }

    @Override
    public void endBackwardChain () {
        m_BooleanLookup.clear();
        m_ValueLookup.clear();
        m_RelLookup.clear();
    }

    @Override
    public BackwardChainFlags getFlags () {
        return BackwardChainFlags.RELEVANT;
    }

    @Override
    public boolean enterRelationshipInstance ( EntityInstance instance, Relationship relationship, boolean silent, boolean invisible, Relevance expressionRelevance ) {
        OPABitSet bitSet = (OPABitSet) m_RelLookup.get ( instance );
        if ( bitSet == null ) {
            bitSet = new OPABitSet ( instance.getEntity ().getRulebase ().getRelationshipCount () );
            m_RelLookup.put ( instance, bitSet );
        }

        final int relSlot = relationship.getSlot ();
        // Returns true only on the first visit in a chain, so a relationship reached again through
        // another path is not walked twice.
        if ( !bitSet.get ( relSlot ) ) {
            bitSet.set ( relSlot );
            return true;
        }
        return false;
    }

    @Override
    public void leaveRelationshipInstance ( EntityInstance instance, Relationship relationship, boolean silent, boolean invisible ) {
    }

    @Override
    public boolean enterAttributeInstance ( EntityInstance instance, Attribute attr, boolean silent, boolean invisible, Relevance relevance ) {
        // An attribute with an influencing heuristic rule is recorded straight away and false is
        // returned, so the chain does not go through its rules.
        if ( attr.hasInfluencingHeuristicRule () ) {
            markAttributeInstance ( instance, attr, invisible, relevance );
            return false;
        }
        final int attrSlot = attr.getSlot ();
        final Entity entity = attr.getLocalEntity ();
        OPABitSet bitSet;
        // value type 1 marks boolean attributes
        if ( attr.getValueType () == 1 ) {
            bitSet = (OPABitSet) m_BooleanLookup.get ( instance );
            if ( bitSet == null ) {
                bitSet = new OPABitSet ( entity.getBooleanCount () );
                m_BooleanLookup.put ( instance, bitSet );
            }
        }
        else {
            bitSet = (OPABitSet) m_ValueLookup.get ( instance );
            if ( bitSet == null ) {
                bitSet = new OPABitSet ( entity.getValueCount () );
                m_ValueLookup.put ( instance, bitSet );
            }
        }
        // The first visit sets the bit and returns true, and later visits return false; since
        // markAttributeInstance reads the same bit, an attribute entered here is not later turned
        // into a question by it.
        if ( !bitSet.get ( attrSlot ) ) {
            bitSet.set ( attrSlot );
            return true;
        }
        return false;
    }

    @Override
    public void leaveAttributeInstance ( EntityInstance instance, Attribute attr, boolean silent, boolean invisible ) {
    }

    @Override
    public void markAttributeInstance ( EntityInstance instance, Attribute attr, boolean invisible, Relevance relevance ) {
        final int attrSlot = attr.getSlot ();
        final Entity entity = attr.getLocalEntity ();
        OPABitSet bitSet;
        if ( attr.getValueType () == 1 ) {
            bitSet = (OPABitSet) m_BooleanLookup.get ( instance );
            if ( bitSet == null ) {
                bitSet = new OPABitSet ( entity.getBooleanCount () );
                m_BooleanLookup.put ( instance, bitSet );
            }
        }
        else {
            bitSet = (OPABitSet) m_ValueLookup.get ( instance );
            if ( bitSet == null ) {
                bitSet = new OPABitSet ( entity.getValueCount () );
                m_ValueLookup.put ( instance, bitSet );
            }
        }
        if ( !bitSet.get ( attrSlot ) ) {
            bitSet.set ( attrSlot );
            // Only an attribute that is ever unknown on a non-hypothetical instance becomes a
            // question; the bit is set either way, so the check is made just once.
            if ( attr.isEverUnknown ( instance ) && !instance.isHypothetical () ) {
                LocalQuestion question = new LocalQuestion ( attr, instance );
                m_QuestionList.add ( question );
            }
        }
    }

    @Override
    public void markRelationshipInstance ( EntityInstance instance, Relationship relationship, Expression[] subExpressions, boolean invisible, Relevance expressionRelevance ) {
        final int relSlot = relationship.getSlot ();
        OPABitSet bitSet = (OPABitSet) m_RelLookup.get ( instance );
        if ( bitSet == null ) {
            bitSet = new OPABitSet ( instance.getEntity ().getRulebase ().getRelationshipCount () );
            m_RelLookup.put ( instance, bitSet );
        }

        if ( !bitSet.get ( relSlot ) ) {
            bitSet.set ( relSlot );
            // A relationship becomes a question only when it is neither known nor uncertain and
            // the instance is not hypothetical.
            if ( !relationship.isKnown ( instance ) && !relationship.isUncertain ( instance ) && !instance.isHypothetical () ) {
                LocalQuestion question = new LocalQuestion ( instance, relationship );
                m_QuestionList.add ( question );
            }
        }
    }

    @Override
    public void markExpressionFailure ( EntityInstance instance ) {
    }

    protected List getAllQuestions () {
        // A read-only view of the live list, so it reflects a later startBackwardChain clearing
        // it.
        return Collections.unmodifiableList ( m_QuestionList );
    }

    @Override
    public boolean enterRelationshipInstanceItem ( EntityInstance instance, EntityInstance target, Relationship relationship, boolean silent, boolean invisible, Relevance relevance ) {
        return true;
    }

    @Override
    public void leaveRelationshipInstanceItem ( EntityInstance instance, EntityInstance target, Relationship relationship, boolean silent, boolean invisible ) {
    }

    @Override
    public boolean enterExpression ( ExpressionMarker expr, EntityInstance instance, EvaluationContext evalContext, Relevance relevance ) {
        return true;
    }

    @Override
    public void leaveExpression () {
    }
}

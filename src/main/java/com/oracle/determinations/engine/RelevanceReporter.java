/*
 * Acts as a backward-chaining reporter that records which attributes and relationships of which
 * entity instances are relevant, writing them into a RelevanceReport. Entering an attribute or
 * relationship instance marks it relevant and returns false if it was already marked, which is the
 * circular-reference case. Mark calls record relevance without that check. Item, expression,
 * failure and start/end callbacks do nothing, and the reporter always asks for RELEVANT chaining.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;

public final class RelevanceReporter implements BackwardChainReporter
{
    /**
     * Filled in place; entity and instance entries are created on demand by the getOrCreate calls.
     */
    private RelevanceReport relevantData;

    /**
     * Create a reporter for the given relevance report.
     * @param relevantData RelevanceReport to fill
     */
    public RelevanceReporter( RelevanceReport relevantData )
    {
        this.relevantData = relevantData;
    }

    public void startBackwardChain( EntityInstance instance )
    {
    }

    public void endBackwardChain()
    {
    }

    public void markRelationshipInstance( EntityInstance instance, Relationship relationship, Expression[] subExpressions, boolean invisible, Relevance relevance )
    {
        // Unlike enterRelationshipInstance, this checks for no earlier mark and returns nothing.
        EntityRelevance uep = relevantData.getOrCreateEntity( instance.getEntity() );
        EntityInstanceRelevance uie = uep.getOrCreateInstance( instance );
        uie.setRelationshipRelevant( relationship );
    }

    public boolean enterRelationshipInstance( EntityInstance instance, Relationship relationship, boolean silent, boolean invisible, Relevance relevance )
    {
        EntityRelevance uep = relevantData.getOrCreateEntity( instance.getEntity() );
        EntityInstanceRelevance uie = uep.getOrCreateInstance( instance );

        if (uie.isRelationshipRelevant( relationship ))
        {
            // Circular reference, already found this item so exit
            return false;
        }
        else
        {
            uie.setRelationshipRelevant( relationship  );
        }

        // True only on the first enter for this relationship on this instance; any later enter for
        // the same pair returns false.
        return true;
    }

    public void leaveRelationshipInstance( EntityInstance instance, Relationship relationship, boolean silent, boolean invisible )
    {
    }

    public boolean enterRelationshipInstanceItem( EntityInstance instance, EntityInstance target, Relationship relationship, boolean silent, boolean invisible, Relevance relevance )
    {
        // Items for individual targets are always entered and never recorded; relevance is kept
        // per relationship only.
        return true;
    }

    public void leaveRelationshipInstanceItem( EntityInstance instance, EntityInstance target, Relationship relationship, boolean silent, boolean invisible )
    {
    }

    public void markAttributeInstance( EntityInstance instance, Attribute attr, boolean invisible, Relevance relevance )
    {
        EntityRelevance uep = relevantData.getOrCreateEntity( instance.getEntity() );
        EntityInstanceRelevance uie = uep.getOrCreateInstance( instance );
        uie.setAttributeRelevant( attr );
    }

    public boolean enterAttributeInstance( EntityInstance instance, Attribute attr, boolean silent, boolean invisible, Relevance relevance )
    {
        EntityRelevance uep = relevantData.getOrCreateEntity( instance.getEntity() );
        EntityInstanceRelevance uie = uep.getOrCreateInstance( instance );

        // Same first-visit rule as for relationships, applied per attribute on each instance.
        if (uie.isAttributeRelevant( attr ))
        {
            // Circular reference, already found this item so exit
            return false;
        }
        else
        {
            uie.setAttributeRelevant( attr );
        }

        return true;
    }

    public void leaveAttributeInstance( EntityInstance instance, Attribute attr, boolean silent, boolean invisible )
    {
    }

    public boolean enterExpression( ExpressionMarker expr, EntityInstance instance, EvaluationContext evalContext, Relevance relevance )
    {
        return true;
    }

    public void leaveExpression()
    {
    }

    public void markExpressionFailure( EntityInstance instance )
    {
    }

    public BackwardChainFlags getFlags()
    {
        // RELEVANT is neither ALL nor ALL_WITH_RELEVANCE, so in RelationshipRule a known
        // relationship is chained only through its recorded targets or known non-targets.
        return BackwardChainFlags.RELEVANT;
    }
}

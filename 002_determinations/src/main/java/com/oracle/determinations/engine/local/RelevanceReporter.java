package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.EntityInstanceRelevance;
import com.oracle.determinations.engine.EntityRelevance;
import com.oracle.determinations.engine.RelevanceReport;
import com.oracle.determinations.engine.local.eval.EvaluationContext;
import com.oracle.determinations.engine.local.eval.Expression;
import com.oracle.determinations.engine.local.eval.ExpressionMarker;
import com.oracle.determinations.engine.local.eval.Relevance;

/**
 * Backward-chain reporter that only records, in the RelevanceReport, which attributes and
 * relationships of each instance are relevant. Start, leave and expression callbacks do nothing.
 */
public final class RelevanceReporter implements BackwardChainReporter
{
    private RelevanceReport relevantData;

    /**
     * Create a reporter for the given relevance report.
     * @param relevantData RelevanceReport to fill
     */
    public RelevanceReporter( RelevanceReport relevantData )
    {
        this.relevantData = relevantData;
    }

    public void startBackwardChain( LocalEntityInstance instance )
    {
    }

    public void endBackwardChain()
    {
    }

    public void markRelationshipInstance( LocalEntityInstance instance, LocalRelationship relationship, Expression[] subExpressions, boolean invisible, Relevance relevance )
    {
        // Marks unconditionally; repeated marks of the same item are harmless.
        EntityRelevance uep = relevantData.getOrCreateEntity( instance.getEntity() );
        EntityInstanceRelevance uie = uep.getOrCreateInstance( instance );
        uie.setRelationshipRelevant( relationship );
    }

    public boolean enterRelationshipInstance( LocalEntityInstance instance, LocalRelationship relationship, boolean silent, boolean invisible, Relevance relevance )
    {
        EntityRelevance uep = relevantData.getOrCreateEntity( instance.getEntity() );
        EntityInstanceRelevance uie = uep.getOrCreateInstance( instance );

        // The item is marked before descending. Returning false on a second visit stops the chain
        // from recursing into it again, which also ends cycles.
        if (uie.isRelationshipRelevant( relationship ))
        {
            // Circular reference, already found this item so exit
            return false;
        }
        else
        {
            uie.setRelationshipRelevant( relationship  );
        }

        return true;
    }

    public void leaveRelationshipInstance( LocalEntityInstance instance, LocalRelationship relationship, boolean silent, boolean invisible )
    {
    }

    public boolean enterRelationshipInstanceItem( LocalEntityInstance instance, LocalEntityInstance target, LocalRelationship relationship, boolean silent, boolean invisible, Relevance relevance )
    {
        // Individual targets are always entered; only the relationship as a whole is recorded.
        return true;
    }

    public void leaveRelationshipInstanceItem( LocalEntityInstance instance, LocalEntityInstance target, LocalRelationship relationship, boolean silent, boolean invisible )
    {
    }

    public void markAttributeInstance( LocalEntityInstance instance, LocalAttribute attr, boolean invisible, Relevance relevance )
    {
        EntityRelevance uep = relevantData.getOrCreateEntity( instance.getEntity() );
        EntityInstanceRelevance uie = uep.getOrCreateInstance( instance );
        uie.setAttributeRelevant( attr );
    }

    public boolean enterAttributeInstance( LocalEntityInstance instance, LocalAttribute attr, boolean silent, boolean invisible, Relevance relevance )
    {
        EntityRelevance uep = relevantData.getOrCreateEntity( instance.getEntity() );
        EntityInstanceRelevance uie = uep.getOrCreateInstance( instance );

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

    public void leaveAttributeInstance( LocalEntityInstance instance, LocalAttribute attr, boolean silent, boolean invisible )
    {
    }

    public boolean enterExpression( ExpressionMarker expr, LocalEntityInstance instance, EvaluationContext evalContext, Relevance relevance )
    {
        return true;
    }

    public void leaveExpression()
    {
    }

    public void markExpressionFailure( LocalEntityInstance instance )
    {
    }

    public BackwardChainFlags getFlags()
    {
        // Always RELEVANT. RelationshipRule therefore chains only known targets or known
        // non-targets once a relationship is known.
        return BackwardChainFlags.RELEVANT;
    }
}

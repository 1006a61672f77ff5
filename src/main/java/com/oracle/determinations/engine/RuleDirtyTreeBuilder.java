package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionCurrentDate;
import com.oracle.determinations.engine.eval.ExpressionCurrentTime;
import com.oracle.determinations.engine.eval.ExpressionVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers a rule with everything its expression reads, so a change dirties the rule. Inside a
 * scope ref (depth > 0) the registration is dirty-all. Otherwise it carries the relationship chain
 * leading from the referenced instance back to the rule's instance.
 */
public final class RuleDirtyTreeBuilder extends ExpressionVisitor
{
    private AbstractRule m_Rule;
    private List         m_CurrentContext = new ArrayList();
    private int          m_ScopeRefDepth = 0;

    public RuleDirtyTreeBuilder( AbstractRule rule )
    {
        m_Rule = rule;

        // If this is a global rule, start with 1 'scope ref' to ensure it is
        // not treated as a primary expression of the rule
        if (rule.getEntity().isGlobal())
            ++m_ScopeRefDepth;
    }

    @Override
    public void visitExpression( Expression expr, Object arg )
    {
        if (expr instanceof ExpressionAttributeRef)
        {
            Attribute attr = ((ExpressionAttributeRef)expr).getAttribute();
            if (m_ScopeRefDepth > 0)
                attr.addDirtyAllRule( m_Rule );
            else
                attr.addDirtyRule( m_Rule, m_CurrentContext );
        }
        else if (expr instanceof ExpressionCurrentDate)
        {
            Attribute attr = ((ExpressionCurrentDate)expr).getCurrentDateAttribute();
            // Current date and time always register as dirty-all, whatever the depth.
            attr.addDirtyAllRule( m_Rule );
        }
        else if (expr instanceof ExpressionCurrentTime)
        {
            Attribute attr = ((ExpressionCurrentTime)expr).getCurrentDateTimeAttribute();
            attr.addDirtyAllRule( m_Rule );
        }

        // Any child of a scope ref entry expression (feature bit 4) is also flagged as contextless
        if ((expr.getFeatures() & 4) != 0)
        {
            // Depth is restored after the children, so sibling expressions are unaffected.
            m_ScopeRefDepth++;
            super.visitExpression( expr, arg );
            m_ScopeRefDepth--;
        }
        else
            super.visitExpression( expr, arg );
    }

    @Override
    public boolean enterRelationship( Relationship relationship, boolean hypotheticalTargets, Object arg )
    {
        // If this is a scope ref entry expression - all children are where-you-stand entries
        if (m_ScopeRefDepth > 0)
            relationship.addDirtyAllRule( m_Rule );
        else
            relationship.addDirtyRule( m_Rule, m_CurrentContext );

        if (m_ScopeRefDepth == 0)
        {
            // Active - keep the list active as long as we are in context
            Relationship revRelationship = relationship.getSymmetricRelationship();
            // The reverse relationship is prepended, so the list runs from the innermost entity
            // back to the rule's entity. For example, entering A->B and then B->C gives [C->B,
            // B->A], which is the path RuleDirtyTree follows.
            m_CurrentContext.add( 0, revRelationship );
        }

        return true;
    }

    @Override
    public void leaveRelationship( Relationship relationship, Object arg )
    {
        // Pops only under the same condition that pushed in enterRelationship. This stays balanced
        // as long as the depth is equal at the matching enter and leave calls.
        if (m_ScopeRefDepth == 0)
        {
            int idx = 0;
            m_CurrentContext.remove( idx );
        }
    }
}

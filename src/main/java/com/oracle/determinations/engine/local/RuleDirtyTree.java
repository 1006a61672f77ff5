/*
 * Records which rules to dirty when a value changes, as a tree keyed by chains of relationships.
 * addDirtyRule walks or creates one branch for each relationship in a chain and registers the rule
 * at the node where the chain ends. dirtyAffectedRules marks this node's rules dirty on the given
 * instances. Then, for each branch, it gathers that relationship's possible targets from all those
 * instances and recurses with them, so a rule is dirtied on the instances at the far end of its
 * chain.
 */
package com.oracle.determinations.engine.local;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RuleDirtyTree implements Serializable
{
    private final Set m_RulesToDirty = new HashSet();
    private final Map m_Branches     = new HashMap();

    void addDirtyRule( AbstractRule rule, List relationshipChain )
    {
        addDirtyRule( rule, relationshipChain, 0 );
    }

    private void addDirtyRule( AbstractRule rule, List relationshipChain, int index )
    {
        // When the index reaches the chain's end, the rule is registered at the current node. An
        // empty chain registers it at the root, dirtying it on the changed instance itself; a
        // chain [r1, r2] puts it two levels down.
        if (index == relationshipChain.size())
        {
            m_RulesToDirty.add( rule );
        }
        else
        {
            LocalRelationship rel = (LocalRelationship)relationshipChain.get( index );
            RuleDirtyTree branch = followBranch( rel );
            branch.addDirtyRule( rule, relationshipChain, index+1 );
        }
    }

    private RuleDirtyTree followBranch( LocalRelationship relationship )
    {
        // A branch is created on first use and shared by every later chain with the same prefix.
        RuleDirtyTree branch = (RuleDirtyTree)m_Branches.get( relationship );
        if (branch == null)
        {
            branch = new RuleDirtyTree();
            m_Branches.put( relationship, branch );
        }

        return branch;
    }

    void dirtyAffectedRules( LocalEntityInstance instance )
    {
        Set instances = new HashSet();
        instances.add( instance );
        dirtyAffectedRules( instances );
    }

    void dirtyAffectedRules( Set instances )
    {
        // Dirty this node's rules on every given instance
        for (Iterator ruleIter = m_RulesToDirty.iterator(); ruleIter.hasNext();)
        {
            AbstractRule rule = (AbstractRule)ruleIter.next();

            for (Iterator instanceIter = instances.iterator(); instanceIter.hasNext();)
            {
                LocalEntityInstance instance = (LocalEntityInstance)instanceIter.next();
                instance.markDirtyImmediate(rule);
            }
        }

        for (Iterator relIter = m_Branches.keySet().iterator(); relIter.hasNext();)
        {
            LocalRelationship rel = (LocalRelationship)relIter.next();

            // Targets from all instances are merged into one set, so an instance reached from
            // several sources is visited once per branch.
            Set targets = new HashSet();

            for (Iterator instanceIter = instances.iterator(); instanceIter.hasNext();)
            {
                LocalEntityInstance instance = (LocalEntityInstance)instanceIter.next();

                RelationshipRegistry reg = instance.getLocalSession().getRelationships();
                for (Iterator possibleTargetIter = reg.getPossibleTargets( rel, instance, false ).iterator(); possibleTargetIter.hasNext();)
                {
                    RelationshipTarget target = (RelationshipTarget)possibleTargetIter.next();
                    targets.add( target.instance );
                }
            }

            followBranch( rel ).dirtyAffectedRules( targets );
        }
    }
}

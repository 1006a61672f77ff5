package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.RelationshipTarget;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//
// This class represents the "reverse link" between a relationship and the rules
// that depend upon values from downward paths.
//
// Note that instances of this class do not represent entity instances.
// The recursive data structure represents relationship paths, starting from a
// given entity instance and following each relationship to other entity instances
// that are related to that instance.
//
// It is used to dirty rules on other entity instances that may be affected
// when an entity instance's relationship values change.
//
final class RuleDirtyTree implements Serializable
{
	private static final long serialVersionUID = 7149369871072234132L;

	// These are the rules that need to be dirtied whenever this
	// RuleDirtyTree is traversed, on every instance reached
	// at this point of the relationship path.
	private final Set<AbstractRule> m_RulesToDirty	= new HashSet<AbstractRule>();

	// These are the branches of this tree from this location.
	private final Map<Relationship, RuleDirtyTree> m_Branches = new HashMap<Relationship, RuleDirtyTree>();

	//
	// Given a rule, register it with this tree at the end of
	// the given relationship chain.
	//
	void addDirtyRule(AbstractRule rule, List<Relationship> relationshipChain)
	{
		addDirtyRule(rule, relationshipChain, 0);
	}

	//
	// Private method used by addDirtyRule.
	//
	private void addDirtyRule(AbstractRule rule, List<Relationship> relationshipChain, int index)
	{
		// An empty chain registers the rule on this node itself.
		if (index == relationshipChain.size())
		{
			//
			// We are at the end of the chain.  Add this rule to the set
			// and return.
			//
			m_RulesToDirty.add(rule);
		}
		else
		{
			//
			// Create a branch
			//
			Relationship rel = relationshipChain.get(index);
			// Chains with a common prefix share nodes. For example, [A,B] and [A,C] share the A
			// branch.
			RuleDirtyTree branch = followBranch(rel);
			branch.addDirtyRule(rule, relationshipChain, index + 1);
		}

	}

	//
	// Follow the branch specified.  This method will create a new RuleDirtyTree if one
	// does not exist yet.
	//
	private RuleDirtyTree followBranch(Relationship relationship)
	{
		// Creates the node on demand. dirtyAffectedRules calls this only for existing keys, so it
		// adds no nodes.
		RuleDirtyTree branch = m_Branches.get(relationship);
		if (branch == null)
		{
			branch = new RuleDirtyTree();
			m_Branches.put(relationship, branch);
		}
		return branch;
	}

	//
	// Dirty the affected rules starting from a single entity instance.
	//
	void dirtyAffectedRules(EntityInstance instance)
	{
		Set<EntityInstance> instances = new HashSet<EntityInstance>();
		instances.add(instance);
		dirtyAffectedRules(instances);
	}
	
	//
	// Dirty this node's rules on the given instances, then follow each branch
	// to the possible targets of its relationship.
	//
	void dirtyAffectedRules(Set<EntityInstance> instances)
	{
		// Every rule on this node is dirtied on every instance in the set.
		for (AbstractRule rule : m_RulesToDirty)
		{
			for( EntityInstance instance : instances)
			instance.markDirtyImmediate(rule);
		}

		//
		// Follow the branches recursively so that anything further down the tree
		// will also be dirtied.
		//
		for (Relationship rel : m_Branches.keySet())
		{
			// Targets go into a set, so an instance reached from several instances is visited once
			// at the next level. Possible targets are used, not only true ones.
			Set<EntityInstance> targets = new HashSet<EntityInstance>();
					
			for (EntityInstance instance : instances)
			{
				for (RelationshipTarget target : rel.getPossibleTargets(instance, false))
				{
					targets.add(target.instance);
				}
			}

			// Recursion continues with an empty set when no targets exist, dirtying nothing
			// further down.
			followBranch(rel).dirtyAffectedRules(targets);
		}
	}

	
	
}

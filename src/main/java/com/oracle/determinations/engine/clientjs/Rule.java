/*
 * Holds one rule and collects, from its RuleNode trees, the ids of the attributes and
 * relationships it reads. The constructor records the rule's own id as its first conclusion, then
 * passes each top-level usage node to parseUsage as direct. parseUsage fills uses with every id it
 * finds, and directUses only with ids not reached through the later operands of instance
 * functions. The dependencies and dependents sets start empty here.
 */
package com.oracle.determinations.engine.clientjs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Rule
{
    public int index;
    public String name;
    public JSEntity entity;
    public ArrayList<String> concludes = new ArrayList<String>();
    public boolean inferEntity;
    public HashSet<String> uses = new HashSet<String>();
    public ArrayList<String> directUses = new ArrayList<String>();
    public String rule;
    public String scopeId;
    public HashSet<Rule> dependencies = new HashSet<Rule>();
    public HashSet<Rule> dependents = new HashSet<Rule>();
    
    public Rule(int index, String id, JSEntity entity, List<RuleNode> uses, String rule, String scopeId) 
    {
        this.index = index;
        this.name = id;
        this.entity = entity;
        this.rule = rule;
        this.scopeId = scopeId;
        this.concludes.add(id);
        for (int ix=0; ix < uses.size(); ix++)
        {
            parseUsage(uses.get(ix), true);
        }
    }

    /**
     * Recurses through a node tree and skips null nodes. For instance functions, only child 0
     * keeps the caller's direct flag; the other operands pass false. In instance-sum-if, for
     * example, child 0 stays direct, while children 1 and 2 only add to uses.
     */
    private void parseUsage(RuleNode value, boolean direct) 
    {
        if (value == null)
        {
            return;
        }
        switch (value.kind)
        {
        case "attribute":
            // uses is a set, so repeated ids collapse; directUses is a list and keeps duplicates.
            this.uses.add(value.attributes.get("attr-id"));
            if (direct)
            {
                this.directUses.add(value.attributes.get("attr-id"));
            }
            break;
        case "relationship":
            this.uses.add(value.attributes.get("relationship-id"));
            if (direct)
            {
                this.directUses.add(value.attributes.get("relationship-id"));
            }
            break;
        case "instance-sum":
        case "instance-minimum":
        case "instance-maximum":
        case "instance-count-if":
            // These kinds need at least two children and the -if kinds below need three; with
            // fewer, get throws.
            parseUsage(value.children.get(0), direct);
            parseUsage(value.children.get(1), false);
            break;
        case "instance-sum-if":
        case "instance-value-if":
        case "instance-minimum-if":
        case "instance-maximum-if":
            parseUsage(value.children.get(0), direct);
            parseUsage(value.children.get(1), false);
            parseUsage(value.children.get(2), false);
            break;
        default:
            // Leaf kinds that have no child elements keep children null, hence the check.
            if (value.children != null)
            {
                for (int ix=0; ix < value.children.size(); ix++)
                {
                    parseUsage(value.children.get(ix), direct);
                }
            }
            break;
        }
    }
}

package com.oracle.determinations.engine.local;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Get a linear RuleGroup out of a pool of rules.
 * following the steps : <br/>
 * 1. <b>Analyze</b> each rule to find their proved objects and looked up objects.<br/>
 * The method <b>addRule</b> adds a Rule in to the pool, and populate a map of rules indexed by objects
 * they can prove. This map is used later to identify a linking between the rules.<br/>
 * 2. the rules are ordered so that every rule comes after the rules it depends on. If there are
 * loops in the Rule pool, the smallest one is emitted between LOOP_START and LOOP_END markers.<br/>
 *
 * Note this class is not thread safe.
 */
final class RuleLinearizer {

    /**
     * List of Rule contained in this RuleLinearizer.
     */
    private final List m_RulePool = new LinkedList();     // list (RuleDependencyItem)

    /**
     * Map of objects proved by this Rule pool.
     */
    private final Map m_ConcludingRule = new HashMap();   // {Object->RuleDependencyItem}

    /**
     * Marker for beginning a fixpoint sequence.
     */
    public final static Object LOOP_START = "begin loop";

    /**
     * Marker for ending a fixpoint sequence.
     */
    public final static Object LOOP_END = "end loop";

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Add a Rule to the pool.
     *
     * @param rule Rule to add to the pool.
     */
    void addRule(AbstractRule rule) {
        // Each proved object maps to this item. A later rule proving the same object replaces the
        // earlier entry, so only the last rule added becomes the dependency target for that
        // object.
        RuleDependencyItem dep = new RuleDependencyItem(rule);
        for (Iterator iter = rule.getProvedObjects().iterator(); iter.hasNext();) {
            Object provedObj = iter.next();
            // Only these four kinds of proved object are accepted. Any other kind aborts the call
            // with IllegalArgumentException, and the rule is then not added to the pool.
            if (provedObj instanceof LocalAttribute ||
                    provedObj instanceof LocalRelationship ||
                    provedObj instanceof LocalOrder ||
                    provedObj instanceof LocalEntity) {
                m_ConcludingRule.put(provedObj, dep);
            }
            else {
                throw new IllegalArgumentException("rule proves an unknown object type");
            }
        }

        // Edges are not built here but in linearize, so a rule may depend on a rule added after
        // it.
        m_RulePool.add(dep);
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Recursive method used to scan a dependency graph from a starting point.
     * It builds a list of nodes that constitutes a loop, giving up as soon as it
     * is not smaller than the given smallest loop.
     * @param loop current list we are trying to build.
     * @param item item which is evaluated for loops.
     * @param smallestLoop current smallest loop, or null if none has been found yet.
     * @return true if a loop has been found.
     */
    private boolean buildLoop(List loop, RuleDependencyItem item, List smallestLoop) {
        // Reaching an item already on the path counts as a loop. The list returned is the whole
        // path from the starting item, not only the part that repeats.
        if (loop.contains(item)) {
            return true;
        }

        loop.add(item);

        // if there are already smaller loops we stop evaluating graph.
        if (smallestLoop != null && loop.size() >= smallestLoop.size()) {
            return false;
        }

        for (Iterator iter = item.getDependingRules().iterator(); iter.hasNext();) {
            RuleDependencyItem r = (RuleDependencyItem)iter.next();
            // One failed branch aborts the search from this item, skipping its remaining siblings.
            // The list is never trimmed on backtracking, so it keeps every item visited.
            if (!buildLoop(loop, r, smallestLoop)) { return false; }
        }

        // True only if every depending branch came back to an item already on the path.
        return true;
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Find the smallest loop in this RuleGroup and return it.
     * @return a list of nodes that build up the smallest loop.
     */
    private List findSmallestLoop() {
        // null means no loop found yet, which buildLoop treats as having no size limit.
        List smallestLoop = null;
        for (Iterator iter = m_RulePool.iterator(); iter.hasNext();) {
            RuleDependencyItem item = (RuleDependencyItem)iter.next();
            List loop = new ArrayList();

            // Every pool item is tried as a start. A new loop replaces the best only when strictly
            // shorter, so on a tie the earliest start in pool order wins.
            if (buildLoop(loop, item, smallestLoop)) {
                if (smallestLoop == null || loop.size() < smallestLoop.size()) {
                    smallestLoop = loop;
                }
            }
        }

        return smallestLoop;
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Linearize the rule pool, now containing the rules added since the creation of this
     * RuleLinearizer.
     * => this method clears the rule pool.
     * @return a linear List containing the result of the rule linearization.
     */
    List linearize() {
        List results = new ArrayList();

        Iterator iter;
        for (iter = m_RulePool.iterator(); iter.hasNext();) {
            RuleDependencyItem item = (RuleDependencyItem)iter.next();
            AbstractRule rule = item.getRule();

            List dependencies = new ArrayList(rule.getDependentObjects());
            // The rule's own entity counts as a dependency, so the rule comes after any rule
            // proving that entity.
            dependencies.add(rule.getEntity());

            // All rules must already be added at this point; objects that no pooled rule proves
            // create no edge.
            addReferencedItems(item, dependencies);
        }

        // Each pass emits, in pool order, every item with no remaining depending rules and
        // releases its dependents. An item freed earlier in a pass can be emitted later in the
        // same pass.
        while (!m_RulePool.isEmpty()) {
            boolean bAnyChanges = false;
            for (iter = m_RulePool.iterator(); iter.hasNext();) {
                RuleDependencyItem item = (RuleDependencyItem)iter.next();

                if (item.hasNoDependingRules()) {
                    results.add(item.getRule());

                    // Removing through the iterator keeps the running pool iteration valid.
                    iter.remove();
                    bAnyChanges = true;

                    // Edges are stored once per shared object, so both lists may hold duplicates.
                    // One removal per dependent entry keeps the two sides matched.
                    for (Iterator dependentIter = item.getDependentRules().iterator(); dependentIter.hasNext();) {
                        RuleDependencyItem dependentItem = (RuleDependencyItem)dependentIter.next();
                        dependentItem.removeDependingRule(item);
                    }
                }
            }
            // A full pass that frees nothing means every remaining item waits on another remaining
            // item.
            if (!bAnyChanges) {
                //
                // We have detected a cycle in the graph; the smallest loop is emitted as a fixpoint sequence.
                //
                List loop = findSmallestLoop();

                // Loop members are emitted between the markers in path order and leave the pool.
                // This frees their dependents for the next pass.
                results.add(LOOP_START);

                for (Iterator loopIter = loop.iterator(); loopIter.hasNext();) {
                    RuleDependencyItem item = (RuleDependencyItem)loopIter.next();
                    results.add(item.getRule());
                    m_RulePool.remove(item);
                    for (Iterator dependentIter = item.getDependentRules().iterator(); dependentIter.hasNext();) {
                        RuleDependencyItem dependentItem = (RuleDependencyItem)dependentIter.next();
                        dependentItem.removeDependingRule(item);
                    }
                }

                results.add(LOOP_END);
            }
        }

        // The result mixes AbstractRule entries with the LOOP_START and LOOP_END marker objects.
        // The pool is empty here, while the concluding-rule map is kept.
        return results;
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Initialize the internal datastructures relative to the object references.
     * this method should be called repeatedly for every rule of the ruleset after all the
     * rules have been added through the addRule() method.
     */
    private void addReferencedItems(final RuleDependencyItem item, final Collection refItems) {
        Iterator refIter = refItems.iterator();

        while (refIter.hasNext()) {
            Object attr = refIter.next();

            RuleDependencyItem usedRule = (RuleDependencyItem)m_ConcludingRule.get(attr);
            if (usedRule != null) {
                // Both directions are added together so the two edge lists stay mirrored, which
                // linearize relies on when releasing dependents.
                usedRule.addDependentRule(item);
                item.addDependingRule(usedRule);
            }
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Regular toString implementation.
     */
    public String toString() {
        return "RuleLinearizer { rule pool size = " +
               m_RulePool.size() +
               " ; concluding rules size = " +
               m_ConcludingRule.size() +
               " }";
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Object used by the linearization algorithm to find the order of rules.
     */
    private final static class RuleDependencyItem {

        /**
         * Rule associated to this RuleDependencyItem.
         */
        private final AbstractRule m_Rule;

        /**
         * List of RuleDependencyItem for rules that this Rule depends on.
         */
        private final List m_DependingRules = new LinkedList();   // list<RuleDependencyItem>

        /**
         * List of RuleDependencyItem for rules that depend on this Rule.
         */
        private final List m_DependentRules = new LinkedList();   // list<RuleDependencyItem>

        //-----------------------------------------------------------------------------------------------------------

        /**
         * Constructor.
         * @param rule rule
         */
        RuleDependencyItem(AbstractRule rule) {
            m_Rule = rule;
        }

        //-----------------------------------------------------------------------------------------------------------

        /**
         * @return the attached AbstractRule object.
         */
        AbstractRule getRule() { return m_Rule; }

        //-----------------------------------------------------------------------------------------------------------

        /**
         * Add a dependency to this RuleDependencyItem. This means that the given item will be executed before
         * the current one.
         * @param rule rule we depend on
         */
        void addDependingRule(RuleDependencyItem rule) {
            // Duplicates are kept; one entry is added for each object through which this rule
            // depends on the other.
            m_DependingRules.add(rule);
        }

        //-----------------------------------------------------------------------------------------------------------

        /**
         * Remove a dependency to this RuleDependencyItem.
         * @param rule rule we no longer depend on
         */
        void removeDependingRule(RuleDependencyItem rule) {
            // List.remove drops only the first matching entry, so removing every link takes one
            // call per entry.
            m_DependingRules.remove(rule);
        }

        //-----------------------------------------------------------------------------------------------------------

        /**
         * @return true if this RuleDependencyItem has no dependencies anymore, false otherwise.
         */
        boolean hasNoDependingRules() {
            return m_DependingRules.isEmpty();
        }

        //-----------------------------------------------------------------------------------------------------------

        /**
         * Add a dependent rule to this RuleDependencyItem. This means that the given item will have to be executed
         * after the current one.
         * @param rule rule that depends on this one
         */
        void addDependentRule(RuleDependencyItem rule) {
            m_DependentRules.add(rule);
        }

        //-----------------------------------------------------------------------------------------------------------

        /**
         * @return a list of RuleDependencyItem corresponding to the rules that depend on this rule.
         */
        List getDependentRules() {
            return m_DependentRules;
        }

        //-----------------------------------------------------------------------------------------------------------

        /**
         * @return List all RuleDependencyItem this RuleDependencyItem depends on.
         */
        List getDependingRules() {
            return m_DependingRules;
        }

        //-----------------------------------------------------------------------------------------------------------

        /**
         * Regular toString() implementation.
         */
        public String toString() {
            return "RuleDependencyItem { rule = " +
                   m_Rule +
                   " ; number of dependent rules = " +
                   m_DependentRules.size() +
                   " ; number of depending rules = " +
                   m_DependingRules.size() +
                   " }";
        }

    } // end of RuleLinearizer.RuleDependencyItem
}

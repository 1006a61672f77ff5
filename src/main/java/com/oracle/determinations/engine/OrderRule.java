package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.collections.OPABitSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A class rule that identifies an order item by sorting entity
 * instances based on a set of attributes.
 */
public final class OrderRule extends AbstractRule
{
    /**
     * Creates a new order rule.
     *
     * @param order the corresponding order
     */
    public OrderRule(LocalOrder order)
    {
        // The rule belongs to the entity of the order it concludes.
        super(order.getLocalEntity());

        m_Order = order;

        // Bit i applies to the attribute at position i of m_ReferencedAttributes.
        m_Descending      = new BitSet();
        m_ReferencedAttributes = new ArrayList();
    }
    
    /**
     * Returns entity instance objects proved by this rule.
     *
     * @return the corresponding order object
     */
    public List getProvedObjects()
    {
        // A new fixed-size list holding only the concluded order.
        return Arrays.asList(new Object[] {m_Order});
    }

    /**
     * Adds attribute to the list of attributes used in the order
     * expression.
     *
     * @param attr the attribute to add
     * @param descending the boolean flag indicating whether ranking
     * order is ascending (<code>false</code>) or descending
     * (<code>true</code>).
     */
    public void markUsedAttribute(Attribute attr, boolean descending)
    {
        // An attribute added twice keeps its first descending flag and is registered with the
        // attribute only once.
        if (!m_ReferencedAttributes.contains(attr))
        {
            // The size before adding is the new attribute's position, and so its bit in
            // m_Descending.
            int size = m_ReferencedAttributes.size();

            m_ReferencedAttributes.add(attr);

            if (descending)
                m_Descending.set(size);

            // register this rule as one referencing the attribute
            attr.addReferencingRule(this);
        }
    }
    
    /**
     * Returns the order concluding by this rule.
     *
     * @return this order concluding by this rule
     */
    protected LocalOrder getConcludingOrder()
    {
        return m_Order;
    }

    /**
     * Fires this rule on the session.
     *
     * @param session   the session
     * @param instances the list of entity instances for which this rule is
     *                  to be fired
     */
    public void think(Session session, List instances)
    {
        // create a list of all instances present in the order

        int    instanceCount = instances.size();
        // Indexed by instance identifier, so it is sized one past the largest identifier for the entity.
        OPABitSet dirtyInstances = new OPABitSet(session.getMaximumEntityInstanceId(m_Entity) + 1);
        OrderRegistry  registry = session.getOrders();
        // The previous ranking, or an empty list if this order was never ranked.
        List existingItems = registry.getOrder(m_Order);
        List mergeList = new ArrayList(instanceCount);

        // go through instances and for dirty ones then do ranking calculation

        List     dirtyList = new ArrayList();
        int      ruleId    = getID();

        for (int i = 0; i < instanceCount; i++)
        {
            EntityInstance ei = (EntityInstance)instances.get(i);

            // Only instances flagged dirty for this rule are re-sorted. The others keep their
            // previous relative position.
            if (ei.isDirty(ruleId))
            {
                dirtyInstances.set(ei.getIdentifier());
                dirtyList.add(ei);
            }
        }

        // go through the list of existing items and keep the instances that
        // were not marked as dirty

        int existingSize = existingItems.size();

        for (int i = 0; i < existingSize; i++)
        {
            RankedEntityInstance rei        = (RankedEntityInstance)existingItems.get(i);
            EntityInstance  ei         = rei.getEntityInstance();
            int                  instanceId = ei.getIdentifier();

            // Dirty instances are dropped here so that each appears only once, taken from the
            // sorted dirty list. The kept instances stay in their old ranked order, and the merge
            // relies on that order being sorted by the same comparator.
            if (!dirtyInstances.get(instanceId))
                mergeList.add(ei);
        }

        // sort the dirty list and merge it with the unchanged items list

        AttributeComparator attrComparator = new AttributeComparator(m_ReferencedAttributes, m_Descending);

        // merge needs both inputs sorted by the same comparator.
        Collections.sort(dirtyList, attrComparator);

        // Ranks are then assigned over the whole merged list, so a change in one instance can
        // shift the ranks of all later ones.
        mergeList = merge(mergeList, dirtyList, attrComparator);

        // Assign ranks to the list

        List replaceItems = rank(mergeList, attrComparator);

        // Replace the order
        registry.setOrder(m_Order, replaceItems);

        // Clear dirty flags
        int dirtySize = dirtyList.size();

        // Flags are cleared only after the new order is stored. Dependent rules are invalidated
        // only when something was dirty; a pass with no dirty instances still stores a freshly
        // built entry but triggers nothing.
        for (int i = 0; i < dirtySize; i++)
        {
            EntityInstance ei = (EntityInstance)dirtyList.get(i);

            ei.clearDirty(ruleId);
        }

        // Clean up first, so that order's dependent rules are invalidated
        // and will be fired again!

        if (dirtySize > 0)
            m_Order.invalidateDependentRules(session);
    }

    /**
     * Fires this rule on the entity instance.
     * <i>This method should never be called on order rules.</i>
     *
     * @param instance the entity instance
     */
    protected void think(EntityInstance instance)
    {

    }

    /**
     * Performs backward chaining through this rule.
     * <i>This method should never be called on order rules.</i>
     *
     * @param        instance  the entity instance to backward chain
     * @param        reporter  the backward chaining report
     * @param ruleRelevance the relevance of this rule
     */
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
    {

    }

    /**
     * Visits expressions of this rule.
     * <i>This method should never be called on order rules.</i>
     *
     * @param visitor an expression visitor
     * @param arg an argument to pass to visitor
     */
    public void visitExpressions(ExpressionVisitor visitor, Object arg)
    {
        // an empty implementation
    }
    
    /**
     * Assigns rankings to the entity instances in the list.
     *
     * @param eiList     the list of <tt>EntityInstance</tt> objects sorted by
     *                   attribute values
     * @param comparator a comparator that is used to rank list items
     *
     * @return a list of <tt>RankedEntityInstance</tt> in the same order as <code>eiList</code>
     */
    private static List rank(List eiList, AttributeComparator comparator)
    {
        int size = eiList.size();
        int rank = OrderRegistry.UNKNOWN_RANK;
        List rankList = new ArrayList(size);

        // Shared immutable empty list.
        if (size == 0)
        {
            return Collections.EMPTY_LIST;
        }
        else if (size == 1)   // trivial rank
        {
            // A single instance gets -2, -1 or 1, judged from its first attribute alone.
            EntityInstance ei = (EntityInstance)eiList.get(0);

            rank     = comparator.trivialRank(ei);
            rankList = Collections.singletonList(new RankedEntityInstance(ei, rank));

            return rankList;
        }

        // now, go through the list trying to figure out whether the ranking order is known
        // and whether it is also certain.
        // add the beginning part of list 
        int index = 0;

        // Leading instances get placeholder ranks from their first attribute: UNKNOWN_RANK for no
        // value and UNCERTAIN_RANK for an uncertain value. The loop stops at the first instance
        // with a real value, which gets rank 1. This works because the comparator sorts unknown
        // values first, then uncertain ones.
        for (; index < size; index++)
        {
            EntityInstance ei = (EntityInstance)eiList.get(index);
            rank = comparator.trivialRank(ei);

            rankList.add(new RankedEntityInstance(ei, rank));

            if (rank > 0)
                break;
        }

        // now the main loop, fill in the list of entity instances
        // with actual ranks
        if (index < size)
        {
            // index still points at the rank 1 instance; the loop below pre-increments past it. If
            // no instance had a real value, every rank is negative and nothing more is added.
            EntityInstance prevEI = (EntityInstance)eiList.get(index);

            // we've already made one step
            for (; ++index < size; )
            {
                EntityInstance ei = (EntityInstance)eiList.get(index);

                // Ranks are dense and tied instances share a rank. Example: ascending values
                // 5,5,7,9 give ranks 1,1,2,3.
                int compare = comparator.adjacentRank(prevEI, ei);

                if (compare != 0)
                    rank++;

                rankList.add(new RankedEntityInstance(ei, rank));
                prevEI = ei;
            }
        }

        return rankList;
    }

    /**
     * Merge two sorted lists into a one sorted list using the specified comparator.
     *
     * @param list1 the first sorted list
     * @param list2 the second sorted list
     * @param comparator the comparator that is used to merge the list
     *
     * @return a single sorted list containing the items of both lists
     */
    private static List merge(List list1, List list2, Comparator comparator)
    {
        int  size1      = list1.size();
        int  size2      = list2.size();
        List resultList = new ArrayList(size1 + size2);
        int index1 = 0;
        int index2 = 0;
        Object o1 = null;
        Object o2 = null;

        while (index1 < size1 && index2 < size2)
        {
            o1 = list1.get(index1);
            o2 = list2.get(index2);

            int compare = comparator.compare(o1, o2);

            // On an equal comparison the item from list1 is taken first. With the identifier
            // tie-break this happens only for equal identifiers.
            if (compare <= 0)
            {
                resultList.add(o1);

                index1++;
            }
            else
            {
                resultList.add(o2);

                index2++;
            }
        }

        // At most one of the lists has items left.
        if (index1 < size1)
        {
            resultList.addAll(list1.subList(index1, size1));
        }
        else if (index2 < size2)
        {
            resultList.addAll(list2.subList(index2, size2));
        }

        return resultList;
    }

    /**
     * Instances of this class orders attribute instances based on their
     * attribute values.
     */
    private static final class AttributeComparator implements Comparator
    {
        /**
         * Creates an attribute comparator object.
         *
         * @param attributes the list of attributes
         * @param descending a boolean flag array, one element for corresponding
         *                   item in the list of attributes, indicating whether
         *                   to order this attribute in the descending order
         */
        protected AttributeComparator(List attributes, BitSet descending)
        {
            m_Attributes = attributes;
            m_Descending = descending;
            // The list is held by reference, but m_Count is fixed here, so attributes added to the
            // rule later are not compared.
            m_Count      = attributes.size();
        }

        /**
         * Compares first argument to the second.
         *
         * @param o1 an entity instance in the order
         * @param o2 an entity instance in the order
         *
         * @return less than 0 if first argument is less than second,
         *         0 if they identical, more than 0 if first argument
         *         is more than second argument
         */
        public int compare(Object o1, Object o2)
        {
            EntityInstance e1 = (EntityInstance)o1;
            EntityInstance e2 = (EntityInstance)o2;

            // Ties on every attribute fall back to the identifier. Distinct instances therefore
            // get a strict order for sorting and merging, while adjacentRank still reports them as
            // one rank.
            int compare = adjacentRank(e1, e2);

            // identification based on identifiers

            if (compare == 0)
                compare = e1.getIdentifier() - e2.getIdentifier();

            return compare;
        }

        /**
         * Finds out whether two instances have the same (<code>0</code>)
         * or different (greater or less than <code>0</code>) ranks.
         *
         * @param  e1  first entity instance
         * @param  e2  second entity instance
         *
         * @return <code>0</code> if instances belong to the same rank,
         *         something different from <code>0</code> if instances have
         *         different ranks
         */
        protected int adjacentRank(EntityInstance e1, EntityInstance e2)
        {
            int compare;

            for (int i = 0; i < m_Count; i++)
            {
                Attribute attr = (Attribute)m_Attributes.get(i);
                Object           val1 = attr.getValue(e1);
                Object           val2 = attr.getValue(e2);

                // unknown value ....

                if (val1 == null)
                {
                    // A missing value sorts before any other, whatever the descending flag. When
                    // both values are missing the result is 0 at once, and later attributes are
                    // not consulted.
                    if (val2 == null)
                        return 0;
                    else
                        compare = -1;
                }
                else if (val2 == null)
                {
                    compare = 1;
                }

                // uncertain value ....

                else if (val1 == Uncertain.INSTANCE)
                {
                    // An uncertain value sorts after a missing one and before any real one. Two
                    // uncertain values also end the comparison at once.
                    if (val2 == Uncertain.INSTANCE)
                        return 0;
                    else
                        compare = -1;
                }
                else if (val2 == Uncertain.INSTANCE)
                {
                    compare = 1;
                }

                // descending order, different order for first and second argument

                else if (m_Descending.get(i))
                {
                    // The operands are swapped to reverse the order.
                    compare = ((Comparable)val2).compareTo(val1);
                }

                // ascending order

                else
                {
                    // Values of one attribute must be mutually Comparable.
                    compare = ((Comparable)val1).compareTo(val2);
                }

                // The first attribute that differs decides.
                if (compare != 0)
                    return compare;
            }

            return 0;
        }

        /**
         * Trivially ranks an object.
         *
         * This method will return rank {@link OrderRegistry#UNCERTAIN_RANK}
         * if the first attribute associated with this comparator has value of
         * {@link Uncertain}, or {@link OrderRegistry#UNKNOWN_RANK}
         * if attribute value cannot be determined for the specified entity.
         *
         * @param instance the entity instance in question
         *
         * @return the object's rank
         */
        protected int trivialRank(EntityInstance instance)
        {
            // At least one attribute must be registered. Only the first is used, matching the
            // primary sort key that places unknown and uncertain instances first.
            Attribute attr = (Attribute)m_Attributes.get(0);
            Object           val  = attr.getValue(instance);

            if (val == null)
                return OrderRegistry.UNKNOWN_RANK;
            else if (val == Uncertain.INSTANCE)
                return OrderRegistry.UNCERTAIN_RANK;
            else 
              return 1;
        }

        /** attributes for this order rule */
        private final List m_Attributes;

        /**
         * A flag array indicates whether the corresponding attribute
         * is to be used for descending (<code>true</code>)  or ascending
         * (<code>false</code>) ordering
         */
        private final BitSet m_Descending;

        /** attribute count in the above lists */
        private final int m_Count;
    }

    /**
     * An order that this rule concludes
     */
    private final LocalOrder m_Order;

    /**
     * Flags indicating whether attributes refferenced in this rule
     * should participate in order descending or ascending and are
     * indexed by attribute index in the list of attributes
     */
    private final BitSet m_Descending;

    /**
     * The list of attributes that this order rule is based on.
     */
    private final List m_ReferencedAttributes;
    
    /**
     * Changing this value stops previously serialized rules from deserializing.
     */
    private static final long serialVersionUID = -6759561432511081226L;
}

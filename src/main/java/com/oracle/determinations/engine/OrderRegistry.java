package com.oracle.determinations.engine;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class to register order decisions made by an engine
 */
final class OrderRegistry
{
    /**
     * Creates a new order registry for the specified session.
     *
     * @param session the session
     */
    OrderRegistry(Session session)
    {
        m_Session = session;
        
        Rulebase rulebase = session.getRulebase();
        List          entities = rulebase.getEntities();

        // One row per entity, in the rulebase's entity order. Rows are later indexed by entity
        // slot, so an entity's slot must equal its position in this list.
        m_Entries = new OrderEntry[entities.size()][];
        
        for (int i = 0; i < m_Entries.length; i++)
        {
            Entity ent = (Entity)entities.get(i);

            // Cells start null, meaning the order has not been ranked yet. getOrder then returns
            // an empty list, and isKnown and isCertain return false.
            m_Entries[i] = new OrderEntry[ent.getOrderCount()];
        }
    }

    /**
     * Returns the order entry for the specified order
     *
     * @param ord the order
     *
     * @return the order entry, or <code>null</code> if this order was not
     * ranked yet
     */
    private OrderEntry getOrderEntry(LocalOrder ord)
    {
        Entity localEntity = ord.getEntity();
        int         entIndex    = localEntity.getSlot();
        int         ordIndex    = ord.getSlot();

        // Null while setOrder has not yet been called for this order.
        return m_Entries[entIndex][ordIndex];
    }

    /**
     * A list of ranked items to register with an order
     *
     * @param ord the order in question
     * @param l   the sorted list of ranked items to register
     */
    void setOrder(LocalOrder ord, List l)
    {
        Entity localEntity = ord.getEntity();
        int         entIndex    = localEntity.getSlot();
        int         ordIndex    = ord.getSlot();
        // The entry scans the list once to find its known and certain boundaries. The list must
        // therefore already be in ascending rank order: unknown ranks, then uncertain ranks, then
        // positive ranks. The list is wrapped, not copied, so the caller must not change it
        // afterwards.
        OrderEntry  entry       = new OrderEntry(l);

        // Replaces any earlier entry for this order as a whole.
        m_Entries[entIndex][ordIndex] = entry;
    }

    /**
     * Returns the list of ranked items for an order.
     *
     * @param ord the order definition
     *
     * @return the list of items that have been ordered
     */
    List getOrder(LocalOrder ord)
    {
        OrderEntry entry = getOrderEntry(ord);

        // A shared immutable empty list, so callers must not add to the result.
        if (entry == null)
            return Collections.EMPTY_LIST;
        else
            return entry.getList();
    }

    /**
     * Determines whether the ranking information is known for all items
     * for an entity.
     *
     * @param        ord the order concerned
     *
     * @return            <code>true</code> if all ranks are known, apart from new
     *                    instances that <tt>OrderRule</tt> will catch
     */
    boolean isKnown(LocalOrder ord)
    {
        OrderEntry entry = getOrderEntry(ord);

        // An order that was never ranked counts as not known.
        return ((entry != null) && entry.isKnown());
    }

    /**
     * Determines whether certain ranking information is known for all items for
     * an entity.
     *
     * @param        ord the order in question
     *
     * @return            <code>true</code> if all certain ranking information is
     *                    known
     */
    boolean isCertain(LocalOrder ord)
    {
        OrderEntry entry = getOrderEntry(ord);

        return ((entry != null) && entry.isCertain());
    }

    /**
     * Deletes an instance from all orders of its entity.
     *
     * @param localEI a ranked entity instance
     */
    void deleteOrderedEntityInstance(EntityInstance localEI)
    {
        Entity localEntity = localEI.getEntity();
        int         entIndex    = localEntity.getSlot();
        OrderEntry[] orders     = m_Entries[entIndex];
        
        if (orders != null)
        {
            // Order i of the entity is taken to be cell i of its row, so order slots must match
            // positions in this list.
            List orderList = localEntity.getOrders();
            
            for (int i = 0; i < orders.length; i++)
            {
                LocalOrder order = (LocalOrder)orderList.get(i);
                
                if (orders[i] != null)
                    orders[i] = deleteEIFromOrder(localEI, orders[i]);
                
                // Dependent rules of every order of the entity are invalidated, even when the
                // instance did not appear in that order.
                order.invalidateDependentRules(localEI.getSession());
            }
        }
    }
    
    /**
     * Deletes an entity instance from an order.
     *
     * @param localEI the entity instance to delete
     * @param order the order from which the entity instance is to be deleted
     *
     * @return a new order with the specified entity instance removed
     */
    private static OrderEntry deleteEIFromOrder(EntityInstance localEI, OrderEntry order)
    {
        List                entries = order.getList();
        int                 size    = entries.size();
        RankedEntityInstance rei     = null;
        int                 foundIndex = -1;
        boolean             uniqueRank = true;
        
        // Matching is by identity. When nothing matches, rei is left at the last item, but
        // afterwards only foundIndex is checked.
        for (int i = 0; i < size; i++)
        {
            rei = (RankedEntityInstance)entries.get(i);
            
            if (rei.getEntityInstance() == localEI)
            {
                foundIndex = i;
                break;
            }
        }
        
        // A rank shared with a neighbour is a tie. Removing one tied item leaves that rank still
        // in use, so later ranks stay as they are.
        if (foundIndex > 0)
        {
            RankedEntityInstance prevRei = (RankedEntityInstance)entries.get(foundIndex - 1);
            
            if (prevRei.getRank() == rei.getRank())
                uniqueRank = false;
        }
        
        if (foundIndex >= 0 && foundIndex < size - 1)
        {
            RankedEntityInstance nextRei = (RankedEntityInstance)entries.get(foundIndex + 1);
            
            if (nextRei.getRank() == rei.getRank())
                uniqueRank = false;
        }
        
        OrderEntry newOrder;
        
        if (foundIndex >= 0)
        {
            // A unique non-negative rank would leave a gap, so every later item moves down by one
            // to keep ranks consecutive. Example: ranks 1,2,3,3 with the rank 2 item removed
            // become 1,2,2. Negative placeholder ranks are removed without shifting.
            if (rei.getRank() >= 0 && uniqueRank)
            {
                List newEntries = new ArrayList(size - 1);
                
                if (foundIndex > 0)
                    newEntries.addAll(entries.subList(0, foundIndex));
                
                for (int i = foundIndex + 1; i < size; i++)
                {
                    RankedEntityInstance loopRei = (RankedEntityInstance)entries.get(i);
                    
                    RankedEntityInstance shiftedRei = new RankedEntityInstance(loopRei.getEntityInstance(),
                                                                               loopRei.getRank() - 1);
                    newEntries.add(shiftedRei);
                }
                
                newOrder = new OrderEntry(newEntries);
            }
            else
            {
                // Copy first, because the stored list is unmodifiable.
                List newEntries = new ArrayList(entries);
                newEntries.remove(foundIndex);
                
                newOrder = new OrderEntry(newEntries);
            }
        }
        else
        {
            // The instance is absent, so the existing entry is returned unchanged.
            newOrder = order;
        }
        
        return newOrder;
    }
    
    /**
     * Equivalent to type <tt>Pair[List,Pair[Int,Int]]</tt> from
     * Haskell.  Used as the "row" of this class's two-dimensional
     * array.
     */
    final static class OrderEntry
    {
        /**
         * Creates a new order entry.
         *
         * @param entityInstances the list of ranked entity instances
         */
        OrderEntry(List entityInstances)
        {
            m_EntityInstances = Collections.unmodifiableList(entityInstances);

            int size      = entityInstances.size();
            int currIndex = 0;

            for (; currIndex < size; currIndex++)
            {
                RankedEntityInstance rei = (RankedEntityInstance)entityInstances.get(currIndex);

                // Skips the leading unknown ranks; this relies on all unknown entries coming
                // first.
                if (rei.getRank() > UNKNOWN_RANK)
                {
                    m_UncertainIndex = currIndex;
                    break;
                }
            }
            
            // Every entry is unknown, or the list is empty.
            if (currIndex == size)
                m_UncertainIndex = size;

            // Continues from where the first scan stopped, so it passes over only the uncertain
            // entries that follow the unknown ones.
            for (; currIndex < size; currIndex++)
            {
                RankedEntityInstance rei = (RankedEntityInstance)entityInstances.get(currIndex);

                if (rei.getRank() > UNCERTAIN_RANK)
                {
                    m_ItemsIndex = currIndex;
                    break;
                }
            }
            
            // Example: ranks -2,-1,1,2 give m_UncertainIndex 1 and m_ItemsIndex 2; ranks -1,1 give
            // 0 and 1.
            if (currIndex == size)
                m_ItemsIndex = size;
        }

        /**
         * A list of the ordered items
         *
         * @return the list of ordered items
         */
        List getList()
        {
            return m_EntityInstances;
        }

        /**
         * Whether item ranks are known
         *
         * @return <code>true</code> if all ranks are known
         */
        boolean isKnown()
        {
            // True when no entry has UNKNOWN_RANK; an empty list counts as known.
            return (m_UncertainIndex == 0);
        }

        /**
         * Whether certainty of rankings is known
         *
         * @return <code>true</code> if the ranks are certain
         */
        boolean isCertain()
        {
            // True when no entry has a negative rank; an empty list counts as certain. A certain
            // entry is always also known.
            return (m_ItemsIndex == 0);
        }

        /**
         * the list of entity instances, ranked
         */
        private final List m_EntityInstances;

        /**
         * Index of the first ranked entity instance
         */
        private int m_UncertainIndex;

        /**
         * Index of the first item with a certain rank
         */
        private int m_ItemsIndex;
    }

    /** the session */
    protected Session m_Session;

    /** the array of order entries indexed by entity id then order id */
    private final OrderEntry[][] m_Entries;

    /** rank of an entity instance when rank is not known */
    final static int UNKNOWN_RANK = -2;

    /** rank of an entity instance when rank is uncertain */
    final static int UNCERTAIN_RANK = -1;
}

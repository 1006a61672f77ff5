/*
 * Describes one order of an entity: its name, owning entity and slot index, the rule that proves
 * it, and the rules it influences. Rules register themselves through addReferencingRule, and
 * setProvingRule records the concluding rule. getInferencingType classifies the order from those
 * two facts. invalidateDependentRules pushes dirtiness to each influenced rule across a session.
 * Properties are held as a read-only map that starts empty.
 */
package com.oracle.determinations.engine;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Local implementation of the {@link Order} interface.
 */

public final class LocalOrder
        implements Order, Serializable
{

    private final String          m_Name;
    private final Entity     m_Entity;
    private final int             m_Slot;
    private       AbstractRule    m_ProvingRule;
    /**
     * Created lazily by addReferencingRule, so null and an empty list both mean the order
     * influences no rule.
     */
    private       List            m_InfluencedRules;
    private       Map             m_Properties;

    private static final long serialVersionUID = 7680093231206844912L;

    /**
     * Creates an order.
     *
     * @param orderName the name of the order
     * @param ent  the owning entity 
     * @param slot the slot index for the derived values
     */
    public LocalOrder(String orderName, Entity ent, int slot) 
    {
        m_Name = orderName;
        m_Entity = ent;
        m_Slot = slot;
        // Starts as the shared immutable empty map, so property lookups work before setProperties
        // is called.
        m_Properties = Collections.EMPTY_MAP;
    }

    public  String getName() {
        return  m_Name;
    }


    public Entity getEntity() {
        return m_Entity;
    }

    protected int getSlot() {
        return m_Slot;
    }

    protected Entity getLocalEntity() {
        return m_Entity;
    }

    protected void addReferencingRule (AbstractRule r) {
        if (m_InfluencedRules == null) {
            m_InfluencedRules = new ArrayList(5);
        }
        m_InfluencedRules.add (r);
    }


    public boolean hasInfluencedRules() {
        return m_InfluencedRules!=null && !m_InfluencedRules.isEmpty();
    }


    public boolean hasInfluencingRule() {
        return m_ProvingRule !=null;
    }


    public InferencingType getInferencingType() {
        // Example: a proving rule plus one influenced rule gives INTERMEDIATE_ATTR, while neither
        // gives STANDALONE_ATTR.
        boolean hasInfluencers = m_InfluencedRules!=null && !m_InfluencedRules.isEmpty();
        if (m_ProvingRule == null) {
            if (hasInfluencers) return InferencingType.BASE_LEVEL_ATTR;
            return InferencingType.STANDALONE_ATTR;
        }
        else {
            if (hasInfluencers) return InferencingType.INTERMEDIATE_ATTR;
            return InferencingType.GOAL_ATTR;
        }
    }
    
    public List getOrder(Session sess,SortOrder sort) {
        throw new UnsupportedOperationException();
    }

    public String getPropertyValue( String key )
    {
        return (String)m_Properties.get( key );
    }

    public String getPropertyValue( String key, String strDefaultValue )
    {
        // Falls back to the default both when the key is absent and when it maps to null.
        String result = null;
        if ( m_Properties.containsKey( key ) ) {
            result = (String)m_Properties.get( key );
        }

        if ( result != null ) {
            return result;
        } else {
            return strDefaultValue;
        }
    }

    public Map getProperties()
    {
        return m_Properties;
    }

    protected void setProperties( Map props )
    {
        // The stored map is a read-only view of the given map, so callers can no longer modify it
        // through getProperties.
        m_Properties = Collections.unmodifiableMap( props );
    }

    protected void setProvingRule(AbstractRule goalRule) 
    {
        m_ProvingRule = goalRule;
    }

    protected void invalidateDependentRules( Session session )
    {
        if (m_InfluencedRules!=null) {
            int nRules = m_InfluencedRules.size ();
            for (int i=0; i<nRules; i++) {
                AbstractRule r = (AbstractRule)m_InfluencedRules.get (i);
                Entity ent = r.getEntity ();
                // Each instance of the influenced rule's entity in this session gets the rule
                // flagged dirty. The session-wide dirty mark follows afterwards.
                Iterator iColl = ent.getEntityInstances (session).iterator();
                while (iColl.hasNext ()) {
                    EntityInstance ei = (EntityInstance)iColl.next ();
                    ei.markDirtyImmediate (r);
                }
                session.markRuleDirty (r.getID());
            }
        }
    }
}

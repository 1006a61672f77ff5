package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an enumerated attribute's value within the values that its filter attribute allows: the
 * value chosen for the filter attribute lists (in the enumeration file, as child values) the
 * values the filtered attribute may take. A user-set value that is no longer allowed is reset and
 * the session's value reset listeners are told. The filter attribute belongs to the same entity as
 * the filtered attribute, or to the global entity.
 */
public final class EnumFilter
{
    private final Attribute m_Attribute;
    private final Attribute m_FilterAttribute;

    EnumFilter(Attribute attribute, Attribute filterAttribute)
    {
        m_Attribute = attribute;
        m_FilterAttribute = filterAttribute;
    }

    public Attribute getAttribute()
    {
        return m_Attribute;
    }

    public Attribute getFilterAttribute()
    {
        return m_FilterAttribute;
    }

    /**
     * Resets the values that the current filter values do not allow.
     *
     * @return true when a value was reset
     */
    boolean doFilter(Session session)
    {
        boolean changed = false;
        List<EntityInstance> instances = new ArrayList<EntityInstance>(session.getEntityInstances(m_Attribute.getEntity()));
        for (EntityInstance inst : instances)
        {
            if (!m_Attribute.isUserSet(inst)) {continue;}
            Object value = m_Attribute.getValue(inst);
            if (value == null || value == Uncertain.INSTANCE || value instanceof TemporalValue) {continue;}

            EntityInstance filterInst = m_FilterAttribute.getEntity() == m_Attribute.getEntity()
                ? inst : session.getGlobalEntityInstance();
            Object filterValue = m_FilterAttribute.getValue(filterInst);
            if (filterValue == null || filterValue == Uncertain.INSTANCE || filterValue instanceof TemporalValue) {continue;}

            AttributeEnumeration filterEnum = m_FilterAttribute.getEnumeration(filterInst);
            EnumValue filterEnumValue = filterEnum != null ? filterEnum.getValue(filterValue) : null;
            if (filterEnumValue == null) {continue;}

            boolean allowed = false;
            for (EnumValue child : filterEnumValue.getChildValues())
            {
                if (AttributeEnumeration.sameValue(child.getValue(), value)) {allowed = true; break;}
            }
            if (!allowed)
            {
                // Reset as a user change (the user-set flag goes), from within the think.
                if (m_Attribute.getValueType() == AttributeType.BOOLEAN) {inst.setBooleanValue(m_Attribute, null, true);}
                else {inst.setNonBooleanValue(m_Attribute, null, true);}
                session.fireAttributeValueResetEvent(inst, m_Attribute, value, m_FilterAttribute, filterInst);
                changed = true;
            }
        }
        return changed;
    }
}

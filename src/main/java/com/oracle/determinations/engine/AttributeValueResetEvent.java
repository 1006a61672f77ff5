package com.oracle.determinations.engine;

import java.util.EventObject;

/**
 * A value reset by the session: the attribute and instance whose value was cleared, the value it
 * had, and the filter attribute and instance whose value caused the reset.
 */
public class AttributeValueResetEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final Attribute m_Attribute;
    private final EntityInstance m_Instance;
    private final Object m_Value;
    private final Attribute m_FilterAttribute;
    private final EntityInstance m_FilterInstance;

    public AttributeValueResetEvent(Object source, Attribute attr, EntityInstance inst, Object value,
                                    Attribute filterAttr, EntityInstance filterInst)
    {
        super(source);
        m_Attribute = attr;
        m_Instance = inst;
        m_Value = value;
        m_FilterAttribute = filterAttr;
        m_FilterInstance = filterInst;
    }

    public Attribute getAttribute()
    {
        return m_Attribute;
    }

    public EntityInstance getInstance()
    {
        return m_Instance;
    }

    public Object getValue()
    {
        return m_Value;
    }

    public Attribute getFilterAttribute()
    {
        return m_FilterAttribute;
    }

    public EntityInstance getFilterInstance()
    {
        return m_FilterInstance;
    }
}

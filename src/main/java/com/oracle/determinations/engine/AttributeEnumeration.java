package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * A list of allowed values with display names for one locale (an "enumeration" element of
 * rulebase-enumerations.&lt;locale&gt;.xml). An enumeration may name a child enumeration; each of its
 * values then lists the child values that go with it.
 */
public final class AttributeEnumeration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_Id;
    private final String m_ChildId;
    private final String m_Name;
    private final String m_Locale;
    private final byte m_ValueType;
    private final boolean m_Pre122;
    private final List<EnumValue> m_Values = new ArrayList<EnumValue>();
    private AttributeEnumeration m_ChildEnum;

    public AttributeEnumeration(String id, String childId, String name, String locale, byte valueType, boolean isPre122)
    {
        m_Id = id;
        m_ChildId = childId;
        m_Name = name;
        m_Locale = locale;
        m_ValueType = valueType;
        m_Pre122 = isPre122;
    }

    public String getId() {return m_Id;}

    public String getName() {return m_Name;}

    public String getLocale() {return m_Locale;}

    public byte getValueType() {return m_ValueType;}

    /** True for enumerations made by the 12.2 upgrade from an older list of values. */
    public boolean isPre122() {return m_Pre122;}

    public String getChildId() {return m_ChildId;}

    public AttributeEnumeration getChildEnum() {return m_ChildEnum;}

    public List<EnumValue> getValues() {return Collections.unmodifiableList(m_Values);}

    public EnumValue addEnumVal(Object value, String displayName, List<String> childValueRefs, int nodeDepth)
    {
        EnumValue ev = new EnumValue(value, displayName, childValueRefs, nodeDepth);
        m_Values.add(ev);
        return ev;
    }

    /**
     * Returns the entry for the given value, or null when the value is not listed. Numbers are
     * compared by their double value, so 3 and 3.0 name the same entry.
     */
    public EnumValue getValue(Object value)
    {
        if (value == null) {return null;}
        for (EnumValue ev : m_Values)
        {
            if (sameValue(ev.getValue(), value)) {return ev;}
        }
        return null;
    }

    static boolean sameValue(Object a, Object b)
    {
        if (a == null || b == null) {return a == b;}
        if (a instanceof Number && b instanceof Number) {return ((Number) a).doubleValue() == ((Number) b).doubleValue();}
        return a.equals(b);
    }

    /** Whether the value is one of the enumeration's values. */
    public boolean containsValue(Object value)
    {
        return getValue(value) != null;
    }

    /**
     * Resolves the child enumeration named by child-enum-id and each value's listed child values
     * ("ref-val" texts, parsed in the child enumeration's type).
     */
    public void mapChildEnums(HashMap<String, AttributeEnumeration> enums, TimeZone tz)
    {
        if (m_ChildId == null) {return;}
        m_ChildEnum = enums.get(m_ChildId);
        if (m_ChildEnum == null) {throw new com.oracle.determinations.engine.exceptions.RulebaseLoadException("Unknown child enumeration: " + m_ChildId);}
        for (EnumValue ev : m_Values)
        {
            List<EnumValue> children = new ArrayList<EnumValue>();
            for (String ref : ev.getChildValueRefs())
            {
                EnumValue child = m_ChildEnum.getValue(RulebaseLoader.getEnumerationValue(ref, m_ChildEnum.getValueType(), tz));
                if (child != null) {children.add(child);}
            }
            ev.setChildValues(children);
        }
    }

    public String toString() {return m_Name;}
}

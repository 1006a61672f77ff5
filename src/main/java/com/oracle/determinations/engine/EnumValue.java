package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One value of an attribute enumeration (a "val" element of rulebase-enumerations.&lt;locale&gt;.xml):
 * the value, its display name, its depth and display parent in a tree of values, the values of the
 * child enumeration that are listed under it, and optional checked/unchecked images.
 */
public final class EnumValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Object m_Value;
    private final String m_DisplayName;
    private final int m_NodeDepth;
    private final List<String> m_ChildValueRefs;
    private List<EnumValue> m_ChildValues = Collections.emptyList();
    private EnumValue m_DisplayParent;
    private String m_CheckedFile;
    private String m_CheckedUrl;
    private String m_UncheckedFile;
    private String m_UncheckedUrl;

    EnumValue(Object value, String displayName, List<String> childValueRefs, int nodeDepth)
    {
        m_Value = value;
        m_DisplayName = displayName;
        m_ChildValueRefs = childValueRefs == null ? Collections.<String>emptyList() : childValueRefs;
        m_NodeDepth = nodeDepth;
    }

    public Object getValue() {return m_Value;}

    public String getDisplayName() {return m_DisplayName;}

    public int getNodeDepth() {return m_NodeDepth;}

    /** The values of the child enumeration that are shown when this value is chosen. */
    public List<EnumValue> getChildValues() {return m_ChildValues;}

    List<String> getChildValueRefs() {return m_ChildValueRefs;}

    void setChildValues(List<EnumValue> values) {m_ChildValues = Collections.unmodifiableList(new ArrayList<EnumValue>(values));}

    public EnumValue getDisplayParent() {return m_DisplayParent;}

    public void setDisplayParent(EnumValue parent) {m_DisplayParent = parent;}

    public String getCheckedFile() {return m_CheckedFile;}

    public void setCheckedFile(String file) {m_CheckedFile = file;}

    public String getCheckedUrl() {return m_CheckedUrl;}

    public void setCheckedUrl(String url) {m_CheckedUrl = url;}

    public String getUncheckedFile() {return m_UncheckedFile;}

    public void setUncheckedFile(String file) {m_UncheckedFile = file;}

    public String getUncheckedUrl() {return m_UncheckedUrl;}

    public void setUncheckedUrl(String url) {m_UncheckedUrl = url;}

    public String toString() {return m_DisplayName;}
}

package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.RuleFolder;
import com.oracle.determinations.engine.RuleNodeType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Local implementation of {@link RuleFolder}.
 */
public final class LocalRuleFolder implements RuleFolder, Serializable {
    /**
     * Serialization id.
     */
    private static final long serialVersionUID = -4133174640970457333L;

    /**
     * Name must not be null: equals and hashCode call methods on it directly.
     */
    private final String m_Name;
    private final List m_Children;
    private        Map  m_Properties;

    /**
     * Creates a new LocalRuleFolder with the specified name and no children.
     * @param name   the name of this rule folder
     */
    public LocalRuleFolder(String name) {
        m_Name = name;
        // Shared immutable empty list, so a folder built without children can never be given any.
        m_Children = Collections.EMPTY_LIST;
        // Never null. It stays empty until setProperties is called.
        m_Properties = Collections.EMPTY_MAP;
    }

    /**
     * Creates a new LocalRuleFolder with the specified name and child rule nodes.
     * @param name     the name of this rule folder
     * @param children a List of {@link RuleNode}s contained within this rule folder
     */
    public LocalRuleFolder(String name, List children) {
        m_Name = name;
        // This wraps the list but does not copy it. Later changes to the caller's list show
        // through, and callers of getChildren cannot modify it.
        m_Children = Collections.unmodifiableList(children);
        m_Properties = Collections.EMPTY_MAP;
    }

    public List getChildren() {
        return m_Children;
    }

    public String getName() {
        return m_Name;
    }

    public RuleNodeType getNodeType() {
        return RuleNodeType.FOLDER;
    }

    /**
     * Sets properties for this object, as they are rulebase-wide and therefore
     * available at Rulebase load rather than RuleNode load.
     * @param map the <String,String> Map of properties
     */
    protected void setProperties(Map map) {
        // Wrapped, not copied. Passing null throws NullPointerException, so getProperties never
        // returns null.
        m_Properties = Collections.unmodifiableMap(map);
    }

    public Map getProperties() {
        return m_Properties;
    }

    /**
     * Overrides the default implementation of equals to return true if all
     * properties of the folders are equal.
     *
     * @param o the object to compare this object to
     * @return <code>true</code> iff this object matches <code>o</code>
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalRuleFolder that = (LocalRuleFolder) o;

        // Children, name and properties decide equality. Any change here must be matched in
        // hashCode.
        if (!m_Children.equals(that.m_Children)) return false;
        if (!m_Name.equals(that.m_Name)) return false;
        if (!m_Properties.equals(that.m_Properties)) return false;

        return true;
    }

    /**
     * Returns a hash code value for the object. This method is supported for
     * the benefit of the hashtable implementations.
     * @return a hash code value for this object.
     */
    public int hashCode() {
        // Combines the same three fields as equals. Example: (31 * name + children) * 31 +
        // properties, using each part's hashCode.
        int result = m_Name.hashCode();
        result = 31 * result + m_Children.hashCode();
        result = 31 * result + m_Properties.hashCode();
        return result;
    }

    /**
     * Returns a string representation of this object.
     * @return a string representation of this object
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(60);
        buffer.append("LocalRuleFolder { name = ").append(m_Name);
        buffer.append(" ; children = ").append(m_Children);
        buffer.append(" ; properties = ").append(m_Properties);
        buffer.append(" }");
        return buffer.toString();
    }
}

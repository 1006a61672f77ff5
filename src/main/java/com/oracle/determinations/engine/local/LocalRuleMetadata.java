package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.RuleMetadata;
import com.oracle.determinations.engine.RuleNodeType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Local implementation of {@link RuleMetadata}.
 */
public final class LocalRuleMetadata implements RuleMetadata, Serializable {
    /**
     * Serialization id.
     */
    private static final long serialVersionUID = -6601238721190564810L;

    private final String         m_Id;
    private final String         m_Name;
    private final String         m_ConcludedAttributeId;
    /**
     * Only the id of the concluded attribute takes part in equals and hashCode; this object is not
     * compared.
     */
    private final LocalAttribute m_ConcludedAttribute;
    private        Map           m_Properties;

    public LocalRuleMetadata(String id, String name, String concludes, LocalAttribute concludedAttr) {
        m_Id                   = id ;
        m_Name                 = name;
        // The concluded id may be null, and equals, hashCode and toString allow for that. Id and
        // name must not be null.
        m_ConcludedAttributeId = concludes;
        m_ConcludedAttribute   = concludedAttr;
        // Never null. It stays empty until setProperties is called.
        m_Properties           = Collections.EMPTY_MAP;
    }

    /**
     * Returns the rule node type, which is {@link RuleNodeType#METADATA}
     * according to this contract.
     * @return the rule node type, which is {@link RuleNodeType#METADATA}
     */
    public RuleNodeType getNodeType() {
        return RuleNodeType.METADATA;
    }

    public String getId() {
        return m_Id;
    }

    public String getName() {
        return m_Name;
    }

    public String getConcludedAttributeId() {
        return m_ConcludedAttributeId;
    }

    public Attribute getConcludedAttribute() {
        return m_ConcludedAttribute;
    }

    /**
     * Sets properties for this object, as they are rulebase-wide and therefore
     * available at Rulebase load rather than RuleNode load.
     * @param properties   the <String,String> Map of properties
     */
    protected void setProperties(Map properties) {
        // Wrapped, not copied. Passing null throws NullPointerException.
        m_Properties = Collections.unmodifiableMap(properties);
    }

    public Map getProperties() {
        return m_Properties;
    }

    /**
     * Overrides the default implementation of equals to return true if all
     * properties of the metadata are equal.
     *
     * @param o the object to compare this object to
     * @return <code>true</code> iff this object matches <code>o</code>
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalRuleMetadata that = (LocalRuleMetadata) o;

        // Null-tolerant comparison: two null concluded ids count as equal.
        if (m_ConcludedAttributeId == null ? that.m_ConcludedAttributeId != null : !m_ConcludedAttributeId.equals(that.m_ConcludedAttributeId)) return false;
        if (!m_Id.equals(that.m_Id)) return false;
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
        int result = m_Id.hashCode();
        result = 31 * result + m_Name.hashCode();
        // A null concluded id contributes 0, which stays consistent with equals treating two nulls
        // as equal.
        result = 31 * result + (m_ConcludedAttributeId != null ? m_ConcludedAttributeId.hashCode() : 0);
        result = 31 * result + m_Properties.hashCode();
        return result;
    }

    /**
     * Returns a string representation of this object.
     * @return a string representation of this object
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(70);
        buffer.append("LocalRuleMetadata { id = ").append(m_Id);
        buffer.append(" ; name = ").append(m_Name);
        // The concludes part is left out entirely when there is no concluded id.
        if (m_ConcludedAttributeId != null) {
            buffer.append(" ; concludes = ").append(m_ConcludedAttributeId);
        }
        buffer.append(" ; properties = ").append(m_Properties);
        buffer.append(" }");
        return buffer.toString();
    }
}

/*
 * Holds one component field's XML mapping (style, tag, sequence, required flag) alongside its OPA
 * mapping (attribute names, outcome, blank, parameter mode, primary-key flag, merge-to name).
 * Through XmlSequence, RepositoryIC.sortFields orders its field list with XmlSequenceComparator,
 * and RepositoryIC.equals and hashCode compare those lists element by element using this class's
 * equals and hashCode. Every member is non-transient, so serialization writes all of them.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.Serializable;

/**
 * One field of a component, carrying both its XML mapping and its OPA mapping settings.
 */
public final class RepositoryICField implements XmlSequence, Serializable {
  /**
   * Gets no default in the constructor, so it stays null until set; equals and hashCode handle
   * that null.
   */
  private RepositoryDataType m_ExternalDataType;
  private String m_Name;
  private boolean m_Required;
  /**
   * Read through getXmlSequence when fields are sorted; Collections.sort is stable, so if the
   * comparator ranks fields only by this number, duplicates such as two fields at 0 keep the order
   * they were added in.
   */
  private int m_XmlSequence;
  private RepositoryXmlStyle m_XmlStyle;
  private String m_XmlTag;

  /**
   * The in and out attribute names are separate members, and both count in equals and hashCode.
   */
  private String m_OPAAttribute;
  private String m_OPAAttributeOut;
  private String m_OPAMergeToEntityName;
  private RepositoryOutcomeStyle m_OPAOutcome;
  private RepositoryBlankFormat m_OPABlank;
  private RepositoryParameterMode m_OPAMode;
  private boolean m_OPAPrimaryKey;

  /**
   * Enumerated settings start at ELEMENT, NONE and DEFAULT. Type, name, tag and attribute names
   * start null, both flags false and the sequence 0.
   */
  public RepositoryICField() {
    super();

    // Setters accept null for these enumerated members, and equals then counts two nulls as equal
    // while hashCode adds 0 for them.
    m_XmlStyle = RepositoryXmlStyle.ELEMENT;
    m_OPAOutcome = RepositoryOutcomeStyle.NONE;
    m_OPABlank = RepositoryBlankFormat.DEFAULT;
    m_OPAMode = RepositoryParameterMode.DEFAULT;
    // Same as the field's default value; the merge-to name stays null unless set.
    m_OPAMergeToEntityName = null;
  }

  public RepositoryDataType getExternalDataType() {
    return m_ExternalDataType;
  }

  public void setExternalDataType(final RepositoryDataType externalDataType) {
    m_ExternalDataType = externalDataType;
  }

  public String getName() {
    return m_Name;
  }

  public void setName(final String name) {
    m_Name = name;
  }

  public boolean isRequired() {
    return m_Required;
  }

  public void setRequired(final boolean required) {
    m_Required = required;
  }

  public int getXmlSequence() {
    return m_XmlSequence;
  }

  public void setXmlSequence(final int xmlSequence) {
    m_XmlSequence = xmlSequence;
  }

  public RepositoryXmlStyle getXmlStyle() {
    return m_XmlStyle;
  }

  public void setXmlStyle(final RepositoryXmlStyle xmlStyle) {
    m_XmlStyle = xmlStyle;
  }

  public String getXmlTag() {
    return m_XmlTag;
  }

  public void setXmlTag(final String xmlTag) {
    m_XmlTag = xmlTag;
  }

  public String getOPAAttribute() {
    return m_OPAAttribute;
  }

  public String getOPAAttributeOut() {
    return m_OPAAttributeOut;
  }

  public void setOPAAttributeOut(final String OPAAttributeOut) {
    m_OPAAttributeOut = OPAAttributeOut;
  }

  public void setOPAAttribute(final String OPAAttribute) {
    m_OPAAttribute = OPAAttribute;
  }

  public String getOPAMergeToEntityName() {
    return m_OPAMergeToEntityName;
  }

  /**
   * The merge-to name takes part in neither equals nor hashCode, so two fields differing only here
   * compare equal and hash the same.
   */
  public void setOPAMergeToEntityName(String opaMergeToEntityName) {
    m_OPAMergeToEntityName = opaMergeToEntityName;
  }

  public RepositoryOutcomeStyle getOPAOutcome() {
    return m_OPAOutcome;
  }

  public void setOPAOutcome(final RepositoryOutcomeStyle OPAOutcome) {
    m_OPAOutcome = OPAOutcome;
  }

  public RepositoryBlankFormat getOPABlank() {
    return m_OPABlank;
  }

  public void setOPABlank(final RepositoryBlankFormat OPABlank) {
    m_OPABlank = OPABlank;
  }

  public RepositoryParameterMode getOPAParameterMode() {
    return m_OPAMode;
  }

  public void setOPAParameterMode(final RepositoryParameterMode OPAMode) {
    m_OPAMode = OPAMode;
  }

  public boolean isOPAPrimaryKey() {
    return m_OPAPrimaryKey;
  }

  public void setOPAPrimaryKey(final boolean OPAPrimaryKey) {
    m_OPAPrimaryKey = OPAPrimaryKey;
  }

  /**
   * Compares every member except the merge-to entity name.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    // The getClass check above guarantees this cast succeeds; since the class is final, it matches
    // what an instanceof test would accept.
    final RepositoryICField field = (RepositoryICField) o;

    // Primitive members are checked before the null-aware object comparisons.
    if (m_Required != field.m_Required) {
      return false;
    }
    if (m_OPAPrimaryKey != field.m_OPAPrimaryKey) {
      return false;
    }
    if (m_XmlSequence != field.m_XmlSequence) {
      return false;
    }
    // Each reference member uses the same null-aware check: both null counts as equal, and
    // otherwise the left side's equals decides.
    if (!(m_ExternalDataType == null ?
           field.m_ExternalDataType == null :
           m_ExternalDataType.equals(field.m_ExternalDataType))) {
      return false;
    }
    if (!(m_Name == null ? field.m_Name == null : m_Name.equals(field.m_Name))) {
      return false;
    }
    if (!(m_XmlStyle == null ?
           field.m_XmlStyle == null :
           m_XmlStyle.equals(field.m_XmlStyle))) {
      return false;
    }
    if (!(m_OPAAttribute == null ?
           field.m_OPAAttribute == null :
           m_OPAAttribute.equals(field.m_OPAAttribute))) {
      return false;
    }
    if (!(m_OPAAttributeOut == null ?
           field.m_OPAAttributeOut == null :
           m_OPAAttributeOut.equals(field.m_OPAAttributeOut))) {
      return false;
    }
    if (!(m_OPAOutcome == null ?
           field.m_OPAOutcome == null :
           m_OPAOutcome.equals(field.m_OPAOutcome))) {
      return false;
    }
    if (!(m_OPABlank == null ?
           field.m_OPABlank == null :
           m_OPABlank.equals(field.m_OPABlank))) {
      return false;
    }
    if (!(m_OPAMode == null ? field.m_OPAMode == null : m_OPAMode.equals(field.m_OPAMode))) {
      return false;
    }
    if (!(m_XmlTag == null ? field.m_XmlTag == null : m_XmlTag.equals(field.m_XmlTag))) {
      return false;
    }

    return true;
  }

  /**
   * Hashes exactly the members equals compares, so equal fields always hash equally; each step
   * multiplies the running value by 31 and adds the next member's hash.
   */
  public int hashCode() {
    int result;

    // The first member seeds the value without a multiply, so a null type and a null name both
    // leave the value at 0.
    result = (m_ExternalDataType != null ? m_ExternalDataType.hashCode() : 0);
    result = 31 * result + (m_Name != null ? m_Name.hashCode() : 0);
    // Flags add 1 when true and 0 when false. With type and name null and only m_Required true,
    // the value is 1 after this step and 31 after the next.
    result = 31 * result + (m_Required ? 1 : 0);
    result = 31 * result + (m_OPAPrimaryKey ? 1 : 0);
    // int arithmetic here wraps on overflow without error, which only changes the hash value.
    result = 31 * result + m_XmlSequence;
    result = 31 * result + (m_XmlStyle != null ? m_XmlStyle.hashCode() : 0);
    result = 31 * result + (m_XmlTag != null ? m_XmlTag.hashCode() : 0);
    // Members are hashed in a different order from the equals checks, which does not matter
    // because the contract depends only on which members are used.
    result = 31 * result + (m_OPAAttribute != null ? m_OPAAttribute.hashCode() : 0);
    result = 31 * result + (m_OPAAttributeOut != null ? m_OPAAttributeOut.hashCode() :
                            0);
    result = 31 * result + (m_OPAOutcome != null ? m_OPAOutcome.hashCode() : 0);
    result = 31 * result + (m_OPABlank != null ? m_OPABlank.hashCode() : 0);
    result = 31 * result + (m_OPAMode != null ? m_OPAMode.hashCode() : 0);

    return result;
  }

  /**
   * The merge-to name is printed under the label m_OPAMergeToParentEntityName.
   */
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("RepositoryICField ");
    sb.append("{m_ExternalDataType = ").append(m_ExternalDataType);
    sb.append(", m_Name = '").append(m_Name).append('\'');
    sb.append(", m_Required = ").append(m_Required);
    sb.append(", m_XmlSequence = ").append(m_XmlSequence);
    sb.append(", m_XmlStyle = '").append(m_XmlStyle).append('\'');
    sb.append(", m_XmlTag = '").append(m_XmlTag).append('\'');
    sb.append(", m_OPAAttribute = '").append(m_OPAAttribute).append('\'');
    sb.append(", m_OPAAttributeOut = '").append(m_OPAAttributeOut).append('\'');
    sb.append(", m_OPAOutcome = '").append(m_OPAOutcome).append('\'');
    sb.append(", m_OPABlank = '").append(m_OPABlank).append('\'');
    sb.append(", m_OPAMode = '").append(m_OPAMode).append('\'');
    // Unlike m_Required, the primary-key flag is printed wrapped in quotes, as 'true' or 'false'.
    sb.append(", m_OPAPrimaryKey = '").append(m_OPAPrimaryKey).append('\'');
    sb.append(", m_OPAMergeToParentEntityName = '").append(m_OPAMergeToEntityName).append('\'');
    sb.append('}');
    return (sb.toString());
  }

  /**
   * A fixed stream version lets instances written earlier still be read as long as the class
   * changes in serialization-compatible ways.
   */
  private static final long serialVersionUID = -961712827726866315L;

}

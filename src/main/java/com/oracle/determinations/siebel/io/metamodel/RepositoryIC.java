/*
 * Holds one component's metadata (names, XML placement, mapping strings, cardinality and
 * empty-relationship setting) plus an ordered list of fields. Parent and child links make up a
 * tree; they are transient, take no part in equality and are set from outside through
 * setParentComponent and addChildComponent, matched on the parent name stored here. After
 * deserialization readObject leaves an empty child list and a null parent, so the links must be
 * rebuilt, as RepositoryIO.readObject does. Fields and children are ordered only when sortFields
 * or sortChildComponents is called with XmlSequenceComparator.INSTANCE.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RepositoryIC implements XmlSequence, Serializable {

  private String m_Name;

  /**
   * Name of the parent component, used by RepositoryIO.reparentComponents to find and link
   * m_ParentComponent; null marks this component as a root candidate.
   */
  private String m_ParentComponentName;

  private String m_XmlContainerElement;
  private int m_XmlSequence;
  private String m_XmlTag;

  private String m_OPAEntity;
  private String m_OPARelationship;
  private String m_OPAParent;

  private RepositoryEmptyRelationship m_EmptyRelationship;
  private RepositoryCardinality m_Cardinality;

  /**
   * Raw list of RepositoryICField elements; it is serialized with this object and compared element
   * by element in equals, so its order affects equality.
   */
  private List m_Fields = new ArrayList();

  /**
   * Not written when serialized, so a deserialized instance has null here until something calls
   * setParentComponent.
   */
  private transient RepositoryIC m_ParentComponent;
  /**
   * Field initializers do not run on deserialization, so this would be null afterwards without the
   * fresh list created in readObject.
   */
  private transient List m_ChildComponents = new ArrayList();

  /**
   * These defaults keep cardinality and the empty-relationship value non-null for objects built
   * through setters; deserialization replaces both with the stored values.
   */
  public RepositoryIC() {
    super();

    m_Cardinality = RepositoryCardinality.BLANK;
    m_EmptyRelationship = RepositoryEmptyRelationship.DEFAULT;
  }

  public String getName() {
    return m_Name;
  }

  public void setName(final String name) {
    m_Name = name;
  }

  public String getParentComponentName() {
    return m_ParentComponentName;
  }

  public void setParentComponentName(final String parentComponentName) {
    m_ParentComponentName = parentComponentName;
  }

  public RepositoryIC getParentComponent() {
    return m_ParentComponent;
  }

  public void setParentComponent(final RepositoryIC parentComponent) {
    m_ParentComponent = parentComponent;
  }

  public String getXmlContainerElement() {
    return m_XmlContainerElement;
  }

  public void setXmlContainerElement(final String xmlContainerElement) {
    m_XmlContainerElement = xmlContainerElement;
  }

  public int getXmlSequence() {
    return m_XmlSequence;
  }

  public void setXmlSequence(final int xmlSequence) {
    m_XmlSequence = xmlSequence;
  }

  public String getXmlTag() {
    return m_XmlTag;
  }

  public void setXmlTag(final String xmlTag) {
    m_XmlTag = xmlTag;
  }

  public String getOPAEntity() {
    return m_OPAEntity;
  }

  public void setOPAEntity(final String OPAEntity) {
    m_OPAEntity = OPAEntity;
  }

  public String getOPARelationship() {
    return m_OPARelationship;
  }

  public void setOPARelationship(final String OPARelationship) {
    m_OPARelationship = OPARelationship;
  }

  public String getOPAParent() {
    return m_OPAParent;
  }

  public void setOPAParent(final String OPAParent) {
    m_OPAParent = OPAParent;
  }

  public RepositoryEmptyRelationship getOPAEmptyRelationship() {
    return m_EmptyRelationship;
  }

  public void setOPAEmptyRelationship(
      final RepositoryEmptyRelationship emptyRelationship) {
    this.m_EmptyRelationship = emptyRelationship;
  }

  public RepositoryCardinality getCardinality() {
    return m_Cardinality;
  }

  public void setCardinality(final RepositoryCardinality cardinality) {
    m_Cardinality = cardinality;
  }

  public void addField(final RepositoryICField field) {
    m_Fields.add(field);
  }

  public void sortFields() {
    Collections.sort(m_Fields, XmlSequenceComparator.INSTANCE);
  }

  /**
   * Read-only view, not a copy: later addField or sortFields calls show through it, and calling
   * add on the view throws UnsupportedOperationException.
   */
  public List getFields() {
    return Collections.unmodifiableList(m_Fields);
  }

  /**
   * No duplicate check, so adding the same child twice lists it twice.
   */
  public void addChildComponent(final RepositoryIC child) {
    m_ChildComponents.add(child);
  }

  public List getChildComponents() {
    return Collections.unmodifiableList(m_ChildComponents);
  }

  public void sortChildComponents() {
    Collections.sort(m_ChildComponents, XmlSequenceComparator.INSTANCE);
  }

  /**
   * Linear scan that returns the first child whose name matches, or null; a null name throws
   * NullPointerException because name.equals is called on it.
   */
  public RepositoryIC getChildComponentByName(final String name) {
    for (Object objIC : m_ChildComponents) {
      RepositoryIC component = (RepositoryIC) objIC;
      if (name.equals(component.getName())) {
        return (component);
      }
    }
    return (null);
  }

  /**
   * Compares the serialized descriptive fields and the field list. m_EmptyRelationship and the
   * parent and child links are not compared, so two components that differ only there are equal.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final RepositoryIC ic = (RepositoryIC) o;

    if (m_XmlSequence != ic.m_XmlSequence) {
      return false;
    }
    if (!m_Fields.equals(ic.m_Fields)) {
      return false;
    }
    if (!(m_Name == null ? ic.m_Name == null : m_Name.equals(ic.m_Name))) {
      return false;
    }
    if (!(m_ParentComponentName == null ?
           ic.m_ParentComponentName == null :
           m_ParentComponentName.equals(ic.m_ParentComponentName))) {
      return false;
    }
    if (!(m_XmlContainerElement == null ?
           ic.m_XmlContainerElement == null :
           m_XmlContainerElement.equals(ic.m_XmlContainerElement))) {
      return false;
    }
    if (!(m_OPAEntity == null ?
           ic.m_OPAEntity == null :
           m_OPAEntity.equals(ic.m_OPAEntity))) {
      return false;
    }
    if (!(m_OPARelationship == null ?
           ic.m_OPARelationship == null :
           m_OPARelationship.equals(ic.m_OPARelationship))) {
      return false;
    }
    if (!(m_OPAParent == null ?
           ic.m_OPAParent == null :
           m_OPAParent.equals(ic.m_OPAParent))) {
      return false;
    }
    if (!(m_Cardinality == null ?
           ic.m_Cardinality == null :
           m_Cardinality.equals(ic.m_Cardinality))) {
      return false;
    }
    if (!(m_XmlTag == null ? ic.m_XmlTag == null : m_XmlTag.equals(ic.m_XmlTag))) {
      return false;
    }

    return true;
  }

  /**
   * Combines exactly the fields equals compares, using the usual multiplier 31, so equal objects
   * get equal hashes; int overflow simply wraps.
   */
  public int hashCode() {
    int result;

    result = (m_Name != null ? m_Name.hashCode() : 0);
    result = 31 * result + (m_ParentComponentName != null ? m_ParentComponentName.hashCode() :
                            0);
    result = 31 * result + (m_XmlContainerElement != null ? m_XmlContainerElement.hashCode() :
                            0);
    result = 31 * result + m_XmlSequence;
    result = 31 * result + (m_XmlTag != null ? m_XmlTag.hashCode() : 0);
    result = 31 * result + (m_OPAEntity != null ? m_OPAEntity.hashCode() : 0);
    result = 31 * result + (m_OPARelationship != null ? m_OPARelationship.hashCode() :
                            0);
    result = 31 * result + (m_OPAParent != null ? m_OPAParent.hashCode() : 0);
    result = 31 * result + (m_Cardinality != null ? m_Cardinality.hashCode() : 0);
    result = 31 * result + m_Fields.hashCode();

    return result;
  }

  /**
   * Leaves out m_OPARelationship, m_OPAParent, the empty-relationship value and the tree links, so
   * equal-looking output does not imply equal objects.
   */
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("RepositoryIC ");
    sb.append("{m_Name = '").append(m_Name).append('\'');
    sb.append(", m_ParentComponentName = '").append(m_ParentComponentName).append('\'');
    sb.append(", m_XmlContainerElement = '").append(m_XmlContainerElement).append('\'');
    sb.append(", m_XmlSequence = ").append(m_XmlSequence);
    sb.append(", m_XmlTag = '").append(m_XmlTag).append('\'');
    sb.append(", m_OPAEntity = '").append(m_OPAEntity).append('\'');
    sb.append(", m_Cardinality = ").append(m_Cardinality);
    sb.append(", m_Fields = ").append(m_Fields).append('}');
    return (sb.toString());
  }

  /**
   * Restores the serialized fields, then gives the null child list a fresh empty list so
   * addChildComponent works; m_ParentComponent stays null until a caller links it again.
   */
  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    m_ChildComponents = new ArrayList();
  }

  private static final long serialVersionUID = -9038458940873309119L;

}

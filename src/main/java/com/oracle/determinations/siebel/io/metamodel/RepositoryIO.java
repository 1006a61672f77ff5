/*
 * Keeps a named set of components in one flat list and arranges them into a tree after
 * deserialization. readObject reads the list, sorts it with sortComponents, then
 * reparentComponents links each component to the one named as its parent, picks the root and drops
 * components whose named parent is absent. The root reference is transient and is set only in
 * reparentComponents, so isEmpty reports true until that has run.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public final class RepositoryIO implements Serializable {

  private static final Logger log = Logger.getLogger(RepositoryIO.class);

  private String m_Name;
  private String m_XmlTag;
  private String m_XmlTagNamespace;

  /**
   * Flat list that stores every component, children included; the tree exists only as links held
   * on the components themselves.
   */
  private List m_RepositoryICs = new ArrayList();

  /**
   * Rebuilt by reparentComponents; it is not serialized and takes no part in equals or hashCode.
   */
  private transient RepositoryIC m_RootComponent;

  public String getName() {
    return m_Name;
  }

  public void setName(final String name) {
    m_Name = name;
  }

  public String getXmlTag() {
    return m_XmlTag;
  }

  public void setXmlTag(final String xmlTag) {
    m_XmlTag = xmlTag;
  }

  public String getXmlTagNamespace() {
    return m_XmlTagNamespace;
  }

  public void setXmlTagNamespace(final String xmlTagNamespace) {
    m_XmlTagNamespace = xmlTagNamespace;
  }

  public void addRepositoryComponent(final RepositoryIC component) {
    m_RepositoryICs.add(component);
  }

  public List getRepositoryComponents() {
    return Collections.unmodifiableList(m_RepositoryICs);
  }

  /**
   * Returns the first component whose name matches, or null; the search is linear, and a null name
   * throws NullPointerException.
   */
  public RepositoryIC getComponentByName(final String name) {
    for (Object objIC : m_RepositoryICs) {
      RepositoryIC component = (RepositoryIC) objIC;
      if (name.equals(component.getName())) {
        return (component);
      }
    }
    return (null);
  }

  public RepositoryIC getRootComponent() {
    return m_RootComponent;
  }

  protected void sortComponents() {
    Collections.sort(m_RepositoryICs, XmlSequenceComparator.INSTANCE);
  }

  protected void reparentComponents() {
    // Reparents all Repository Components beneath the object's Root Component
    // Note: nodes with missing referenced Parents are removed.

    List deleteList = new ArrayList();

    // Scans the whole list, including components deleted later. A component with a null parent
    // name becomes the root, and if several have one, the last in sorted order wins.
    for (Object objIC : m_RepositoryICs) {

      RepositoryIC curr = (RepositoryIC) objIC;

      String parentName = curr.getParentComponentName();

      if (parentName == null) {
        m_RootComponent = curr;
      } else {
        RepositoryIC parent = getComponentByName(parentName);

        if (parent == null) {
          // This file doesn't have the Parent node and so we need to delete
          // the current node from this Object
          MessageFormat message = (MessageFormat) parentMessage.clone();

          log.warn(message.format(new Object[] {parentName, curr
              .getName()}));

          // Removal waits for the second loop, because removing from m_RepositoryICs while
          // iterating over it would throw ConcurrentModificationException.
          deleteList.add(curr);
        } else {
          curr.setParentComponent(parent);
          parent.addChildComponent(curr);
        }
      }
    }
    // Just delete the referenced nodes from the list
    for (Object objIC : deleteList) {
      m_RepositoryICs.remove(objIC);
    }

    // Children were appended in list order, so each child list is sorted here to get its own order
    // from the comparator.
    for (Object objIC : m_RepositoryICs) {
      RepositoryIC curr = (RepositoryIC) objIC;
      curr.sortChildComponents();
    }
  }

  /**
   * True when no component had a null parent name, or when reparentComponents has not yet run.
   */
  public boolean isEmpty() {
    return (m_RootComponent == null);
  }

  /**
   * Equality uses the name, the tag, the namespace and the component list in order, never the
   * transient root.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final RepositoryIO io = (RepositoryIO) o;

    if (!(m_Name != null ? m_Name.equals(io.m_Name) : io.m_Name == null)) {
      return false;
    }
    if (!m_RepositoryICs.equals(io.m_RepositoryICs)) {
      return false;
    }
    if (!(m_XmlTagNamespace != null ?
           m_XmlTagNamespace.equals(io.m_XmlTagNamespace) :
           io.m_XmlTagNamespace == null)) {
      return false;
    }
    if (!(m_XmlTag == null ? io.m_XmlTag == null : m_XmlTag.equals(io.m_XmlTag))) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    int result;

    result = (m_Name != null ? m_Name.hashCode() : 0);
    result = 31 * result + (m_XmlTag != null ? m_XmlTag.hashCode() : 0);
    result = 31 * result + (m_XmlTagNamespace != null ? m_XmlTagNamespace.hashCode() :
                            0);
    result = 31 * result + m_RepositoryICs.hashCode();

    return result;
  }

  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("RepositoryIO ");
    sb.append("{m_Name = '").append(m_Name).append('\'');
    sb.append(", m_XmlTag = '").append(m_XmlTag).append('\'');
    sb.append(", m_XmlTagNamespace = '").append(m_XmlTagNamespace).
      append('\'');
    sb.append(", m_RepositoryICs = ").append(m_RepositoryICs).append('}');
    return (sb.toString());
  }

  /**
   * Order matters. Sorting first decides which component wins name lookups and root selection.
   * Each component's own readObject has already given it an empty child list for
   * reparentComponents to fill.
   */
  private void readObject(final ObjectInputStream inputStream) throws
    ClassNotFoundException, IOException {
    inputStream.defaultReadObject();

    sortComponents();
    reparentComponents();
  }

  private static final MessageFormat parentMessage =
    new MessageFormat("Parent component {0} of component {1} not found - deleting");

  private static final long serialVersionUID = 9195487403063157183L;

}

package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataModelUtils;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An xml import container element that refers to a child business component.
 *
 */
public final class ObjectReferenceImporter implements ObjectContainer,
                                                      ElementImporter,
                                                      Serializable {
  private String           m_XmlName;
  private String           m_ObjectType;
  private String           m_ParentType;
  private String           m_Relationship;
  private ObjectImporter   m_ObjectImporter;
  /**
   * Applies only when the element holds no matching child; a non-empty element always marks the
   * type complete.
   */
  private boolean          m_CompleteOnEmpty = true;

  /**
   * For serializable.
   */
  private static final long serialVersionUID = 1249031559935729406L;

  /**
   * Creates a new ObjectReferenceImporter object.
   */
  public ObjectReferenceImporter() {}

  /**
   * Reads the object(s) referred to from the xml element.
   *
   * @param reader     The stream reader.
   * @param objInst    The object instance under which this element will
   *                   appear.
   * @exception XMLStreamException Thrown on xml read errors.
   */
  public void parse(XMLStreamReader reader,
                    DataObjectInstance objInst) throws XMLStreamException {
    // Moves from this container's start tag to its first child start tag, or to its end tag when
    // the container is empty; nextTag also skips whitespace between elements.
    int type = reader.nextTag();
    // Child elements are matched against the nested importer's name, not m_XmlName, which names
    // this container element itself.
    String xmlName = m_ObjectImporter.getXmlName();
    // New children are created under the ancestor of m_ParentType, while the relationship ids are
    // recorded on objInst.
    DataObjectInstance parent = DataModelUtils.findAncestorByType(objInst,
                                                                  m_ParentType);
    List ids = new ArrayList();
    int count = 0;

    // Each pass must leave the reader on the end tag of the child it handled, so the next nextTag
    // lands on a sibling or on the container's end tag.
    while (type == XMLStreamConstants.START_ELEMENT) {
      String name = reader.getLocalName();

      if (xmlName.equals(name)) {
        DataObjectInstance child = parent.createChildObjectInstance(m_ObjectType);

        m_ObjectImporter.parse(reader, child);
        // Read after the child is parsed, so the id is whatever the child holds once its content
        // is imported.
        ids.add(child.getIdentifier());
        count++;
      } else
        XMLUtils.skipInnerXML(reader);
      type = reader.nextTag();
    }

    // Record relationship on instance.
    if (!ids.isEmpty())
      objInst.associateObjectIdsByRelationship(m_Relationship, ids);

    // Mark completeness of all children.
    if (count > 0)
      parent.markComplete(m_ObjectType, true);
    else
      parent.markComplete(m_ObjectType, m_CompleteOnEmpty);
  }

  /**
   * Returns the element name this importer handles.
   *
   * @return   The name.
   */
  public String getXmlName() {
    return m_XmlName;
  }

  /**
   * Sets the element name this importer handles.
   *
   * @param xmlName The name.
   */
  public void setXmlName(String xmlName) {
    m_XmlName = xmlName;
  }

  /**
   * Sets the business component type of imported objects.
   *
   * @param type The type.
   */
  public void setObjectType(String type) {
    m_ObjectType = type;
  }

  /**
   * Sets the business component type for the parent.
   *
   * @param type The type.
   */
  public void setParentType(String type) {
    m_ParentType = type;
  }

  /**
   * Sets the relationship name.
   *
   * @param name  The name.
   */
  public void setRelationship(String name) {
    m_Relationship = name;
  }

  /**
   * Sets the importer for the object subelement.
   *
   * @param importer  The importer.
   */
  public void setObjectImporter(ObjectImporter importer) {
    m_ObjectImporter = importer;
  }

  /**
   * Turn on or off the completed flag for operations where this element
   * appears but has no children.
   *
   * @param complete The flag.
   */
  public void setCompleteOnEmpty(boolean complete) {
    m_CompleteOnEmpty = complete;
  }

  /**
   * Display xml element importer.
   *
   * @return A description.
   */
  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();

    buff.append("ObjectReferenceImporter ");
    buff.append("{m_XmlName = '").append(m_XmlName).append('\'');
    buff.append(", m_ObjectImporter = ").append(m_ObjectImporter);
    buff.append(", m_ObjectType = '").append(m_ObjectType).append('\'');
    buff.append(", m_ParentType = '").append(m_ParentType).append('\'');
    buff.append(", m_Relationship = '").append(m_Relationship).append('\'');
    buff.append(", m_CompleteOnEmpty = ").append(m_CompleteOnEmpty);
    buff.append('}');

    return buff.toString();
  }
}

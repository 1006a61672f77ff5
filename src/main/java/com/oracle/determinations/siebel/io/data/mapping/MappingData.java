/*
 * Holds one mapping record in memory as a DataObjectInstance of type "global", created and owned
 * by a MappingContainer. Field values are not kept in field objects: createFieldInstance and
 * getFieldInstanceByName hand out MappingField wrappers that read and write the typed properties
 * here by name, so any number of wrappers for one name share the same value. The child,
 * relationship and completeness members hold no state: no children are created, relationship ids
 * are dropped, and every child type reports complete.
 */
package com.oracle.determinations.siebel.io.data.mapping;

import com.oracle.determinations.siebel.io.data.DataFieldInstance;
import com.oracle.determinations.siebel.io.data.DataObjectContainer;
import com.oracle.determinations.siebel.io.data.DataObjectInstance;
import com.oracle.determinations.siebel.io.data.DataSession;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Custom data instance object to store buffered mapping values.
 *
 */
public final class MappingData implements DataObjectInstance {
  /**
   * The owning container, returned both as session and as parent, since a mapping sits directly
   * under its root container.
   */
  private final MappingContainer m_Session;
  /**
   * Key that MappingContainer.findObjectInstance matches against; stays null until the "Id" field
   * is written through a MappingField.
   */
  private String m_Identifier;

  private String m_IntegrationObject;
  private String m_IntegrationObjectIDField;
  private String m_IntegrationObjectSearchSpec;
  private String m_MappingName;
  private String m_PortName;
  private String m_RulebaseName;
  /**
   * Defaults to false; MappingField reports this property as BOOLEAN and every other one as TEXT.
   */
  private boolean m_SaveSession;

  /**
   * Constructor for a new object to buffer a mapping to XML.
   *
   * @param session The session that will contain this mapping.
   */
  public MappingData(MappingContainer session) {
    m_Session = session;
  }

  // Interface methods.

  public DataSession getSession() {
    return m_Session;
  }

  public DataObjectContainer getParent() {
    return m_Session;
  }

  public String getInstanceType() {
    // Fixed type name; MappingContainer only creates, lists or finds instances for this same name.
    return "global";
  }

  public String getIdentifier() {
    return m_Identifier;
  }

  public void setIdentifier(String id) {
    m_Identifier = id;
  }

  public String getIntegrationObject() {
    return m_IntegrationObject;
  }

  public void setIntegrationObject(String m_IntegrationObject) {
    this.m_IntegrationObject = m_IntegrationObject;
  }

  public String getIntegrationObjectIDField() {
    return m_IntegrationObjectIDField;
  }

  public void setIntegrationObjectIDField(String m_IntegrationObjectIDField) {
    this.m_IntegrationObjectIDField = m_IntegrationObjectIDField;
  }

  public String getIntegrationObjectSearchSpec() {
    return m_IntegrationObjectSearchSpec;
  }

  public void setIntegrationObjectSearchSpec(String m_IntegrationObjectSearchSpec) {
    this.m_IntegrationObjectSearchSpec = m_IntegrationObjectSearchSpec;
  }

  public String getMappingName() {
    return m_MappingName;
  }

  public void setMappingName(String m_MappingName) {
    this.m_MappingName = m_MappingName;
  }

  public String getPortName() {
    return m_PortName;
  }

  public void setPortName(String m_PortName) {
    this.m_PortName = m_PortName;
  }

  public String getRulebaseName() {
    return m_RulebaseName;
  }

  public void setRulebaseName(String m_RulebaseName) {
    this.m_RulebaseName = m_RulebaseName;
  }

  public boolean getSaveSession() {
    return m_SaveSession;
  }

  public void setSaveSession(boolean m_SaveSession) {
    this.m_SaveSession = m_SaveSession;
  }

  /**
   * valueType is ignored, because the returned field derives its type from the field name; nothing
   * is stored here, so a name with no matching property is accepted but whatever is written to it
   * is lost.
   */
  public DataFieldInstance createFieldInstance(String fieldId,
                                               byte valueType) {
    return new MappingField(this, fieldId);
  }

  public void startFields() {
    // Empty.
  }

  public void endFields() {
    // Empty.
  }

  /**
   * Each call returns a new wrapper and never null, even for an unknown name, whose wrapper then
   * reads back null.
   */
  public DataFieldInstance getFieldInstanceByName(String fieldName) {
    // Lazy constructions, field instance created only on access.
    return new MappingField(this, fieldName);
  }

  /**
   * Ids passed in, for example by ObjectReferenceImporter, are not kept, which is why
   * getObjectIdsByRelationship returns null for every relationship.
   */
  public void associateObjectIdsByRelationship(String relationshipType,
                                               List objectIds) {
    // Empty.
  }

  public Collection getObjectIdsByRelationship(String relationshipType) {
    return null;
  }

  /**
   * No child types exist below a mapping, so this returns null for every type.
   */
  public DataObjectInstance createChildObjectInstance(String objType) {
    return null;
  }

  public boolean isRoot() {
    return false;
  }

  public void markComplete(String objType,
                           boolean complete) {
    // Empty.
  }

  public List getChildObjectInstances(String objType) {
    return Collections.EMPTY_LIST;
  }

  /**
   * Every child type reports complete, consistent with markComplete doing nothing and
   * getChildObjectInstances returning an empty list for any type.
   */
  public boolean isComplete(String objType) {
    return true;
  }

  /**
   * Returns a display string for this object.
   *
   * @return The output string.
   */
  @Override
  public String toString() {
    // Properties that were never set print as 'null'.
    StringBuffer buff = new StringBuffer();

    buff.append("MappingData ");
    buff.append("{");
    buff.append("Identifier = '").append(m_Identifier).append('\'');
    buff.append(", IntegrationObject = '").append(m_IntegrationObject).append('\'');
    buff.append(", IntegrationObjectIDField = '").append(m_IntegrationObjectIDField).append('\'');
    buff.append(", IntegrationObjectSearchSpec = '").append(m_IntegrationObjectSearchSpec).append('\'');
    buff.append(", MappingName = '").append(m_MappingName).append('\'');
    buff.append(", PortName = '").append(m_PortName).append('\'');
    buff.append(", RulebaseName = '").append(m_RulebaseName).append('\'');
    buff.append(", SaveSession = ").append(m_SaveSession);
    buff.append('}');

    return buff.toString();
  }
}

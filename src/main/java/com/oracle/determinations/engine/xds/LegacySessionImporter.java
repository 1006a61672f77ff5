package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Imports session data from the legacy XML format.
 *
 */
public final class LegacySessionImporter
{

  private static final String UNRECOGNISED_ELEMENT_MESSAGE
      = "Unrecognised XML element {0}.";

  private final LegacySessionData m_SessionData;

  /**
   * Constructor.
   */
  public LegacySessionImporter()
  {
    m_SessionData = new LegacySessionData();
  }

  /**
   * Reads session data from XML. The current element should be the one that matches the appropriate
   * document type definition, e.g. the <session> element.
   * 
   * @param reader
   *          The XML stream reader.
   * @param session
   *          The Session to import into.
   * @throws XMLStreamException
   *           If an I/O error occurs reading the XML.
   */
  public void readSessionData(XMLStreamReader reader, Session session) throws XMLStreamException
  {
    try {
      int xmlEvent = reader.getEventType();
      while (xmlEvent != XMLStreamConstants.END_DOCUMENT) {
        if (xmlEvent == XMLStreamConstants.START_ELEMENT) {
          // Accept both the 'session' and the 'session-data' root elements.
          if ("session".equals(reader.getLocalName())) {
            Rulebase rulebase = session.getRulebase();
            readEntity(reader, rulebase);
            checkEndTag(reader, "session");

            // Order matters here: the whole document has been read into m_SessionData before
            // anything is created in the session, because relationships may refer to instances
            // that appear later in the XML.
            resolveDataModel(rulebase, session);
          }
          else if ("session-data".equals(reader.getLocalName())) {
            Rulebase rulebase = session.getRulebase();
            readEntity(reader, rulebase);
            checkEndTag(reader, "session-data");

            resolveDataModel(rulebase, session);
          }
          else {
            throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
                reader.getLocalName()));
          }
        }
        xmlEvent = reader.next();
      }
    }
    finally {
      // The data gathered during one call is discarded even when parsing fails, so the same
      // importer can be reused. Because this state is shared and unsynchronised, an instance
      // should serve only one import at a time.
      m_SessionData.clear();
    }
  }

  /**
   * Resolve the actual data model from the inferred model for later use.
   * 
   * @param rulebase
   *          The rulebase
   * @param session
   *          The session under construction
   * @throws XMLStreamException
   *           If the expected relationships cannot be found
   */
  private void resolveDataModel(Rulebase rulebase, Session session) throws XMLStreamException
  {
    // First deal with containment
    resolveContainment();

    // Pre-sort entities so that we create instances in the correct order.
    List entities = rulebase.getEntitiesSortedByHierarchy();
    int entitiesSize = entities.size();

    // Create the entity instances that don't exist yet and set their attribute values
    for (int i = 0; i < entitiesSize; ++i) {
      Entity e = (Entity) entities.get(i);
      LegacyEntityData entData = m_SessionData.findEntity(e.getName());
      if (entData != null) {
        // Regardless of whether this entity is collected or not we only create instances
        // for the entity instances we know about.
        List instances = entData.getInstances();
        int instancesSize = instances.size();
        for (int j = 0; j < instancesSize; ++j) {
          LegacyEntityInstanceData eiData = (LegacyEntityInstanceData) instances.get(j);
          // The instance might already exist in the session, in which case it is reused
          EntityInstance ei = resolveEntityInstance(eiData, session);
          // Entities are visited in hierarchy order, so a parent instance has normally been
          // created before its children. If it has not, this is null and the child is created with
          // a null parent.
          EntityInstance parentEI = resolveEntityInstance(eiData.getParent(), session);

          if (ei == null) {
            ei = createEntityInstance(eiData, parentEI, session);
          }

          // Set the attribute values
          resolveAttributes(eiData, ei);
        }
      }
    }

    // Mark containment complete for collected child entities
    for (int i = 0; i < entitiesSize; ++i) {
      Entity e = (Entity) entities.get(i);
      LegacyEntityData entData = m_SessionData.findEntity(e.getName());
      if (entData != null) {
        List instances = entData.getInstances();
        int instancesSize = instances.size();
        for (int j = 0; j < instancesSize; ++j) {
          LegacyEntityInstanceData instanceData = (LegacyEntityInstanceData) instances.get(j);
          EntityInstance instance = resolveEntityInstance(instanceData, session);
          List children = instanceData.getChildren();
          int childrenSize = children.size();
          for (int k = 0; k < childrenSize; ++k) {
            LegacyEntityData childData = (LegacyEntityData) children.get(k);
            if (childData.isCollected()) {
              // Only mark containment complete if the entity instance exists
              if (instance != null) {
                instance.markContainmentComplete(true, childData.getEntity());
              }
            }
          }
        }
      }
    }

    // Handle all the relationships
    List relationships = m_SessionData.getRelationships();
    int relationshipsSize = relationships.size();
    for (int i = 0; i < relationshipsSize; ++i) {
      LegacyRelationshipData data = (LegacyRelationshipData) relationships.get(i);
      Relationship rel = data.getRelationship();
      // Skip inferred and containment relationships
      if (!rel.isInferred() && !rel.isContainmentRelationship()) {
        LegacyEntityInstanceData sourceData = data.getSource();
        EntityInstance sourceEI = resolveEntityInstance(sourceData, session);
        if (sourceEI == null) {
          throw new XMLStreamException(MessageFormat.format(
              "Cannot find target entity instance {0} in entity {1}", sourceData
                  .getInstanceName(), sourceData.getEntity().getName()));
        }

        // A null or other state falls through to setInstance. If the XML listed no targets, the
        // relationship is set as known with an empty target list rather than as unknown.
        if ("unknown".equals(data.getState())) {
          rel.setUnknown(sourceEI);
        }
        else {
          List targetsData = data.getTargets();
          List targets = new ArrayList(targetsData.size());
          int targetsSize = targetsData.size();
          for (int j = 0; j < targetsSize; ++j) {
            LegacyEntityInstanceData targetData = (LegacyEntityInstanceData) targetsData.get(j);
            EntityInstance targetEI = resolveEntityInstance(targetData, session);
            if (targetEI == null) {
              throw new XMLStreamException(MessageFormat.format(
                  "Cannot find target entity instance {0} in entity {1}", targetData
                      .getInstanceName(), targetData.getEntity().getName()));
            }
            targets.add(targetEI);
          }
          rel.setInstance(sourceEI, targets);
        }
      }
    }
  }

  /**
   * Resolve the containment relationships so that we know the relative position of entities within
   * the data model.
   * 
   * @throws XMLStreamException
   *           If the containment relationships cannot be resolved
   */
  private void resolveContainment() throws XMLStreamException
  {
    // Connect up all the containment relationships
    List relationships = m_SessionData.getRelationships();
    int relationshipsSize = relationships.size();
    for (int i = 0; i < relationshipsSize; ++i) {
      LegacyRelationshipData relData = (LegacyRelationshipData) relationships.get(i);
      Relationship rel = relData.getRelationship();
      // Only the primary direction is used, so each containment link is recorded once rather than
      // once for each direction.
      if (rel.isContainmentRelationship() && rel.isPrimaryDirection()) {
        LegacyEntityInstanceData source = relData.getSource();
        List targets = relData.getTargets();
        // Create the child data
        LegacyEntityData targetEnt = m_SessionData.findEntity(rel.getTargetEntity().getName());
        // Collected if the XML marks the target entity as collected or the relationship
        // state is not unknown.
        boolean collected = targetEnt != null && targetEnt.isCollected();
        if (!collected) {
          collected = !"unknown".equals(relData.getState());
        }
        LegacyEntityData childData = new LegacyEntityData(rel.getTargetEntity(), collected);
        int targetsSize = targets.size();
        for (int j = 0; j < targetsSize; ++j) {
          LegacyEntityInstanceData target = (LegacyEntityInstanceData) targets.get(j);
          childData.addInstance(target);
          target.setParent(source);
        }
        source.addChild(childData);
      }
    }

    // Now handle top level entity instances - those without a parent are treated as direct
    // children of the global entity instance.
    LegacyEntityData globalEnt = m_SessionData.findEntity("global");
    List globalInstances = globalEnt != null ? globalEnt.getInstances() : Collections.EMPTY_LIST;
    if (!globalInstances.isEmpty()) {
      LegacyEntityInstanceData globalInst = (LegacyEntityInstanceData) globalInstances.get(0);

      List entities = m_SessionData.getEntities();
      int entitiesSize = entities.size();
      for (int i = 0; i < entitiesSize; ++i) {
        LegacyEntityData ent = (LegacyEntityData) entities.get(i);
        // This applies only to entities whose parent entity is global. Deeper entities must get
        // their parent from an explicit containment relationship.
        if (!ent.getEntity().isGlobal() && ent.getEntity().getParentEntity().isGlobal()) {
          // There may be no relationships between these entities and the global entity
          // instance, so create the containment regardless
          LegacyEntityData childData = globalInst.findChild(ent.getEntity());
          if (childData == null) {
            // When no containment relationship was read, the global instance's child list is
            // created as collected, regardless of the entity's own collected flag.
            childData = new LegacyEntityData(ent.getEntity(), true);
            globalInst.addChild(childData);
          }

          List instances = ent.getInstances();
          int instancesSize = instances.size();
          for (int j = 0; j < instancesSize; ++j) {
            LegacyEntityInstanceData currInst = (LegacyEntityInstanceData) instances.get(j);
            // Instances that already got a parent from an explicit containment relationship keep
            // it.
            if (currInst.getParent() == null) {
              currInst.setParent(globalInst);
              childData.addInstance(currInst);
            }
          }
        }
      }
    }
  }

  /**
   * Resolve the supplied instance data to a real {@link EntityInstance} already created in the
   * Session (or {@code null} if it cannot be found).
   * 
   * @param data
   *          The instance data to resolve
   * @param session
   *          The Session object to use
   * @return The the corresponding entity instance or {@code null} if it cannot be found
   */
  private EntityInstance resolveEntityInstance(LegacyEntityInstanceData data, Session session)
  {
    if (data == null) {
      return null;
    }
    
    Entity targetEntity = data.getEntity();

    EntityInstance targetEI;

    // The global entity has a single instance, looked up without a name. It is renamed to the XML
    // label so that later lookups and the session agree on its name. The rename can happen on any
    // call, including the relationship pass.
    if (targetEntity.isGlobal()) {
      targetEI = targetEntity.getEntityInstance(session);
      if (targetEI != null && !targetEI.getName().equals(data.getInstanceName())) {
        // Rename the global entity instance to match the XML
        targetEI.setName(data.getInstanceName());
      }
    }
    else {
      // This returns null when the session has no instance with this name. Callers rely on that to
      // decide whether to create one.
      targetEI = targetEntity.getEntityInstance(session, data.getInstanceName());
    }
    return targetEI;
  }

  /**
   * Create an entity instance as described by the supplied entity instance data.
   * 
   * @param data
   *          The entity instance data being used
   * @param parentEI
   *          The parent entity instance
   * @param session
   *          The session to use
   * @return The newly created entity instance
   */
  private EntityInstance createEntityInstance(LegacyEntityInstanceData data,
      EntityInstance parentEI, Session session)
  {
    EntityInstance ei = session.createEntityInstance(data.getEntity(), parentEI);
    // The session-assigned name is replaced by the XML label, because later resolution looks
    // instances up by that label.
    ei.setName(data.getInstanceName());
    return ei;
  }

  /**
   * Resolve the attributes of the entity instance using the data supplied.
   * 
   * @param data
   *          The entity instance data being used
   * @param ei
   *          The target entity instance being populated
   */
  private void resolveAttributes(LegacyEntityInstanceData data, EntityInstance ei)
  {
    List attributes = data.getAttributes();
    int attributesSize = attributes.size();
    for (int i = 0; i < attributesSize; ++i) {
      LegacyAttributeData atData = (LegacyAttributeData) attributes.get(i);
      Attribute attr = atData.getAttribute();
      if (attr != null) {
        attr.setValue(ei, atData.getValue());
      }
    }
  }

  /**
   * Reads the entity and relationship elements contained in the current element.
   * 
   * @param reader
   *          The XML stream reader.
   * @param rulebase
   *          The rulebase to use for data lookups.
   * @throws XMLStreamException
   *           If an I/O error occurs reading the XML.
   */
  private void readEntity(XMLStreamReader reader, Rulebase rulebase) throws XMLStreamException
  {
    // nextTag skips whitespace and comments and moves to the first child. Each branch below must
    // leave the reader on its own end tag, which checkEndTag verifies, so that the nextTag at the
    // bottom lands on the next sibling or on the container's end.
    int xmlEvent = reader.nextTag();

    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if ("entity".equals(reader.getLocalName())) {
        // The entity name comes from "name" here but from "entity" in the ent-set spelling.
        String entityName = reader.getAttributeValue(null, "name");

        Entity ent = rulebase.getEntity(entityName);
        if (ent == null) {
          throw new XMLStreamException(MessageFormat.format("Cannot find entity {0}",
              entityName));
        }

        String collectedString = reader.getAttributeValue(null, "collected");
        // A missing attribute means not collected. The value is compared case-insensitively, so
        // "TRUE" counts and "yes" does not.
        boolean entityCollected = (collectedString != null ? parseBoolean(collectedString)
            : false);

        LegacyEntityData data = new LegacyEntityData(ent, entityCollected);
        m_SessionData.addEntity(data);

        readEntityInstances(reader, ent, data);

        checkEndTag(reader, "entity");
      }
      else if ("ent-set".equals(reader.getLocalName())) {
        String entityName = reader.getAttributeValue(null, "entity");

        Entity ent = rulebase.getEntity(entityName);
        if (ent == null) {
          throw new XMLStreamException(MessageFormat.format("Cannot find entity {0}",
              entityName));
        }

        String collectedString = reader.getAttributeValue(null, "collected");
        boolean entityCollected = (collectedString != null ? parseBoolean(collectedString)
            : false);

        LegacyEntityData data = new LegacyEntityData(ent, entityCollected);
        m_SessionData.addEntity(data);

        readEntityInstances(reader, ent, data);

        checkEndTag(reader, "ent-set");
      }
      else if ("relation".equals(reader.getLocalName())) {
        String entityName = reader.getAttributeValue(null, "entity");
        // The relationship name comes from "name" here but from "relationship" in the rel-set
        // spelling.
        String relName = reader.getAttributeValue(null, "name");

        Relationship rel = resolveCanonicalRelationship(rulebase, entityName, relName);

        readRelationship(reader, rel);

        checkEndTag(reader, "relation");
      }
      else if ("rel-set".equals(reader.getLocalName())) {
        String entityName = reader.getAttributeValue(null, "entity");
        String relName = reader.getAttributeValue(null, "relationship");

        Relationship rel = resolveCanonicalRelationship(rulebase, entityName, relName);

        readRelationship(reader, rel);

        checkEndTag(reader, "rel-set");
      }
      else {
        throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
            reader.getLocalName()));
      }
      xmlEvent = reader.nextTag();
    }
  }

  /**
   * Identifies the canonical relationship that corresponds to the relationship with the given name
   * and entity. If no relationship with the given name exists, the corresponding
   * 'allinstancesof' relationship is looked up instead.
   * 
   * @param rulebase the rulebase
   * @param entityName the name of the importing entity
   * @param relName the name of the imported relationship
   * @return the canonical relationship
   */
  private Relationship resolveCanonicalRelationship(Rulebase rulebase, String entityName,
      String relName)
  {
    // This may still return null when neither the given name nor the 'allinstancesof' form exists.
    Relationship rel = rulebase.getRelationship(relName, entityName);
    // A relationship with the given name might not exist; try the 'allinstancesof' form,
    // inserted after the first underscore for reverse relationships.
    if (rel == null) {
      if (relName.endsWith("_rev")) {
        int index = relName.indexOf('_');
        if (index > 0) {
          // For example, "parent_child_rev" has its first underscore at index 6, giving
          // "parent_allinstancesofchild_rev". A name that starts with an underscore gets no
          // fallback.
          String test = relName.substring(0, index + 1) + "allinstancesof"
              + relName.substring(index + 1);
          rel = rulebase.getRelationship(test, entityName);
        }
      }
      else {
        // For example, "children" becomes "allinstancesofchildren".
        String test = "allinstancesof" + relName;
        rel = rulebase.getRelationship(test, entityName);
      }
    }
    return rel;
  }

  /**
   * Read a relationship from the XML stream.
   * 
   * @param reader
   *          The XML stream reader
   * @param rel
   *          The relationship being matched
   * @throws XMLStreamException
   *           If the data cannot be read
   */
  private void readRelationship(XMLStreamReader reader, Relationship rel)
      throws XMLStreamException
  {
    int xmlEvent = reader.nextTag();

    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if ("relationship".equals(reader.getLocalName())) {
        String sourceName = reader.getAttributeValue(null, "source");
        String state = reader.getAttributeValue(null, "state");

        // The source instance must have been read already, from an earlier entity element of the
        // relationship's source entity.
        LegacyEntityInstanceData source = m_SessionData.findEntityInstance(rel
            .getSourceEntity().getName(), sourceName);
        if (source == null) {
          throw new XMLStreamException(MessageFormat.format(
              "Cannot find entity {0} instance {1}", rel.getSourceEntity().getName(),
              sourceName));
        }

        LegacyRelationshipData relData = new LegacyRelationshipData(rel, source, state);
        m_SessionData.addRelationship(relData);

        readKnownRelationship(reader, rel, relData);

        checkEndTag(reader, "relationship");

      }
      else if ("rel-inst".equals(reader.getLocalName())) {
        String sourceName = reader.getAttributeValue(null, "source");
        String state = reader.getAttributeValue(null, "state");

        LegacyEntityInstanceData source = m_SessionData.findEntityInstance(rel
            .getSourceEntity().getName(), sourceName);
        if (source == null) {
          throw new XMLStreamException(MessageFormat.format(
              "Cannot find entity {0} instance {1}", rel.getSourceEntity().getName(),
              sourceName));
        }

        LegacyRelationshipData relData = new LegacyRelationshipData(rel, source, state);
        m_SessionData.addRelationship(relData);

        readKnownRelationship(reader, rel, relData);

        checkEndTag(reader, "rel-inst");
      }
      else {
        throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
            reader.getLocalName()));
      }
      xmlEvent = reader.nextTag();
    }
  }

  /**
   * Read the contents of a known relationship.
   * 
   * @param reader
   *          The XML stream reader
   * @param rel
   *          The relationship being matched
   * @param relData
   *          The current relationship data
   * @throws XMLStreamException
   *           If the data cannot be read
   */
  private void readKnownRelationship(XMLStreamReader reader, Relationship rel,
      LegacyRelationshipData relData) throws XMLStreamException
  {
    int xmlEvent = reader.nextTag();

    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      String localName = reader.getLocalName();
      if ("known-targets".equals(localName)) {
        // Targets under known-targets are looked up in the entity data read so far, so the target
        // entity's element must come earlier in the document.
        LegacyEntityData targetEnt = m_SessionData.findEntity(rel.getTargetEntity().getName());
        if (targetEnt == null) {
          throw new XMLStreamException(MessageFormat.format("Cannot find target entity {0}",
              rel.getTargetEntity().getName()));
        }
        xmlEvent = reader.nextTag();
        while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
          if (!"target".equals(reader.getLocalName())) {
            throw new XMLStreamException(MessageFormat.format(
                UNRECOGNISED_ELEMENT_MESSAGE, reader.getLocalName()));
          }
          String instanceId = reader.getAttributeValue(null, "ref");

          LegacyEntityInstanceData targetData = targetEnt.findInstance(instanceId);
          if (targetData == null) {
            throw new XMLStreamException(MessageFormat.format(
                "Unknown target entity instance {0} of entity {1} for relationship {2}",
                instanceId, targetEnt.getEntity().getName(), rel.getName()));
          }
          relData.addTarget(targetData);

          // The target element may contain whitespace but no child elements. This moves to its end
          // tag so that checkEndTag can verify it.
          skipToEndElement(reader);

          checkEndTag(reader, "target");
          // After the last target this lands on the known-targets end tag, which ends the inner
          // loop.
          xmlEvent = reader.nextTag();
        }
        checkEndTag(reader, "known-targets");
      }
      else if ("known-not-targets".equals(localName)) {
        // Ignore this
        skipInnerXML(reader);
      }
      else if ("target".equals(localName)) {
        String instanceId = reader.getAttributeValue(null, "ref");

        LegacyEntityInstanceData targetData = m_SessionData.findEntityInstance(rel
            .getTargetEntity().getName(), instanceId);
        if (targetData == null) {
          throw new XMLStreamException(MessageFormat.format(
              "Unknown target entity instance {0} of entity {1} for relationship {2}",
              instanceId, rel.getTargetEntity().getName(), rel.getName()));
        }
        relData.addTarget(targetData);

        skipToEndElement(reader);

        checkEndTag(reader, "target");
      }
      else {
        throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
            localName));
      }

      xmlEvent = reader.nextTag();
    }
  }

  /**
   * Read the entity instances for the current entity from the XML stream.
   * 
   * @param reader
   *          The XML stream reader
   * @param ent
   *          The entity being matched
   * @param entData
   *          The current entity data
   * @throws XMLStreamException
   *           If the data cannot be read
   */
  private void readEntityInstances(XMLStreamReader reader, Entity ent,
      LegacyEntityData entData) throws XMLStreamException
  {
    int xmlEvent = reader.nextTag();

    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if ("instance".equals(reader.getLocalName())) {
        // Labels are not checked for duplicates. Later lookups by label return the first instance
        // with that label.
        String instanceId = reader.getAttributeValue(null, "label");

        LegacyEntityInstanceData ei = new LegacyEntityInstanceData(ent, instanceId);
        entData.addInstance(ei);

        readInstanceData(reader, ent, ei);

        checkEndTag(reader, "instance");
      }
      else if ("ent-inst".equals(reader.getLocalName())) {
        String instanceId = reader.getAttributeValue(null, "label");

        LegacyEntityInstanceData ei = new LegacyEntityInstanceData(ent, instanceId);
        entData.addInstance(ei);

        readInstanceData(reader, ent, ei);

        checkEndTag(reader, "ent-inst");
      }
      else {
        throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
            reader.getLocalName()));
      }

      xmlEvent = reader.nextTag();
    }
  }

  /**
   * Read the instance data for a single entity instance from the XML stream.
   * 
   * @param reader
   *          The XML stream reader
   * @param ent
   *          The current entity
   * @param ei
   *          The entity instance data
   * @throws XMLStreamException
   *           If the data cannot be read
   */
  private void readInstanceData(XMLStreamReader reader, Entity ent,
      LegacyEntityInstanceData ei) throws XMLStreamException
  {
    int xmlEvent = reader.nextTag();
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if ("attribute".equals(reader.getLocalName())) {
        String attrId = reader.getAttributeValue(null, "id");
        String inferred = reader.getAttributeValue(null, "inferred");
        String state = reader.getAttributeValue(null, "state");

        // This is compared case-sensitively, unlike "collected". Only the exact text "true" skips
        // the attribute, so "TRUE" is still imported and must name a real attribute.
        if ("true".equals(inferred)) {
          // No need to process inferred attributes any further.
          skipInnerXML(reader);
        }
        else {
          Attribute attr = ent.getAttribute(attrId);
          if (attr == null) {
            throw new XMLStreamException(MessageFormat.format(
                "Cannot find attribute {0} in entity {1}", attrId, ent.getName()));
          }

          readAttributeValue(reader, attr, ei, state);
        }
        checkEndTag(reader, "attribute");
      }
      else if ("attr-inst".equals(reader.getLocalName())) {
        String attrId = reader.getAttributeValue(null, "id");
        String inferred = reader.getAttributeValue(null, "inferred");
        String state = reader.getAttributeValue(null, "state");

        if ("true".equals(inferred)) {
          // No need to process inferred attributes any further.
          skipInnerXML(reader);
        }
        else {
          Attribute attr = ent.getAttribute(attrId);
          if (attr == null) {
            throw new XMLStreamException(MessageFormat.format(
                "Cannot find attribute {0} in entity {1}", attrId, ent.getName()));
          }

          readAttributeValue(reader, attr, ei, state);
        }
        checkEndTag(reader, "attr-inst");
      }
      else {
        throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
            reader.getLocalName()));
      }

      xmlEvent = reader.nextTag();
    }
  }

  /**
   * Read the attribute value(s) from the XML stream.
   * 
   * @param reader
   *          The XML stream reader
   * @param attr
   *          The attribute being matched
   * @param ei
   *          The entity instance data
   * @param state
   *          The attribute state from the XML stream
   * @throws XMLStreamException
   *           If the data cannot be read
   */
  private static void readAttributeValue(XMLStreamReader reader, Attribute attr,
      LegacyEntityInstanceData ei, String state) throws XMLStreamException
  {
    int xmlEvent = reader.nextTag();

    List cpList = null;
    // When the state is "uncertain", the value starts as Uncertain. Otherwise it starts as unknown
    // (null). Any value element read below replaces it.
    Object newValue = "uncertain".equals(state) ? Uncertain.INSTANCE : null;

    LegacyAttributeData aiData;

    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      String localName = reader.getLocalName();
      if (isAttributeValue(localName)) {
        // If several value elements appear, the last one wins.
        newValue = readObjectXml(reader);
      }
      else if (localName.equals("change-point")) {
        // Change points keep document order. The value outside them is passed to TemporalValue
        // together with the list.
        YearMonthDay date = new YearMonthDay(reader.getAttributeValue(null, "date"));
        String cpState = reader.getAttributeValue(null, "state");
        if (cpList == null) {
          cpList = new ArrayList(3);
        }
        // Uncertain and unknown change points carry no value element, so the nextTag below must
        // land directly on the change-point end tag.
        if ("uncertain".equals(cpState)) {
          cpList.add(new ChangePoint(date, Uncertain.INSTANCE));
        }
        else if ("unknown".equals(cpState)) {
          cpList.add(new ChangePoint(date, null));
        }
        else {
          // This moves from the change-point start tag onto its value element. readObjectXml then
          // leaves the reader on that element's end tag.
          reader.nextTag();
          Object v = readObjectXml(reader);
          cpList.add(new ChangePoint(date, v));
        }
        // This moves from the value's end tag (or the change-point's own start tag in the states
        // above) to the change-point end tag.
        reader.nextTag();
        checkEndTag(reader, "change-point");
      }
      else if ("user-data".equals(reader.getLocalName())) {
        // User data is ignored.
        skipToEndElement(reader);
      }
      else {
        throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
            localName));
      }
      xmlEvent = reader.nextTag();
    }

    // Record the attribute value, as a temporal value if change points were read.
    if (cpList != null) {
      aiData = new LegacyAttributeData(attr, new TemporalValue(newValue, cpList));
    }
    else {
      aiData = new LegacyAttributeData(attr, newValue);
    }

    ei.addAttribute(aiData);
  }

  /**
   * Determines whether the given local name corresponds to an attribute value.
   * 
   * @param localName
   *          the local name of the XML entity
   * @return {@code true} if the local name corresponds to an attribute value;
   *         {@code false} otherwise 
   */
  private static boolean isAttributeValue(String localName)
  {
    return "unknown-val".equals(localName) ||
           "uncertain-val".equals(localName) ||
           "number-val".equals(localName) ||
           "currency-val".equals(localName) ||
           "boolean-val".equals(localName) ||
           "date-val".equals(localName) ||
           "datetime-val".equals(localName) ||
           "time-val".equals(localName) ||
           "text-val".equals(localName);
  }

  /**
   * Reads the value element at the current position as a nullable, non-temporal value.
   * 
   * @param reader the XML stream reader
   * @return the attribute value
   * @throws XMLStreamException if the element is not a recognised value type or cannot be parsed
   */
  private static Object readObjectXml(XMLStreamReader reader) throws XMLStreamException
  {
    Object val;
    // When the reader is already on an end tag there is no value element, and the value is treated
    // as unknown.
    if (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {
      String localName = reader.getLocalName();
      if (localName.equals("unknown-val")) {
        val = null;
        // This assumes an empty element, so that next() moves to its end tag as the other
        // branches' getElementText does.
        reader.next();
      }
      else if (localName.equals("uncertain-val")) {
        val = Uncertain.INSTANCE;
        reader.next();
      }
      else if (localName.equals("number-val") || localName.equals("currency-val")) {
        // Numbers and currency both become Double. A malformed number throws NumberFormatException
        // from parseDouble, which is not wrapped as an XMLStreamException.
        val = new Double(Double.parseDouble(reader.getElementText()));
      }
      else if (localName.equals("boolean-val")) {
        // Any text other than "true" in any case reads as false. For example, "1" and "yes" both
        // give false.
        boolean boolVal = parseBoolean(reader.getElementText());
        val = boolVal ? Boolean.TRUE : Boolean.FALSE;
      }
      else if (localName.equals("date-val")) {
        String dateText = reader.getElementText();
        try {
          val = HaleyDateFormat.parseDate(dateText);
        }
        catch (IllegalArgumentException ex) {
          throw new XMLStreamException(MessageFormat.format(
              "Failed to parse ''{0}'' as a date in XML", dateText), ex);
        }
      }
      else if (localName.equals("datetime-val")) {
        String dateTime = reader.getElementText();
        try {
          val = HaleyDateFormat.parse(dateTime);
        }
        catch (IllegalArgumentException ex) {
          throw new XMLStreamException(MessageFormat.format(
              "Failed to parse ''{0}'' as a datetime in XML", dateTime), ex);
        }
      }
      else if (localName.equals("time-val")) {
        String timeText = reader.getElementText();
        try {
          val = HaleyDateFormat.parseTime(timeText);
        }
        catch (IllegalArgumentException ex) {
          throw new XMLStreamException(MessageFormat.format(
              "Failed to parse ''{0}'' as a time in XML", timeText), ex);
        }
      }
      else if (localName.equals("text-val")) {
        val = reader.getElementText();
      }
      else {
        throw new XMLStreamException(MessageFormat.format(
            "Unable to read XML Object of type {0}", localName));
      }
    }
    else {
      val = null;
    }
    return val;
  }

  /**
   * Skip inner XML content so that the current element is the end of the element
   * originally being processed.
   * 
   * @param reader
   *          The XML stream reader
   * @throws XMLStreamException
   *           If the reader encounters a problem skipping the inner values
   */
  private static void skipInnerXML(XMLStreamReader reader) throws XMLStreamException
  {
    // This starts at 1 because the reader is on the start tag being skipped. It ends on that
    // element's matching end tag. For example, for <a><b/></a> the count goes 1, 2, 1, 0.
    int opens = 1;
    while (opens > 0) {
      int xmlEvent = reader.next();
      if (xmlEvent == XMLStreamConstants.START_ELEMENT) {
        ++opens;
      }
      else if (xmlEvent == XMLStreamConstants.END_ELEMENT) {
        --opens;
      }
    }
  }

  /**
   * Skip XML to the end of the current tag.
   * 
   * @param reader
   *          The XML stream reader
   * @throws XMLStreamException
   *           If the next tag is not an end tag
   */
  private static void skipToEndElement(XMLStreamReader reader) throws XMLStreamException
  {
    // nextTag itself rejects non-whitespace text, so this succeeds only when the next tag is the
    // end tag.
    int xmlEvent = reader.nextTag();

    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (xmlEvent == XMLStreamConstants.START_ELEMENT) {
        throw new XMLStreamException(MessageFormat.format(
            "Unexpectedly encountered element {0} in XML", reader.getLocalName()));
      }
      xmlEvent = reader.next();
    }
  }

  /**
   * Checks that the reader is positioned at the end of the specified element tag.
   * 
   * @param reader
   *          The stream reader
   * @param expectedEndTag
   *          The tag to check for
   * @throws XMLStreamException
   *           If the reader is not correctly positioned
   */
  private static void checkEndTag(XMLStreamReader reader, String expectedEndTag)
      throws XMLStreamException
  {
    // Every element handler ends by calling this, so the reader must finish each element exactly
    // on its end tag. Over-reading or under-reading is caught at the element where it happens.
    if (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {
      throw new XMLStreamException(
          "Failure in XML parser - not correctly positioned at the end of an element");
    }
    if (!reader.getLocalName().equals(expectedEndTag)) {
      throw new XMLStreamException(
          MessageFormat
              .format(
                  "Failure in XML parser - not correctly positioned at the end of the ''{0}'' element",
                  expectedEndTag));
    }
  }

  /**
   * Parse the supplied {@link String} as a boolean, comparing it with 'true' regardless of case.
   * 
   * @param name
   *          The name to parse
   * @return {@code true} if the name is 'true', ignoring case
   */
  private static boolean parseBoolean(String name)
  {
    // A null argument gives false.
    return "true".equalsIgnoreCase(name);
  }

  /** An abstraction for all data required for a session. */
  private static final class LegacySessionData
  {
      
    /**
     * This holds entity data in document order. Lookups are linear and return the first entry with
     * a matching name.
     */
    private final List entities;                    /*LegacyEntityData*/

    private final List relationships;               /*LegacyRelationshipData*/

    /**
     * Constructor.
     */
    public LegacySessionData()
    {
      entities = new ArrayList(5);
      relationships = new ArrayList(5);
    }

    /**
     * Add the specified entity data.
     * 
     * @param data
     *          The entity data to add
     */
    public void addEntity(LegacyEntityData data)
    {
      entities.add(data);
    }

    /**
     * Return an unmodifiable list of the entity data defined in the XML.
     * 
     * @return A list of {@link LegacyEntityData}
     */
    public List getEntities()
    {
      return Collections.unmodifiableList(entities);
    }

    /**
     * Find the entity data for the given entity
     * 
     * @param entName
     *          The entity name being searched
     * @return The corresponding entity data or {@code null} if the entity cannot be found
     */
    public LegacyEntityData findEntity(String entName)
    {
      int entitiesSize = entities.size();
      for (int i = 0; i < entitiesSize; ++i) {
        LegacyEntityData data = (LegacyEntityData) entities.get(i);
        // entName must not be null.
        if (entName.equals(data.getEntity().getName())) {
          return data;
        }
      }
      return null;
    }

    /**
     * Find the entity instance data for the given target instance
     * 
     * @param entName
     *          The entity containing the instance
     * @param instanceId
     *          The entity instance ID being searched
     * @return The corresponding entity instance data or {@code null} if the instance cannot be
     *         found
     */
    public LegacyEntityInstanceData findEntityInstance(String entName, String instanceId)
    {
      LegacyEntityData data = findEntity(entName);
      if (data != null) {
        return data.findInstance(instanceId);
      }
      return null;
    }

    /**
     * Add the specified relationship data.
     * 
     * @param data
     *          The relationship data to add
     */
    public void addRelationship(LegacyRelationshipData data)
    {
      relationships.add(data);
    }

    /**
     * Return an unmodifiable list of the relationship data defined in the XML.
     * 
     * @return A list of {@link LegacyRelationshipData}
     */
    public List getRelationships()
    {
      return Collections.unmodifiableList(relationships);
    }

    /**
     * Clear out all the entity and relationship data.
     */
    public void clear()
    {
      entities.clear();
      relationships.clear();
    }
  }

  /**
   * Internal model of the initial XML-based attribute data.
   */
  private static final class LegacyAttributeData
  {

    private final Attribute attribute;

    private final Object value;

    /**
     * Constructor.
     * 
     * @param attr
     *          The attribute for the data
     * @param value
     *          The value of the attribute
     */
    public LegacyAttributeData(Attribute attr, Object value)
    {
      attribute = attr;
      this.value = value;
    }

    /**
     * Get the attribute for this data.
     * 
     * @return The attribute
     */
    public Attribute getAttribute()
    {
      return attribute;
    }

    /**
     * Get the attribute value for this data.
     * 
     * @return The attribute value
     */
    public Object getValue()
    {
      return value;
    }
  }

  /**
   * Internal model of the initial XML-based entity data.
   */
  private static final class LegacyEntityData
  {
    private final Entity entity;

    private final List instances;           /*LegacyEntityInstanceData*/

    private final boolean collected;

    /**
     * Constructor.
     * 
     * @param entity
     *          The entity for the entity data
     * @param collected
     *          Whether the entity has been collected or not
     */
    public LegacyEntityData(Entity entity, boolean collected)
    {
      this.entity = entity;
      this.collected = collected;
      instances = new ArrayList(5);
    }

    /**
     * Get the entity for this data.
     * 
     * @return The entity
     */
    public Entity getEntity()
    {
      return entity;
    }

    /**
     * Whether the entity has been collected.
     * 
     * @return {@code true} if the entity has been collected
     */
    public boolean isCollected()
    {
      return collected;
    }

    /**
     * Add the specified entity instance data.
     * 
     * @param instance
     *          The entity instance data
     */
    public void addInstance(LegacyEntityInstanceData instance)
    {
      instances.add(instance);
    }

    /**
     * Get the instances for this data.
     * 
     * @return The list instances
     */
    public List getInstances()
    {
      return Collections.unmodifiableList(instances);
    }

    /**
     * Find the instance data for the given entity instance
     * 
     * @param instanceId
     *          The entity instance ID being searched
     * @return The corresponding entity instance data or {@code null} if the instance cannot be
     *         found
     */
    public LegacyEntityInstanceData findInstance(String instanceId)
    {
      int instancesSize = instances.size();
      for (int i = 0; i < instancesSize; ++i) {
        LegacyEntityInstanceData data = (LegacyEntityInstanceData) instances.get(i);
        // instanceId must not be null. Duplicate labels resolve to the first instance added.
        if (instanceId.equals(data.getInstanceName())) {
          return data;
        }
      }
      return null;
    }
  }

  /**
   * Internal model of the initial XML-based entity instance data.
   */
  private static final class LegacyEntityInstanceData
  {

    private final Entity entity;

    private final String instanceName;

    private final List attributes;              /*LegacyAttributeData*/

    private final List children;                /*LegacyEntityData*/

    /**
     * This stays null until resolveContainment assigns a parent, either from a containment
     * relationship or from the global instance.
     */
    private LegacyEntityInstanceData parent;

    /**
     * Constructor.
     * 
     * @param ent
     *          The entity for the instance
     * @param instanceName
     *          The instance name
     */
    public LegacyEntityInstanceData(Entity ent, String instanceName)
    {
      entity = ent;
      this.instanceName = instanceName;
      attributes = new ArrayList(5);
      children = new ArrayList(5);
    }

    /**
     * Get the entity for this data.
     * 
     * @return The entity
     */
    public Entity getEntity()
    {
      return entity;
    }

    /**
     * Get the instance name for this data.
     * 
     * @return The instance name
     */
    public String getInstanceName()
    {
      return instanceName;
    }

    /**
     * Get the attributes for this data.
     * 
     * @return The list of attributes
     */
    public List getAttributes()
    {
      return Collections.unmodifiableList(attributes);
    }

    /**
     * Add the specified attribute to this data.
     * 
     * @param attr
     *          The attribute to add
     */
    public void addAttribute(LegacyAttributeData attr)
    {
      attributes.add(attr);
    }

    /**
     * Get the children for this data.
     * 
     * @return The list of children
     */
    public List getChildren()
    {
      return Collections.unmodifiableList(children);
    }

    /**
     * Add the specified child to this data.
     * 
     * @param data
     *          The child to add
     */
    public void addChild(LegacyEntityData data)
    {
      children.add(data);
    }

    /**
     * Find the child data for the given child entity.
     * 
     * @param ent
     *          The entity being searched
     * @return The corresponding child data or {@code null} if the entity cannot be found
     */
    public LegacyEntityData findChild(Entity ent)
    {
      int childrenSize = children.size();
      for (int i = 0; i < childrenSize; ++i) {
        LegacyEntityData data = (LegacyEntityData) children.get(i);
        // Entities are matched by identity, not by name.
        if (data.getEntity() == ent) {
          return data;
        }
      }
      return null;
    }

    /**
     * Get the parent entity instance data.
     * 
     * @return The parent entity instance data or {@code null} if there is no parent
     */
    public LegacyEntityInstanceData getParent()
    {
      return parent;
    }

    /**
     * Set the parent entity instance data. This is set by the parent relationship resolution.
     * 
     * @param parent
     *          The parent instance data.
     */
    public void setParent(LegacyEntityInstanceData parent)
    {
      this.parent = parent;
    }
  }

  /**
   * Internal model of the initial XML-based relationship data.
   */
  private static final class LegacyRelationshipData
  {

    private final Relationship relationship;

    private final LegacyEntityInstanceData source;

    /**
     * This is the raw state attribute and may be null when the XML omits it.
     */
    private final String state;

    private final List targets;         /*LegacyEntityInstanceData*/

    /**
     * Constructor.
     * 
     * @param rel
     *          The relationship for the relationship data
     * @param source
     *          The source instance data for the relationship
     * @param state
     *          The state of the relationship
     */
    public LegacyRelationshipData(Relationship rel, LegacyEntityInstanceData source,
        String state)
    {
      relationship = rel;
      this.source = source;
      this.state = state;
      targets = new ArrayList(5);
    }

    /**
     * Get the relationship for this data.
     * 
     * @return The relationship
     */
    public Relationship getRelationship()
    {
      return relationship;
    }

    /**
     * Get the source for this data.
     * 
     * @return The source instance data
     */
    public LegacyEntityInstanceData getSource()
    {
      return source;
    }

    /**
     * Get the state of this relationship.
     * 
     * @return The state of this relationship
     */
    public String getState()
    {
      return state;
    }

    /**
     * Add the specified target instance data.
     * 
     * @param data
     *          The target instance data
     */
    public void addTarget(LegacyEntityInstanceData data)
    {
      targets.add(data);
    }

    /**
     * Get the targets for this data.
     * 
     * @return An unmodifiable list of targets
     */
    public List getTargets()
    {
      return Collections.unmodifiableList(targets);
    }
  }
}

package com.oracle.determinations.remote;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An object for managing the marshalling of a Session Data object to or from XML.
 */
public final class SessionDataXmlManager
implements Serializable
{
  private static final long serialVersionUID = -1862848523875944217L;

  /**
   * Prefix for the failures raised when an element is not allowed at its position.
   */
  private static final String UnrecognisedElementMessage =
    "Unrecognised XML element ";

  private final SessionData m_SessionData;
  /**
   * Not final because the first id read is adopted when none was set beforehand.
   */
  private String m_SessionUuid;
  /**
   * Selects which parts are written and when change flags are reset while reading.
   */
  private final boolean m_IsOnServer;
  
  /**
   * Constructor for the XML Manager object.
   * 
   * @param sessionData      The session data to manage.
   * @param isOnServer       Indicates whether the Session Data is on the server.
   */
  public SessionDataXmlManager
  (
    SessionData sessionData,
    boolean     isOnServer
  )
  {
    m_SessionData = sessionData;
    m_SessionUuid = null;
    m_IsOnServer = isOnServer;
  }
  
  /**
   * Set the session UUID for when writing updates.  Defaults to null.
   * 
   * @param sessionUuid      The UUID the string id attribute on the session-data tag.
   */
  public void setSessionUuid
  (
    String sessionUuid
  )
  {
    m_SessionUuid = sessionUuid;
  }
  
  /**
   * Get the session UUID.  When reading from XML, this value can be used to 
   * associate a call to applySessionDataUpdateXml with the correct SessionData object.
   * 
   * @return                 The UUID the string id attribute in the session-data tag.
   */
  public String getSessionUuid()
  {
    return m_SessionUuid;
  }

  /**
   * Generate Present Value XML representing the session data.  The attributes
   * written include only changed or added attribute instances.
   * 
   * @param writer           The XMLStreamWriter used to write the XML update.
   * @throws XMLStreamException          If there is a failure generating the XML.
   */
  public void writeSessionUpdateXml
  (
    XMLStreamWriter writer
  )
  throws 
    XMLStreamException
  {
    // Child sections are written in the order the reader requires: entity, relationship,
    // decision-report, then, on the server only, event-set and error-set.
    writer.writeStartElement("session-data");
    
    if (m_SessionUuid != null) {
      writer.writeAttribute("id", m_SessionUuid);
    }
    
    String locale = m_SessionData.getLocale();
    if (locale != null) {
      writer.writeAttribute("locale", locale);
    }
    
    String region = m_SessionData.getRegion();
    if (region != null) {
      writer.writeAttribute("region", region);
    }
    
    String rulebase = m_SessionData.getRulebase();
    if (rulebase != null) {
      writer.writeAttribute("rulebase", rulebase);
    }
    
    String buildTime = m_SessionData.getBuildTime();
    if (null != buildTime) {
      writer.writeAttribute("rulebase-build", buildTime);
    }
    
    // Write out entities and attributes which have values
    //
    if (m_SessionData.isEmpty() == false) {
      // Only the root entity set is written here. Nested sets are written inside their parent
      // instance.
      EntityInstanceSetData entInstSetData = m_SessionData.getRootEntityInstanceSet();
      writer.writeStartElement("entity");
      writer.writeAttribute("id", entInstSetData.getEntityName());
      // The reader treats anything other than true, including a missing attribute, as not
      // collected.
      String collected = entInstSetData.isEntityCollected() ? "true" : "false";
      writer.writeAttribute("collected", collected);
      for (Object item : entInstSetData.getEntityInstances()) {
        EntityInstanceData entInstData = (EntityInstanceData)item;
        writeEntityInstanceUpdateXml(entInstData, writer);
      }
      writer.writeEndElement();
    }
    
    // Write out relationships, which may be scattered amongst entities in hierarchical
    // entity structures.
    //
    for (Object item : m_SessionData.getAllEntityInstanceSets()) {
      EntityInstanceSetData entInstSetData = (EntityInstanceSetData)item;
      writeRelationshipUpdateXml(entInstSetData, writer);
    }
    
    writeDecisionReportUpdateXml(writer);
    
    // Events and errors are only written by the server, and writing the events removes them from
    // the session.
    if (m_IsOnServer) {
      writeInferencingEvents(writer);
      writeErrors(writer);
    }
    
    writer.writeEndElement();
    
    return;
  }
  
 /**
  * Generate Present Value XML representing an an entity instance and its child
  * entity instance data.  The attributes written include only changed or added ones.
  * 
  * @param entInstData      The entity instance data whose contents should be
  *                         recorded.
  * @param writer           The XMLStreamWriter used to write the contents of the
  *                         entity instance data.
  * @throws XMLStreamException          If there is an error generating the XML.
  */
  private void writeEntityInstanceUpdateXml
  (
    EntityInstanceData entInstData,
    XMLStreamWriter    writer
  )
  throws
    XMLStreamException
  {
    // The instance element is written even when nothing inside it changed. The reader matches
    // instances by position and removes any beyond the last one it sees, so leaving an instance
    // out here would delete it on the receiving side.
    writer.writeStartElement("instance");
    writer.writeAttribute("id", entInstData.getInstanceLabel());
    
    // Write out the attributes of interest
    // 
    for (Object item : entInstData.getAttributeInstances()) {
      AttributeInstanceData attrInstData = (AttributeInstanceData)item;
      // Only dirty attributes are written, and writing clears the flag. A second call therefore
      // emits only attributes that became dirty after the first.
      if (attrInstData.isDirty()) {
        // The value is being reported now, so it is no longer dirty.
        attrInstData.setDirty(false);
        writer.writeStartElement("attribute");
        writer.writeAttribute("id", attrInstData.getName());
        writer.writeAttribute("type", AttributeType.toString(attrInstData.getType()));
        // The inferred and changed flags, and the text and question below, are only written on the
        // server.
        if (m_IsOnServer) {
          writer.writeAttribute("inferred", attrInstData.isInferred() ? "true" : "false");
          writer.writeAttribute("changed", attrInstData.isChanged() ? "true" : "false");
        }
        // Write the value 
        //
        byte type = attrInstData.getType();
        if (attrInstData.getValue() instanceof TemporalValue) {
          TemporalValue tv = (TemporalValue) attrInstData.getValue();
          writeObjectXml(tv.getValue(0), type, writer);
          writeChangePoints(tv, type, writer);
        }
        else {
          writeObjectXml(attrInstData.getValue(), type, writer);
        }
        if (m_IsOnServer) {
          // Write the sentence text
          //
          String sentenceText = attrInstData.getText();
          if (sentenceText != null) {
            writer.writeStartElement("text");
            writer.writeCharacters(sentenceText);
            writer.writeEndElement();
          }
          // Write the question text
          //
          String questionText = attrInstData.getQuestionText();
          if (questionText != null) {
            writer.writeStartElement("question");
            writer.writeCharacters(questionText);
            writer.writeEndElement();
          }
        }
        writer.writeEndElement();
      }
    }
    
    // Write out the entities of interest
    //
    for (Object item : entInstData.getChildEntityInstanceSets()) {
      EntityInstanceSetData entInstSetData = (EntityInstanceSetData)item;
      writer.writeStartElement("entity");
      writer.writeAttribute("id", entInstSetData.getEntityName());
      String collected = entInstSetData.isEntityCollected() ? "true" : "false";
      writer.writeAttribute("collected", collected);
      for (Object item2 : entInstSetData.getEntityInstances()) {
        EntityInstanceData childEntInstData = (EntityInstanceData)item2;
        writeEntityInstanceUpdateXml(childEntInstData, writer);
      }
      writer.writeEndElement();
    }
    
    writer.writeEndElement();
    
    return;
  }
  
  /**
   * Generate Present Value XML representing the change points in a temporal value.
   * 
   * @param tv               The temporal value object to write.
   * @param type             The haley type of the attribute value to write.
   * @param writer           The XMLStreamWriter used to write the change points
   *                         in the temporal value.
   * @throws XMLStreamException          If there is an error generating the XML.
   */
  private void writeChangePoints
  (
    TemporalValue   tv,
    byte            type,
    XMLStreamWriter writer
  )
  throws 
    XMLStreamException
  {
    // Starts at 1 because the value at index 0 has already been written as the attribute's plain
    // value. The reader rebuilds the temporal value from that plain value plus this list of change
    // points.
    for (int i = 1; i < tv.size(); ++i) {
      // Start a new change point
      //
      writer.writeStartElement("change-point");
      writer.writeAttribute("date", tv.getDate(i).toString());
      
      // Output the object value
      //
      writeObjectXml(tv.getValue(i), type, writer);
      
      // End the change point
      //
      writer.writeEndElement();
    }
  }
  
  /**
   * Generate Present Value XML representing all the relationships from an entity 
   * intance set.
   * 
   * @param entInstSetData   The entity instance set to record;
   * @param writer           The XMLStreamWriter used to write the XML update.
   * @throws XMLStreamException          If there is an error generating the XML.
   */
  private void writeRelationshipUpdateXml
  (
    EntityInstanceSetData entInstSetData,
    XMLStreamWriter       writer
  )
  throws 
    XMLStreamException
  {
    String currentRelationshipName;
    List   relationships = new ArrayList();
    // Each pass writes exactly one relationship element, for the first name in instance order that
    // is not yet in the list. A pass that finds no new name leaves the name null, which ends the
    // loop. For n distinct names the instances are walked n + 1 times.
    do {
      currentRelationshipName = null;
      for (Object item : entInstSetData.getEntityInstances()) {
        EntityInstanceData entInst = (EntityInstanceData)item;
   
        // Instances before the one where the name is picked cannot hold it, since all their names
        // were already written. So every holder of the name, from here on, gets a source element.
        if (currentRelationshipName == null) {
          for (Object item2 : entInst.getRelationshipInstances()) {
            RelationshipInstanceData relInst = (RelationshipInstanceData)item2;
            if (!relationships.contains(relInst.getRelationshipName())) {
              relationships.add(relInst.getRelationshipName());
              currentRelationshipName = relInst.getRelationshipName();
              writer.writeStartElement("relationship");
              writer.writeAttribute("id", currentRelationshipName);
              writer.writeAttribute("source-entity-ref", entInstSetData.getEntityName());
              writer.writeAttribute("target-entity-ref", relInst.getTargetEntity());
              break;
            }
          }
        }
        if (currentRelationshipName != null) {
          // If we've found a relationship that needs reporting, then save its data
          // for the current entity instance.
          //
          RelationshipInstanceData relInst = entInst.getRelationshipInstance(currentRelationshipName);
          
          String relState;
          // Unknown is tested before uncertain, so a relationship reporting both is written as
          // unknown.
          if (relInst.isUnknown()) {
            relState = "unknown";
          }
          else if (relInst.isUncertain()) {
            relState = "uncertain";
          }
          else {
            relState = "known";
          }
          writer.writeStartElement("source");
          writer.writeAttribute("instance-ref", entInst.getInstanceLabel());
          writer.writeAttribute("inferred", relInst.isInferred() ? "true" : "false");
          writer.writeAttribute("user-set", relInst.isUserSet() ? "true" : "false");
          writer.writeAttribute("state", relState);
          writer.writeAttribute("containment", relInst.isContainment() ? "true" : "false");
          // Written only when set. The reader only assigns it when present, so a null here never
          // clears text the receiver already holds.
          if (relInst.getSubstitutedText() != null) {
            writer.writeAttribute("substituted-text", relInst.getSubstitutedText());
          }
          // An unknown relationship carries its partial knowledge as two target lists. An
          // uncertain one carries no targets, and a known one lists its targets directly under the
          // source element.
          if (relInst.isUnknown()) {
            writer.writeStartElement("known-targets");
            Iterator itr = relInst.getKnownTargets().iterator();
            while (itr.hasNext()) {
              EntityInstanceData targetEntInst = (EntityInstanceData) itr.next();
              writeRelationshipTarget(targetEntInst, writer);
            }
            writer.writeEndElement();
            writer.writeStartElement("known-not-targets");
            itr = relInst.getKnownNotTargets().iterator();
            while (itr.hasNext()) {
              EntityInstanceData targetEntInst = (EntityInstanceData) itr.next();
              writeRelationshipTarget(targetEntInst, writer);
            }
            writer.writeEndElement();
          }
          else if (! relInst.isUncertain()) {
            for (Object item2 : relInst.getTargets()) {
              EntityInstanceData targetEntInst = (EntityInstanceData) item2;
              writeRelationshipTarget(targetEntInst, writer);
            }
          }
          writer.writeEndElement();
        }
      }
      if (currentRelationshipName != null) {
        // If we found something to report then end the relationship tag.
        //
        writer.writeEndElement();
      }
    } while (currentRelationshipName != null);
  }

  private void writeRelationshipTarget
  (
      EntityInstanceData targetEntInst,
      XMLStreamWriter writer
    )
    throws 
      XMLStreamException
    {
      writer.writeStartElement("target");
      writer.writeAttribute("ref", targetEntInst.getInstanceLabel());
      writer.writeEndElement();
  }
  
  /**
   * Generate XML for the decision reports.
   * 
   * @param writer           The XMLStreamWriter used to write the XML update.
   * @throws XMLStreamException          If there is an error generating the XML.
   */
  private void writeDecisionReportUpdateXml
  (
    XMLStreamWriter writer
  )
  throws 
    XMLStreamException
  {
    for (Object item : m_SessionData.getDecisionReports()) {
      DecisionReportData decisionReport = (DecisionReportData)item;

      DecisionReportNodeType type = decisionReport.getDecisionReportType();
      writer.writeStartElement("decision-report");
      writer.writeAttribute("entity-ref", 
        decisionReport.getEntityInstance().getEntityInstanceSet().getEntityName());
      writer.writeAttribute("instance-ref", 
        decisionReport.getEntityInstance().getInstanceLabel());

      if (type == DecisionReportNodeType.Attribute) {
        writer.writeAttribute("type", "attribute");
        writer.writeAttribute("name", decisionReport.getAttributeName());
      }
      else if (type == DecisionReportNodeType.Relationship) {
        writer.writeAttribute("type", "relationship");
        writer.writeAttribute("name", decisionReport.getRelationshipName());
      }
      writer.writeAttribute("show-hidden", decisionReport.getIncludeSilentAndInvisible() ? "true" : "false");
      writer.writeAttribute("relevant-only", decisionReport.getRelevantOnly() ? "true" : "false");
      writer.writeAttribute("base-only", decisionReport.getBaseOnly() ? "true" : "false");
      // This compares identity against the shared open bounds. The range is written only when
      // either end differs from the open default, and then both ends are written. The reader falls
      // back to the same defaults when the attributes are absent.
      if (decisionReport.getRelevantStartDate() != YearMonthDay.EARLIEST 
       || decisionReport.getRelevantEndDate() != YearMonthDay.LATEST) {
        writer.writeAttribute("relevance-start", decisionReport.getRelevantStartDate().toString());
        writer.writeAttribute("relevance-end", decisionReport.getRelevantEndDate().toString());
      }

      // Node ids and the node tree are only written on the server. The root id goes into the set
      // first, so a node that refers back to the root is written as a node-ref rather than
      // repeated.
      if (m_IsOnServer) {
        Set writtenNodes = new HashSet();
        DecisionReportNodeData rootNode = decisionReport.getRootNode();
        String identifier = rootNode.getIdentifier();
        writer.writeAttribute("id", identifier);
        writtenNodes.add(identifier);
        writeDecisionReportNodeUpdateXml(writtenNodes, rootNode.getChildren(), writer);
      }
      writer.writeEndElement();
    }
  }
  
  /**
   * Generate XML for a number of decision report nodes and their children.
   * 
   * @param writtenNodes     Set of nodes which have been written so far.
   * @param decisionReportNodes  The list of reports to write.
   * @param writer           The XMLStreamWriter used to write the XML update.
   * @throws XMLStreamException          If there is an error generating the XML.
   */
  private void writeDecisionReportNodeUpdateXml
  (
    Set                 writtenNodes,
    List                decisionReportNodes,
    XMLStreamWriter     writer
  )
  throws 
    XMLStreamException
  {
    for (Object item : decisionReportNodes) {
      DecisionReportNodeData decisionReportNode = (DecisionReportNodeData)item;
      String key = decisionReportNode.getIdentifier();
      // Set.add returns false for an id already written, so a node shared by several parents is
      // written in full once and as a node-ref everywhere after. The id is recorded before
      // recursing, which also stops a cycle from recursing forever. Nodes go out depth-first, so
      // the full node always comes before its node-refs, which the reader depends on.
      if (writtenNodes.add(key)) {
        writer.writeStartElement("node");
        writer.writeAttribute("id", key);
        writer.writeAttribute("entity-ref", 
          decisionReportNode.getEntityInstance().getEntityInstanceSet().getEntityName());
        writer.writeAttribute("instance-ref", 
          decisionReportNode.getEntityInstance().getInstanceLabel());
        if (decisionReportNode.getRelevanceStartDate() != null) {
          writer.writeAttribute("relevance-start", decisionReportNode.getRelevanceStartDate().toString());
        }
        if (decisionReportNode.getRelevanceEndDate() != null) {
          writer.writeAttribute("relevance-end", decisionReportNode.getRelevanceEndDate().toString());
        }
        if (decisionReportNode.getNodeType() == DecisionReportNodeType.Relationship) {
          writer.writeAttribute("relationship-ref", decisionReportNode.getRelationshipName());
        }
        else if (decisionReportNode.getNodeType() != DecisionReportNodeType.EntityInstance) {
          writer.writeAttribute("attribute-ref", decisionReportNode.getAttributeName());
        }
        writeDecisionReportNodeUpdateXml(writtenNodes, decisionReportNode.getChildren(), writer);
      }
      else {
        writer.writeStartElement("node-ref");
        writer.writeAttribute("id", key);
      }
      writer.writeEndElement();
    }
  }
  

  /**
   * Generate XML for a number of Inferencing Events
   * 
   * @param writer           The XMLStreamWriter used to write the XML update.
   * @throws XMLStreamException          If there is an error generating the XML.
   */
  private void writeInferencingEvents
  (
    XMLStreamWriter writer
  )
  throws 
    XMLStreamException
  {
    writer.writeStartElement("event-set");
    for (Object item : m_SessionData.getInferencingEvents()) {
      InferencingEventData eventData = (InferencingEventData) item;
      writer.writeStartElement("event");
      writer.writeAttribute("name", eventData.getEventName());
      writer.writeAttribute("params", eventData.getParameters());
      if (eventData.getEntityInstance() != null) {
        writer.writeAttribute("entity-ref",
          eventData.getEntityInstance().getEntityInstanceSet().getEntityName());
        writer.writeAttribute("instance-ref",
            eventData.getEntityInstance().getInstanceLabel());
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
    // Events are removed from the session as soon as they are written, so each is sent once. The
    // event-set element is written even when there are no events.
    m_SessionData.clearInferencingEvents();
  }
  
  /**
   * Generate XML for a number of Errors
   * 
   * @param writer           The XMLStreamWriter used to write the XML update.
   * @throws XMLStreamException          If there is an error generating the XML.
   */
  private void writeErrors
  (
    XMLStreamWriter writer
  )
  throws
    XMLStreamException
  {
    writer.writeStartElement("error-set");
    for (Object item : m_SessionData.getErrors()) {
      ErrorData error = (ErrorData) item;
      writer.writeStartElement("error");
      writer.writeAttribute("message", error.getMessage());
      String detail = error.getDetail();
      if (detail != null) {
        writer.writeStartElement("detail");
        writer.writeCharacters(detail);
        writer.writeEndElement();
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }
    
  /**
   * Generate present value XML for an object.  The detail of the xml generated
   * depends on the object type.
   * 
   * @param obj              The object whose value is to be written.
   * @param type             The haley type of the attribute value to be written.
   * @param writer           The xml writer to use for writing.
   * @throws XMLStreamException          If there is a failure generating the XML.
   */
  private void writeObjectXml
  (
    Object          obj,
    byte            type,
    XMLStreamWriter writer
  )
  throws 
    XMLStreamException
  {
    // A null value is written as unknown, and Uncertain.INSTANCE, compared by identity, as
    // uncertain. Both read back to the same values.
    if (obj == null) {
      writer.writeEmptyElement("unknown-val");
    }
    else if (obj == Uncertain.INSTANCE) {
      writer.writeEmptyElement("uncertain-val");
    }
    else if (obj instanceof Double) {
      if (type == AttributeType.CURRENCY) {
        writer.writeStartElement("currency-val");
      }
      else {
        writer.writeStartElement("number-val");
      }
      // Both numeric kinds use Double.toString, which Double.parseDouble reads back, e.g. 1.5 or
      // 1.0E10.
      writer.writeCharacters(obj.toString());
      writer.writeEndElement();
    }
    else if (obj instanceof Boolean) {
      writer.writeStartElement("boolean-val");
      writer.writeCharacters(obj.toString());
      writer.writeEndElement();
    }
    else if (obj instanceof Date) {
      // Date-time values use the ISO formatter and plain dates the date formatter. The reader
      // pairs datetime-val with parse and date-val with parseDate.
      Date dateVal = (Date)obj;
      if (type == AttributeType.DATETIME) {
        writer.writeStartElement("datetime-val");
        writer.writeCharacters(HaleyDateFormat.formatDateTimeISO(dateVal));
        writer.writeEndElement();
      }
      else {
        writer.writeStartElement("date-val");
        writer.writeCharacters(HaleyDateFormat.format(dateVal));
        writer.writeEndElement();
      }
    }
    else if (obj instanceof YearMonthDay) {
      // Dates of the engine are YearMonthDay values, written as yyyy-mm-dd.
      writer.writeStartElement("date-val");
      writer.writeCharacters(obj.toString());
      writer.writeEndElement();
    }
    else if (obj instanceof String) {
      writer.writeStartElement("text-val");
      // Text that needsCDATA flags is written as a CDATA section. The reader gets the same text
      // back either way through getElementText.
      if (XMLUtilities.needsCDATA((String)obj))
        writer.writeCData(obj.toString());
      else
        writer.writeCharacters(obj.toString());
      writer.writeEndElement();
    }
    else if (obj instanceof TimeOfDay) {
      TimeOfDay timeOfDay = (TimeOfDay)obj;
      writer.writeStartElement("time-val");
      writer.writeCharacters(HaleyDateFormat.formatTime(timeOfDay));
      writer.writeEndElement();
    } 
    else {
      // Unsupported value types fail with an unchecked exception rather than XMLStreamException.
      throw new RuntimeException("Unable to write xml for " + obj.getClass().toString());
    }

    return;
  }

  /**
   * Apply Present Value XML  to the session data.
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @throws XMLStreamException          If there is a failure applying the XML.
   * @throws SessionDataUuidException    If the UUID in the xml does not match
   *                                     the UUID already assigned to this XML 
   *                                     manager.
   */
  public void applySessionDataUpdateXml
  (
    XMLStreamReader reader
  )
  throws 
    XMLStreamException,
    SessionDataUuidException
  {
    // Change flags are reset before the update is applied, so afterwards they describe only what
    // this update changed. On the client this happens only when the session has been reviewed, and
    // the reviewed flag is reset at the end.
    if (m_SessionData.isReviewed() || m_IsOnServer) {
    m_SessionData.clearChangeFlags();
    }
    // Assumes the reader is positioned before the root element. Only session-data is accepted as a
    // root, and any other start element fails.
    int xmlEvent = reader.next();
    while (xmlEvent != XMLStreamConstants.END_DOCUMENT) {
      if (xmlEvent == XMLStreamConstants.START_ELEMENT ) {
        if (!reader.getLocalName().equals("session-data")) {
          throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());
        }
        
        String sessionUuid = reader.getAttributeValue(null, "id");
        // A missing id is accepted. The first id seen is adopted, and a later update carrying a
        // different id is rejected before any of its data is applied.
        if (sessionUuid != null) {
          if (m_SessionUuid == null) {
            m_SessionUuid = sessionUuid;
          }
          else if (!m_SessionUuid.equals(sessionUuid)) {
            throw new SessionDataUuidException("Session UUID does not match");
          }
        }
        
        // Read the session-level attributes
        // 
        String locale = reader.getAttributeValue(null, "locale");
        // Absent attributes are read as null and overwrite the stored value. The writer omits null
        // ones, so a null round-trips as null.
        m_SessionData.setLocale(locale);
        
        String region = reader.getAttributeValue(null, "region");
        m_SessionData.setRegion(region); 
        
        String rulebase = reader.getAttributeValue(null, "rulebase");
        m_SessionData.setRulebase(rulebase);
        String buildTime = reader.getAttributeValue(null, "rulebase-build");
        m_SessionData.setBuildTime(buildTime);
        applySessionDataUpdateInnerXml(reader);
      }
      xmlEvent = reader.next();
    } 
    m_SessionData.setReviewed(false);
  }

  /**
   * Apply Present Value XML to the session data.
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private void applySessionDataUpdateInnerXml
  (
    XMLStreamReader   reader
  )
  throws 
    XMLStreamException
  {
    // Apply all entity instance changes from the xml and 
    // remove any entity instances from the session that are 
    // not in the xml.
    //
    boolean entInstSetFound = false;
    // Sections must arrive in the order the writer emits them: entity, relationship,
    // decision-report, then event-set and error-set. An element out of that order reaches the last
    // loop and fails as unrecognised.
    int xmlEvent = reader.nextTag();
    while (xmlEvent != XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("entity")) {
      // Find the entity instance set in the session that matches the name on
      // this xml element.
      //
      String entityName = reader.getAttributeValue(null, "id");
      String entityComplete = reader.getAttributeValue(null, "collected");
      EntityInstanceSetData entInstSet = m_SessionData.getRootEntityInstanceSet(entityName);
      entInstSet.setEntityCollected("true".equals(entityComplete));
      
      entInstSetFound = true;
      // Apply all the entity instance changes in the XML to the entity
      // instance set.
      //
      applyEntityInstanceSetDataUpdateXml(entInstSet, reader, null);
      
      xmlEvent = reader.nextTag();
    } 
    // With no entity element at all, the update means the session holds no instances, so any
    // existing ones are cleared.
    if (!entInstSetFound && !m_SessionData.isEmpty()) {
      m_SessionData.clearEntityInstanceSet();
    }
    
    // Apply all relationship changes from the xml and remove
    // any relationships from the entity instance data that are now not
    // specified in the XML.
    // We do this in two passes.  The first pass collects the values supplied
    // and the second removes unmentioned relationships.
    //
    Map referencedRelationshipEntityInstances = new HashMap();
    // Relationships are applied after entities because their source and target labels are resolved
    // against the instances just applied.
    while (xmlEvent != XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("relationship")) {
      applyRelationshipUpdateXml(referencedRelationshipEntityInstances, reader);
      
      xmlEvent = reader.nextTag();
    }
    // Runs even when no relationship element was read, in which case every relationship in the
    // session is removed.
    removeUnreferencedRelationships(referencedRelationshipEntityInstances);
    
    List newDecisionReports = new ArrayList();
    while (xmlEvent != XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("decision-report")) {
       DecisionReportData decisionReport = readDecisionReportXml(reader);
       newDecisionReports.add(decisionReport);
       
       xmlEvent = reader.nextTag();
     }
    // Replace the old reports, even if there are no new ones.
    m_SessionData.clearDecisionReports();
    m_SessionData.setDecisionReports(newDecisionReports);

    // Event and error sets are both optional and may come in either order. Anything else at this
    // position fails.
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (reader.getLocalName().equals("event-set")) {
        applyInferencingEventSetXml(reader);
      }
      else if (reader.getLocalName().equals("error-set")) {
        applyErrorSetXml(reader);
      }
      else {
        throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());
      }
      xmlEvent = reader.nextTag();
    }

    return;
  }
  
  /**
   * Read a decision report from the XML.  The relevant node information
   * is applied to report as needed.
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @return                            The decision report created or applied to.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private DecisionReportData readDecisionReportXml
  (
    XMLStreamReader   reader
  )
  throws
    XMLStreamException
  {
    String key = reader.getAttributeValue(null, "id");
    String entName = reader.getAttributeValue(null, "entity-ref");
    String entInstLabel = reader.getAttributeValue(null, "instance-ref");
    String type = reader.getAttributeValue(null, "type");
    String name = reader.getAttributeValue(null, "name");
    boolean includeSilentAndInvisible = Boolean.parseBoolean(reader.getAttributeValue(null, "show-hidden"));
    boolean relevantOnly = Boolean.parseBoolean(reader.getAttributeValue(null, "relevant-only"));
    boolean baseOnly = Boolean.parseBoolean(reader.getAttributeValue(null, "base-only"));
    YearMonthDay relevanceStart = YearMonthDay.EARLIEST;
    if (reader.getAttributeValue(null, "relevance-start") != null) {
      relevanceStart = new YearMonthDay(reader.getAttributeValue(null, "relevance-start"));
    }
    YearMonthDay relevanceEnd = YearMonthDay.LATEST;
    if (reader.getAttributeValue(null, "relevance-end") != null) {
      relevanceEnd = new YearMonthDay(reader.getAttributeValue(null, "relevance-end"));
    }
    DecisionReportNodeType reportType;

    // Any type other than relationship, including a missing one, reads as an attribute report.
    if ("relationship".equals(type)) {
      reportType = DecisionReportNodeType.Relationship;
    }
    else {
      reportType = DecisionReportNodeType.Attribute;
    }
    EntityInstanceData entInst = m_SessionData.findEntityInstanceData(entInstLabel, entName);
    DecisionReportData decisionReport =  
      m_SessionData.getDecisionReport(entInst, name, reportType, relevanceStart, relevanceEnd);
    decisionReport.setIncludeSilentAndInvisible(includeSilentAndInvisible);
    decisionReport.setRelevantOnly(relevantOnly);
    decisionReport.setBaseOnly(baseOnly);
    Map readNodes = new HashMap();
    // The root is registered under the report's id so that node-ref elements pointing at it
    // resolve. XML written by the client has no id, and null is then used as the key.
    readNodes.put(key, decisionReport.getRootNode());
    // The root's children are cleared before reading, so the nodes in the XML replace any earlier
    // tree.
    decisionReport.getRootNode().clearChildren();
    readDecisionReportNodesXml(readNodes, decisionReport.getRootNode(), reader);
    
    return decisionReport;
}
  
  private void readDecisionReportNodesXml
  (
      Map                 readNodes,
      DecisionReportNodeData parentNode,
      XMLStreamReader     reader
  )
  throws
      XMLStreamException
  {
      int xmlEvent = reader.nextTag();  // inner node elements
      while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
          if ("node".equals(reader.getLocalName())) {
              String key = reader.getAttributeValue(null, "id");
              String entInstLabel = reader.getAttributeValue(null, "instance-ref");
              String entName = reader.getAttributeValue(null, "entity-ref");
              EntityInstanceData entInst = m_SessionData.findEntityInstanceData(entInstLabel, entName);
              
              DecisionReportNodeType decisionNodeType;
              String itemName;
              String attrName = reader.getAttributeValue(null, "attribute-ref");
              String relName = reader.getAttributeValue(null, "relationship-ref");
              String startText = reader.getAttributeValue(null, "relevance-start");
              // Relevance bounds stay null when absent, matching the writer, which omits null
              // bounds.
              YearMonthDay start = startText != null ? 
                  new YearMonthDay(startText) : null;
              String endText = reader.getAttributeValue(null, "relevance-end");
              YearMonthDay end = endText != null ?
                  new YearMonthDay(endText) : null;
              
              if (attrName != null) {
                  decisionNodeType = DecisionReportNodeType.Attribute;
                  itemName = attrName;
              }
              else if (relName != null) {
                  decisionNodeType = DecisionReportNodeType.Relationship;
                  itemName = relName;
              }
              else {
                  decisionNodeType = DecisionReportNodeType.EntityInstance;
                  itemName = null;
              }

              // A node id already read is reused rather than recreated, so a repeated id refers to
              // the same node object.
              DecisionReportNodeData decisionNode = (DecisionReportNodeData) readNodes.get(key);
              if (decisionNode == null) {
                  decisionNode = new DecisionReportNodeData(entInst, decisionNodeType, itemName, key, start, end);
                  readNodes.put(key, decisionNode);
              }
              readDecisionReportNodesXml(readNodes, decisionNode, reader);
              // The child is attached only after its own children have been read.
              parentNode.addChild(decisionNode);
          }
          else if ("node-ref".equals(reader.getLocalName())) {
              String key = reader.getAttributeValue(null, "id");
              DecisionReportNodeData decisionNode = (DecisionReportNodeData) readNodes.get(key);
              // A node-ref resolves only to a node read earlier in the document, and the writer
              // always emits the full node first.
              parentNode.addChild(decisionNode);
              skipEmptyElement(reader);
          }
          else {
              throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());
          }
          xmlEvent = reader.nextTag();
      }
  }

  
  /**
   * Apply entity instance set data XML to the Entity Instance Set Data object.
   * 
   * @param entInstSet       The entity instance set to be set.
   * @param reader           The XMLStreamReader used to read the XML update.
   * @param parentEntInst    The instance that owns this entity instance set
   * @throws XMLStreamException          If there is a failure applying the XML.
   * 
   */
  private void applyEntityInstanceSetDataUpdateXml
  (
    EntityInstanceSetData entInstSet,
    XMLStreamReader       reader,
    EntityInstanceData    parentEntInst
  )
  throws 
    XMLStreamException
  {
    // Instances are matched by label and by position. After the loop, every instance at or beyond
    // the count read is removed, so an empty entity element empties the set.
    int entInstIndex = 0;
    int xmlEvent = reader.nextTag();  // inner instance elements
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (!reader.getLocalName().equals("instance")) {
        throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());
      }
      String label = reader.getAttributeValue(null, "id");
      EntityInstanceData entInst = entInstSet.getEntityInstance(label, entInstIndex, parentEntInst);
      entInstIndex++;
      applyEntityInstanceDataUpdateXml(entInst, reader);
      
      xmlEvent = reader.nextTag();
    }
    // Remove the instances that were not in the XML
    while (entInstIndex < entInstSet.getEntityInstances().size())
    {
      // Removing at the same index repeatedly drops the trailing instances one by one as the list
      // shrinks.
      entInstSet.removeEntityInstanceAt(entInstIndex);
    }
  }

  /**
   * Apply entity instance value XML to the Entity Instance Data object.
   * 
   * @param entInstData      The entity instance to be set.
   * @param reader           The XMLStreamReader used to read the XML update.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private void applyEntityInstanceDataUpdateXml
  (
    EntityInstanceData  entInstData,
    XMLStreamReader     reader
  )
  throws 
    XMLStreamException
  {
    // Child entity sets are matched by name and by their position among this instance's entity
    // elements.
    int entInstSetIndex = 0;
    int xmlEvent = reader.nextTag();  // attribute, entity elements
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (reader.getLocalName().equals("attribute") ) {
        String attrID = reader.getAttributeValue(null, "id");
        AttributeInstanceData attrInstData = 
          entInstData.getAttributeInstance(attrID);
        String inferredFlag = reader.getAttributeValue(null, "inferred");
        String valueType = reader.getAttributeValue(null, "type");
        Object newValue = null;
        String newText = null;
        String newQuestionText = null;
        List cpList = new ArrayList();

        byte type = AttributeType.fromString(valueType);
        
        attrInstData.setType(type);
        // Read through the change-points and the inner value of the attribute
        //
        xmlEvent = reader.nextTag();  // first value, or change-point element
        // The plain value, change points, text and question may appear in any order, and a
        // repeated plain value replaces the earlier one. With no value element the value stays
        // null, which means unknown.
        while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
          String localName = reader.getLocalName();
          if (isAttributeValue(localName) ) {
            newValue = readObjectXml(reader);
          }
          else if (localName.equals("change-point")) {
            // Each change point holds exactly one value element. The reader must then be at the
            // change-point end tag, or parsing fails.
            YearMonthDay d = new YearMonthDay(reader.getAttributeValue(null, "date"));
            reader.nextTag();  // The inner attribute value
            Object v = readObjectXml(reader);
            cpList.add(new ChangePoint(d,v));
            reader.nextTag();  // end change point
            checkEndTag(reader, "change-point");
          }
          else if (localName.equals("text")) {
            newText = reader.getElementText();
          }
          else if (localName.equals("question")) {
            newQuestionText = reader.getElementText();
          }
          else {
            throw new XMLStreamException(UnrecognisedElementMessage + localName);
          }
          xmlEvent = reader.nextTag();
        }
        checkEndTag(reader, "attribute");

        // When we have all the parts, then behave sensibly depending on
        // whether there are change points or not.
        //
        if (cpList.size() > 0) {
          // The plain value becomes the value at index 0, matching the writer, and may be null.
          attrInstData.setValue(new TemporalValue(newValue, cpList));
        }
        else {
          attrInstData.setValue(newValue);
        }
        // Text and question only overwrite when present, so their absence never clears existing
        // text.
        if (newText != null) {
          attrInstData.setText(newText);
        }    
        if (newQuestionText != null) {
          attrInstData.setQuestionText(newQuestionText);
        }    
        // A missing inferred flag counts as false, unlike the relationship flags. The client never
        // writes this flag, so applying a client update marks every attribute it contains as not
        // inferred.
        attrInstData.setInferred("true".equals(inferredFlag));
        if (! m_IsOnServer) {
          // On the client the value has just been received, so it is not dirty.
          attrInstData.setDirty(false);
        }

        checkEndTag(reader, "attribute");
      }
      else if (reader.getLocalName().equals("entity")) {
        String entityName = reader.getAttributeValue(null, "id");
        String entityComplete = reader.getAttributeValue(null, "collected");
        EntityInstanceSetData entInstSet = 
          entInstData.getChildEntityInstanceSet(entityName, entInstSetIndex);
        entInstSet.setEntityCollected("true".equals(entityComplete));
        entInstSetIndex++;
        
        applyEntityInstanceSetDataUpdateXml(entInstSet, reader, entInstData);
      }
      else {
        throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());
      }
      xmlEvent = reader.nextTag();
    }
    return;
  }

  /**
   * Apply entity instance relationship XML to the Entity Instance Data.
   * 
   * @param referencedRelationshipEntityInstances  Entity instances referenced in applied relationship data.
   * @param reader           The XMLStreamReader used to read the XML update.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private void applyRelationshipUpdateXml
  (
    Map                 referencedRelationshipEntityInstances,
    XMLStreamReader     reader
  )
  throws 
    XMLStreamException
  {
    String relationshipName = reader.getAttributeValue(null, "id");
    String entityName = reader.getAttributeValue(null, "source-entity-ref");
    String targetEntity = reader.getAttributeValue(null, "target-entity-ref");

    // Process nested entity instances with relationships in them
    //
    int xmlEvent = reader.nextTag();  // Inner sources
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (xmlEvent == XMLStreamConstants.START_ELEMENT 
      && reader.getLocalName().equals("source")) {
        String sourceEntInstLabel = reader.getAttributeValue(null, "instance-ref");
        String stateFlag = reader.getAttributeValue(null, "state");
        String inferredFlag = reader.getAttributeValue(null, "inferred");
        String userSetFlag = reader.getAttributeValue(null, "user-set");
        String containmentFlag = reader.getAttributeValue(null, "containment");
        String substitutedText = reader.getAttributeValue(null, "substituted-text");
        
        // The source instance is resolved against the entity instances applied earlier in the same
        // update.
        EntityInstanceData entInstData = m_SessionData.findEntityInstanceData(sourceEntInstLabel, entityName);
        RelationshipInstanceData relInstData = 
          entInstData.getRelationshipInstance(relationshipName);
        relInstData.setTargetEntity(targetEntity);

        // Keep track of which relationships are still present, so the others can be removed.
        //
        Set referencedRelationshipSet = (Set)referencedRelationshipEntityInstances.get(entInstData);
        if (referencedRelationshipSet == null) {
          referencedRelationshipSet = new HashSet();
          referencedRelationshipEntityInstances.put(entInstData, referencedRelationshipSet);
        }
        referencedRelationshipSet.add(relationshipName);
        
        // Flags are applied only when present, so a missing flag keeps the relationship's previous
        // value.
        if (containmentFlag != null) {
          relInstData.setContainment("true".equals(containmentFlag));
        }
        if (inferredFlag != null) {
          relInstData.setInferred("true".equals(inferredFlag));
        }
        if (userSetFlag != null) {
          relInstData.setUserSet("true".equals(userSetFlag));
        }
        if (substitutedText != null) {
          relInstData.setSubstitutedText(substitutedText);
        }
        // Any state other than unknown or uncertain, including a missing one, is treated as known.
        if ("unknown".equals(stateFlag)) {
          // The relationship is presently unknown, apply the
          // known and known-not sets.
          //
          List knownTargets = Collections.EMPTY_LIST;
          List knownNotTargets = Collections.EMPTY_LIST;
          // Either target list may be missing and then counts as empty. The shared empty list
          // cannot be modified.
          xmlEvent = reader.nextTag();   // known-targets or known-not-targets
          while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
            if (xmlEvent == XMLStreamConstants.START_ELEMENT) {
              if (reader.getLocalName().equals("known-targets"))
                knownTargets = readRelationshipTargets(reader, targetEntity);
              else if (reader.getLocalName().equals("known-not-targets"))
                knownNotTargets = readRelationshipTargets(reader, targetEntity);
              else
                throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());
            }
            xmlEvent = reader.nextTag();
          }
          relInstData.setUnknown(knownTargets, knownNotTargets);
        }
        else if ("uncertain".equals(stateFlag)) {
          // The relationship is presently uncertain, read through to the END_ELEMENT
          //
          skipEmptyElement(reader);
          relInstData.setUncertain();
        }
        else {
          // The relationship has a known state.  
          // Get the list of targets
          //
          List targets = readRelationshipTargets(reader, targetEntity);
          relInstData.setKnown(targets);
        }
        
      }
      xmlEvent = reader.nextTag();
    }
  }
  
  /**
   * Apply RelationshipInstanceData entity instance list XML.
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @param targetEntity     The name of the target entity.
   * @return                 The list of EntityInstanceData objects
   *                         representing the target list of the relationship
   *                         instance data.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private List readRelationshipTargets
  (
    XMLStreamReader reader,
    String targetEntity
  )
  throws
    XMLStreamException
  {
    List targets = new ArrayList();
    int xmlEvent = reader.nextTag();  // target refs
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (xmlEvent == XMLStreamConstants.START_ELEMENT) {
        if (!reader.getLocalName().equals("target")) {
          throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());
        }
        // Targets are resolved within the target entity named on the relationship element.
        String targetEntInstLabel = reader.getAttributeValue(null, "ref");
        EntityInstanceData targetEntInstData = 
          m_SessionData.findEntityInstanceData(targetEntInstLabel, targetEntity);
        targets.add(targetEntInstData);
        skipEmptyElement(reader);
      }
      xmlEvent = reader.nextTag();
    }
    return targets;
  }
  
  /**
   * Remove any relationships from the entity instance data objects that were not
   * included in the XML update.
   * 
   * @param referencedRelationshipEntityInstances  Entity instances that were referenced
   *                                               in the XML update.
   */
  private void removeUnreferencedRelationships
  (
    Map   referencedRelationshipEntityInstances
  )
  {
    for (Object e1 : m_SessionData.getAllEntityInstanceSets()) {
      EntityInstanceSetData entInstSetData = (EntityInstanceSetData)e1;
      for (Object e2 : entInstSetData.getEntityInstances()) {
        EntityInstanceData entInstData = (EntityInstanceData)e2;
        Set referencedRelationshipSet = (Set)referencedRelationshipEntityInstances.get(entInstData);
        // Dead relationships are collected first and removed afterwards, so the collection being
        // iterated is never changed during the iteration. An instance with no entry in the map
        // loses all its relationships.
        List deadRelationships = new ArrayList();
        for (Object e : entInstData.getRelationshipInstances()) {
          RelationshipInstanceData relInstData = (RelationshipInstanceData)e; 
          if ((referencedRelationshipSet == null) || (! referencedRelationshipSet.contains(relInstData.getRelationshipName()))) {
            deadRelationships.add(relInstData);
          }
        }
        for (Object e : deadRelationships) {
          RelationshipInstanceData relInstData = (RelationshipInstanceData)e; 
          entInstData.removeRelationshipInstance(relInstData);
        }
      }
    }
  }
  
  /**
   * Process inferencing events from the XML
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private void applyInferencingEventSetXml(XMLStreamReader reader)
  throws
    XMLStreamException
  {
    int xmlEvent = reader.nextTag();  // event elements
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (!reader.getLocalName().equals("event")) {
        throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());       
      }
      String eventName = reader.getAttributeValue(null, "name");
      String eventParams = reader.getAttributeValue(null, "params");
      String entInstLabel = reader.getAttributeValue(null, "instance-ref");
      String entName = reader.getAttributeValue(null, "entity-ref");
      // The attributes were read first because they are no longer available once the reader moves
      // past the start tag. The event element must have no children.
      skipEmptyElement(reader);
      EntityInstanceData entInstData = null;
      if (entInstLabel != null) {
        entInstData = m_SessionData.findEntityInstanceData(entInstLabel, entName);
      }
      // Received events are added to those already held, and nothing clears them here.
      InferencingEventData eventData = new InferencingEventData(eventName, eventParams, entInstData);
      m_SessionData.addInferencingEvent(eventData);
      xmlEvent = reader.nextTag();
    }
  }
  
  /**
   * Process errors from the XML
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private void applyErrorSetXml(
    XMLStreamReader reader)
  throws XMLStreamException
  {
    // An error-set replaces all existing errors, even when it is empty. Without an error-set the
    // existing errors remain.
    m_SessionData.clearErrors();
    int xmlEvent = reader.nextTag();
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (!reader.getLocalName().equals("error")) {
        throw new XMLStreamException(UnrecognisedElementMessage + reader.getLocalName());
      }
      String errorMessage = reader.getAttributeValue(null, "message");
      String detail = null;
      int xmlInnerEvent = reader.nextTag();
      while (xmlInnerEvent != XMLStreamConstants.END_ELEMENT) {
        if (reader.getLocalName().equals("detail"))
        {
          detail = reader.getElementText();
          checkEndTag(reader, "detail");
        }
        xmlInnerEvent = reader.nextTag();
      }
      ErrorData errorData = new ErrorData(errorMessage, detail);
      m_SessionData.addError(errorData);
      xmlEvent = reader.nextTag();
    }
  }
  
  /**
   * Returns true if the supplied local name corresponds to an attribute or entity value in the XML
   * 
   * @param localName        The name to check
   * @return                 True of the localName is an attribute or entity value.
   */
  private static boolean isAttributeValue(
   String localName)
  {
    return ("unknown-val".equals(localName)
      || "uncertain-val".equals(localName)
      || "number-val".equals(localName) 
      || "currency-val".equals(localName) 
      || "boolean-val".equals(localName) 
      || "date-val".equals(localName) 
      || "datetime-val".equals(localName) 
      || "time-val".equals(localName) 
      || "text-val".equals(localName)); 
  }
    
  /**
   * Extract an attribute value or attribute instance value from XML 
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @return                 The object value that was in the xml.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private static Object readObjectXml(
    XMLStreamReader reader)
  throws
    XMLStreamException
  {
    Object val;
    int xmlEvent = reader.getEventType();
    // The reader is expected at the value's start tag, or at an end tag when no value is present,
    // which yields null (unknown). On return the reader is at the end tag of the value element.
    if (xmlEvent == XMLStreamConstants.END_ELEMENT) {
      val = null;
    }
    else  {
      // Determine the value in the xml and create an object holder for it.
      //
      String localName = reader.getLocalName();
      if (localName.equals("unknown-val")) {
        val = null;
        // Expects an empty element, so a single next() reaches its end tag.
        reader.next();
      }
      else if (localName.equals("uncertain-val")) {
        val = Uncertain.INSTANCE;
        reader.next();
      }
      else if (localName.equals("number-val") || localName.equals("currency-val")) {
        // Number and currency both read back as Double, so only the type attribute tells them
        // apart. Malformed text throws NumberFormatException, not XMLStreamException.
        val = new Double(Double.parseDouble(reader.getElementText()));
      }
      else if (localName.equals("boolean-val")) {
          // Any text other than true, ignoring case, reads as false.
          boolean boolVal = Boolean.parseBoolean(reader.getElementText());
          val = boolVal ? Boolean.TRUE : Boolean.FALSE;
      }
      else if (localName.equals("date-val")) {
        // Convert the date string from the XML format into a 
        // date rather than a string.  If we can't convert the date
        // string then we fail.
        //
        String dateText = reader.getElementText();
        try {
          val = YearMonthDay.fromString(dateText);
        } 
        catch (RuntimeException ex) {
          throw new XMLStreamException ("Failed to parse '" + dateText + "' as a date in XML", ex);
        }
      }
      else if (localName.equals("datetime-val")) {
        String dateTime = reader.getElementText();
        try {
          val = HaleyDateFormat.parse(dateTime);
        } 
        catch (IllegalArgumentException ex) {
          throw new XMLStreamException ("Failed to parse '" + dateTime + "' as a datetime in XML", ex);
        }
      }
      else if (localName.equals("time-val")) {
        String timeText = reader.getElementText();
        try {
          val = HaleyDateFormat.parseTime(timeText);
        } 
        catch (IllegalArgumentException ex) {
          throw new XMLStreamException ("Failed to parse '" + timeText + "' as a time in XML", ex);
        }
      }
      else if (localName.equals("text-val")) {
        val = reader.getElementText();
      }
      else {
        throw new XMLStreamException ("Unable to read XML Object of type " + localName);
      }
    }
    return val;
  }
  
  /**
   * Continues to read the XML until the end element of an empty element.
   * Fails if a nested element is encountered.
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @throws XMLStreamException          If there is a failure applying the XML.
   */
  private static void skipEmptyElement(XMLStreamReader reader)
  throws
    XMLStreamException
  {
    // nextTag skips whitespace and comments. Any start element before the end tag means the
    // element was not empty.
    int xmlEvent = reader.nextTag();
    while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
      if (xmlEvent == XMLStreamConstants.START_ELEMENT) {
        throw new XMLStreamException ("Unexpectedly encountered element "
          + reader.getLocalName() + " in XML");
      }
      xmlEvent = reader.nextTag();
    }
  }
  
  /**
   * Checks that the current reader position is specifically at the end of a given
   * element.
   * 
   * @param reader           The XMLStreamReader used to read the XML update.
   * @param expectedEndTag   The name of the element that is expected to be at 
   *                         the current reader position.
   * @throws XMLStreamException          If There is a failure reading the XML
   */
  private static void checkEndTag(
    XMLStreamReader reader,
    String          expectedEndTag)
  throws
    XMLStreamException
  {
    // Both the event type and the element name are checked, so being at the end of a different
    // element also fails.
    if (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {                    
      throw new XMLStreamException ("Failure in XML parser - not correctly positioned at the end of an element");
    }
    if (!reader.getLocalName().equals(expectedEndTag)) {
      throw new XMLStreamException ("Failure in XML parser - not correctly positioned at the end of the '" + 
                                    expectedEndTag + "' element");
    }
  }
}

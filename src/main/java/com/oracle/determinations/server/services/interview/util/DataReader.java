package com.oracle.determinations.server.services.interview.util;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessXmlUtils10;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Parses the XML content of a UserData object into an InterviewUserData object.
 */
public class DataReader
{
  /// <summary>
  /// The rulebase against which to resolve entity and attribute names.
  /// </summary>
  private Rulebase rulebase;

  /// <summary>
  /// The list of entity instances with targets of reference relationships to parse after we have finished parsing the whole tree,
  /// because targets of reference relationships cannot be added until we have parsed the instances of the required entity type.
  /// </summary>
  private List refRelTargets;

  /// <summary>
  /// The data model built up from the XML.
  /// </summary>
  private InterviewUserData parsedData;


  /// <summary>
  /// Constructs a new interview xml user data reader object.
  /// </summary>
  /// <param name="rulebase">The rulebase to use</param>
  public DataReader(Rulebase rulebase)
  {
    this.rulebase = rulebase;
    // Targets are collected across the whole parse, and parsedData is created only here, so one
    // DataReader serves one document; a second readData call would add to the same data.
    this.refRelTargets = new ArrayList();
    this.parsedData = new InterviewUserData();
  }


  /// <summary>
  /// Parse the Xml content into the parsedData object.
  /// </summary>
  /// <param name="reader">StAX reader over Xml containing the data <user-data> Xml element.</param>
  /// <returns>An InterviewUserData object for the data.</returns>
  public InterviewUserData readData(XMLEventReader reader) throws XMLStreamException
  {
    // Parse global instance
    XMLEvent tagContents = XMLUtilities.getNextSignificantEvent(reader, true);
    // This only inspects the start tag; readEntityInstance reads it again and checks it itself, so
    // the tag must still be in the stream.
    if (!XMLUtilities.isStartEventForTag(tagContents, "global-instance"))
    {
      throw new DeterminationsServerParseException("Expected global-instance element");
    }
    // All nested instances are created during this call, so every possible reference target exists
    // once it returns.
    readEntityInstance(reader, parsedData.getGlobalInstance());

    // Resolve reference relationships.
    for (Iterator refRelTargetsIt = refRelTargets.iterator(); refRelTargetsIt.hasNext();)
    {
      // Links are made only now, because a target may appear later in the document than the
      // relationship that names it.
      ReferenceRelationshipTargetInstance refRelTargetInst = (ReferenceRelationshipTargetInstance)refRelTargetsIt.next();
      InterviewEntityInstance sourceEntityInst = refRelTargetInst.getSourceInstance();
      // The target entity id comes from the rulebase relationship, and the instance id comes from
      // the target's instance-id attribute.
      InterviewEntityInstance targetEntityInst = parsedData.getEntityInstance(refRelTargetInst.getTargetEntityId(), refRelTargetInst.getTargetInstanceId());
      // Links are added in the order the target elements were read.
      sourceEntityInst.addRelationship(refRelTargetInst.getRelationshipId(), targetEntityInst, (byte) 1);
    }

    return this.parsedData;
  }


  /// <summary>
  /// Parse the instance.
  /// </summary>
  /// <param name="reader">StAX reader over Xml</param>
  /// <param name="entInst">The entity instance to populate.</param>
  private void readEntityInstance(XMLEventReader reader, InterviewEntityInstance entInst) throws XMLStreamException
  {
    // Skip preamble
    boolean isGlobalInstance = false;
    // This consumes the start tag that the caller only inspected. Accepting either tag lets one
    // method parse both the global instance and nested instances.
    XMLEvent tagContents = XMLUtilities.getNextSignificantEvent(reader, false);
    if (XMLUtilities.isStartEventForTag(tagContents, "global-instance"))
    {
      isGlobalInstance = true;
    }
    else if (!XMLUtilities.isStartEventForTag(tagContents, "instance"))
    {
      throw new DeterminationsServerParseException("Expected instance or global-instance element");
    }

    XMLEvent event = null;
    // Read elements
    while (reader.hasNext())
    {
      // Each child start tag is only inspected here; readAttribute, readRelationship and
      // readEntityList each read it again and check it.
      event = XMLUtilities.getNextSignificantEvent(reader, true);
      // Do the following until we hit an end event
      if (event.isStartElement())
      {
        if (XMLUtilities.isStartEventForTag(event, "attribute"))
        {
          readAttribute(reader, entInst);
        }
        else if (XMLUtilities.isStartEventForTag(event, "relationship"))
        {
          // The id is taken from the inspected start element before readRelationship consumes that
          // element.
          String relId = readXMLAttributeValue(event.asStartElement(), XmlConstants.QIdAttr);
          readRelationship(reader, entInst, relId);
        }
        else if (XMLUtilities.isStartEventForTag(event, "entity"))
        {
          readEntityList(reader, entInst);
        }
        else
        {
          // Any child element other than attribute, relationship or entity rejects the whole
          // document.
          throw new DeterminationsServerParseException("Invalid parse state");
        }
      }
      else if ((isGlobalInstance && XMLUtilities.isEndEventForTag(event, "global-instance")) || XMLUtilities.isEndEventForTag(event, "instance"))
      {
        // The end tag is left in the stream and is read and checked after the loop.
        break;
      }
      else
      {
        throw new DeterminationsServerParseException("Invalid parse state");
      }
    } // end while

    // The closing tag must match the tag that opened this instance, for example global-instance
    // for the global instance.
    event = XMLUtilities.getNextSignificantEvent(reader);
    if (isGlobalInstance)
    {
      if (!XMLUtilities.isEndEventForTag(event, "global-instance"))
      {
        throw new DeterminationsServerParseException("Expected end tag for global instance element");
      }
    }
    else
    {
      if (!XMLUtilities.isEndEventForTag(event, "instance"))
      {
        throw new DeterminationsServerParseException("Expected end tag for instance element");
      }
    }
  }


  /// <summary>
  /// Parse the attribute.
  /// </summary>
  /// <param name="reader">StAX reader over Xml containing the Xml attribute element</param>
  /// <param name="entInst">The entity instance to populate.</param>
  private void readAttribute(XMLEventReader reader, InterviewEntityInstance entInst) throws XMLStreamException
  {
    // Skip preamble
    XMLEvent event = XMLUtilities.getNextSignificantEvent(reader, false);
    // The caller inspected this start tag without consuming it, so it is read again here.
    if (!XMLUtilities.isStartEventForTag(event, "attribute"))
    {
      throw new DeterminationsServerParseException("Expected attribute element");
    }

    String attrId = readXMLAttributeValue(event.asStartElement(), XmlConstants.QIdAttr);

    // parseAttributeValue reads the value content, so the next significant event must be the
    // attribute end tag.
    Object attrVal = AssessXmlUtils10.parseAttributeValue(reader);
    entInst.setValue(attrId, attrVal);

    // Read end tag
    event = XMLUtilities.getNextSignificantEvent(reader, false);
    if (!XMLUtilities.isEndEventForTag(event, "attribute"))
    {
      throw new DeterminationsServerParseException("Expected end tag for attribute element");
    }
  }


  /// <summary>
  /// Parse the relationship.
  /// </summary>
  /// <param name="reader">StAX reader over Xml containing the data <relationship> Xml element.</param>
  /// <param name="entInst">The source entity instance.</param>
  /// <param name="relationshipId">The relationship id.</param>
  private void readRelationship(XMLEventReader reader, InterviewEntityInstance entInst, String relationshipId) throws XMLStreamException
  {
    // Skip preamble
    XMLEvent event = XMLUtilities.getNextSignificantEvent(reader, false);
    // The caller inspected this start tag and read its id, so the tag is consumed here.
    if (!XMLUtilities.isStartEventForTag(event, "relationship"))
    {
      throw new DeterminationsServerParseException("Expected relationship element");
    }

    // Look up engine entity
    Entity sourceEntity = rulebase.getEntity(entInst.getEntityId());
    // The source instance's entity must exist in the rulebase, or no target entity can be
    // resolved.
    if (sourceEntity == null)
    {
      throw new DeterminationsServerException("No entity " + entInst.getEntityId() + " defined in engine");
    }

    // Look up engine relationship
    Relationship engineRelationship = sourceEntity.getRelationship(relationshipId);
    // An unknown relationship name is an engine error, not a parse error.
    if (engineRelationship == null)
    {
      throw new DeterminationsServerException("No relationship " + relationshipId + " defined in engine");
    }

    // Identify target entity
    String targetEntityId = engineRelationship.getTargetEntity().getName();
    // Parse targets
    event = null;
    // A relationship with no target elements reads only its end tag and records nothing.
    while (reader.hasNext())
    {
      event = XMLUtilities.getNextSignificantEvent(reader);
      // Targets are only recorded here; readData links them after the whole tree has been parsed.
      if (XMLUtilities.isStartEventForTag(event, "target"))
      {
        String targetInstanceId = readXMLAttributeValue(event.asStartElement(), XmlConstants.QInstanceIdAttr);
        ReferenceRelationshipTargetInstance refRelTargetInst = new ReferenceRelationshipTargetInstance(entInst, relationshipId, targetEntityId, targetInstanceId);
        refRelTargets.add(refRelTargetInst);
      }
      else if (XMLUtilities.isEndEventForTag(event, "relationship"))
      {
        // This loop consumes events, so the end tag is already read when the loop breaks.
        break;
      }
    } // end while not end of relationships

    // This fails if the stream ran out before the relationship end tag.
    if (!XMLUtilities.isEndEventForTag(event, "relationship"))
    {
      throw new DeterminationsServerParseException("Expected end tag for relationship element");
    }
  }


  /// <summary>
  /// Parse the entity instance list.
  /// </summary>
  /// <param name="reader">StAX reader over Xml containing the data <entity> Xml element.</param>
  /// <param name="entInst">The source entity instance.</param>
  private void readEntityList(XMLEventReader reader, InterviewEntityInstance entInst) throws XMLStreamException
  {
    // Skip preamble
    XMLEvent event = XMLUtilities.getNextSignificantEvent(reader, false);
    // The caller inspected this start tag without consuming it, so it is read again here.
    if (!XMLUtilities.isStartEventForTag(event, "entity"))
    {
      throw new DeterminationsServerParseException("Expected entity element");
    }

    // Every instance inside this element is created with this entity id.
    String entityId = readXMLAttributeValue(event.asStartElement(), XmlConstants.QIdAttr);

    // Parse instances
    event = null;
    // An entity element with no instances still marks containment complete for this entity, which
    // means zero children.
    while (reader.hasNext())
    {
      // The instance start tag is only inspected; readEntityInstance consumes it.
      event = XMLUtilities.getNextSignificantEvent(reader, true);
      if (XMLUtilities.isStartEventForTag(event, "instance"))
      {
        // Identify instance
        String instanceId = readXMLAttributeValue(event.asStartElement(), XmlConstants.QIdAttr);
        // The instance is registered in parsedData before its content is parsed, so later
        // reference links can find it by id.
        InterviewEntityInstance newInstance = parsedData.createInstance(entityId, instanceId, (byte) 1);
        newInstance.setContainmentParent(entInst);
        // This recursion lets entity lists nest to any depth.
        readEntityInstance(reader, newInstance);
      }
      else if (XMLUtilities.isEndEventForTag(event, "entity"))
      {
        // The end tag is left in the stream and is consumed after the loop.
        break;
      }
      else
      {
        throw new DeterminationsServerParseException("Invalid parse state");
      }
    } // end while not end of entities

    // Mark entity containment as complete.
    entInst.setContainmentComplete(entityId, true);

    // Containment is already marked complete before this check.
    event = XMLUtilities.getNextSignificantEvent(reader);
    if (!XMLUtilities.isEndEventForTag(event, "entity"))
    {
      throw new DeterminationsServerParseException("Expected end tag for entity element");
    }
  }


  /// <summary>
  /// Gets the value of an attribute on a start element.
  /// </summary>
  /// <param name="controlElem">StXML start tag event containing the id attribute.</param>
  /// <param name="attrName">The attribute's name</param>
  /// <returns>The value of the attribute.</returns>
  private String readXMLAttributeValue(StartElement controlElem, QName attrName)
  {
    Attribute idAttr = controlElem.getAttributeByName(attrName);
    // A missing attribute is a parse error, but an empty value is returned as it is.
    if (idAttr == null)
    {
      throw new DeterminationsServerParseException("Expecting id attribute for attribute " + attrName.getLocalPart());
    }
    return idAttr.getValue();
  }


  /// <summary>
  /// Stores the source and target of a reference relationship.
  /// </summary>
  /// <remarks>
  /// These target instances are processed at the end so that all of the target instances to link up to exist.
  /// </remarks>
  private static class ReferenceRelationshipTargetInstance
  {
    /// <summary>
    /// The source entity instance.
    /// </summary>
    private InterviewEntityInstance sourceInstance;

    /// <summary>
    /// The relationship id.
    /// </summary>
    private String relationshipId;

    /// <summary>
    /// The target entity id.
    /// </summary>
    private String targetEntityId;

    /// <summary>
    /// The target instance id.
    /// </summary>
    private String targetInstanceId;


    /// <summary>
    /// Constructs a new ReferenceRelationshipTargetInstance object.
    /// </summary>
    /// <param name="sourceInstance">The source instance</param>
    /// <param name="relationshipId">The reference relationship id from the source</param>
    /// <param name="targetEntityId">The target entity id</param>
    /// <param name="targetInstanceId">The target instance id from the request data</param>
    public ReferenceRelationshipTargetInstance(InterviewEntityInstance sourceInstance, String relationshipId, String targetEntityId, String targetInstanceId)
    {
      // Only ids are kept for the target, because the target instance may not exist yet when this
      // object is created.
      this.sourceInstance = sourceInstance;
      this.relationshipId = relationshipId;
      this.targetEntityId = targetEntityId;
      this.targetInstanceId = targetInstanceId;
    }


    /// <summary>
    /// The ReferenceRelationshipTargetInstance's source instance
    /// </summary>
    public InterviewEntityInstance getSourceInstance()
    {
      return this.sourceInstance;
    }


    /// <summary>
    /// The ReferenceRelationshipTargetInstance's relationship id
    /// </summary>
    public String getRelationshipId()
    {
      return this.relationshipId;
    }


    /// <summary>
    /// The ReferenceRelationshipTargetInstance's target entity id
    /// </summary>
    public String getTargetEntityId()
    {
      return this.targetEntityId;
    }


    /// <summary>
    /// The ReferenceRelationshipTargetInstance's target instance id
    /// </summary>
    public String getTargetInstanceId()
    {
      return this.targetInstanceId;
    }
  }

}

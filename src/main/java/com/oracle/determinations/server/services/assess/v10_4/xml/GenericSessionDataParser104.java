/*
 * Reads the session data of an assess request into an AssessData tree, walking a StAX event stream
 * down from the 'global-instance' element. parseInstanceContents loops over one instance's
 * children. It sends 'entity' elements to parseEntityList, and attributes and relationships to the
 * 10.2 parser. parseEntityList calls parseEntityInstance for each nested instance, which registers
 * that instance under its parent and recurses back into parseInstanceContents. Each method moves
 * the reader past the element it handled, and stream errors are rethrown as
 * DeterminationsServerParseException.
 */
package com.oracle.determinations.server.services.assess.v10_4.xml;

import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.server.services.assess.v10_2.xml.GenericSessionDataParser102;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class GenericSessionDataParser104 implements SessionDataParser
{
  public AssessData parse(XMLEventReader xr, AssessAction action)
  {
    AssessData data = new AssessData();
    try
    {
      XmlUtils.findElement("global-instance", xr);
      parseInstanceContents(xr, data.getGlobalEntityInstance());
      // Moves the reader past the closing 'global-instance' tag that ended the content loop.
      XMLUtilities.getNextSignificantEvent(xr);
    }
    catch (XMLStreamException ex) {
      throw new DeterminationsServerParseException(ex.getMessage(), ex);
    }
    return data;
  }

  public static void parseEntityList(XMLEventReader xr, AssessEntityInstance parent)
  {
    StartElement el = XmlUtils.findElement("entity", xr);
    String entId = XMLUtilities.getAttributeValue(el, XmlConstants.QIdAttr, null);
    if (entId == null) {
      throw new DeterminationsServerParseException("missing 'id' attribute for 'entity' element in instance '" + parent.getIdentifier().toString() + "'");
    }

    boolean isInferred = false;
    // Only the value 'true', in any letter case, marks the set inferred; a missing attribute or
    // any other value leaves it false.
    if (el.getAttributeByName(XmlConstants.QInferredAttr) != null) {
      if (el.getAttributeByName(XmlConstants.QInferredAttr).getValue().toLowerCase().equals("true")) {
        isInferred = true;
      }
    }
    try
    {
      XMLEvent event = null;
      if (isInferred)
      {
        // inferred entities are skipped up to and including their closing tag
        int depth = 0;
        event = XMLUtilities.getNextSignificantEvent(xr);
        // depth counts nested 'entity' start tags. A closing 'entity' ends the loop only when
        // depth is zero; otherwise the post-decrement uses up one nesting level. Example:
        // instance, entity, /entity, /instance, /entity raises depth to 1 at the inner start, the
        // first /entity drops it to 0 and continues, and the last /entity ends the skip.
        while ((!event.isEndElement()) || (!event.asEndElement().getName().getLocalPart().equals("entity")) || (depth-- > 0))
        {
          if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("entity")) {
            depth++;
          }
          event = XMLUtilities.getNextSignificantEvent(xr);
        }
      }
      else
      {
        event = XMLUtilities.getNextSignificantEvent(xr, true);
        boolean hasInstances = false;
        // Start elements are left for parseEntityInstance, which finds the 'instance' element
        // itself. Any other event is read and dropped here before the next look.
        while (!XMLUtilities.isEndEventForTag(event, "entity")) {
          if (event.isStartElement()) {
            parseEntityInstance(xr, parent, entId);
            hasInstances = true;
          }
          else {
            event = XMLUtilities.getNextSignificantEvent(xr);
          }
          event = XMLUtilities.getNextSignificantEvent(xr, true);
        }

        // An entity element with no instances records that the parent is known to have none of
        // this entity, rather than leaving the count unknown.
        if (!hasInstances) {
          parent.setNoKnownChildren(entId);
        }
        // Consumes the closing 'entity' tag so that the caller's loop sees the next sibling.
        XMLUtilities.getNextSignificantEvent(xr);
      }
    }
    catch (XMLStreamException ex)
    {
      throw new DeterminationsServerParseException(ex.getMessage(), ex);
    }
  }

  public static void parseEntityInstance(XMLEventReader xr, AssessEntityInstance parent, String entId)
  {
    StartElement el = XmlUtils.findElement("instance", xr);
    String instId = XMLUtilities.getAttributeValue(el, XmlConstants.QIdAttr, null);
    if (instId == null) {
      throw new DeterminationsServerParseException("missing 'id' attribute for 'instance' element in instance '" + parent.getIdentifier().toString() + "'");
    }

    // The instance is created through the parent's owning data, keyed by the parent identifier,
    // entity id and instance id, before its contents are read into it.
    AssessEntityInstance inst = parent.getOwner().addEntityInstance(parent.getIdentifier(), entId, instId);
    parseInstanceContents(xr, inst);
    try {
      // Consumes the closing 'instance' tag that parseInstanceContents stopped at.
      XMLUtilities.getNextSignificantEvent(xr);
    }
    catch (XMLStreamException ex) {
      throw new DeterminationsServerParseException(ex.getMessage(), ex);
    }
  }

  public static void parseInstanceContents(XMLEventReader xr, AssessEntityInstance inst)
  {
    // The global instance ends with 'global-instance' and every other instance ends with
    // 'instance', so the same loop serves both levels.
    String endEl = inst.getIdentifier().equals(AssessEntityInstanceIdentifier.GLOBAL_IDENTIFIER) ? "global-instance" : "instance";
    try
    {
      XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
      while (!XMLUtilities.isEndEventForTag(event, endEl)) {
        if (event.isStartElement()) {
          String name = event.asStartElement().getName().getLocalPart();
          if (name.equals("entity")) {
            parseEntityList(xr, inst);
          }
          else if (name.equals("attribute")) {
            GenericSessionDataParser102.parseAttribute(xr, inst);
          }
          else if (name.equals("relationship")) {
            GenericSessionDataParser102.parseRelationship(xr, inst);
          }
          else {
            // Any other child element is rejected instead of skipped, so one unknown tag fails the
            // whole parse.
            throw new DeterminationsServerParseException("unexpected tag '" + name + "' in entity instance '" + inst.getIdentifier().toString() + "'");
          }
        }
        else
        {
          event = XMLUtilities.getNextSignificantEvent(xr);
        }
        event = XMLUtilities.getNextSignificantEvent(xr, true);
      }
    }
    catch (XMLStreamException ex)
    {
      throw new DeterminationsServerParseException(ex.getMessage(), ex);
    }
  }
}

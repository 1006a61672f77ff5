/*
 * Static helpers that read interview request XML through an XMLWalker into session objects: the
 * goal from a goal-state element, and the submitted screen's control values into ScreenData.
 * parseControlData is the recursive core. It dispatches each child element by name, and the
 * container, entity-group and containment-relationship controls recurse back into it for nested or
 * child instances. Those child instances come from ScreenData.getOrCreateInstance. Duplicate
 * instance ids or targets, a mismatched source instance, or a missing or repeated current-value
 * raise InvalidScreenDataException, and a reference relationship with no set-targets raises
 * InvalidRequestException.
 */
package com.oracle.determinations.server.services.interview.v12_2_5.xml;

import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.InvalidScreenDataException;
import com.oracle.determinations.server.interview.ExistingAttachment;
import com.oracle.determinations.server.interview.FileData;
import com.oracle.determinations.server.interview.InstanceData;
import com.oracle.determinations.server.interview.ScreenData;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;

public final class InterviewParser1225
{
  /**
   * Returns null when there is no goal-state element; otherwise the element's text is resolved to
   * a goal of the given session.
   */
  public static InterviewGoal parseGoal(XMLWalker xr, InterviewSession session)
  {
    if (xr.enterElement("goal-state"))
    {
      String goalState = xr.getString();
      xr.leaveElement();
      
      return InterviewGoal.getGoalFromState(session, goalState);
    }
    
    return null;
  }

  /**
   * The screen's id and its context entity and instance ids come from attributes, and its controls
   * fill the screen's own instance; returns null when no screen element is present.
   */
  public static ScreenData parseScreenData(XMLWalker xr, TimeZone tz)
  {
    if (xr.enterElement("screen"))
    {
      ScreenData screenData = new ScreenData(
        xr.getAttribute("id"), 
        xr.getAttribute("context-entity-id"), 
        xr.getAttribute("context-instance-id"));
      parseControlData(xr, tz, screenData.getScreenInst());
      
      xr.leaveElement();
      return screenData;
    }
    
    return null;
  }

  /**
   * Loops until enterElement returns null, handling each child in turn. Each branch consumes the
   * child's content, and the shared leaveElement closes it. Unknown elements are skipped. A
   * container-control recurses with the same instance, so its controls land in the enclosing
   * instance rather than a new one.
   */
  public static void parseControlData(XMLWalker xr, TimeZone tz, InstanceData instData)
  {
    String elName;
    while ((elName = xr.enterElement()) != null)
    {
      if (isAttributeControlElement(elName))
        parseAttributeControlValue(xr, tz, instData);
      else if (elName.equals("containment-relationship-control"))
        parseContainmentRelationshipControl(xr, tz, instData);
      else if (elName.equals("reference-relationship-control"))
        parseRefRelControl(xr, instData);
      else if (elName.equals("entity-group-control"))
        parseEntGroupControl(xr, tz, instData.getData());
      else if (elName.equals("container-control"))
        parseControlData(xr, tz, instData);
      else if (elName.equals("attachment-control"))
        parseAttachmentData(xr, instData);
      else if (elName.equals("signature-control"))
        parseSignatureData(xr, instData);
      else
        xr.skip();
      
      xr.leaveElement();
    }
  }

  /**
   * Each existing-files file becomes an ExistingAttachment keyed by attachment id and file name.
   * Each files-to-upload file becomes a FileData whose content is the element's text. Both lists
   * are appended to, so repeated entries accumulate.
   */
  private static void parseAttachmentData(XMLWalker xr, InstanceData instData)
  {
    String el;
    while ((el = xr.enterElement()) != null)
    {
      if (el.equals("existing-files"))
      {
        while (xr.enterElement("file"))
        {
          String name = xr.getAttribute("file-name");
          String strAttachmentId = xr.getAttribute("attachment-id");

          instData.addExistingAttachmentFile(
            new ExistingAttachment(strAttachmentId, name));

          xr.leaveElement();
        }
      }
      else if (el.equals("files-to-upload"))
      {
        while (xr.enterElement("file"))
        {
          String name = xr.getAttribute("file-name");
          String content = xr.getString();

          instData.addNewAttachmentFile(new FileData(name, content));

          xr.leaveElement();
        }
      }
      
      xr.leaveElement();
    }
  }

  /**
   * Uses setters rather than adders, so only one signature of each kind is kept, and a later
   * element replaces an earlier one.
   */
  private static void parseSignatureData(XMLWalker xr, InstanceData instData)
  {
    String el;
    while ((el = xr.enterElement()) != null)
    {
      if (el.equals("existing-file"))
      {
        String name = xr.getAttribute("file-name");
        String strAttachmentId = xr.getAttribute("attachment-id");

        instData.setExistingSignatureFile(
          new ExistingAttachment(strAttachmentId, name));
      }
      else if (el.equals("file-to-upload"))
      {
        String name = xr.getAttribute("file-name");
        String content = xr.getString();

        instData.setNewSignatureFile(new FileData(name, content));
      }
      
      xr.leaveElement();
    }
  }

  /**
   * Every entity-instance-control in the group gets, or reuses, an instance of the group's
   * entity-id in the shared ScreenData, and its controls are parsed into that instance.
   */
  private static void parseEntGroupControl(XMLWalker xr, TimeZone tz, ScreenData data)
  {
    String entId = xr.getAttribute("entity-id");
    HashSet<String> instIdHash = new HashSet<String>();

    String el;
    while ((el = xr.enterElement()) != null)
    {
      if (el.equals("entity-instance-control"))
      {
        String instId = xr.getAttribute("context-instance-id");
        // Instance ids must be unique within one group: two children with context-instance-id "p1"
        // make the second one throw.
        if (instIdHash.contains(instId))
          throw new InvalidScreenDataException("Multiple entity instances with context-instance-id '"
            + instId + "' have been defined for entity group '" + entId + "'.");
        instIdHash.add(instId);

        InstanceData childInst = data.getOrCreateInstance(entId, instId);

        parseControlData(xr, tz, childInst);
      }

      xr.leaveElement();
    }
  }

  /**
   * The source entity and instance given in the attributes must equal the instance being filled.
   * The targets come from set-targets, and the list replaces the relationship's targets on that
   * instance.
   */
  private static void parseRefRelControl(
    XMLWalker xr, InstanceData instData)
  {
    String relId = xr.getAttribute("relationship-id");
    String srcEntId = xr.getAttribute("source-entity-id");
    String srcInstId = xr.getAttribute("source-instance-id");

    if (!instData.getEntityId().equals(srcEntId)
        || !instData.getInstanceId().equals(srcInstId))
      throw new InvalidScreenDataException(
        "Entity instance mismatch for containment relationship control. Expected: "
        + instData.getEntityId() + "[" + instData.getInstanceId() 
        + "]. Actual: " + srcEntId + "[" + srcInstId + "].");

    // targets stays null unless a set-targets element appears. An empty set-targets gives an empty
    // list, which is accepted, while a missing one throws below.
    ArrayList<String> targets = null;
    HashSet<String> processedTargets = new HashSet<String>();

    String el;
    while ((el = xr.enterElement()) != null)
    {
      if (el.equals("set-targets"))
      {
        targets = new ArrayList<String>();

        while (xr.enterElement("target"))
        {
          String targetId = xr.getString();

          // processedTargets is shared across the whole control, so a target id listed twice, such
          // as "a" then "a", is rejected.
          if (processedTargets.contains(targetId))
            throw new InvalidScreenDataException("Duplicate target '" + targetId 
              + "' have been defined for reference relationship '" + relId 
              + "' in entity '" + srcEntId + "[" + srcInstId + "]'.");
          processedTargets.add(targetId);

          targets.add(targetId);

          xr.leaveElement();
        }
      }
      else
      {
        xr.skip();
      }

      xr.leaveElement();
    }

    if (targets == null)
      throw new InvalidRequestException("No targets specified for reference relationship '" + relId 
        + "' in entity '" + srcEntId + "[" + srcInstId + "]'.");
    instData.setRelTargets(relId, targets);
  }

  /**
   * Each entity-instance-control creates or reuses an instance of target-entity-id in the same
   * ScreenData and parses its controls recursively. Their ids, in document order, become the
   * relationship's targets, and these are set even when the list is empty.
   */
  private static void parseContainmentRelationshipControl(
    XMLWalker xr, TimeZone tz, InstanceData instData)
  {
    String relId = xr.getAttribute("relationship-id");

    String targetEntId = xr.getAttribute("target-entity-id");
    String srcEntId = xr.getAttribute("source-entity-id");
    String srcInstId = xr.getAttribute("source-instance-id");

    if (!instData.getEntityId().equals(srcEntId)
        || !instData.getInstanceId().equals(srcInstId))
      throw new InvalidScreenDataException(
        "Entity instance mismatch for containment relationship control. Expected: "
        + instData.getEntityId() + "[" + instData.getInstanceId() 
        + "]. Actual: " + srcEntId + "[" + srcInstId + "].");

    HashSet<String> instIdHash = new HashSet<String>();
    ArrayList<String> targetInsts = new ArrayList<String>();

    String el;
    while ((el = xr.enterElement()) != null)
    {
      if (el.equals("entity-instance-control"))
      {
        String instId = xr.getAttribute("context-instance-id");

        if (instIdHash.contains(instId))
          throw new InvalidScreenDataException("Multiple entity instances with context-instance-id '"
            + instId + "' have been defined for containment relationship '" + relId + "' in entity '" 
            + srcEntId + "[" + srcInstId + "]'.");
        instIdHash.add(instId);

        targetInsts.add(instId);

        InstanceData childInst = instData.getData().getOrCreateInstance(targetEntId, instId);

        parseControlData(xr, tz, childInst);
      }
      else
      {
        xr.skip();
      }

      xr.leaveElement();
    }

    instData.setRelTargets(relId, targetInsts);
  }

  /**
   * Exactly one current-value child is required; other children are skipped. Any failure,
   * including one from parsing or setting the value, is rethrown with the attribute id and the
   * entity instance in the message.
   */
  public static void parseAttributeControlValue(XMLWalker xr, 
    TimeZone tz, InstanceData instanceData)
  {
    String attrId = xr.getAttribute("attribute-id");
    try
    {
      boolean parsedVal = false;
      
      String el;
      while ((el = xr.enterElement()) != null)
      {
        if (el.equals("current-value"))
        {
          if (parsedVal)
            throw new Exception("multiple current-value elements defined");

          Object val = AttributeValueXmlUtils.parseAttributeValue(xr, tz);
          instanceData.setAttributeValue(attrId, val);
          parsedVal = true;
        }
        else
        {
          xr.skip();
        }
        
        xr.leaveElement();
      }
      
      if (!parsedVal)
        throw new Exception("missing current-value element");
    }
    catch (Exception ex)
    {
      throw new InvalidScreenDataException("Can not set value for '" 
          + attrId + "' in entity instance '" + instanceData.getEntityId() + "[" + instanceData.getInstanceId() + "]': "
          + ex.getMessage());
    }
  }
  
  /**
   * These seven element names are the controls that carry a single attribute value, and
   * parseControlData sends them to parseAttributeControlValue.
   */
  public static boolean isAttributeControlElement(String elName)
  {
    return (elName.equals("text-control")
        || elName.equals("date-control")
        || elName.equals("datetime-control")
        || elName.equals("currency-control")
        || elName.equals("boolean-control")
        || elName.equals("number-control")
        || elName.equals("time-of-day-control"));
  }
}

/*
 * Builds AssessData from the request's session-data XML by walking it with an XMLWalker. parse
 * creates the data object and passes its global instance to parseInstanceContents. That method
 * sends each child element to parseEntityList, parseAttribute or parseRelationship. Entity lists
 * call parseEntityInstance, which registers a child instance and recurses back into
 * parseInstanceContents, so nested XML becomes a tree of instances. Each handler starts with the
 * walker already inside its element, and the caller leaves the element afterwards.
 */
package com.oracle.determinations.server.services.assess.v11_0.xml;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.InvalidXmlValue;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.util.ArrayList;
import java.util.TimeZone;

public class GenericSessionDataParser11 implements SessionDataParser
{

  /**
   * Which branch runs depends only on the style attributes: with none, the element asserts a
   * value; with either one, it requests an outcome.
   */
  public static void parseAttribute(XMLWalker xr, AssessEntityInstance inst, TimeZone tz)
  {
    String attrId = xr.getAttribute("id");
    String outStyle = xr.getAttribute("outcome-style", null);
    String knownStyle = xr.getAttribute("known-outcome-style", null);

    // check if the outcome-style has been set. If not we can assume it is
    // an assertion of a value as opposed to a definition of an outcome.
    if((outStyle == null) && (knownStyle == null))
    {
      try
      {
        // The value is read from the element itself, with the action's time zone passed through. A
        // parse failure is rethrown as InvalidXmlValue naming both the attribute and the enclosing
        // entity instance.
        Object value = AttributeValueXmlUtils.parseAttributeValue(xr, tz);
        inst.addAttribute(attrId, value);
      }
      catch(IllegalArgumentException ex)
      {
        throw new InvalidXmlValue("Can not parse value for attribute '" + attrId + "' in entity '" + inst.getIdentifier().toString() + "', " + ex.getMessage());
      }
    }
    else
    {
      // known-outcome-style wins. An element carrying both it and outcome-style gets a two-style
      // outcome, and outcome-style is ignored. A style that OutcomeStyle.fromString rejects
      // becomes InvalidRequestException.
      if(knownStyle != null)
      {
        String unknownStyle = xr.getAttribute("unknown-outcome-style");
        try
        {
          inst.addOutcome(new AttributeOutcome(attrId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle)));
        }
        catch(IllegalArgumentException ex)
        {
          throw new InvalidRequestException("Invalid outcome style specified for attribute '" + attrId + "'.");
        }
      }
      else
      {
        try
        {
          inst.addOutcome(new AttributeOutcome(attrId, OutcomeStyle.fromString(outStyle)));
        }
        catch(IllegalArgumentException ex)
        {
          throw new InvalidRequestException("Invalid outcome style specified for attribute '" + attrId + "'.");
        }
      }

      // The outcome branch reads no child content, so skip passes over whatever the element holds
      // before parseInstanceContents calls leaveElement.
      xr.skip();
    }
  }

  public static void parseRelationship(XMLWalker xr, AssessEntityInstance inst)
  {
    String relId = xr.getAttribute("id");
    String outStyle = xr.getAttribute("outcome-style", null);
    String knownStyle = xr.getAttribute("known-outcome-style", null);

    // check if the outcome-style has been set. If not we can assume it is
    // an assertion of a relationship as opposed to a definition of an
    // outcome.
    if((outStyle == null) && (knownStyle == null))
    {
      // Every child must be a target element. Its instance-id values are kept in document order,
      // and an element with no targets still sets the relationship to an empty list.
      ArrayList<String> targets = new ArrayList<String>();
      String elName;
      while((elName = xr.enterElement()) != null)
      {
        if(!elName.equals("target"))
          throw new InvalidRequestException("invalid element in relationship specification '" + relId + "' in entity instance '" + inst.getIdentifier().toString() + "'");

        String targetEnt = xr.getAttribute("instance-id");
        targets.add(targetEnt);

        xr.leaveElement();
      }
      inst.setRelationships(relId, targets);
    }
    else
    {
      if(knownStyle != null)
      {
        String unknownStyle = xr.getAttribute("unknown-outcome-style", null);
        // The unknown style is read with a null default here, so a missing one gets a message
        // naming the relationship.
        if(unknownStyle == null)
          throw new InvalidRequestException("Expected attribute 'unknown-outcome-style' for relationship outcome '" + relId + "'.");
        
        try
        {
          inst.addOutcome(new RelationshipOutcome(relId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle)));
        }
        catch(IllegalArgumentException ex)
        {
          throw new InvalidRequestException("Invalid outcome style specified for relationship '" + relId + "'.");
        }
      }
      else
      {
        try
        {
          inst.addOutcome(new RelationshipOutcome(relId, OutcomeStyle.fromString(outStyle)));
        }
        catch(IllegalArgumentException ex)
        {
          throw new InvalidRequestException("Invalid outcome style specified for relationship '" + relId + "'.");
        }
      }
    }
  }

  /**
   * The walker must already be inside the element holding the global instance's contents;
   * AssessAction122 enters global-instance before calling. Walker errors become
   * InvalidRequestException, with the original kept as the cause.
   */
  @Override
  public AssessData parse(XMLWalker xr, AbstractServiceAction action)
  {
    try
    {
      AssessData data = new AssessData();
      
      parseInstanceContents(xr, data.getGlobalEntityInstance(), action.getTimeZone());
      
      return data;
    }
    catch(XMLWalkerException ex)
    {
      throw new InvalidRequestException(ex.getMessage(), ex);
    }
  }
  
  /**
   * inferred defaults to false when absent. For an inferred list, the content is skipped and
   * nothing is recorded; otherwise every child must be an instance element.
   */
  public static void parseEntityList(XMLWalker xr, AssessEntityInstance parent, TimeZone tz)
  {
    String entId = xr.getAttribute("id");
    // type code 1 parses the value as a boolean
    boolean isInferred = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, xr.getAttribute("inferred", "false"), null);

    if(!isInferred)
    {
      String elName;
      boolean hasInstances = false;
      
      while((elName = xr.enterElement()) != null)
      {
        if(!elName.equals("instance"))
          throw new InvalidRequestException("Unexpected element. Expected: instance. Actual: " + elName);
  
        parseEntityInstance(xr, parent, entId, tz);
  
        xr.leaveElement();
        
        // This is set only after a child has been parsed. So <entity id="x"/> with no instance
        // children reaches setNoKnownChildren("x") on the parent.
        hasInstances = true;
      }
      
      // no entities defined and none inferred -> Mark entity as set.
      if(!hasInstances)
        parent.setNoKnownChildren(entId);
    }
    else
      xr.skip();
  }
  
  /**
   * The instance is created through the parent's owning AssessData, keyed by the parent
   * identifier, entity id and instance id. It is then filled by the same loop used for the global
   * instance.
   */
  public static void parseEntityInstance(XMLWalker xr, AssessEntityInstance parent, String entId, TimeZone tz)
  {
    String instId = xr.getAttribute("id");
    
    AssessEntityInstance inst = parent.getOwner().addEntityInstance(parent.getIdentifier(), entId, instId);
    
    parseInstanceContents(xr, inst, tz);
  }
  
  /**
   * Accepts entity, attribute and relationship children in any order and number. Any other tag
   * aborts with an error naming the tag and the instance.
   */
  public static void parseInstanceContents(XMLWalker xr, AssessEntityInstance inst, TimeZone tz)
  {
    String name;
    while((name = xr.enterElement()) != null)
    {
      if(name.equals("entity"))
        parseEntityList(xr, inst, tz);
      else if(name.equals("attribute"))
        parseAttribute(xr, inst, tz);
      else if(name.equals("relationship"))
        parseRelationship(xr, inst);
      else
        throw new InvalidRequestException("unexpected tag '" + name + "' in entity instance '" + inst.getIdentifier().toString() + "'");

      // Handlers leave the walker inside their element, so this closes it before the next sibling
      // is entered.
      xr.leaveElement();
    }
  }
}

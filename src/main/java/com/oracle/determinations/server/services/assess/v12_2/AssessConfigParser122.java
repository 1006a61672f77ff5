/*
 * Reads the children of an assess config element into an AssessConfig. Six boolean flags and one
 * outcome element are each optional, but they must come in a fixed order and at most once. Each
 * check consumes a matching element and advances, so anything out of order, repeated or unknown
 * stays in el and is rejected at the end. For example, show-events followed by show-silent sets
 * the events flag, then fails with "Unexpected element in config: show-silent". parseOutcomes
 * turns the outcome element into per-entity lists of outcomes.
 */
package com.oracle.determinations.server.services.assess.v12_2;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.data.AssessOutcome;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.InvalidXmlValue;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;

public final class AssessConfigParser122 implements AssessConfigParser
{
  @Override
  public void parse(XMLWalker xr, AssessConfig config)
  {
    // enterElement yields null when no children remain, so an empty config passes every check and
    // sets nothing.
    String el = xr.enterElement();
    if("show-silent".equals(el))
    {
      // Text that fromXmlString rejects with IllegalArgumentException is reported as
      // InvalidXmlValue naming the type, the text and the element. The same pattern repeats for
      // each flag below.
      final String elVal = xr.getString();
      try
      {
        // type code 1 parses the value as a boolean
        final Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
        config.setShowSilent(val);
        
        xr.leaveElement();
        el = xr.enterElement();
      }
      catch(IllegalArgumentException ex)
      {
        throw new InvalidXmlValue("boolean", elVal, "show-silent");
      }
    }
    
    if("show-invisible".equals(el))
    {
      final String elVal = xr.getString();
      try
      {
        final Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
        config.setShowInvisible(val);
        
        xr.leaveElement();
        el = xr.enterElement();
      }
      catch(IllegalArgumentException ex)
      {
        throw new InvalidXmlValue("boolean", elVal, "show-invisible");
      }
    }
    
    if("show-properties".equals(el))
    {
      final String elVal = xr.getString();
      try
      {
        final Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
        config.setShowProperties(val);
        
        xr.leaveElement();
        el = xr.enterElement();
      }
      catch(IllegalArgumentException ex)
      {
        throw new InvalidXmlValue("boolean", elVal, "show-properties");
      }
    }
    
    if("show-events".equals(el))
    {
      final String elVal = xr.getString();
      try
      {
        final Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
        config.setShowEvents(val);
        
        xr.leaveElement();
        el = xr.enterElement();
      }
      catch(IllegalArgumentException ex)
      {
        throw new InvalidXmlValue("boolean", elVal, "show-events");
      }
    }
    
    if("resolve-indecision-relationships".equals(el))
    {
      final String elVal = xr.getString();
      try
      {
        final Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
        config.setResolveRelationships(val);
        
        xr.leaveElement();
        el = xr.enterElement();
      }
      catch(IllegalArgumentException ex)
      {
        throw new InvalidXmlValue("boolean", elVal, "resolve-indecision-relationships");
      }
    }
    
    if("show-version".equals(el))
    {
      final String elVal = xr.getString();
      try
      {
        final Boolean val = (Boolean) AttributeValueXmlUtils.fromXmlString(AttributeType.BOOLEAN, elVal, null);
        config.setShowVersion(val);
        
        xr.leaveElement();
        el = xr.enterElement();
      }
      catch(IllegalArgumentException ex)
      {
        throw new InvalidXmlValue("boolean", elVal, "show-version");
      }
    }
    
    if("outcome".equals(el))
    {
      parseOutcomes(xr, config);
      xr.leaveElement();
      el = xr.enterElement();
    }
    
    if(el != null)
      throw new InvalidRequestException("Unexpected element in config: " + el);
  }
  
  /**
   * Each child of outcome must be an entity element naming an entity by id and holding
   * attribute-outcome or relationship-outcome elements; anything else throws.
   */
  private void parseOutcomes(XMLWalker xr, AssessConfig config)
  {
    String el;
    while((el = xr.enterElement()) != null)
    {
      if(!el.equals("entity"))
        throw new InvalidRequestException("Unexpected element in outcome: " + el);
      
      String entId = xr.getAttribute("id");
      // A new list is made for each entity element and filled in document order. An entity with no
      // outcome children still adds an empty list.
      ArrayList<AssessOutcome> outcomes = new ArrayList<AssessOutcome>();
      
      String outcomeEl;
      while((outcomeEl = xr.enterElement()) != null)
      {
        if(!outcomeEl.equals("attribute-outcome") && !outcomeEl.equals("relationship-outcome"))
          throw new InvalidRequestException("Unexpected element in outcome configuration: " + outcomeEl);

        String outId = xr.getAttribute("id");
        String outcomeStyle = xr.getAttribute("outcome-style", null);
        
        AssessOutcome outcome;
        try
        {
          // outcome-style wins. When it is present, a single-style outcome is built and the other
          // styles are not read. Otherwise both known-outcome-style and unknown-outcome-style are
          // read with no default.
          if(outcomeStyle != null)
          {
            if(outcomeEl.equals("attribute-outcome"))
              outcome = new AttributeOutcome(outId, OutcomeStyle.fromString(outcomeStyle));
            else
              outcome = new RelationshipOutcome(outId, OutcomeStyle.fromString(outcomeStyle));
          }
          else
          {
            String unknownStyle = xr.getAttribute("unknown-outcome-style");
            String knownStyle = xr.getAttribute("known-outcome-style");
      
            if(outcomeEl.equals("attribute-outcome"))
              outcome = new AttributeOutcome(outId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle));
            else
              outcome = new RelationshipOutcome(outId, OutcomeStyle.fromString(knownStyle), OutcomeStyle.fromString(unknownStyle));
          }          
        }
        catch(IllegalArgumentException ex)
        {
          // A style that OutcomeStyle.fromString rejects becomes an error naming the outcome and
          // its entity.
          throw new InvalidRequestException("Invalid outcome style specified for outcome '" + outId + "' in entity '" + entId + "'.");
        }
        
        outcomes.add(outcome);
        xr.leaveElement();
      }
      
      // Each entity element adds its list after its last outcome is read, and then its element is
      // left.
      config.addAssessOutcomesForEntity(entId, outcomes);
      xr.leaveElement();
    }
  }
}

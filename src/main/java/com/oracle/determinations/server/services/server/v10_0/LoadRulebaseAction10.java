/*
 * Loads one rulebase on request and echoes its name back. process reads the name from the payload
 * and asks the rulebase service for it, and only if that succeeds does it write the response. The
 * returned rulebase is not kept. Any failure during the lookup is rethrown as a
 * RulebaseLoadException carrying the name and the cause.
 */
package com.oracle.determinations.server.services.server.v10_0;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.exceptions.RulebaseLoadException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.xml.XMLUtilities;

import javax.xml.stream.XMLEventReader;

/**
 * Load Rulebase Action.
 */
public class LoadRulebaseAction10 extends AbstractServiceAction implements ServiceAction
{
  public static final String NAME    = "LoadRulebase";
  public static final String ACTION  = "http://oracle.com/determinations/server/10.0/server/types/LoadRulebase";

  /**
   * Create an instance of 'LoadRulebaseAction10'
   *
   * @param parent
   */
  public LoadRulebaseAction10(NativeService parent)
  {
    super(parent, NAME, ACTION);
  }

  public XmlStringWriter process(DSSoapRequest request)
  {
    if(request == null)
    {
      // A null request is rejected before any configuration or rulebase access.
      throw new DeterminationsServerException("There is no request to process");
    }
    // Setup basic configuration values
    language = ctx.getConfig().getDefaultLanguage();
    timezone = getTimeZone(request);

    // Process the request
    String name = getRulebaseIdenfifier(request.getPayload());
    try
    {
      ctx.getRulebaseService().getRulebase(null, name);
    }
    catch (Exception ex)
    {
      throw new RulebaseLoadException(name, ex);
    }

    // Write the response
    return writeResponse(name);
  }

  /** Read the rulebase indentiy */
  private String getRulebaseIdenfifier(XMLEventReader payload)
  {
    try
    {
      // The outer request element must be reached first; the text of the first rulebase element
      // after it becomes the name.
      XMLUtilities.readToStartElement(payload, "load-rulebase-request");
      XMLUtilities.readToStartElement(payload, "rulebase");
      return XMLUtilities.getAllCharacters(payload);
    }
    catch (Exception ex)
    {
      // Parse problems become a parse exception that keeps the original message and cause.
      throw new DeterminationsServerParseException(ex.getMessage(), ex);
    }
  }

  /** Write the response */
  private XmlStringWriter writeResponse(String rulebaseName)
  {
    XmlStringWriter xw = new XmlStringWriter();
    xw.setCurrentPrefix(parent.getNamspacePrefix());
    xw.openElement("load-rulebase-response");
    // The name is echoed as read from the request, not taken from the loaded rulebase.
    xw.writeElement("rulebase-loaded", rulebaseName);
    xw.closeElement("load-rulebase-response");
    return xw; 
  }
}

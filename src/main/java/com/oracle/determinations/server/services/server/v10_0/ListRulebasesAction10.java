/*
 * Lists every rulebase in the service registry together with the WSDL addresses of its current
 * generic and specific assess services. For each rulebase key of the registry map, process scans
 * that rulebase's service list for a GenericAssessServiceCurrent and a
 * SpecificAssessServiceCurrent. It then writes both endpoints, made absolute against the request's
 * servlet URL and suffixed with ?wsdl. A rulebase lacking either service aborts the whole request
 * with a serialization exception, so no partial list is returned.
 */
package com.oracle.determinations.server.services.server.v10_0;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.assess.current.GenericAssessServiceCurrent;
import com.oracle.determinations.server.services.assess.current.SpecificAssessServiceCurrent;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * List Rulebases service implementation.
 */
public class ListRulebasesAction10 extends AbstractServiceAction implements ServiceAction
{

  public static final String NAME    = "ListRulebases";
  public static final String ACTION  = "http://oracle.com/determinations/server/10.0/server/types/ListRulebases";

  /**
   * Create an instance of the 'ListRulebases' Action.
   *
   * @param parent the native service
   */
  public ListRulebasesAction10(NativeService parent)
  {
    super(parent, NAME, ACTION);
  }

  /**
   * Process the Request
   *
   * @param request the request
   */
  @SuppressWarnings("unchecked")
  public XmlStringWriter process(DSSoapRequest request)
  {
    if (null == request)
    {
      throw new DeterminationsServerException("There is no request to process");
    } 

    // Setup basic configuration values
    language = ctx.getConfig().getDefaultLanguage();
    timezone = getTimeZone(request);

    // Process the request
    XmlStringWriter xw = new XmlStringWriter();
    XmlUtils.findElement("list-rulebases-request", request.getPayload());
    xw.setCurrentPrefix(parent.getNamspacePrefix());
    xw.openElement("list-rulebases-response");


    // For each rulebase
    Map serviceByRb = ctx.getServiceRegistry().getRulebaseServices();
    // Rulebases appear in the key order of the registry's map, which depends on the map
    // implementation.
    Iterator rulebases = serviceByRb.keySet().iterator();
    while (rulebases.hasNext())
    {
      // The raw map is assumed to hold InterviewRulebase keys and List values; anything else fails
      // with a ClassCastException.
      InterviewRulebase rb = (InterviewRulebase) rulebases.next();
      List services = (List) serviceByRb.get(rb);
      xw.openElement("rulebase", new String[] { "name" }, new String[] { rb.getName() });

      // Find generics and specifics
      DSServicePlugin generic = null;
      DSServicePlugin specific = null;
      Iterator i = services.iterator();
      // If a list holds more than one service of a kind, the last one found is used.
      while (i.hasNext())
      {
        Object s = i.next();
        if (s instanceof GenericAssessServiceCurrent)
        {
          generic = (DSServicePlugin) s;
        }
        else if (s instanceof SpecificAssessServiceCurrent)
        {
          specific = (DSServicePlugin) s;
        }
      } // while

      // Service check
      if (generic == null || specific == null)
        throw new DeterminationsServerSerializationException("Could not find current assess services for rulebase: " + rb.getName());

      // Write endpoints
      String h = request.getServletURL();
      // For a servlet URL h and generic endpoint e, the element holds makeAbsoluteEncodedURL(h, e)
      // followed by ?wsdl; the specific entry is built the same way.
      xw.writeElement("generic-wsdl", UTF8EncodingUtils.makeAbsoluteEncodedURL(h, generic.getEndpoint()) + "?wsdl");
      xw.writeElement("specific-wsdl", UTF8EncodingUtils.makeAbsoluteEncodedURL(h, specific.getEndpoint()) + "?wsdl");
      xw.closeElement("rulebase");
    } // while

    // Only reached when every rulebase had both services; an empty registry yields an empty
    // response element.
    xw.closeElement("list-rulebases-response");
    return xw; 
  }
}

/*
 * Answers a list-rulebases SOAP request for the 10.4 server service by describing every rulebase
 * in the service registry's rulebase-to-services map. process rejects a null request and sets the
 * action's language and time zone. It then opens list-rulebases-response under the parent's
 * namespace prefix and passes each rulebase, its service list and the servlet URL to
 * writeRulebase. Besides the name, languages and services, writeRulebase adds the rulebase version
 * when present, the build time and the policy-modeling version. Any failure there becomes a
 * serialization exception that ends the request.
 */
package com.oracle.determinations.server.services.server.v10_4;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.List;
import java.util.Map;

/**
 * A request action that returns a list of rulebases the engine
 * can interview.
 */
public class ListRulebasesAction104
extends AbstractServiceAction
implements ServiceAction
{
  public static final String  NAME   = "ListRulebases";
  public static final String  ACTION =
    "http://oracle.com/determinations/server/10.2/server/types/" +
    NAME;

  public ListRulebasesAction104(NativeService parent)
  {
    super(parent,
          NAME,
          ACTION);
  }

  @Override
  public XmlStringWriter process(DSSoapRequest request)
  {
    if (request == null)
    {
      throw(new DeterminationsServerException("There is no request to process"));
    }

    this.language = this.ctx.getConfig().getDefaultLanguage();
    this.timezone = this.getTimeZone(request);

    XmlStringWriter    xw = new XmlStringWriter();

    XmlUtils.findElement(
      "list-rulebases-request",
      request.getPayload());

    Map<InterviewRulebase, List<DSServicePlugin>> servicesByRulebase =
      this.ctx.getServiceRegistry().getRulebaseServices();

    xw.setCurrentPrefix(this.parent.getNamspacePrefix());
    xw.openElement(
      "list-rulebases-response");
    String servletURL = request.getServletURL();
    // Output order follows the key-set iteration order of the registry's map.
    for (InterviewRulebase rb : servicesByRulebase.keySet())
    {
      List<DSServicePlugin> services = servicesByRulebase.get(rb);
      this.writeRulebase(rb, services, xw, servletURL);
    }
    xw.closeElement(
      "list-rulebases-response");
    return(xw);
  }

  /**
   * Unchecked is suppressed for the raw List; each element is cast to DSServicePlugin inside the
   * try, so a bad element or a null list surfaces as a serialization exception.
   */
  @SuppressWarnings("unchecked")
  private void writeRulebase(
    InterviewRulebase    rb,
    List                 services,
    XmlStringWriter      xw,
    String               servletURL)
  {
    try
    {
      xw.openElement("rulebase", new String [] {"name"}, new String [] {rb.getName()});
      {
        xw.openElement("available-languages");
        {
          for (String locale : rb.getLocales())
          {
            // Hyphens become underscores, so en-US is written as en_US.
            xw.writeElement("language", locale.replace('-','_'));
          }
        }
        xw.closeElement("available-languages");
        
        // A rulebase without a version gets no rulebase-version element at all.
        if(rb.getVersion() != null)
        {
          xw.writeElement(
            "rulebase-version",
            rb.getVersion());
        }

        // The build time is formatted in UTC with a 'Z' suffix; a missing one
        // gives an empty element.
        String btStr = DateTimeFormatter.formatISOGMT(rb.getBuildTime());
        xw.writeElement(
          "build-time",
          btStr);
        
        // Written unconditionally, unlike the rulebase version above.
        xw.writeElement(
          "policy-modeling-version",
          rb.getPolicyModelingVersion());

        xw.openElement("available-services");
        {
          for (Object obj : services)
          {
            DSServicePlugin s = (DSServicePlugin)obj;
            // The text is the plugin endpoint made absolute against the servlet URL by
            // makeAbsoluteEncodedURL, with ?wsdl appended to address that service's description.
            xw.writeElement(
              "service",
              new String [] { "name" },
              new String [] { s.getName() },
              UTF8EncodingUtils.makeAbsoluteEncodedURL(servletURL, s.getEndpoint()) + "?wsdl");
          }
        }
        xw.closeElement("available-services");
      }
      xw.closeElement("rulebase");
    }
    catch (Exception ex)
    {
      // The original exception is kept as the cause and its message reused.
      throw(new DeterminationsServerSerializationException(ex.getMessage(), ex));
    }
  }
}

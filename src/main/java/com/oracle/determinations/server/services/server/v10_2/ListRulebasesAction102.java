/*
 * Answers a list-rulebases SOAP request by describing every rulebase in the service registry's
 * rulebase-to-services map. process rejects a null request and sets the action's language and time
 * zone. It then opens list-rulebases-response under the parent's namespace prefix and calls
 * writeRulebase once per map key, passing that key's service list and the request's servlet URL.
 * writeRulebase writes the rulebase name, its locales and one service element per plugin. It turns
 * any failure into a serialization exception that aborts the whole response.
 */
package com.oracle.determinations.server.services.server.v10_2;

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

import java.util.List;
import java.util.Map;

/**
 * A request action that returns a list of rulebases the engine
 * can interview.
 */
public class ListRulebasesAction102
extends AbstractServiceAction
implements ServiceAction
{
  public static final String  NAME   = "ListRulebases";
  public static final String  ACTION =
    "http://oracle.com/determinations/server/10.2/server/types/" +
    NAME;

  public ListRulebasesAction102(NativeService parent)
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

    // Rulebases appear in the response in the iteration order of this map's key set.
    Map<InterviewRulebase, List<DSServicePlugin>> servicesByRulebase =
      this.ctx.getServiceRegistry().getRulebaseServices();

    xw.setCurrentPrefix(this.parent.getNamspacePrefix());
    xw.openElement(
      "list-rulebases-response");
    // Read once so every service link is resolved against the same servlet URL.
    String servletURL = request.getServletURL();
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
   * Unchecked is suppressed because services is a raw List; each element is cast to
   * DSServicePlugin inside the try, so a null list or a non-plugin element surfaces as a
   * serialization exception.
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
            // Locale tags are written with underscores, so en-US becomes en_US.
            xw.writeElement("language", locale.replace('-','_'));
          }
        }
        xw.closeElement("available-languages");

        xw.openElement("available-services");
        {
          for (Object obj : services)
          {
            DSServicePlugin s = (DSServicePlugin)obj;
            // The element text is the plugin endpoint made absolute against the servlet URL by
            // makeAbsoluteEncodedURL, with ?wsdl appended so the link points at that service's
            // description.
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
      // Any failure is rethrown with the same message and the original exception as cause, which
      // ends process with the writer only partly written.
      throw(new DeterminationsServerSerializationException(ex.getMessage(), ex));
    }
  }
}

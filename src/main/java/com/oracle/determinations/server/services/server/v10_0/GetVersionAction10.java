/*
 * Answers the get-version request with the server version, the rule engine's version and the
 * display name of the configured time zone. process rejects a null request, then sets the
 * inherited language and timezone fields. It locates the request element in the payload and writes
 * the three values inside the response element.
 */
package com.oracle.determinations.server.services.server.v10_0;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;

/**
 * The 'GetVersion' Action.
 */
public class GetVersionAction10 extends AbstractServiceAction implements ServiceAction
{

  public static final String NAME    = "GetVersion";
  public static final String ACTION  = "http://oracle.com/determinations/server/10.0/server/types/GetVersion";

  /**
   * Create a new instance of 'GetVersionAction10'
   *
   * @param parent
   */
  public GetVersionAction10(NativeService parent)
  {
    super(parent, NAME, ACTION);
  }
  
public XmlStringWriter process(DSSoapRequest request)
  {
    if(request == null)
    {
      // A null request stops processing before any configuration is read.
      throw new DeterminationsServerException("There is no request to process");
    }
    // Setup basic configuration values
    language = ctx.getConfig().getDefaultLanguage();
    timezone = getTimeZone(request);

    // Process the request
    XmlStringWriter xw = new XmlStringWriter();
    XmlUtils.findElement("get-version-request", request.getPayload());
    xw.setCurrentPrefix(parent.getNamspacePrefix());
    xw.openElement("get-version-response");
    
    // The server version is a fixed literal, while the engine version is asked of the rule engine
    // on each call.
    xw.writeElement("determinations-server-version", "10.4.2.18");
    xw.writeElement("determinations-engine-version", ctx.getRuleEngine().getVersion());
    // This reports the server's configured time zone, not the request time zone stored in timezone
    // above.
    xw.writeElement("determinations-engine-timezone", ctx.getConfig().getTimeZone().getDisplayName());
    xw.closeElement("get-version-response");
    
    return xw; 
  }

}

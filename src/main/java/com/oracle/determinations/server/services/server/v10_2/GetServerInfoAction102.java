/*
 * Answers a server-information SOAP request with a get-server-info-response element. The element
 * holds the server version, the rule engine and interview engine versions, and the display name of
 * the configured time zone. process first rejects a null request, then records the default
 * language and the request's time zone on the action. It then builds the response in a fresh
 * XmlStringWriter under the parent service's namespace prefix and returns that writer.
 */
package com.oracle.determinations.server.services.server.v10_2;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;

/**
 * A request action that returns general server information.
 */
public class GetServerInfoAction102
extends AbstractServiceAction
implements ServiceAction
{
  public static final String NAME   = "GetServerInfo";
  public static final String ACTION =
    "http://oracle.com/determinations/server/10.2/server/types/" +
    NAME;

  public GetServerInfoAction102(NativeService parent)
  {
    super(parent,
          NAME,
          ACTION);
  }

  @Override
  public XmlStringWriter process(DSSoapRequest request)
  {
    // A null request cannot be answered, so it fails before any state on the action is changed.
    if (request == null)
    {
      throw(new DeterminationsServerException(
        "There is no request to process"));
    }

    this.language = this.ctx.getConfig().getDefaultLanguage();
    this.timezone = this.getTimeZone(request);

    XmlStringWriter    xw = new XmlStringWriter();

    XmlUtils.findElement(
      "get-server-info-request",
      request.getPayload());

    // The prefix is set before the first element opens so every response element carries the
    // parent service's namespace prefix.
    xw.setCurrentPrefix(this.parent.getNamspacePrefix());
    xw.openElement(
      "get-server-info-response");
    xw.writeElement(
      "determinations-server-version",
      "10.4.2.18");
    xw.writeElement(
      "determinations-engine-version",
      this.ctx.getRuleEngine().getVersion());
    xw.writeElement(
      "interview-engine-version",
      this.ctx.getInterviewEngine().getVersion());

    // This is the server's configured time zone, not the one just read from the request.
    xw.writeElement(
      "determinations-engine-timezone",
      ctx.getConfig().getTimeZone().getDisplayName());
    xw.closeElement(
      "get-server-info-response");
    return(xw);
  }
}

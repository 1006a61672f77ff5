/*
 * Serialises the global entity instance of the current interview session into a global-instance
 * element inside the response. The request element must be present, but its contents are ignored.
 * The action requires an existing context and reports that it updates the session.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.assess.v11_0.xml.GenericResponseWriter11;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class GetSessionDataAction121 extends AbstractInterviewAction {

  public static String NAME = "GetSessionData";

  public GetSessionDataAction121(NativeService service) {
    super(service, NAME, getAction(service), "get-session-data");
  }

  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }


  protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
    request.getPayload().enterRequiredElement(getRequestElement());
    request.getPayload().leaveElement();
    XMLStringBufferWriter xw = service.createResponseWriter();
    xw.openElement(getResponseElement());
    xw.openElement("global-instance");
    // Delegates to the shared instance writer; the null and three false arguments select its
    // options as that writer defines them.
    GenericResponseWriter11.writeInstanceContent(xw, context.getInterviewSession().getRuleSession().getGlobalEntityInstance(), null, false, false, false);
    xw.closeElement("global-instance");
    xw.closeElement(getResponseElement());
    return xw;
  }

  protected boolean requiresContext() {
    return true;
  }

  protected boolean updatesSession() {
    return true;
  }
}

/*
 * Handles the end-interview SOAP action. It checks that the request holds the expected element,
 * discards the interview context through the inherited destroyContext, and answers with an empty
 * response element. No context is demanded beforehand and the session is not flagged as updated.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class EndInterviewAction121 extends AbstractInterviewAction {

  public static final String NAME = "EndInterview";

  public EndInterviewAction121(NativeService parent) {
    super(parent, NAME, getAction(parent), "end-interview");
  }

  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }


  protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
    // Entering and leaving the request element checks the payload's shape before any context is
    // destroyed; the element's contents are never read.
    request.getPayload().enterRequiredElement(getRequestElement());
    request.getPayload().leaveElement();
    try {
      super.destroyContext(request);
      XMLStringBufferWriter xw = service.createResponseWriter();
      xw.writeElement(getResponseElement(), "");
      return xw;
    }
    catch (Exception ex) {
      // Any failure while destroying the context becomes a SOAP server fault carrying the original
      // message and cause.
      throw new SoapServerException("Error destroying interview session: " + ex.getMessage(), ex);
    }
  }

  protected boolean requiresContext() {
    return false;
  }

  protected boolean updatesSession() {
    return false;
  }
}

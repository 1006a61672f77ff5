/*
 * Sets session data from a global-instance element. The element's contents are parsed into the
 * global entity instance of an AssessData object, using the rulebase time zone. DataTransformer
 * turns that into an interview transaction, which is submitted to the context's session. Any
 * failed submit becomes a client fault listing the errors. Otherwise the response element is
 * returned, holding a warning-list only when the submit produced warnings.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.interview.DataTransformer;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.assess.v12_2_1.GenericSessionDataParser1221;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.InterviewXmlUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Interview action for setting all data
 * in the interview session.
 */
public class SetSessionDataAction1225 extends AbstractInterviewAction {
  /**
   * Name of the owning action.
   */
  public static String NAME = "SetSessionData";

  /**
   * Creates the SetSessionData action.
   * 
   * @param  service  parent service 
   */
  public SetSessionDataAction1225(NativeService service) {
    // Registers the action under its name, its SOAPAction string and the set-session-data request
    // element.
    super(service, NAME, getAction(service), "set-session-data");
  }

  /**
   * Returns SOAPAction string for the 
   * SetSessionData action.
   * 
   * @param parent parent service 
   * @return SOAPAction string 
   */
  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }

  @Override
  protected XMLStringBufferWriter doProcessRequest(SOAPServiceRequest request) {
    XMLWalker xr = request.getPayload();
    xr.enterRequiredElement(getRequestElement());
    // Both the request element and global-instance are required; the two leaveElement calls below
    // close them in reverse order.
    xr.enterRequiredElement("global-instance");

    AssessData sessionData = new AssessData();
    GenericSessionDataParser1221.parseInstanceContents(xr, 
                                                       sessionData.getGlobalEntityInstance(), 
                                                       context.getRulebaseTimeZone());
    xr.leaveElement();
    xr.leaveElement();

    InterviewSession session = context.getInterviewSession();
    // The parsed data is converted against the live session, so it is checked by the session's own
    // rules when submitted.
    InterviewUserData data = DataTransformer.toTransaction(sessionData, 
                                                           session);

    TransactionResult result = session.submit(data);
    
    // On failure no response is built; the fault detail lists each error from the result.
    if (!result.isSuccess()) {
      XMLStringBufferWriter xwDetail = 
        InterviewXmlUtils.getTransactionFaultDetail("The following error(s) occurred when attempting set" + 
                                               " the session data.", 
                                               service.getNamespacePrefix(), 
                                               result.getErrors());
      throw new CustomSoapFaultException("SOAP-ENV:Client", 
                                         "Set session data error", 
                                         xwDetail);
    }

    XMLStringBufferWriter xw = service.createResponseWriter();
    
    xw.openElement(getResponseElement());

    // An empty warning list leaves the response element empty; each warning's code is its simple
    // class name.
    if (result.getWarnings().size() > 0) {
      xw.openElement("warning-list");
      for (Warning w : result.getWarnings()) {
        xw.writeElement("warning", 
                        new String[] { "code"        }, 
                        new String[] { w.getClass().getSimpleName() }, 
                        w.getMessage());
      }
      xw.closeElement("warning-list");
    }
    
    xw.closeElement(getResponseElement());
    return xw;
  }

  @Override
  protected boolean requiresContext() {
    return true;
  }

  @Override
  protected boolean updatesSession() {
    return true;
  }
}

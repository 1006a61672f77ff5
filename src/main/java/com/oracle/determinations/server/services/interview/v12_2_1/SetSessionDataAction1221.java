/*
 * Sets attribute values of the global entity instance in the current interview session. The
 * global-instance contents are parsed into an AssessData, converted into an engine transaction and
 * submitted. A failed submit becomes a client fault that lists the errors. On success the response
 * element is empty, or it holds a warning list when the submit produced warnings.
 */
package com.oracle.determinations.server.services.interview.v12_2_1;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.interview.DataTransformer;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.assess.v11_0.xml.GenericSessionDataParser11;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Interview service SetSessionDataAction
 */
public class SetSessionDataAction1221 extends AbstractInterviewAction {
  
  /**
   * Service Action name
   */
  public static String NAME = "SetSessionData";
  
  /**
   * Constructor
   *
   * @param service Parent Service definition
   */
  public SetSessionDataAction1221(NativeService service) {
    
    super(
      service, 
      NAME, 
      getAction(service), 
      "set-session-data");
    
  }
  
  /**
   * Get the action name from the service
   *
   * @param parent Parent Service definition
   * 
   * @return the full action
   */
  public static String getAction(NativeService parent) {
    
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    
  }
  
  /**
   * Process request from client
   */
  @Override
  protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
    
    final XMLWalker xr = request.getPayload();
    // Both the request element and its global-instance child are required; a missing one fails at
    // once.
    xr.enterRequiredElement(getRequestElement());
    
    xr.enterRequiredElement("global-instance");
    final AssessData sessionData = new AssessData();
    
    // Only the global instance's contents are read, with date and time values in the rulebase's
    // time zone.
    GenericSessionDataParser11.parseInstanceContents(
      xr, 
      sessionData.getGlobalEntityInstance(), 
      context.getRulebaseTimeZone());
    xr.leaveElement(); // global-instance
    xr.leaveElement(); // set-session-data
    
    final InterviewSession session = context.getInterviewSession();
    // The parsed data is converted against the current session, so it uses that session's
    // rulebase.
    final InterviewUserData data = DataTransformer.toTransaction(sessionData, session);
    final TransactionResult result = session.submit(data);
            
    // Success is judged by the result's isSuccess flag alone.
    if (!result.isSuccess()) {
      final XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail(
        "The following error(s) occurred when attempting set the session data.",
        service.getNamspacePrefix(),
        result.getErrors());
      
      throw new CustomSoapFaultException("SOAP-ENV:Client", "Set session data error", xwDetail);
    }
    
    final XMLStringBufferWriter xw = service.createResponseWriter();
    xw.openElement(getResponseElement());
    
    // Warnings are reported only after a successful submit, each coded by the warning class's
    // simple name.
    if (result.getWarnings().size() > 0) {
      xw.openElement("warning-list");
      
      for (Warning w : result.getWarnings()) {
        xw.writeElement("warning", new String[]{"code"}, new String[]{w.getClass().getSimpleName()}, w.getMessage());
      }
      
      xw.closeElement("warning-list");
    }
    
    xw.closeElement(getResponseElement());
    
    return xw;
  }
  
  /**
   * Returns true: the data is submitted to the interview session held in the context.
   */
  @Override
  protected boolean requiresContext() {
    
    return true;
    
  }
  
  /**
   * Returns true, because a successful submit changes session data.
   */
  @Override
  protected boolean updatesSession() {
    
    return true;
    
  }
  
}

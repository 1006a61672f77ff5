/*
 * Serializes the interview session at a client-given goal state and returns the bytes
 * base64-encoded inside a snapshot element. The goal-state string is read and resolved to an
 * InterviewGoal first, and any failure there becomes a client fault. Creating the snapshot or
 * writing the response is wrapped separately, so any failure there becomes a
 * SnapshotCreationException. The action needs a context but reports that it does not update the
 * session.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.SnapshotCreationException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;

/**
 * Class that processes the
 * SnapshotSession SOAP action.
 */
public class SnapshotSessionAction1225 extends AbstractInterviewAction {
  /**
   * The capitalized name of the action.
   */
  public static final String NAME = "SnapshotSession";

  /**
   * Creates an instance of this action.
   * 
   * @param  parent  parent service for this action
   */
  public SnapshotSessionAction1225(NativeService parent) {
    super(parent, NAME, getAction(parent), "snapshot-session");
  }

  /**
   * Gets the SOAP action string for this action.
   * 
   * @param  parent  parent for service this action belongs to
   * @return the SOAP action string for this action
   */
  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }

  
  @Override
  protected XMLStringBufferWriter doProcessRequest(SOAPServiceRequest request) {
    
    XMLWalker xr = request.getPayload();
    InterviewGoal goal;
    try {      
      xr.enterRequiredElement(getRequestElement());
      xr.enterRequiredElement("goal-state");
      // Resolving the goal happens inside the parse block, so an unknown or malformed goal state
      // is reported as a client error.
      goal = 
        InterviewGoal.getGoalFromState(context.getInterviewSession(),
                                       xr.getString());
      xr.leaveElement();
      xr.leaveElement();
    }
    catch (Exception ex) {
      if (ex instanceof SoapClientException)
        throw (SoapClientException)ex;
      else         
        throw new SoapClientException(ex.getMessage(), ex);
    }
    
    try {
      // The snapshot bytes from the context are wrapped so the writer can emit them as base64.
      ByteBuffer snapshot = 
        ByteBuffer.wrap(context.snapshotSession(goal));      
      
      XMLStringBufferWriter xw = service.createResponseWriter();
      
      xw.openElement(getResponseElement());
      xw.openElement("snapshot");
      xw.writeBase64Buffer(snapshot);
      xw.closeElement("snapshot");
      xw.closeElement(getResponseElement());
      return xw;
    }
    catch (Exception ex) {
      // Every failure after parsing, whether creating the snapshot or writing it, is reported as a
      // snapshot creation error.
      throw new SnapshotCreationException(ex.getMessage(), ex);  
    }
  }

  @Override
  protected boolean requiresContext() {
    return true;
  }

  /**
   * The session is only read to take the snapshot, so the action reports no session update.
   */
  @Override
  protected boolean updatesSession() {
    return false;
  }
}

/*
 * Restores an interview from a client-supplied base64 snapshot against the service's latest
 * rulebase and returns the restored goal and screen. The request is parsed first: an optional
 * version-info flag, then the snapshot bytes. Restore failures are split into snapshot faults and
 * server faults, and errors reported by the restored session become a client fault listing them.
 * On success the response holds optional rulebase version info, any warnings, the goal and the
 * screen with navigation data. The action needs no existing context, but it reports that it
 * updates the session.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidSnapshotException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.InterviewXmlUtils;
import com.oracle.determinations.server.services.interview.v12_2_5.xml.InterviewWriter1225;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Class that processes the RestoreSession SOAP action.
 */
public final class RestoreSessionAction1225 extends AbstractInterviewAction {
  /**
   * Name of the owning action.
   */
  public static final String NAME = "RestoreSession";

  /**
   * Creates the RestoreSession action.
   * 
   * @param parent service
   */
  public RestoreSessionAction1225(NativeService parent) {
    super(parent, NAME, getAction(parent), "restore-session");
  }

  /**
   * Get the action name used in the SoapAction HTTP header.
   * 
   * @param parent parent service 
   * @return soap action name 
   */
  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }

  @Override
  protected XMLStringBufferWriter doProcessRequest(SOAPServiceRequest request) {    
    boolean       showVersion = false;
    RestoredSession restoredSession;
    ByteBuffer    snapshot;
    try {
      XMLWalker xr = request.getPayload();
      // Version info is read before the snapshot element, so the request must present them in that
      // order.
      xr.enterElement(getRequestElement());
      showVersion = RulebaseXmlUtils.parseVersionInfo(xr);
      xr.enterElement("snapshot");
      snapshot = xr.getBase64Buffer();
      xr.leaveElement();
      xr.leaveElement();
    }
    catch (Exception ex) {
      // Parse problems become client faults; an existing SoapClientException is rethrown as it is.
      if (ex instanceof SoapClientException) throw (SoapClientException)ex;
      else throw new SoapClientException(ex.getMessage(), ex);
    }

    // The snapshot is always restored against the latest rulebase the service holds.
    InterviewRulebase rulebase = service.getLatestRulebase();

    try {
      // A SessionRestoreException is reported as an invalid snapshot; any other failure during
      // restore becomes a server fault.
      restoredSession = restoreInterview(request, rulebase, super.getLanguage(request), snapshot);
    }
    catch (SessionRestoreException ex) {
      throw new InvalidSnapshotException(ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new SoapServerException(ex.getMessage(), ex);
    }

    // Errors recorded while restoring are returned as a client fault listing each error, and no
    // screen is written.
    if (restoredSession.getErrors().size() > 0) {
      XMLStringBufferWriter xwDetail = 
        InterviewXmlUtils.getTransactionFaultDetail("The following error(s) occurred when attempting update" + 
                                               " the session with the provided data.", 
                                               service.getNamespacePrefix(), 
                                               restoredSession.getErrors());
      throw new CustomSoapFaultException("SOAP-ENV:Client", 
                                         "Restore session error", 
                                         xwDetail);
    }
    
    NavigationData navData = 
      NavigationData.generate(restoredSession.getGoal(), context.getVisitedScreens());

    XMLStringBufferWriter xw = service.createResponseWriter();
    
    xw.openElement(getResponseElement());


    // Rulebase version info is written only when the request asked for it.
    if (showVersion) {
      RulebaseXmlUtils.writeRulebaseVersionInfo(rulebase, xw);
    }
    
    List<Warning> warnings = restoredSession.getWarnings();
    
    // A null or empty warning list writes no warning-list element; each warning's code attribute
    // is the simple class name of the warning.
    if (warnings != null && warnings.size() > 0) {
      xw.openElement("warning-list");
      for (Warning w : warnings) {
        xw.writeElement("warning", 
                        new String[] { "code"        }, 
                        new String[] { w.getClass().getSimpleName() }, 
                        w.getMessage());
      }
      xw.closeElement("warning-list");
    }
    
    InterviewWriter1225.writeGoal(xw, restoredSession.getGoal());

    // No transaction result exists after a restore, so the screen is written without result data.
    InterviewWriter1225.writeScreen(xw, 
                                restoredSession.getScreen(), 
                                navData, 
                                null);
    xw.closeElement(getResponseElement());
    return xw;
  }
  
  @Override
  protected boolean requiresContext() {
    // The restore builds its own session, so no existing interview context is needed.
    return false;
  }

  @Override
  protected boolean updatesSession() {
    return true;
  }
}

/*
 * Restores an interview session from a base64 snapshot against the service's latest rulebase. The
 * reply holds the restored goal and its screen, any restore warnings, and rulebase version info if
 * the request asks for it. Parse failures become client faults, and a SessionRestoreException
 * becomes InvalidSnapshotException. Other restore failures become server faults. Errors reported
 * by the restored session produce a client fault with detail, and no screen is written.
 */
package com.oracle.determinations.server.services.interview.v12_2_1;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidSnapshotException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2_1.xml.InterviewWriter1221;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Interview service RestoreSessionAction
 */
public final class RestoreSessionAction1221 extends AbstractInterviewAction {

  /**
   * Service Action name
   */
  public static final String NAME = "RestoreSession";

  /**
   * Constructor
   *
   * @param parent Parent Service definition
   */
  public RestoreSessionAction1221(NativeService parent) {
    
    super(parent, 
    		NAME, 
    		RestoreSessionAction1221.getAction(parent),
    		"restore-session");
    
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
    
    final boolean showVersion;
    final ByteBuffer snapshot;

    try {
      
      final XMLWalker xr = request.getPayload();

      xr.enterElement(getRequestElement());
      // The version flag is read before the snapshot element, matching the order of the request's
      // children.
      showVersion = RulebaseXmlUtils.parseVersionInfo(xr);
      xr.enterElement("snapshot");
      // The snapshot's base64 content is decoded into a byte buffer, which is handed unchanged to
      // the restore.
      snapshot = xr.getBase64Buffer();
      xr.leaveElement(); // snapshot
      xr.leaveElement(); // request element
      
    } catch (Exception ex) {
      
      // A SoapClientException is passed through as is, and any other parse failure is wrapped as a
      // client fault.
      if (ex instanceof SoapClientException) {
        throw (SoapClientException) ex;
      } else {
        throw new SoapClientException(ex.getMessage(), ex);
      }
      
    }
    
    // The service's latest rulebase is used, and this same rulebase supplies the version info
    // written below.
    final InterviewRulebase rulebase = service.getLatestRulebase();
    RestoredSession restoredSession;
    try {      
      restoredSession =
        restoreInterview(
          request, rulebase, super.getLanguage(request), snapshot);
      
    } catch (SessionRestoreException ex) {
      // A snapshot the engine rejects is reported as an invalid snapshot, and any other failure as
      // a server fault.
      throw new InvalidSnapshotException(ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new SoapServerException(ex.getMessage(), ex);
    }

    // Restore errors end the request with a client fault; warnings do not.
    if (restoredSession.getErrors().size() > 0) {
      final XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail(
        "The following error(s) occurred when attempting update the session with the provided data.",
        service.getNamspacePrefix(),
        restoredSession.getErrors());

      throw new CustomSoapFaultException("SOAP-ENV:Client", "Restore session error", xwDetail);
    }

    // Navigation is built from the restored goal and the context's visited screens, which are read
    // after restoreInterview returns.
    final NavigationData navData = NavigationData.generate(
      restoredSession.getGoal(), context.getVisitedScreens());
    final XMLStringBufferWriter xw = service.createResponseWriter();
    xw.openElement(getResponseElement());
    
    if (showVersion) {
      RulebaseXmlUtils.writeRulebaseVersionInfo(rulebase, xw);
    }
    
    // No warning-list is written when the list is null or empty. Each warning's code is its
    // class's simple name; for example, an InvalidValueChangeWarning gives code
    // "InvalidValueChangeWarning".
    final List<Warning> warnings = restoredSession.getWarnings();
    if (warnings != null && warnings.size() > 0) {
      xw.openElement("warning-list");

      for (Warning w : warnings) {
        xw.writeElement("warning", new String[]{"code"}, 
                        new String[] { w.getClass().getSimpleName() }, w.getMessage());
      }

      xw.closeElement("warning-list");
    }
    
    InterviewWriter1221.writeGoal(xw, restoredSession.getGoal());
    // No result data is passed, because nothing was submitted.
    InterviewWriter1221.writeScreen(xw, restoredSession.getScreen(), navData, null);
    xw.closeElement(getResponseElement());
    
    return xw;
    
  }
  
  /**
   * Returns false, so the action does not depend on a context existing before the restore.
   */
  @Override
  protected boolean requiresContext() {
    
    return false;
    
  }
  
  /**
   * Returns true, as a successful restore yields a session the reply is built from.
   */
  @Override
  protected boolean updatesSession() {
    
    return true;
    
  }

}

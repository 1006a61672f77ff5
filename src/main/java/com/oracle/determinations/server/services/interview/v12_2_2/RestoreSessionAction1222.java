/*
 * Restores an interview from a base64 snapshot sent in the request and answers with the restored
 * goal and screen. The request is read first, with parse failures reported as client faults. The
 * snapshot is then restored against the service's latest rulebase, and restore errors become a
 * client fault with detail. On success the response carries optional rulebase version info, any
 * restore warnings, the goal and the screen with its navigation data.
 */
package com.oracle.determinations.server.services.interview.v12_2_2;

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
import com.oracle.determinations.server.services.interview.v12_2_2.xml.InterviewWriter1222;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.List;

public final class RestoreSessionAction1222 extends AbstractInterviewAction{
	
	public static final String NAME = "RestoreSession";

	/** Standard constructor. See {@link NativeAction#NativeAction}. */
	public RestoreSessionAction1222(NativeService parent) {
		super(parent, NAME, getAction(parent), "restore-session");
	}

	/**
	 * Return the SOAP action for this command.
	 */
	public static String getAction(NativeService parent) {
		return ServiceActionUtils.makeSOAPActionName(parent, NAME);
	}
	
	@Override
	protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
        XMLWalker xr;
        boolean showVersion;
        ByteBuffer snapshot;
		// Any parse failure becomes a client fault, and an existing SoapClientException is
		// rethrown unchanged.
		try {
			xr = request.getPayload();
	        
	        xr.enterElement(getRequestElement());
	        
	        showVersion = RulebaseXmlUtils.parseVersionInfo(xr);
	        xr.enterElement("snapshot");
	        	// The snapshot element's text is decoded from base64 into the buffer handed to the
	        	// restore.
	        	snapshot = xr.getBase64Buffer();
	        xr.leaveElement();
	        xr.leaveElement();
		} catch (Exception ex){
			if(ex instanceof SoapClientException){
        		throw (SoapClientException)ex;
        	}else{
        		throw new SoapClientException(ex.getMessage(),ex);
        	}
		}

        // A snapshot is always restored against the latest rulebase, not the one it was taken
        // from.
        final InterviewRulebase rulebase = service.getLatestRulebase();
        
        
        RestoredSession restoredSession;
        try {
            // A snapshot the engine cannot restore is reported as an invalid snapshot. Any other
            // failure is reported as a server fault.
            restoredSession = this.restoreInterview(request, rulebase, super.getLanguage(request), snapshot);
        } catch (SessionRestoreException ex){
        	throw new InvalidSnapshotException(ex.getMessage(),ex);
        } catch(Exception e){
        	throw new SoapServerException(e.getMessage(),e);
		}
        
       
        // Any restore error stops the request with a client fault listing the errors, so no
        // partial response is written.
        if (restoredSession.getErrors().size() > 0){
            XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail("The following error(s) occurred when attempting update the session with the provided data.", service.getNamspacePrefix(), restoredSession.getErrors());
            throw new CustomSoapFaultException("SOAP-ENV:Client", "Restore session error", xwDetail);
        }

        
        // Navigation is computed from the context's visited screens for the restored goal.
        final NavigationData navData = NavigationData.generate(restoredSession.getGoal(), context.getVisitedScreens());
        final XMLStringBufferWriter xw = service.createResponseWriter();
        xw.openElement(getResponseElement());
        if (showVersion){
            RulebaseXmlUtils.writeRulebaseVersionInfo(rulebase, xw);
        }
        
        List<Warning> warnings = restoredSession.getWarnings();
        // The warning list is written only when there is at least one warning. Each code is the
        // warning's simple class name, so an InvalidValueChangeWarning is written with code
        // "InvalidValueChangeWarning".
        if (warnings != null && warnings.size() > 0){
        	xw.openElement("warning-list");
	        for (Warning w:warnings){
	            xw.writeElement("warning", new String[]{"code"}, new String[]{w.getClass().getSimpleName()}, w.getMessage());
	        }
        	xw.closeElement("warning-list");
        }
        
        InterviewWriter1222.writeGoal(xw, restoredSession.getGoal());
        // No transaction result is passed, so the screen carries no submit errors or warnings.
        InterviewWriter1222.writeScreen(xw, restoredSession.getScreen(), navData, null);
        xw.closeElement(getResponseElement());

        return xw;
	}
	
	@Override
	protected boolean requiresContext() {
		return false;
	}

	@Override
	protected boolean updatesSession() {
		return true;
	}
}

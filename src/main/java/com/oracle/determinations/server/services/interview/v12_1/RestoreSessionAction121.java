/*
 * Rebuilds an interview session from a base64 snapshot carried in the request and replies with the
 * restored goal, its screen and any restore warnings. Failures are mapped to distinct faults:
 * unreadable request XML becomes a client fault, a SessionRestoreException becomes an
 * invalid-snapshot fault, and other restore failures become server faults. Errors reported by the
 * restored session become a client fault with the errors as detail. The context is read only after
 * restoreInterview returns, which is why no context is required up front.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidSnapshotException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewWriter121;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.List;

public class RestoreSessionAction121 extends AbstractInterviewAction {
    public static final String NAME = "RestoreSession";

    public RestoreSessionAction121(NativeService parent) {
        super(parent, NAME, getAction(parent), "restore-session");
    }

    public static String getAction(NativeService parent) {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }

    @Override
    protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
        // Assigned only inside the try; every other path there throws, so it is set when used
        // below.
        ByteBuffer snapshot;

        // <restore-session>
        // <snapshot>
        try {
            XMLWalker xr = request.getPayload();
            
            xr.enterElement(getRequestElement());

            xr.enterElement("snapshot");
            // Decodes the snapshot element's base64 text into bytes.
            snapshot = xr.getBase64Buffer();

            // Leaves snapshot and then the request element.
            xr.leaveElement();
            
            xr.leaveElement();    
        } catch(Exception ex) {
            // Client exceptions pass through unchanged and any other read failure is wrapped as a
            // client exception.
            if (ex instanceof SoapClientException) {
                throw (SoapClientException) ex;
            }
            throw new SoapClientException(ex.getMessage(), ex);
        }

        RestoredSession restoredSession;

        try {
            // The snapshot is always restored against the service's latest rulebase, in the
            // request's language.
            restoredSession = restoreInterview(request, service.getLatestRulebase(), super.getLanguage(request) , snapshot);
        } catch (SessionRestoreException ex) {
            // A restore-specific failure is reported as a bad snapshot; any other exception
            // becomes a server fault.
            throw new InvalidSnapshotException(ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new SoapServerException(ex.getMessage(), ex);
        }

        // A single restore error is enough to fail the request, even though a session object was
        // produced.
        if (restoredSession.getErrors().size() > 0) {
            XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail("The following error(s) occurred when attempting update the session with" +
                " the provided data.", service.getNamspacePrefix(), restoredSession.getErrors());
            
            throw new CustomSoapFaultException("SOAP-ENV:Client", "Restore session error", xwDetail);
        }

        // Navigation is built from the restored goal and the visited screens in the context.
        NavigationData navData = NavigationData.generate(restoredSession.getGoal(), context.getVisitedScreens());

        XMLStringBufferWriter xw = service.createResponseWriter();

        xw.openElement(getResponseElement());

        // write warnings
        List<Warning> warnings = restoredSession.getWarnings();

        // A null or empty list writes no warning-list element at all.
        if (warnings != null && warnings.size() > 0) {
            xw.openElement("warning-list");
            for (Warning w : warnings) {
                // The code attribute is the warning's simple class name; for example, an
                // InvalidValueChangeWarning gets code "InvalidValueChangeWarning", and the element
                // text is its message.
                xw.writeElement("warning", new String[] { "code"}, new String[] { w.getClass().getSimpleName()}, w.getMessage());
            }
            xw.closeElement("warning-list");
        }

        InterviewWriter121.writeGoal(xw, restoredSession.getGoal());
        // No transaction result accompanies a restored screen, so null is passed.
        InterviewWriter121.writeScreen(xw, restoredSession.getScreen(), navData, null);

        xw.closeElement(getResponseElement());
        

        return xw;
    }


    /**
     * Answers false because the session is produced from the snapshot rather than looked up.
     */
    @Override
    protected boolean requiresContext() {
        return false;
    }

    /**
     * Restoring replaces the session state, so it answers true.
     */
    @Override
    protected boolean updatesSession() {
        return true;
    }
    
}

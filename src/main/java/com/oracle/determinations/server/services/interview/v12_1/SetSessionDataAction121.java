/*
 * Replaces values in the current interview session with global-instance data from the request and
 * replies with any warnings. The data is parsed into an AssessData object, converted into a
 * session transaction and submitted. A failed submit becomes a client fault listing the errors;
 * otherwise the reply holds only a warning list, or nothing if there were no warnings.
 */
package com.oracle.determinations.server.services.interview.v12_1;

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

public class SetSessionDataAction121 extends AbstractInterviewAction {
    public static String NAME = "SetSessionData";

    public SetSessionDataAction121(NativeService service) {
        super(service, NAME, getAction(service), "set-session-data");
    }

    public static String getAction(NativeService parent) {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }

    @Override
    protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
        XMLWalker xr = request.getPayload();
        
        // Both the request element and its global-instance child are required.
        xr.enterRequiredElement(getRequestElement());
        xr.enterRequiredElement("global-instance");

        // parse incoming data - creates an AssessData object to hold
        // all parsed instances/variables
        AssessData sessionData = new AssessData();
        // Parses the global instance's contents into the global entity of a new AssessData,
        // reading dates in the rulebase's time zone.
        GenericSessionDataParser11.parseInstanceContents(xr, sessionData.getGlobalEntityInstance(), context.getRulebaseTimeZone());

        // Leaves global-instance and then the request element, matching the two enters above.
        xr.leaveElement(); // Leave global-instance
        xr.leaveElement();

        InterviewSession session = context.getInterviewSession();

        // Convert the parsed data to a transaction object
        InterviewUserData data = DataTransformer.toTransaction(sessionData, session);

        // Submit the data - if it fails generate fault
        TransactionResult result = session.submit(data);

        // A failed submit produces a client fault whose detail lists every transaction error.
        if (!result.isSuccess()) {
            XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail("The following error(s) occurred when attempting set the session data.",
                service.getNamspacePrefix(), result.getErrors());
            
            throw new CustomSoapFaultException("SOAP-ENV:Client", "Set session data error", xwDetail);
        }

        XMLStringBufferWriter xw = service.createResponseWriter();

        xw.openElement(getResponseElement());

        // Warnings do not fail the request; they are reported back, and an empty list leaves the
        // response element empty.
        if (result.getWarnings().size() > 0) {
            xw.openElement("warning-list");
            for (Warning w : result.getWarnings()) {
                // Each warning's code is its simple class name and its text is its message.
                xw.writeElement("warning", new String[] {"code"}, new String[] { w.getClass().getSimpleName() }, w.getMessage());
            }
            xw.closeElement("warning-list");
        }

        xw.closeElement(getResponseElement());

        return xw;
       
    }

    /**
     * Needs an existing session to submit into, so it answers true.
     */
    @Override
    protected boolean requiresContext() {
        return true;
    }

    /**
     * The submit changes the session, so it answers true.
     */
    @Override
    protected boolean updatesSession() {
       return true;
    }
    
}

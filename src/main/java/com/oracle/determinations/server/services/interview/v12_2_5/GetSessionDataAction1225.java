/*
 * Returns the current content of the interview's global entity instance. The empty request element
 * is consumed. The instance content is then written inside a global-instance element within the
 * response element.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.assess.v12_2_1.GenericResponseWriter1221;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class GetSessionDataAction1225 extends AbstractInterviewAction
{
    public static String NAME = "GetSessionData";

    public GetSessionDataAction1225(final NativeService service)
    {
        super(service, NAME, getAction(service), "get-session-data");
    }

    public static String getAction(final NativeService parent)
    {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }
    
    @Override
    protected XMLStringBufferWriter doProcessRequest(final SOAPServiceRequest request)
    {
        // Request content is ignored, but the element must be present.
        request.getPayload().enterRequiredElement(getRequestElement());
        request.getPayload().leaveElement();
        
        XMLStringBufferWriter xw = service.createResponseWriter();
        xw.openElement(getResponseElement());
        
        xw.openElement("global-instance");
        GenericResponseWriter1221.writeInstanceContent(xw,
                                                       context.getInterviewSession().getRuleSession().getGlobalEntityInstance(),
                                                       null,
                                                       false,
                                                       false,
                                                       false);
        xw.closeElement("global-instance");
        
        xw.closeElement(getResponseElement());
        return xw;
        
    }

    /**
     * Both flags are true. The action reads the interview session held in the context and reports
     * that it updates the session.
     */
    @Override
    protected boolean requiresContext()
    {
        return true;
    }

    @Override
    protected boolean updatesSession()
    {
        return true;
    }

}

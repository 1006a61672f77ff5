/*
 * Handles the end-interview request. It consumes the empty request element, destroys the interview
 * context and answers with an empty response element. Any failure while destroying is wrapped in a
 * SoapServerException that carries the original message.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class EndInterviewAction1225 extends AbstractInterviewAction
{
    public static final String NAME = "EndInterview";

    public EndInterviewAction1225(final NativeService parent)
    {
        super(parent, NAME, getAction(parent), "end-interview");
    }

    public static String getAction(final NativeService parent)
    {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }

    @Override
    protected XMLStringBufferWriter doProcessRequest(final SOAPServiceRequest request)
    {
        // The request element is entered and left without reading any children, so its content is
        // ignored, but the element is required.
        request.getPayload().enterRequiredElement(getRequestElement());
        request.getPayload().leaveElement();
        
        try
        {
            destroyContext(request);
            XMLStringBufferWriter xw = service.createResponseWriter();
            xw.writeElement(getResponseElement(), "");
            
            return xw;
        }
        catch (Exception ex)
        {
            throw new SoapServerException("Error destroying interview session: " + ex.getMessage(), ex);
        }
    }

    /**
     * This action declares that it needs no interview context and does not update the session. It
     * only tears the session down.
     */
    @Override
    protected boolean requiresContext()
    {
        return false;
    }

    @Override
    protected boolean updatesSession()
    {
        return false;
    }

}

/*
 * Answers a get-input-data-definition SOAP request by describing the tables a caller may seed,
 * taken from the answer service's input mapping. The request element is entered and left without
 * reading anything inside it. The response wraps the seedable table definitions, written under the
 * data-types namespace prefix.
 */
package com.oracle.determinations.server.services.answer.v12_1;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataWriter;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class GetInputDataDefintionAction121 extends AbstractServiceAction
{
    static public String NAME = "GetInputDataDefinition";

    public GetInputDataDefintionAction121(NativeService service)
    {
        super(service, NAME, getAction(service), "get-input-data-definition");
    }

    static public String getAction(NativeService parent)
    {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }
    
    public XMLStringBufferWriter process(DSSoapRequest request)
    {
        // The request element must be present, but its content carries nothing this action uses.
        request.getPayload().enterRequiredElement(getRequestElement());
        request.getPayload().leaveElement();

        try
        {
            XMLStringBufferWriter xw = service.createResponseWriter();
            AdapterMapping inputMapping = ((AbstractAnswerService)service).getInputMapping();
            // Without an input mapping the reply is a single empty response element, not a fault.
            if (inputMapping != null)
            {
                xw.openElement(getResponseElement());
                // Definitions use the data-types prefix. The service prefix is restored before
                // closing so the closing tag matches the opening one.
                xw.setCurrentPrefix(((AbstractAnswerService)service).getWSCNSPrefix());
                DataWriter.writeSeedableTables(xw, inputMapping);
                xw.setCurrentPrefix(service.getNamspacePrefix());
                xw.closeElement(getResponseElement());
            }
            else
                xw.writeElement(getResponseElement());
            return xw;
        }
        catch (Exception ex)
        {
            // Any failure while writing is reported as a SoapServerException that keeps the cause.
            throw new SoapServerException("Error writing input data definition: " + ex.getMessage(), ex);
        }
    }
}

/*
 * Describes which input tables can seed a new interview, based on the latest rulebase's input
 * mapping, and can also include version info. The request carries only the version-info flag. The
 * response takes one of three shapes. With an input mapping, it may hold version info and, if the
 * mapping is not empty, a seed-data element. Without one, it holds only version info when asked,
 * or is an empty element. Failures while writing are wrapped in a SoapServerException.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_5.DataWriter1225;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public final class GetSeedDataDefinitionAction1225 extends AbstractInterviewAction
{
    public static final String NAME = "GetInputDataDefinition";

    public GetSeedDataDefinitionAction1225(final NativeService service)
    {
        super(service, NAME, getAction(service), "get-seed-data-definition");
    }

    public static String getAction(final NativeService parent)
    {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }

    @Override
    protected XMLStringBufferWriter doProcessRequest(final SOAPServiceRequest request)
    {
        XMLWalker xr = request.getPayload();
        xr.enterRequiredElement(getRequestElement());
        // The flag is read while the walker is still inside the request element.
        boolean requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
        xr.leaveElement();
        try
        {
            XMLStringBufferWriter xw = service.createResponseWriter();
            // The service's latest rulebase is used here, because this action runs without an
            // interview context.
            InterviewRulebase latestRulebase = service.getLatestRulebase();
            final Mapping mapping = AbstractAnswerService.getMapping(latestRulebase);
            if (mapping != null && mapping.getInputMapping() != null)
            {
                final AdapterMapping inputMapping = mapping.getInputMapping();
                xw.openElement(getResponseElement());
                if (requestVersionInfo)
                    RulebaseXmlUtils.writeRulebaseVersionInfo(latestRulebase, xw);
                if (!inputMapping.isEmpty())
                {
                    String wscPrefix = ((AbstractInterviewService)service).getWSCNSPrefix();
                    String servicePrefix = service.getNamespacePrefix();
                    // The root-table attribute names the table mapped to the global entity.
                    xw.openElement("seed-data", new String[] {"root-table"}, new String[] {mapping.getInputMapping().getGlobalEntityMapping().getTableName()});
                    // Table definitions are written under the connector prefix. The service prefix
                    // is then restored, so seed-data and the response element close under it.
                    xw.setCurrentPrefix(wscPrefix);
                    DataWriter1225.writeSeedableTables(xw, mapping.getInputMapping().getEntities(), latestRulebase.getRulebase());
                    xw.setCurrentPrefix(servicePrefix);
                    xw.closeElement("seed-data");
                }
                xw.closeElement(getResponseElement());
            }
            else if (requestVersionInfo)
            {
                xw.openElement(getResponseElement());
                RulebaseXmlUtils.writeRulebaseVersionInfo(latestRulebase, xw);
                xw.closeElement(getResponseElement());
            }
            else
                xw.writeElement(getResponseElement());
            
            return xw;
        }
        catch (Exception ex)
        {
            throw new SoapServerException("Error writing input data definition: " + ex.getMessage(), ex);
        }
    }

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

/*
 * Answer service for version 12.1 that also acts as its own factory. A no-argument instance
 * answers the factory questions. getInstance builds a configured instance for a rulebase whose
 * mapping has both input and output parts, and returns null for any other rulebase. Endpoint and
 * service name both come from the rulebase's DS endpoint name from EndpointNames. Each configured
 * instance registers the input-data-definition and get-answer actions.
 */
package com.oracle.determinations.server.services.answer.v12_1;

import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.util.EndpointNames;
import com.oracle.determinations.util.plugins.Plugin;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class AnswerService121 extends AbstractAnswerService implements DSRulebaseServiceFactory
{
    public static final String VERSION = "12.1";
    public static final String BASE_NAME = "odsAnswerService";
    public static final String BASE_ENDPONT = "/answer/soap";
    public static final String NAMESPACE = "http://oracle.com/determinations/server/answer/12.1/rulebase/types";
    
    private static final String WSDL_TEMPLATE = "12.1/wsdl.vm";
    private static final String ANSWER_XSD_TEMPLATE = "12.1/answer.xsd.vm";
    private static final String WSC_XSD_TEMPLATE = "12.1/wsc-runtime-types.xsd.vm";

    /**
     * Leaves the instance unconfigured; the factory methods it serves rely only on constants and
     * on the rulebase passed in.
     */
    public AnswerService121()
    {
    }

    /**
     * Private, so configured instances come only from getInstance, which has already checked the
     * mapping.
     */
    private AnswerService121(String name, InterviewRulebase rb, DSServletContext ctx, String endpoint, Mapping mapping)
    {
        super(name, rb, ctx, NAMESPACE, endpoint, VERSION, mapping, WSDL_TEMPLATE, WSC_XSD_TEMPLATE, ANSWER_XSD_TEMPLATE);
        // Actions are registered by class after the superclass has stored the mapping and
        // namespace they read.
        addAction(GetInputDataDefintionAction121.class);
        addAction(AnswerAction121.class);
    }

    public DSServicePlugin getInstance(DSServicePluginInitArgs args)
    {
        InterviewRulebase rulebase = args.getRulebase();
        // A null return means this rulebase gets no answer service.
        if (isServiceForRulebase(rulebase))
        {
            String endpoint = getEndpointForRulebase(rulebase.getName());
            String name = getServiceNameForRulebase(rulebase.getName());
            Mapping mapping = AbstractAnswerService.getMapping(rulebase);
            return new AnswerService121(name, rulebase, args.getServletContext(), endpoint, mapping);
        }
        else
            return null;
    }

    public String getWSCNamespace()
    {
        return "http://xmlns.oracle.com/connector/webservice/12.1/data/types";
    }
    
    public boolean isServiceForRulebase(InterviewRulebase rulebase)
    {
        Mapping mapping = AbstractAnswerService.getMapping(rulebase);
        // All three checks are needed: a mapping with only an input part or only an output part is
        // rejected.
        return mapping != null && mapping.getInputMapping() != null && mapping.getOutputMapping() != null;
    }

    public String getBaseEndpoint()
    {
        // Evaluates to "/answer/soap/12.1".
        return BASE_ENDPONT + "/" + VERSION;
    }
    
    public String getEndpointForRulebase(String rulebaseName)
    {
        String encodedRulebaseName = EndpointNames.getRulebaseEndpointNameForDS(rulebaseName);
        // For a rulebase whose encoded name is E, the endpoint is "/answer/soap/12.1/E".
        return getBaseEndpoint() + "/" + encodedRulebaseName;
    }
    
    public String getServiceNameForRulebase(String rulebaseName)
    {
        // For encoded name E, this gives "odsAnswerService12.1_E", so names stay distinct across
        // versions of the same rulebase.
        return BASE_NAME + VERSION + "_" + EndpointNames.getRulebaseEndpointNameForDS(rulebaseName);
    }

    public <PluginImp extends Plugin, ArgImpl extends RegisterArgs> PluginImp getInstance(ArgImpl args)
    {
        return null;
    }
}

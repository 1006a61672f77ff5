/*
 * Answer service for version 12.2 that also acts as its own factory, with 12.2 namespace,
 * templates and actions. A no-argument instance answers the factory questions. getInstance returns
 * a configured instance only for a rulebase whose mapping has both input and output parts, and
 * null otherwise. Endpoint paths and service names are built from the rulebase's DS endpoint name
 * from EndpointNames.
 */
package com.oracle.determinations.server.services.answer.v12_2;

import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.util.EndpointNames;

public final class AnswerService122 extends AbstractAnswerService implements DSRulebaseServiceFactory
{
    public static final String VERSION = "12.2";
    public static final String BASE_NAME = "odsAnswerService";
    public static final String BASE_ENDPONT = "/answer/soap";
    public static final String NAMESPACE = "http://oracle.com/determinations/server/answer/12.2/rulebase/types";
    
    private static final String WSDL_TEMPLATE = "12.2/wsdl.vm";
    private static final String ANSWER_XSD_TEMPLATE = "12.2/answer.xsd.vm";
    private static final String WSC_XSD_TEMPLATE = "12.2/wsc-runtime-types.xsd.vm";
    
    /**
     * Leaves the instance unconfigured; the factory methods use only constants and their
     * arguments.
     */
    public AnswerService122()
    {
    }
    
    /**
     * Private, so configured instances come only from getInstance after the mapping check has
     * passed.
     */
    private AnswerService122(String name, InterviewRulebase rb, DSServletContext ctx, String endpoint, Mapping mapping)
    {
        super(name, rb, ctx, NAMESPACE, endpoint, VERSION, mapping, WSDL_TEMPLATE, WSC_XSD_TEMPLATE, ANSWER_XSD_TEMPLATE);
        // Actions are registered after the superclass has stored the mapping and namespace they
        // depend on.
        addAction(GetInputDataDefinitionAction122.class);
        addAction(AnswerAction122.class);
    }
    
    public DSServicePlugin getInstance(DSServicePluginInitArgs args)
    {
        InterviewRulebase rulebase = args.getRulebase();
        // The endpoint and name are derived from the rulebase name before the check, and are used
        // only if the mapping qualifies.
        String endpoint = getEndpointForRulebase(rulebase.getName());
        String name = getServiceNameForRulebase(rulebase.getName());
        
        if (isServiceForRulebase(rulebase))
        {
            Mapping mapping = AbstractAnswerService.getMapping(rulebase);
            return new AnswerService122(name, rulebase, args.getServletContext(), endpoint, mapping);
        }
        else
            return null;
    }
    
    public boolean isServiceForRulebase(InterviewRulebase rulebase)
    {
        Mapping mapping = AbstractAnswerService.getMapping(rulebase);
        // A mapping missing either its input part or its output part is rejected, so no service is
        // created for that rulebase.
        return mapping != null && mapping.getInputMapping() != null && mapping.getOutputMapping() != null;
    }
    
    public String getWSCNamespace()
    {
        return "http://xmlns.oracle.com/connector/webservice/12.2/data/types";
    }
    
    public String getBaseEndpoint()
    {
        // Evaluates to "/answer/soap/12.2".
        return BASE_ENDPONT + "/" + VERSION;
    }
    
    public String getEndpointForRulebase(String rulebaseName)
    {
        // For a rulebase whose encoded name is E, the endpoint is "/answer/soap/12.2/E".
        return getBaseEndpoint() + "/" + EndpointNames.getRulebaseEndpointNameForDS(rulebaseName);
    }
    
    public String getServiceNameForRulebase(String rulebaseName)
    {
        // For encoded name E, this gives "odsAnswerService12.2_E", which differs from the 12.1
        // name for the same rulebase.
        return BASE_NAME + VERSION + "_" + EndpointNames.getRulebaseEndpointNameForDS(rulebaseName);
    }
}

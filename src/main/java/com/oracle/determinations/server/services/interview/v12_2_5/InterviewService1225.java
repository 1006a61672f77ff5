/*
 * Defines the interview service for one rulebase at this protocol version. Its constructor
 * registers nine actions, and it answers the base service's queries for name, namespace, version,
 * URL and templates. The service name is built from the version, the rulebase name and the
 * deployment namespace. The WSDL comes from one template and the schema from two: one for shared
 * connector runtime types and one for interview types.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;

public final class InterviewService1225 extends AbstractInterviewService
{
    public static final String VERSION = "12.2.5";
    public static final String NAMESPACE;
    private static final String WSDL_TEMPLATE = "12.2/wsdl.vm";
    /**
     * The array is assigned in the static block and returned as is by getXSDTemplates, so its
     * order is the order callers see.
     */
    private static final String[] XSD_TEMPLATE;
    static
    {
        NAMESPACE = "http://oracle.com/determinations/server/interview/12.2.5/rulebase/types";
        XSD_TEMPLATE = new String[] {"12.2.1/wsc-runtime-types.xsd.vm",
                                     "12.2.5/interview.xsd.vm"};
    }

    private final String name;
    private final String serviceURL;

    public InterviewService1225(final InterviewRulebase rb, final String deploymentNamespace, DSServletContext ctx, final String url)
    {
        super(rb, ctx);
        
        serviceURL = url;
        name = makeServiceName(VERSION, rb.getName(), deploymentNamespace);

        // Actions are registered by class, not as instances.
        addAction(StartInterviewAction1225.class);
        addAction(EndInterviewAction1225.class);
        addAction(InvestigateAction1225.class);
        addAction(GetSeedDataDefinitionAction1225.class);
        addAction(SnapshotSessionAction1225.class);
        addAction(RestoreSessionAction1225.class);
        addAction(GetFilesAction1225.class);
        addAction(GetSessionDataAction1225.class);
        addAction(SetSessionDataAction1225.class);
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getTargetNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public String getVersion()
    {
        return VERSION;
    }

    @Override
    public String getURL()
    {
        return serviceURL;
    }

    @Override
    protected String getWsdlTemplate()
    {
        return WSDL_TEMPLATE;
    }

    @Override
    protected String[] getXSDTemplates()
    {
        return XSD_TEMPLATE;
    }

    /**
     * This namespace is for connector data types and is separate from the service's own target
     * namespace.
     */
    @Override
    public String getWSCNamespace()
    {
        return "http://xmlns.oracle.com/connector/webservice/12.2.1/data/types";
    }
}

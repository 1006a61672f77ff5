/*
 * Defines the 12.2.2 interview SOAP service in two roles. A default-constructed instance acts as a
 * factory, and getInstance builds one service per rulebase. The per-rulebase service's name,
 * namespace and endpoint are formatted from VERSION and the rulebase's encoded endpoint name. The
 * private constructor passes these, with the WSDL and XSD templates, to the superclass and
 * registers the actions the service answers. The endpoint and service-name helpers repeat the same
 * format strings as getInstance, so lookups by rulebase name match the services it creates.
 */
package com.oracle.determinations.server.services.interview.v12_2_2;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.services.interview.v12_1.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.v12_1.EndInterviewAction121;
import com.oracle.determinations.server.services.interview.v12_1.GetFilesAction121;
import com.oracle.determinations.server.services.interview.v12_1.GetSessionDataAction121;
import com.oracle.determinations.server.services.interview.v12_1.SnapshotSessionAction121;
import com.oracle.determinations.server.services.interview.v12_2_1.SetSessionDataAction1221;
import com.oracle.determinations.util.EndpointNames;

import java.text.MessageFormat;

/**
 * Class definition for interview service 12.2.2.
 */
public final class InterviewService1222 extends AbstractInterviewService implements DSRulebaseServiceFactory {
	
	/**
	 * Substituted into the namespace, endpoint and service name, so changing it changes all three
	 * for every rulebase.
	 */
	public static final String VERSION = "12.2.2";
	
	/**
	 * The templates come from different version folders: the WSDL from 12.2, the interview schema
	 * from 12.2.2 and the connector runtime types from 12.2.1.
	 */
	private static final String WSDL_TEMPLATE			= "12.2/wsdl.vm";
	private static final String INTERVIEW_XSD_TEMPLATE	= "12.2.2/interview.xsd.vm";
	private static final String WSC_XSD_TEMPLATE		= "12.2.1/wsc-runtime-types.xsd.vm";
	
	/** Default constructor. */
	public InterviewService1222() {
	}
	
	/**
	 * Create the service of the given name and endpoint using namespace
	 * for the given rulebase.
	 * 
	 * @param name the service name
	 * @param rb the rulebase 
	 * @param sc the current servlet context
	 * @param namespace the service namespace
	 * @param endpoint the service endpoint
	 */
	private InterviewService1222(String name,InterviewRulebase rb, DSServletContext sc, String namespace, String endpoint) {
		super(name, rb, sc, namespace, endpoint, VERSION, WSDL_TEMPLATE, WSC_XSD_TEMPLATE, INTERVIEW_XSD_TEMPLATE);
		
        // The action set mixes classes from this package with ones reused from the 12.1 and 12.2.1
        // packages.
        addAction(StartInterviewAction1222.class);
        addAction(EndInterviewAction121.class);
        addAction(InvestigateAction1222.class);
        addAction(GetSeedDataDefinitionAction1222.class);
        addAction(SnapshotSessionAction121.class);
        addAction(RestoreSessionAction1222.class);
        addAction(GetFilesAction121.class);
        addAction(GetSessionDataAction121.class);
        addAction(SetSessionDataAction1221.class);
	}

	/* DSRulebaseServiceFactory implementation */
	
	/**
	 * Create an interview service instance.
	 */
	@Override
	public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
    	// If the encoded rulebase name is X, the endpoint becomes "/interview/soap/12.2.2/X" and
    	// the service name becomes "odsInterviewService12.2.2_X".
    	final String rulebaseEncodedName = EndpointNames.getRulebaseEndpointNameForDS(args.getRulebase().getName());
    	final String namespace = MessageFormat.format("http://oracle.com/determinations/server/interview/{0}/rulebase/types",VERSION);
    	final String endpoint = MessageFormat.format("/interview/soap/{0}/{1}",VERSION,rulebaseEncodedName);
    	final String name	= MessageFormat.format("odsInterviewService{0}_{1}", VERSION, rulebaseEncodedName);
    	return new InterviewService1222(name, args.getRulebase(),args.getServletContext(),namespace,endpoint);
    }
    

    
    @Override
    public String getWSCNamespace(){
    	// This is the 12.2.1 connector namespace, in line with the 12.2.1 connector XSD template
    	// used above.
    	return "http://xmlns.oracle.com/connector/webservice/12.2.1/data/types";
    }

	
	@Override
	public boolean isServiceForRulebase(InterviewRulebase rulebase) {
		// Every rulebase is accepted, so this factory offers a 12.2.2 service for any rulebase.
		return true;
	}
	
	@Override
	public String getBaseEndpoint(){
		// This is the prefix of every endpoint built by getInstance and getEndpointForRulebase.
		return "/interview/soap/" + VERSION;
	}
	
	@Override
	public String getEndpointForRulebase(String rulebase){
		final String rulebaseEncodedName = EndpointNames.getRulebaseEndpointNameForDS(rulebase);
		// Must use the same format as the endpoint built in getInstance, or the looked-up endpoint
		// will not match the created service.
		return MessageFormat.format("/interview/soap/{0}/{1}",VERSION,rulebaseEncodedName);
	}
	
	@Override
	public String getServiceNameForRulebase(String rulebaseName){
		final String rulebaseEncodedName = EndpointNames.getRulebaseEndpointNameForDS(rulebaseName);
		// Must use the same format as the name built in getInstance for the same reason.
		return MessageFormat.format("odsInterviewService{0}_{1}", VERSION, rulebaseEncodedName);
	}
}

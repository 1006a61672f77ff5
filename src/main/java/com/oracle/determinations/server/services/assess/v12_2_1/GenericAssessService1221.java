package com.oracle.determinations.server.services.assess.v12_2_1;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.AssessService;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.util.EndpointNames;

/**
 * The generic assess service.
 */
public final class GenericAssessService1221 extends AbstractNativeService implements AssessService {
	/** the version specifier for this service */
	public static final String VERSION = "12.2.1";
	/** the internal name component of the service */
	public static final String NAME = "odsAssessServiceGeneric1221";
	/** the namespace for the service */
	public static final String NAMESPACE = "http://oracle.com/determinations/server/12.2.1/rulebase/assess/types";
	/** resource name of the WSDL template */
	public static final String WSDL_TEMPLATE = "11.0/assess.wsdl.vm";
	/** resource name of the XSD template */
	public static final String[] XSD_TEMPLATE = {"12.2.1/assess.xsd.vm"};
	
	private String rulebaseXmlId;
	private final String serviceURL;
	private final String serviceName;
	private SessionDataParser sdParser;
	private AssessResponseWriter sdWriter;
	private AssessConfigParser configParser;
	
	/**
	 * Creates a new service for the given rulebase.
	 * @param rb
	 * 		the rulebase on which the service is based, may not be <code>null</code>
	 * @param deploymentNamespace
	 * 		the namespace under which the service was deployed, may not be <code>null</code>
	 * @param ctx
	 * 		the DS servlet context, may not be <code>null</code>
	 * @param url
	 * 		the service endpoint URL
	 */
	public GenericAssessService1221(InterviewRulebase rb, String deploymentNamespace, DSServletContext ctx, String url) {
		super(rb, ctx);
		// Parsers and writer are assigned before addAction, because AssessAction1221's constructor
		// reads them from its parent service.
		this.sdParser = new GenericSessionDataParser1221();
		this.sdWriter = new GenericResponseWriter1221();
		this.configParser = new AssessConfigParser1221();
		// Derived from the rulebase name and passed to the response writer. Action names ignore it
		// because isSpecific returns false.
		this.rulebaseXmlId = EndpointNames.getRulebaseEndpointNameForDS(rb.getName());
		this.serviceURL = url;
		this.serviceName = makeServiceName(deploymentNamespace);
		addAction(ListGoalsAction1221.class);
		addAction(AssessAction1221.class);
	}

	/** {@inheritDoc} */
	@Override public String getName() {
		return this.serviceName;
	}

	/** {@inheritDoc} */
	@Override public String getTargetNamespace() {
		return NAMESPACE;
	}

	/** {@inheritDoc} */
	@Override public String getURL() {
		return this.serviceURL;
	}

	/** {@inheritDoc} */
	@Override protected String getWsdlTemplate() {
		return WSDL_TEMPLATE;
	}

	/** {@inheritDoc} */
	@Override protected String[] getXSDTemplates() {
		return XSD_TEMPLATE;
	}

	/** {@inheritDoc} */
	@Override public String getVersion() {
		return VERSION;
	}

	/** {@inheritDoc} */
	@Override public SessionDataParser getSessionDataParser() {
		return this.sdParser;
	}

	/** {@inheritDoc} */
	@Override public AssessResponseWriter getSessionDataWriter() {
		return this.sdWriter;
	}

	/** {@inheritDoc} */
	@Override public AssessConfigParser getConfigParser() {
		return this.configParser;
	}

	/** {@inheritDoc} */
	@Override public boolean isSpecific() {
		// false makes AssessActionUtils.getAction use the fixed "rulebase" segment instead of the
		// rulebase XML ID.
		return false;
	}

	/** {@inheritDoc} */
	@Override public String getRulebaseXmlId() {
		return this.rulebaseXmlId;
	}
	
	/**
	 * Creates the internal name of the service
	 * @param deploymentNamespace
	 * 		the namespace under which the service was deployed, may not be <code>null</code>
	 * @return
	 * 		the service name, never <code>null</code> or empty
	 */
	public static String makeServiceName(String deploymentNamespace) {
		// Because the right operand is a String, '_' is concatenated rather than added as a char
		// code. Example: "ns" gives odsAssessServiceGeneric1221_ns, and an empty namespace gives
		// odsAssessServiceGeneric1221.
		return NAME + (deploymentNamespace.length() > 0 ? '_' + deploymentNamespace : "");
	}
}

/*
 * Provides a generic assess SOAP service that accepts any rulebase. An instance made with the
 * no-argument constructor works as a factory: getInstance builds a per-rulebase service at an
 * endpoint under BASE_ENDPOINT, and that service registers the list-goals and assess actions. Each
 * built service holds a fixed session data parser, response writer and config parser for its
 * actions to fetch. It also holds an XML-safe id derived from the rulebase name by
 * makeValidXmlElementName, and the same conversion supplies the endpoint's last path segment. A
 * factory instance leaves rulebaseXmlId null.
 */
package com.oracle.determinations.server.services.assess.v11_0;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.AssessService;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.server.services.assess.v11_0.xml.AssessConfigParser11;
import com.oracle.determinations.server.services.assess.v11_0.xml.GenericResponseWriter11;
import com.oracle.determinations.server.services.assess.v11_0.xml.GenericSessionDataParser11;

public class GenericAssessService11 extends AbstractNativeService implements
		AssessService, DSRulebaseServiceFactory {

	public static final String VERSION = "11.0";
	public static final String NAME = "odsAssessServiceGeneric11";
	public static final String BASE_ENDPOINT = "/assess/soap/generic/" + VERSION;
	public static final String NAMESPACE = "http://oracle.com/determinations/server/11.0/rulebase/assess/types";

	public static final String WSDL_TEMPLATE = VERSION + "/assess.wsdl.vm";
	public static final String XSD_TEMPLATE = VERSION + "/assess.xsd.vm";

	private SessionDataParser sdParser = new GenericSessionDataParser11();
	private AssessResponseWriter sdWriter = new GenericResponseWriter11();
	private AssessConfigParser configParser = new AssessConfigParser11();
	private String rulebaseXmlId;

	/**
	 * Creates an uninitialized version of the service.
	 */
	public GenericAssessService11() {
	}

	/**
	 * Creates an initialized version of the service.
	 * 
	 * @param rulebase
	 *            The rulebase that the service will be associated with.
	 * @param ctx
	 *            The servlet context.
	 * @param endPoint
	 *            The endpoint of the service.
	 */
	protected GenericAssessService11(InterviewRulebase rulebase,
			DSServletContext ctx, String endPoint) {
		super(NAME, rulebase, ctx, NAMESPACE, endPoint, VERSION, WSDL_TEMPLATE,
				XSD_TEMPLATE);
		// The id is computed once from the rulebase name, so the rulebase passed in must be
		// non-null or getName throws a NullPointerException.
		this.rulebaseXmlId = makeValidXmlElementName(rulebase.getName());

		this.addAction(ListGoalsAction11.class);
		this.addAction(AssessAction11.class);
	}

	/**
	 * Makes a name that is a valid XML element name.
	 * 
	 * @param name
	 *            The name to convert.
	 * @return The converted name.
	 */
	private static String makeValidXmlElementName(String name) {
		String s = "";
		// Keeps letters, digits, '-', '.' and '_', turns each space into '_', and drops every
		// other character; isLetterOrDigit also accepts non-ASCII letters and digits.
		for (char c : name.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '-' || c == '.'
					|| c == '_') {
				s += c;
			} else if (c == ' ') {
				s += '_';
			}
		}
		// Prefixes 'a' when the result is empty or does not start with a letter, so "3 tax rules"
		// becomes "3_tax_rules" and then "a3_tax_rules", "!!" becomes "a", and "_x" becomes "a_x".
		if (s.length() == 0 || !Character.isLetter(s.charAt(0))) {
			s = 'a' + s;
		}
		return s;
	}

	@Override
	public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
		// The endpoint comes from the same conversion, so names that differ only in dropped
		// characters, such as "a/b" and "ab", both map to ".../ab".
		String endPoint = this.getEndpointForRulebase(args.getRulebase()
				.getName());
		return new GenericAssessService11(args.getRulebase(),
				args.getServletContext(), endPoint);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public SessionDataParser getSessionDataParser() {
		return this.sdParser;
	}

	@Override
	public AssessResponseWriter getSessionDataWriter() {
		return this.sdWriter;
	}

	@Override
	public AssessConfigParser getConfigParser() {
		return this.configParser;
	}

	@Override
	public boolean isSpecific() {
		return false;
	}

	@Override
	public String getRulebaseXmlId() {
		return this.rulebaseXmlId;
	}

	@Override
	public boolean isServiceForRulebase(InterviewRulebase rulebase) {
		// Any rulebase can be used to create a generic service
		return true;
	}

	@Override
	public String getBaseEndpoint() {
		return BASE_ENDPOINT;
	}

	@Override
	public String getEndpointForRulebase(String rulebase) {
		// For example, "Tax Rules" gives "/assess/soap/generic/11.0/Tax_Rules".
		return BASE_ENDPOINT + '/' + makeValidXmlElementName(rulebase);
	}

	@Override
	public String getServiceNameForRulebase(String rulebaseName) {
		// Every rulebase gets the same service name, so only the endpoint tells the services
		// apart.
		return NAME;
	}

}

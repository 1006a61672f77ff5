/*
 * A SOAP assess service that works on any rulebase without assuming how its entities and
 * attributes are laid out. A default-constructed instance acts as a plugin factory: getInstance
 * builds a configured instance for one rulebase, with an endpoint under BASE_ENDPOINT. The
 * constructor registers the ListGoals and Assess actions under their SOAP action terms and then
 * builds the WSDL from the 10.2 templates. Because isSpecific returns false, the action terms and
 * the namespace do not depend on the rulebase.
 */
package com.oracle.determinations.server.services.assess.v10_2;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.TemplatedWsdl;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.AssessService;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessConfigParser10;
import com.oracle.determinations.server.services.assess.v10_2.xml.GenericResponseWriter102;
import com.oracle.determinations.server.services.assess.v10_2.xml.GenericSessionDataParser102;
import com.oracle.determinations.server.util.xml.XmlUtils;

/**
 * <p>The generic version of the {@link AssessService}, which makes no assumptions
 * on the structure of the Entities and Attributes of the rulebase.</p>
 */
public class GenericAssessService102
	extends AbstractNativeService 
	implements AssessService {

	/**
	 * Used both in the template paths and, through getVersion, in the SOAP action URIs.
	 */
	public static final String VERSION = "10.2";
	public static final String NAME = "odsAssessServiceGeneric102";
	public static final String BASE_ENDPOINT = "/assess/soap/generic/10.2";
	public static final String NAMESPACE = "http://oracle.com/determinations/server/10.2/rulebase/assess/types";
	
	/**
	 * These resolve to 10.2/assess.wsdl.vm and 10.2/assess.xsd.vm.
	 */
	public static final String WSDL_TEMPLATE = VERSION + "/assess.wsdl.vm";
	public static final String XSD_TEMPLATE = VERSION + "/assess.xsd.vm";

	private SessionDataParser sdParser = new GenericSessionDataParser102();
	private AssessResponseWriter sdWriter = new GenericResponseWriter102();
	private AssessConfigParser configParser = new AssessConfigParser10();
	/**
	 * Set only by the protected constructor, so it stays null on a default-constructed instance.
	 */
	private String rulebaseXmlId;

	/**
	 * Default Constructor
	 */
	public GenericAssessService102() { }

	/**
	 * Construct an AssessService for the given rulebase with the specified
	 * endpoint, registering the ListGoals and Assess actions.
	 */
	protected GenericAssessService102(InterviewRulebase rb, DSServletContext ctx, String endPoint) {
		// The same fixed NAMESPACE is used for every rulebase, unlike the specific service.
		super(NAME, rb, ctx, NAMESPACE, endPoint);
		this.rulebaseXmlId = XmlUtils.makeValidXmlElementName(rb.getName());
		addAction(ListGoalsAction102.getAction(this), ListGoalsAction102.class);
		addAction(AssessAction.getAction(this), AssessAction.class);

		wsdl = new TemplatedWsdl(this, WSDL_TEMPLATE, XSD_TEMPLATE);
	}

	@Override
	public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
		// For a rulebase whose XML-safe name is Benefits, the endpoint is
		// /assess/soap/generic/10.2/Benefits.
		return new GenericAssessService102(
				args.getRulebase(), 
				args.getServletContext(),
				BASE_ENDPOINT + "/" + XmlUtils.makeValidXmlElementName(args.getRulebase().getName()));
	}

	/**
	 * Returns this service's version.
	 */
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Returns this service's {@link SessionDataParser}
	 */
	public SessionDataParser getSessionDataParser() {
		return sdParser;
	}
	/**
	 * Returns this service's {@link AssessResponseWriter}
	 */
	public AssessResponseWriter getSessionDataWriter() {
		return sdWriter;
	}
	
	/**
	 * Returns this service's {@link AssessConfigParser}
	 */
	public AssessConfigParser getConfigParser() {
		return configParser;
	}
	
	/**
	 * False makes ListGoalsAction102.getAction use the literal rulebase instead of this service's
	 * rulebase id.
	 */
	public boolean isSpecific() {
		return false;
	}

	public String getRulebaseXmlId() {
		return this.rulebaseXmlId;
	}
}

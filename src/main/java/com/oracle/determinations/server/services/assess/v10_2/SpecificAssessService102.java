/*
 * A SOAP assess service tied to one rulebase, whose namespace and action terms include the
 * rulebase's XML-safe name. A default-constructed instance acts as a plugin factory, and
 * getInstance builds the configured instance with an endpoint under BASE_ENDPOINT. The constructor
 * derives the rulebase id and registers the ListGoals and Assess actions. It then builds the WSDL
 * from the 10.2 templates, passing a property map that holds every attribute type and the session
 * data types derived from the rulebase. Because isSpecific returns true,
 * ListGoalsAction102.getAction puts the encoded rulebase id into the action term.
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
import com.oracle.determinations.server.services.assess.v10_2.xml.SpecificResponseWriter102;
import com.oracle.determinations.server.services.assess.v10_2.xml.SpecificSessionDataParser102;
import com.oracle.determinations.server.services.assess.v10_2.xsd.XsdAttributeType;
import com.oracle.determinations.server.services.assess.v10_2.xsd.XsdSessionData;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.HashMap;

/**
 * Rulebase-specific version of the {@link AssessService}.
 */
public class SpecificAssessService102
	extends AbstractNativeService
	implements AssessService {

	public static final String NAME = "odsAssessServiceSpecific102";
	public static final String BASE_ENDPOINT = "/assess/soap/specific/10.2";

	public static final String BASE_NAMESPACE = "http://oracle.com/determinations/server/10.2";

	/**
	 * Keys in the property map passed to TemplatedWsdl together with the templates.
	 */
	public static final String ATTRIBUTE_TYPES_PROP = "attribute-types";
	public static final String XSD_SESSION_DATA = "session-data-types";
	
	private SessionDataParser sdParser = new SpecificSessionDataParser102();
	private AssessResponseWriter sdWriter = new SpecificResponseWriter102();
	private AssessConfigParser configParser = new AssessConfigParser10();
	/**
	 * Set only by the rulebase constructor, so it stays null on a default-constructed instance.
	 */
	private String rulebaseXmlId;

	/**
	 * Default constructor; instances for a rulebase are created via {@link #getInstance}.
	 */
	public SpecificAssessService102() { }

	public SpecificAssessService102(InterviewRulebase rb, DSServletContext context, String endPoint) {
		super(NAME, rb, context, 
				BASE_NAMESPACE + '/' + URLUTF8Encoder.encode(XmlUtils.makeValidXmlElementName(rb.getName())) + "/assess/types", 
				endPoint);

		// Must be set before the action is registered on the next line. With isSpecific true,
		// ListGoalsAction102.getAction reads getRulebaseXmlId to build the action term.
		this.rulebaseXmlId = XmlUtils.makeValidXmlElementName(rb.getName());
		addAction(ListGoalsAction102.getAction(this), ListGoalsAction102.class);
		addAction(AssessAction.getAction(this), AssessAction.class);

		// Set the standard wsdl properties
		HashMap props = new HashMap(2);
		props.put(ATTRIBUTE_TYPES_PROP, XsdAttributeType.ALL_ATTRIBUTE_TYPES);
		// The session data types are derived from the rulebase once, when the service is
		// constructed.
		props.put(XSD_SESSION_DATA, new XsdSessionData(rb));
		
		// Create the Templated WSDL representation
		wsdl = new TemplatedWsdl(this, "10.2/assess.wsdl.vm", "10.2/assess.xsd.vm", props);
	}
	
	@Override
	public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
		// For a rulebase whose XML-safe name is Benefits, the endpoint is
		// /assess/soap/specific/10.2/Benefits.
		return new SpecificAssessService102(
				args.getRulebase(), 
				args.getServletContext(),
				BASE_ENDPOINT + "/" + XmlUtils.makeValidXmlElementName(args.getRulebase().getName()));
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
	 * Returns this service's version.
	 */
	public String getVersion() {
		// This matches the 10.2 prefix of the template paths and is what goes into the action
		// terms.
		return "10.2";
	}
	
	/**
	 * True makes ListGoalsAction102.getAction use the URL-encoded rulebase id in place of the
	 * literal rulebase.
	 */
	public boolean isSpecific() {
		return true;
	}

	public String getRulebaseXmlId() {
		return this.rulebaseXmlId;
	}
}

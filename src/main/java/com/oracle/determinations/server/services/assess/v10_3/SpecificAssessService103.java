/*
 * Serves the rulebase-specific form of the 10.3 assess SOAP service, whose types namespace and
 * schema are derived from the rulebase itself. As with the generic service, a bare instance acts
 * as the plugin, and getInstance builds one bound to a rulebase. That constructor registers the
 * list-goals and assess actions and walks the rulebase into XsdSessionData. It then passes that
 * data, with every XSD attribute type, to the 10.3 WSDL and XSD templates, so the schema lists the
 * rulebase's own entities and attributes.
 */
package com.oracle.determinations.server.services.assess.v10_3;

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
import com.oracle.determinations.server.services.assess.v10_2.ListGoalsAction102;
import com.oracle.determinations.server.services.assess.v10_2.xml.SpecificResponseWriter102;
import com.oracle.determinations.server.services.assess.v10_2.xml.SpecificSessionDataParser102;
import com.oracle.determinations.server.services.assess.v10_2.xsd.XsdAttributeType;
import com.oracle.determinations.server.services.assess.v10_2.xsd.XsdSessionData;
import com.oracle.determinations.server.services.assess.v10_3.xml.AssessConfigParser103;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.HashMap;

public class SpecificAssessService103 extends AbstractNativeService implements AssessService
{
	public static final String		  NAME					  = "odsAssessServiceSpecific103";									//$NON-NLS-1$
	public static final String		  BASE_ENDPOINT			 = "/assess/soap/specific/10.3";						//$NON-NLS-1$
	public static final String		  BASE_NAMESPACE		   = "http://oracle.com/determinations/server/10.3"; //$NON-NLS-1$
	/**
	 * These keys name the entries of the property map that the constructor passes to
	 * TemplatedWsdl.
	 */
	public static final String		  ATTRIBUTE_TYPES_PROP	 = "attribute-types";							  //$NON-NLS-1$
	public static final String		  XSD_SESSION_DATA		  = "session-data-types";						//$NON-NLS-1$

	/**
	 * These field initialisers run for both constructors, so the bare plugin instance also holds
	 * the specific parser, writer and config parser.
	 */
	private SessionDataParser		sdParser				= new SpecificSessionDataParser102();
	private AssessResponseWriter	sdWriter				= new SpecificResponseWriter102();
	private AssessConfigParser		configParser		    = new AssessConfigParser103();
	private String					rulebaseXmlId;

	public SpecificAssessService103()
	{
	}

	public SpecificAssessService103(InterviewRulebase rb, DSServletContext ctx, String endPoint)
	{
		// Example: a rulebase whose cleaned name is Benefits gets the namespace BASE_NAMESPACE
		// followed by /Benefits/assess/types. The cleaned name is also URL-encoded before it goes
		// in.
		super(NAME, rb, ctx, BASE_NAMESPACE + "/" + URLUTF8Encoder.encode(XmlUtils.makeValidXmlElementName(rb.getName())) + "/assess/types", endPoint);

		rulebaseXmlId = XmlUtils.makeValidXmlElementName(rb.getName());

		addAction(ListGoalsAction102.getAction(this), ListGoalsAction102.class);
		addAction(AssessAction.getAction(this), AssessAction.class);

		HashMap props = new HashMap(2);
		props.put(ATTRIBUTE_TYPES_PROP, XsdAttributeType.ALL_ATTRIBUTE_TYPES);
		// Building XsdSessionData walks the whole entity tree here, so an included attribute with
		// an unmapped value type makes this constructor throw IllegalArgumentException.
		props.put(XSD_SESSION_DATA, new XsdSessionData(rb));

		// The template paths are the same literals that the generic service keeps as constants.
		wsdl = new TemplatedWsdl(this, "10.3/assess.wsdl.vm", "10.3/assess.xsd.vm", props);
	}

	@Override
	public DSServicePlugin getInstance(DSServicePluginInitArgs args)
	{
		// The endpoint gets the same cleaned name as rulebaseXmlId, for example
		// /assess/soap/specific/10.3/Benefits.
		return new SpecificAssessService103(args.getRulebase(), args.getServletContext(), BASE_ENDPOINT + "/" + XmlUtils.makeValidXmlElementName(args.getRulebase().getName()));
	}

	public String getVersion()
	{
		// Matches the 10.3 segment in BASE_ENDPOINT and BASE_NAMESPACE.
		return "10.3";
	}

	public SessionDataParser getSessionDataParser()
	{
		return sdParser;
	}

	public AssessResponseWriter getSessionDataWriter()
	{
		return sdWriter;
	}

	public AssessConfigParser getConfigParser()
	{
		return configParser;
	}

	public boolean isSpecific()
	{
		// True marks this as the specific variant, paired with the specific parser and writer
		// above.
		return true;
	}

	public String getRulebaseXmlId()
	{
		return rulebaseXmlId;
	}

}

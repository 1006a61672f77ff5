/*
 * Serves the generic form of the 10.3 assess SOAP service, whose types namespace is the same fixed
 * one for every rulebase. A bare instance made through the public constructor acts as the plugin.
 * getInstance builds a new instance bound to a rulebase, which registers the list-goals and assess
 * actions and a WSDL rendered from the 10.3 templates. The getters expose the 10.2 generic
 * session-data parser and response writer, together with the 10.3 config parser.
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
import com.oracle.determinations.server.services.assess.v10_2.xml.GenericResponseWriter102;
import com.oracle.determinations.server.services.assess.v10_2.xml.GenericSessionDataParser102;
import com.oracle.determinations.server.services.assess.v10_3.xml.AssessConfigParser103;
import com.oracle.determinations.server.util.xml.XmlUtils;

public class GenericAssessService103 extends AbstractNativeService implements AssessService
{
	public static final String	VERSION				= "10.3"; //$NON-NLS-1$
	public static final String	NAME				= "odsAssessServiceGeneric103"; //$NON-NLS-1$
	public static final String	BASE_ENDPOINT		= "/assess/soap/generic/" + VERSION; //$NON-NLS-1$
	public static final String	NAMESPACE			= "http://oracle.com/determinations/server/10.3/rulebase/assess/types"; //$NON-NLS-1$
	public static final String	WSDL_TEMPLATE		= "10.3/assess.wsdl.vm"; //$NON-NLS-1$
	public static final String	XSD_TEMPLATE		= "10.3/assess.xsd.vm"; //$NON-NLS-1$

	/**
	 * Field initialisers run for both constructors, so even the bare plugin instance has these
	 * helpers.
	 */
	private SessionDataParser	sdParser			= new GenericSessionDataParser102();
	private AssessResponseWriter sdWriter			= new GenericResponseWriter102();
	private AssessConfigParser configParser		    = new AssessConfigParser103();
	private String				rulebaseXmlId;

	public GenericAssessService103()
	{
	}

	/**
	 * super receives the fixed NAMESPACE, unlike the specific service, which derives its namespace
	 * per rulebase.
	 */
	protected GenericAssessService103(InterviewRulebase rb, DSServletContext ctx, String endPoint)
	{
		super(NAME, rb, ctx, NAMESPACE, endPoint);
		// Uses the same name cleaning that getInstance applies to the endpoint, so this id matches
		// the endpoint's last path segment.
		rulebaseXmlId = XmlUtils.makeValidXmlElementName(rb.getName());

		// Actions
		addAction(ListGoalsAction102.getAction(this), ListGoalsAction102.class);
		// Each action is registered together with its class. The WSDL built next gets no template
		// properties, unlike the specific service's.
		addAction(AssessAction.getAction(this), AssessAction.class);

		// Initialise WSDL
		wsdl = new TemplatedWsdl(this, WSDL_TEMPLATE, XSD_TEMPLATE);

	}

	public String getVersion()
	{
		return VERSION;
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


	/**
	 * Returning false marks this as the generic variant.
	 */
	public boolean isSpecific()
	{
		return false;
	}

	public String getRulebaseXmlId()
	{
		return rulebaseXmlId;
	}

	@Override
	public DSServicePlugin getInstance(DSServicePluginInitArgs args)
	{
		// Example: a rulebase whose cleaned name is Benefits gets the endpoint
		// /assess/soap/generic/10.3/Benefits.
		return new GenericAssessService103(args.getRulebase(), args.getServletContext(), BASE_ENDPOINT + "/" + XmlUtils.makeValidXmlElementName(args.getRulebase().getName()));
	}
}

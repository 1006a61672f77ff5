package com.oracle.determinations.server.services.assess.v12_0;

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
import com.oracle.determinations.server.services.assess.v11_0.AssessAction11;
import com.oracle.determinations.server.services.assess.v11_0.ListGoalsAction11;
import com.oracle.determinations.server.services.assess.v11_0.xml.AssessConfigParser11;
import com.oracle.determinations.server.services.assess.v11_0.xml.GenericResponseWriter11;
import com.oracle.determinations.server.services.assess.v11_0.xml.GenericSessionDataParser11;
import com.oracle.determinations.util.EndpointNames;

/**
 * Generic 12.0 assess service that can serve any rulebase. It reuses the 11.0 session data parser,
 * response writer, config parser, templates and actions. Only its name, version, namespace and
 * base endpoint are its own.
 */
public class GenericAssessService12 extends AbstractNativeService implements AssessService, DSRulebaseServiceFactory
{
	// constants
	public static final String VERSION = "12.0";

  public static final String NAME = "odsAssessServiceGeneric12";
	public static final String BASE_ENDPOINT = "/assess/soap/generic/12.0";
	public static final String NAMESPACE = "http://oracle.com/determinations/server/12.0/rulebase/assess/types";
	/**
	 * Both templates are the 11.0 ones, so this endpoint publishes the 11.0 WSDL and schema.
	 */
	public static final String WSDL_TEMPLATE = "11.0/assess.wsdl.vm";
	public static final String XSD_TEMPLATE = "11.0/assess.xsd.vm";

	private SessionDataParser sdParser;
	private AssessResponseWriter sdWriter;
	private AssessConfigParser configParser;
  
  private String rulebaseXmlId;

  /**
   * Initializes the assess service. This should only be intended used by generic
   * {@link DSRulebaseServiceFactory} which was registered. It is not for general use when the
   * rulebase and service are available.
   */
  public GenericAssessService12()
  {
    // The no-arg form sets up only the parsers and writer. It has no rulebase, endpoint or
    // actions, and rulebaseXmlId stays null. It is used as the factory whose getInstance builds
    // the real per-rulebase services.
    super();
   
    this.sdParser = new GenericSessionDataParser11();
    this.sdWriter = new GenericResponseWriter11();
    this.configParser = new AssessConfigParser11();
  }
  
  // constructor
  protected GenericAssessService12(InterviewRulebase rb, DSServletContext ctx, String endPoint)
  {
    super(NAME, rb, ctx, NAMESPACE, endPoint, VERSION, WSDL_TEMPLATE, XSD_TEMPLATE);

    this.sdParser = new GenericSessionDataParser11();
    this.sdWriter = new GenericResponseWriter11();
    this.configParser = new AssessConfigParser11();
    
    // Uses the same name conversion as getEndpointForRulebase, so this id equals the last path
    // segment of the instance's endpoint.
    this.rulebaseXmlId = EndpointNames.getRulebaseEndpointNameForDS(rb.getName());

    addAction(ListGoalsAction11.class);
    addAction(AssessAction11.class);
  }
  
  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args)
  {
    // The endpoint is BASE_ENDPOINT, a slash, then the converted rulebase name, e.g.
    // "/assess/soap/generic/12.0/" followed by that name.
    String endPoint = this.getEndpointForRulebase(args.getRulebase().getName());
    return new GenericAssessService12(args.getRulebase(), args.getServletContext(), endPoint);
  }
  
  // methods from superclass
	@Override
	public String getVersion()
	{
		return VERSION;
	}

  /** 
   * Retrieves the session data parser. This parses the session data in the request XML.
   *
   * @return the session data parser.
   **/
  @Override
  public SessionDataParser getSessionDataParser()
  {
    return sdParser;
  }
  
  /** 
   * Retrieves the session data writer. This converts the outcome of the internal assess operation
   * into a XML response which can be returned back with the service.
   *
   * @return the session data writer.
   **/
  @Override
  public AssessResponseWriter getSessionDataWriter()
  {
    return sdWriter;
  }
  
  /**
   * Retrieves the config parser for assess services.
   * 
   * @return the config parser.
   */
  @Override
  public AssessConfigParser getConfigParser()
  {
    return configParser;
  }
  
  @Override
  public boolean isSpecific()
  {
    // false marks this as the generic service, as opposed to one tied to a particular rulebase.
    return false;
  }

  @Override
  public String getRulebaseXmlId()
  {
    return this.rulebaseXmlId;
  }

  @Override
  public boolean isServiceForRulebase(InterviewRulebase rulebase)
  {
    // service is generic so can always be used.
    return true;
  }

  @Override
  public String getBaseEndpoint()
  {
    return BASE_ENDPOINT;
  }

  @Override
  public String getEndpointForRulebase(String rulebase)
  {
    return BASE_ENDPOINT +"/" + EndpointNames.getRulebaseEndpointNameForDS(rulebase);
  }

  @Override
  public String getServiceNameForRulebase(String rulebaseName)
  {
    // Every rulebase gets the same service name; instances are told apart only by endpoint path.
    return NAME;
  }
}

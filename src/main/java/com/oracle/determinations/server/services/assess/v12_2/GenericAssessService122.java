package com.oracle.determinations.server.services.assess.v12_2;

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
import com.oracle.determinations.server.services.assess.v11_0.xml.GenericSessionDataParser11;
import com.oracle.determinations.util.EndpointNames;

/**
 * Assess service for the generic endpoint.
 */
public final class GenericAssessService122 extends AbstractNativeService implements AssessService, DSRulebaseServiceFactory
{
  public static final String VERSION = "12.2";
  public static final String NAME = "odsAssessServiceGeneric122";
  public static final String BASE_ENDPOINT = "/assess/soap/generic/" + VERSION;
  public static final String NAMESPACE = "http://oracle.com/determinations/server/" + VERSION + "/rulebase/assess/types";
  /**
   * The WSDL still comes from the 11.0 template, but the schema comes from the 12.2 template.
   */
  public static final String WSDL_TEMPLATE = "11.0/assess.wsdl.vm";
  public static final String XSD_TEMPLATE = "12.2/assess.xsd.vm";

  private SessionDataParser sdParser;
  private AssessResponseWriter sdWriter;
  private AssessConfigParser configParser;

  private String rulebaseXmlId;

  /**
   * Initializes the assess service. This should only be intended used by generic
   * {@link DSRulebaseServiceFactory} which was registered. It is not for general use when the
   * rulebase and service are available.
   */
  public GenericAssessService122()
  {
    // Factory form: no rulebase, endpoint or actions, and rulebaseXmlId stays null. getInstance
    // creates the per-rulebase services.
    super();

    // Session data is parsed with the 11.0 parser, while the response writer and config parser are
    // the 12.2 versions.
    this.sdParser = new GenericSessionDataParser11();
    this.sdWriter = new GenericResponseWriter122();
    this.configParser = new AssessConfigParser122();
  }

  // constructor
  protected GenericAssessService122(InterviewRulebase rb, DSServletContext ctx, String endPoint)
  {
    super(NAME, rb, ctx, NAMESPACE, endPoint, VERSION, WSDL_TEMPLATE, XSD_TEMPLATE);

    this.sdParser = new GenericSessionDataParser11();
    this.sdWriter = new GenericResponseWriter122();
    this.configParser = new AssessConfigParser122();

    // Uses the same conversion as getEndpointForRulebase, so this id equals the endpoint's last
    // path segment.
    this.rulebaseXmlId = EndpointNames.getRulebaseEndpointNameForDS(rb.getName());

    // Actions are registered by class and use this service's parsers and writer through the
    // AssessService getters.
    addAction(ListGoalsAction122.class);
    addAction(AssessAction122.class);
  }

  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args)
  {
    String instanceEndpoint = getEndpointForRulebase(args.getRulebase().getName());
    return new GenericAssessService122(args.getRulebase(), args.getServletContext(), instanceEndpoint);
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
   */
  @Override
  public SessionDataParser getSessionDataParser()
  {
    return this.sdParser;
  }

  /**
   * Retrieves the session data writer. This converts the outcome of the internal assess operation
   * into a XML response which can be returned back with the service.
   *
   * @return the session data writer.
   */
  @Override
  public AssessResponseWriter getSessionDataWriter()
  {
    return this.sdWriter;
  }

  /**
   * Retrieves the config parser for assess services.
   *
   * @return the config parser.
   */
  @Override
  public AssessConfigParser getConfigParser()
  {
    return this.configParser;
  }

  @Override
  public boolean isSpecific()
  {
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
    // The class is final, so getBaseEndpoint always returns BASE_ENDPOINT and the result is
    // "/assess/soap/generic/12.2/" followed by the converted rulebase name.
    return getBaseEndpoint() + "/" + EndpointNames.getRulebaseEndpointNameForDS(rulebase);
  }

  @Override
  public String getServiceNameForRulebase(String rulebaseName)
  {
    // The same name is used for every rulebase; only the endpoint path differs.
    return NAME;
  }
}

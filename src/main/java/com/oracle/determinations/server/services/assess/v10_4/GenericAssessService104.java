package com.oracle.determinations.server.services.assess.v10_4;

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
import com.oracle.determinations.server.services.assess.v10_4.xml.AssessConfigParser104;
import com.oracle.determinations.server.services.assess.v10_4.xml.GenericResponseWriter104;
import com.oracle.determinations.server.services.assess.v10_4.xml.GenericSessionDataParser104;
import com.oracle.determinations.server.util.xml.XmlUtils;

/**
 * Generic Assess service
 */
public class GenericAssessService104 extends AbstractNativeService implements AssessService {

  public static final String VERSION       = "10.4";
  public static final String NAME          = "odsAssessServiceGeneric104";
  /**
   * Per-rulebase endpoints append "/" plus the rulebase XML name to this base.
   */
  public static final String BASE_ENDPOINT = "/assess/soap/generic/" + VERSION;
  /**
   * One namespace for every rulebase, because the generic service does not include the rulebase
   * name in it.
   */
  public static final String NAMESPACE     = "http://oracle.com/determinations/server" 
                                             + "/" + VERSION + "/rulebase/assess/types";
 
  
  public static final String WSDL_TEMPLATE = "10.4/assess.wsdl.vm";
  public static final String XSD_TEMPLATE  = "10.4/assess.xsd.vm";
  
  /**
   * Each service instance gets its own parser, writer and config parser. All are fixed versions
   * 10.4 types except the list-goals action.
   */
  private SessionDataParser   sdParser   = new GenericSessionDataParser104();
  private AssessResponseWriter sdWriter   = new GenericResponseWriter104();
  private AssessConfigParser  configParser = new AssessConfigParser104();
  
  private String rulebaseXmlId;
  
  /**
   * The execution service plugin interface requires a public default constructor.  We can't really do anything in it
   * however, since the plug in isn't fully loaded at that point (the import and init phase hasn't happened, and so there
   * is no rulebase).  Be sure to do any initialization in the getInstance method (or some subroutine called by that).
   */
  public GenericAssessService104() { 
  }

  
  /**
   *  Constructor for initializing an instance of the plugin service.
   *
   * @param rb a rulebase object
   * @param ctx the servlet context
   * @param endPoint the end point
   */
  protected GenericAssessService104(InterviewRulebase rb, DSServletContext ctx, String endPoint) {
    super(NAME, rb, ctx, NAMESPACE, endPoint);

    // Derived the same way as the endpoint suffix in getInstance, so the id and the endpoint
    // always name the rulebase identically.
    rulebaseXmlId = XmlUtils.makeValidXmlElementName(rb.getName());
    
    // Only list-goals and assess are exposed. List-goals reuses the 10.2 action.
    addAction(ListGoalsAction102.getAction(this),ListGoalsAction102.class);
    addAction(AssessAction.getAction(this),AssessAction.class);

    // No template properties are passed, unlike the specific service, so the WSDL/XSD carry no
    // rulebase-specific types.
    wsdl = new TemplatedWsdl(this, WSDL_TEMPLATE, XSD_TEMPLATE);
  }
  

  /**
   * @see DSServicePlugin#getInstance(DSServicePluginInitArgs)
   */
  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
    // Called on the default-constructed plugin. It returns a separate instance bound to the
    // rulebase and its endpoint.
    return new GenericAssessService104(args.getRulebase(), args.getServletContext(),
        BASE_ENDPOINT + "/" + XmlUtils.makeValidXmlElementName(args.getRulebase().getName()));
  }

  @Override
  public String getVersion() {
    return VERSION;
  }

  @Override
  public SessionDataParser getSessionDataParser() {
    return sdParser;
  }

  @Override
  public AssessResponseWriter getSessionDataWriter() {
      return sdWriter;
  }

  @Override
  public AssessConfigParser getConfigParser() {
    return configParser;
  }

  @Override
  public boolean isSpecific() {
    // False marks the shared-namespace variant. SpecificAssessService104 returns true.
    return false;
  }

  @Override
  public String getRulebaseXmlId() {    
    return rulebaseXmlId;
  }

}

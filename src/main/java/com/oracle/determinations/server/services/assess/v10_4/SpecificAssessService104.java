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
import com.oracle.determinations.server.services.assess.v10_2.xsd.XsdAttributeType;
import com.oracle.determinations.server.services.assess.v10_2.xsd.XsdSessionData;
import com.oracle.determinations.server.services.assess.v10_4.xml.AssessConfigParser104;
import com.oracle.determinations.server.services.assess.v10_4.xml.SpecificResponseWriter104;
import com.oracle.determinations.server.services.assess.v10_4.xml.SpecificSessionDataParser104;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.HashMap;

/**
 * Specific Assess web service
 */
public class SpecificAssessService104 extends AbstractNativeService implements AssessService {

  public static final String NAME          = "odsAssessServiceSpecific104";
  /**
   * Version text is written literally here, in the namespace, the templates and getVersion. All of
   * them must change together.
   */
  public static final String BASE_ENDPOINT = "/assess/soap/" + "specific" + "/" + "10.4";
  /**
   * The rulebase XML name and "/assess/types" are appended per instance in the constructor.
   */
  public static final String BASE_NAMESPACE= "http://oracle.com/determinations/server/" + "10.4"; 

  public static final String ATTRIBUTE_TYPES_PROP = "attribute-types";
  public static final String XSD_SESSION_DATA = "session-data-types";
  
  private SessionDataParser sdParser = new SpecificSessionDataParser104();
  private AssessResponseWriter sdWriter   = new SpecificResponseWriter104();

  private AssessConfigParser configParser = new AssessConfigParser104();
  
  private String rulebaseXmlId; 
  /**
   * The execution service plugin interface requires a public default constructor.  We can't really do anything in it
   * however, since the plug in isn't fully loaded at that point (the import and init phase hasn't happened, and so there
   * is no rulebase).  Be sure to do any initialization in the getInstance method (or some subroutine called by that).
   */
  public SpecificAssessService104() { 
  }

  
  /**
   *  Constructor for initializing an instance of the plugin service.
   *
   * @param rb a rulebase object
   * @param ctx the servlet context
   * @param endPoint the end point
   */
  public SpecificAssessService104(InterviewRulebase rb, DSServletContext ctx, String endPoint) {
    // Each rulebase gets its own types namespace: BASE_NAMESPACE + "/" + URL-encoded rulebase XML
    // name + "/assess/types". The name is encoded because it forms part of a URI.
    super(NAME, rb, ctx, BASE_NAMESPACE + "/" + URLUTF8Encoder.encode(XmlUtils.makeValidXmlElementName(rb.getName())) + "/assess" + "/types", endPoint);

    // Unencoded here, matching the endpoint suffix built in getInstance.
    rulebaseXmlId = XmlUtils.makeValidXmlElementName(rb.getName());
    
    addAction(ListGoalsAction102.getAction(this),ListGoalsAction102.class);
    
    addAction(AssessAction.getAction(this),AssessAction.class);

    // Capacity 2 matches the two properties the templates receive.
    HashMap props = new HashMap(2);
    props.put(ATTRIBUTE_TYPES_PROP, XsdAttributeType.ALL_ATTRIBUTE_TYPES);
    
    // The session-data schema is built from this rulebase, which is what makes the generated XSD
    // specific to it.
    props.put(XSD_SESSION_DATA, new XsdSessionData(rb));

    // Same templates as the generic service. The rulebase-specific output comes only from props.
    wsdl = new TemplatedWsdl(this, "10.4/assess.wsdl.vm", 
        "10.4/assess.xsd.vm", props);
  }
  

  /**
   * @see DSServicePlugin#getInstance(DSServicePluginInitArgs)
   */
  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
    return new SpecificAssessService104(args.getRulebase(), args.getServletContext(), 
        BASE_ENDPOINT + "/" + XmlUtils.makeValidXmlElementName(args.getRulebase().getName()));
  }

  @Override
  public String getVersion() {
    // Must match the "10.4" used in BASE_ENDPOINT, BASE_NAMESPACE and the template paths.
    return "10.4";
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
    // True marks the per-rulebase namespace variant, in contrast to GenericAssessService104.
    return true;
  }


  @Override
  public String getRulebaseXmlId() {
    return rulebaseXmlId;
  }

}

/*
 * Acts both as the factory and as the per-rulebase 12.1 interview SOAP service. The public
 * no-argument instance decides whether a rulebase qualifies and derives its endpoint and service
 * name. getInstance then builds a private-constructor instance for that rulebase, and that
 * instance registers the nine actions it serves. The endpoint and the service name both come from
 * the same encoded rulebase name, so they stay in step.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.services.interview.v12_2_1.InterviewService1221;
import com.oracle.determinations.util.EndpointNames;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;

public final class InterviewService121 extends AbstractInterviewService implements DSRulebaseServiceFactory {

  public static final String VERSION = "12.1";
  private static final String WSDL_TEMPLATE = VERSION + "/wsdl.vm";
  private static final String INTERVIEW_XSD_TEMPLATE = VERSION + "/interview.xsd.vm";
  private static final String WSC_XSD_TEMPLATE = VERSION + "/wsc-runtime-types.xsd.vm";

  public InterviewService121() {}

  private InterviewService121(String name,
                              InterviewRulebase rb,
                              DSServletContext ctx,
                              String namespace,
                              String endpoint) {
    super(name, rb, ctx, namespace, endpoint, VERSION, WSDL_TEMPLATE, WSC_XSD_TEMPLATE, INTERVIEW_XSD_TEMPLATE);
    // These nine action classes are registered on each per-rulebase instance, not on the factory
    // instance.
    addAction(StartInterviewAction121.class);
    addAction(EndInterviewAction121.class);
    addAction(InvestigateAction121.class);
    addAction(GetSeedDataDefinitionAction121.class);
    addAction(SnapshotSessionAction121.class);
    addAction(RestoreSessionAction121.class);
    addAction(GetFilesAction121.class);
    addAction(GetSessionDataAction121.class);
    addAction(SetSessionDataAction121.class);
  }

  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
    // MessageFormat puts VERSION into the placeholder, giving a version-specific types namespace.
    String namespace = MessageFormat.format("http://oracle.com/determinations/server/interview/{0}/rulebase/types", VERSION);
    String instanceEndpoint = getEndpointForRulebase(args.getRulebase().getName());
    String instanceName = getServiceNameForRulebase(args.getRulebase().getName());
    return new InterviewService121(instanceName,
                                   args.getRulebase(),
                                   args.getServletContext(),
                                   namespace,
                                   instanceEndpoint);
  }

  public String getWSCNamespace() {
    return "http://xmlns.oracle.com/connector/webservice/" + VERSION + "/data/types";
  }

  @Override
  public boolean isServiceForRulebase(InterviewRulebase rulebase){
    
    // Rulebases that fail the 12.2.1 service's compatibility check are refused and logged, so no
    // 12.1 service is created for them. The message is logged under the 12.2.1 service's logger.
    if (!InterviewService1221.isPre1222Compatible(rulebase)) {
      LogManager.getLogger(InterviewService1221.class).info("Skipping service creation - the rulebase contains control state " +
                                                                "expression that are not supported by this version of the service");
      return false;
    }
    
    return true;
  }
    
  
  @Override
  public String getBaseEndpoint() {
    return "/interview/soap/" + VERSION;
  }

  /**
   * Example: with encoded name X the result is /interview/soap/12.1/X, which extends
   * getBaseEndpoint.
   */
  public String getEndpointForRulebase(String rulebase) {
    String encodedRulebaseName = EndpointNames.getRulebaseEndpointNameForDS(rulebase);
    return MessageFormat.format("/interview/soap/{0}/{1}", VERSION, encodedRulebaseName);
  }

  /**
   * With the same encoded name X this gives odsInterviewService12.1_X, because string arguments
   * are inserted unchanged.
   */
  public String getServiceNameForRulebase(String rulebaseName) {
    String encodedRulebaseName = EndpointNames.getRulebaseEndpointNameForDS(rulebaseName);
    return MessageFormat.format("odsInterviewService{0}_{1}", VERSION, encodedRulebaseName);
  }

}

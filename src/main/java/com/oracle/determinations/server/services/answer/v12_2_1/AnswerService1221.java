/*
 * Answer service for version 12.2.1. It fixes the version string, target namespace, connector data
 * namespace, and WSDL and XSD template paths. The constructor derives the service name through
 * makeServiceName and registers two actions, GetInputDataDefinition first and then GetAnswer.
 */
package com.oracle.determinations.server.services.answer.v12_2_1;

import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;

public final class AnswerService1221 extends AbstractAnswerService
{
  /**
   * getVersion and the constructor repeat this literal instead of using the constant, as
   * getTargetNamespace does with NAMESPACE, so a change must be made in every place.
   */
  public static final String VERSION = "12.2.1";
  public static final String NAMESPACE = "http://oracle.com/determinations/server/answer/12.2.1/rulebase/types";
  private static final String WSDL_TEMPLATE = "12.2.1/wsdl.vm";
  private static final String[] XSD_TEMPLATES = { "12.2.1/wsc-runtime-types.xsd.vm", "12.2.1/answer.xsd.vm" };
  
  private final String serviceURL;
  private final String serviceName;
  
  public AnswerService1221(InterviewRulebase rb, String namespace, DSServletContext ctx, String url, Mapping mapping) {
    super(rb, ctx, mapping);
    this.serviceURL = url;
    // For example, an empty namespace gives "odsAnswerService12.2.1_" followed by the endpoint
    // form of the rulebase name.
    this.serviceName = makeServiceName("12.2.1", rb.getName(), namespace);
    // Both actions cast this service to AbstractAnswerService to reach the mapping and the "wsc"
    // prefix.
    addAction(GetInputDataDefinitionAction1221.class);
    addAction(AnswerAction1221.class);
  }
  
  public String getName()
  {
    return this.serviceName;
  }
  
  public String getTargetNamespace()
  {
    return "http://oracle.com/determinations/server/answer/12.2.1/rulebase/types";
  }
  
  public String getVersion()
  {
    return "12.2.1";
  }
  
  public String getURL()
  {
    return this.serviceURL;
  }
  
  protected String getWsdlTemplate()
  {
    return WSDL_TEMPLATE;
  }
  
  protected String[] getXSDTemplates()
  {
    return XSD_TEMPLATES;
  }
  
  public String getWSCNamespace()
  {
    return "http://xmlns.oracle.com/connector/webservice/12.2.1/data/types";
  }
}

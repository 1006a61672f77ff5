/*
 * Base for interview services that declares two XML namespaces, the service's own target namespace
 * and a WS-C namespace under the prefix "wsc". It also builds service names from a version, an
 * optional namespace and a rulebase name. Subclasses supply the WS-C namespace URI.
 */
package com.oracle.determinations.server.services.interview;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.util.EndpointNames;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractInterviewService extends AbstractNativeService {

  public AbstractInterviewService(final InterviewRulebase rulebase,
      final DSServletContext servletContext) {
    super(rulebase, servletContext);
  }

  @Override
  public Map<String, String> getNamespaces() {
    final HashMap<String, String> ns = new HashMap<>(2);
    // If getNamespacePrefix also returned "wsc", the next put would replace this entry and the map
    // would hold one namespace.
    ns.put(getNamespacePrefix(), getTargetNamespace());
    ns.put(getWSCNSPrefix(), getWSCNamespace());
    return ns;
  }

  /**
   * Get the WS-C namespace for the service.
   * 
   * @return the WS-C namespace
   */
  public abstract String getWSCNamespace();


  public String getWSCNSPrefix() {
    return "wsc";
  }


  public static String makeServiceName(final String version, final String rulebaseName,
      final String namespace) {
    
    final StringBuilder sb = new StringBuilder();
    sb.append(InterviewConstants.BASE_NAME).append(version).append('_');
    // An empty namespace adds no segment. For example, version "12_2_1" with rulebase endpoint
    // name "R" gives "odsInterviewService12_2_1_R", and namespace "ns" gives
    // "odsInterviewService12_2_1_ns_R". A null namespace throws a NullPointerException here.
    if(namespace.length() > 0) {
      sb.append(namespace).append('_');
    }
    sb.append(EndpointNames.getRulebaseEndpointNameForDS(rulebaseName));
    return sb.toString();
  }

}

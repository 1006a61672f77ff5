/*
 * Base for the versioned interview SOAP services. It passes its construction arguments to the
 * native service base. It also adds a second XML namespace, supplied by each concrete subclass,
 * alongside the service's own target namespace.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.services.AbstractNativeService;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractInterviewService extends AbstractNativeService {

  public AbstractInterviewService(String name,
                                  InterviewRulebase rb,
                                  DSServletContext ctx,
                                  String namespace,
                                  String endpoint,
                                  String version,
                                  String wsdlTemplate,
                                  String... xsdTemplates) {
    super(name, rb, ctx, namespace, endpoint, version, wsdlTemplate, xsdTemplates);
  }

  public AbstractInterviewService() {}

  /**
   * Builds a new two-entry prefix-to-URI map on each call. If both prefixes were equal, the second
   * put would replace the first and leave one entry.
   */
  public Map<String, String> getNamespaces() {
    HashMap<String, String> ns = new HashMap<String, String>(2);
    ns.put(getNamspacePrefix(), getTargetNamespace());
    ns.put(getWSCNSPrefix(), getWSCNamespace());
    return ns;
  }

  public abstract String getWSCNamespace();

  /**
   * Fixed prefix used for the subclass namespace, both in this map and when writing connector data
   * types.
   */
  public String getWSCNSPrefix() {
    return "wsc";
  }
}

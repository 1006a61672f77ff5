/*
 * Supplies the current interview SOAP service as a plugin. The public no-argument instance acts as
 * a factory: getInstance builds a service bound to the given rulebase and servlet context through
 * the private constructor. That constructor derives a types namespace from the rulebase name and
 * passes it, with the base endpoint, to the 10.4 service it extends.
 */
package com.oracle.determinations.server.services.interview.current;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.interview.v10_4.InterviewService10_4;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.text.MessageFormat;

public class InterviewServiceCurrent extends InterviewService10_4 {

  public static final String NAME = "odsInterviewService";
  public static final String BASE_ENDPOINT = "/interview/soap";
  
  private static final String NAMESPACE_FORMAT = "http://oracle.com/determinations/server/interview/{0}/types";
  
  public InterviewServiceCurrent() {
    
  }
  
  /**
   * Builds a rulebase-bound instance; only getInstance calls it.
   */
  private InterviewServiceCurrent(InterviewRulebase rb, DSServletContext ctx) {
    // The rulebase name is first made a valid XML element name, then URL-encoded, and substituted
    // for {0} in NAMESPACE_FORMAT, so each rulebase gets its own types namespace.
    super(  rb,
            ctx,
            MessageFormat.format(NAMESPACE_FORMAT, URLUTF8Encoder.encode(XmlUtils.makeValidXmlElementName(rb.getName()))),
            BASE_ENDPOINT);
  }

  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
    return new InterviewServiceCurrent(args.getRulebase(), args.getServletContext());
  }

  @Override
  public String getName() {
    return NAME;
  }

}

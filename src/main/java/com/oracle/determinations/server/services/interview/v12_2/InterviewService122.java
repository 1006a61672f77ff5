/*
 * Acts both as a factory and as the per-rulebase interview service for VERSION. The public
 * no-argument instance decides whether a rulebase qualifies and creates a configured instance
 * through the private constructor, which registers nine actions drawn from both this package and
 * the earlier interview package. Service names and endpoints come from the rulebase name encoded
 * by EndpointNames and are combined with VERSION through MessageFormat.
 */
package com.oracle.determinations.server.services.interview.v12_2;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.services.interview.v12_1.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.v12_1.EndInterviewAction121;
import com.oracle.determinations.server.services.interview.v12_1.GetFilesAction121;
import com.oracle.determinations.server.services.interview.v12_1.GetSessionDataAction121;
import com.oracle.determinations.server.services.interview.v12_1.SetSessionDataAction121;
import com.oracle.determinations.server.services.interview.v12_1.SnapshotSessionAction121;
import com.oracle.determinations.server.services.interview.v12_2_1.InterviewService1221;
import com.oracle.determinations.util.EndpointNames;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class InterviewService122 extends AbstractInterviewService implements DSRulebaseServiceFactory {
      
   public static final String VERSION = "12.2";
   
   private static final String WSDL_TEMPLATE = "12.2/wsdl.vm";
   private static final String INTERVIEW_XSD_TEMPLATE = "12.2/interview.xsd.vm";
   private static final String WSC_XSD_TEMPLATE = "12.2/wsc-runtime-types.xsd.vm";
   
   /**
    * Creates the factory instance, which has no rulebase; getInstance builds the working services.
    */
   public InterviewService122() {      
   }
      
   private InterviewService122(String name, InterviewRulebase rb, DSServletContext ctx, String namespace, String endpoint) {
      // Template paths are passed in the order WSDL, connector types schema, interview schema.
      super(name, rb, ctx, namespace, endpoint, VERSION,
            WSDL_TEMPLATE, WSC_XSD_TEMPLATE, INTERVIEW_XSD_TEMPLATE);
      
      addAction(StartInterviewAction122.class);
      addAction(EndInterviewAction121.class);
      addAction(InvestigateAction122.class);
      addAction(GetSeedDataDefinitionAction122.class);
      addAction(SnapshotSessionAction121.class);
      addAction(RestoreSessionAction122.class);
      addAction(GetFilesAction121.class);
      addAction(GetSessionDataAction121.class);
      addAction(SetSessionDataAction121.class);
   }
   
   @Override
   public boolean isServiceForRulebase(InterviewRulebase rulebase) {
      // Rulebases that fail the pre-1222 compatibility check get no service from this factory; the
      // skip is logged at info level under the InterviewService1221 logger.
      if(!InterviewService1221.isPre1222Compatible(rulebase)) {         
         Logger logger = LogManager.getLogger(InterviewService1221.class);
         
         logger.info("Skipping service creation - the rulebase contains control state expression that " +
            "are not supported by this version of the service");
         
         return false;
      }
      
      return true;
   }
   
   @Override
   public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
      // The namespace is built by inserting VERSION into a fixed pattern. The rulebase name is
      // then encoded twice, once for the service name and once for the endpoint.
      String namespace = MessageFormat.format("http://vendor.example/determinations/server/interview/{0}/rulebase/types", VERSION);
      return new InterviewService122(
         getServiceNameForRulebase(args.getRulebase().getName()), 
         args.getRulebase(), args.getServletContext(), namespace, 
         getEndpointForRulebase(args.getRulebase().getName()));
      
   }
   
   @Override
   public String getWSCNamespace() {
      return "http://xmlns.vendor.example/connector/webservice/12.2/data/types";
   }
   
   @Override
   public String getBaseEndpoint() {
      // With VERSION "12.2", this gives "/interview/soap/12.2".
      return "/interview/soap/" + VERSION;
   }
   
   @Override
   public String getEndpointForRulebase(String rulebase) {
      String encodedRulebaseName = EndpointNames.getRulebaseEndpointNameForDS(rulebase);
      // If the encoded rulebase name is "Benefits", the result is "/interview/soap/12.2/Benefits".
      return MessageFormat.format("/interview/soap/{0}/{1}", VERSION, encodedRulebaseName);
   }
   
   @Override
   public String getServiceNameForRulebase(String rulebaseName) {
      String encodedRulebaseName = EndpointNames.getRulebaseEndpointNameForDS(rulebaseName);
      // With the same encoded name, the result is "odsInterviewService12.2_Benefits", because
      // VERSION is inserted as a plain string.
      return MessageFormat.format("odsInterviewService{0}_{1}", VERSION, encodedRulebaseName);
   }
}

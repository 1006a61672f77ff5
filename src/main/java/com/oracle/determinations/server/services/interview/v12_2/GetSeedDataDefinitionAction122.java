/*
 * Answers the seed data definition request by writing the seedable tables of the latest rulebase's
 * input mapping, optionally preceded by rulebase version information. The request is read first to
 * learn whether version information was asked for. Only then is the response built inside a try
 * block, where any failure becomes a SoapServerException. Without a mapping or input mapping, the
 * response holds only the version information or is an empty element.
 */
package com.oracle.determinations.server.services.interview.v12_2;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.AbstractInterviewService;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public final class GetSeedDataDefinitionAction122 extends AbstractInterviewAction {

   public static final String NAME = "GetInputDataDefinition";

   public GetSeedDataDefinitionAction122(NativeService service) {
      // Registers the action under NAME, with a SOAP action name derived from the parent service
      // and the request element name "get-seed-data-definition".
      super(service, NAME, getAction(service), "get-seed-data-definition");
   }
   
   public static String getAction(NativeService parent) {
      return ServiceActionUtils.makeSOAPActionName(parent, NAME);
   }
     
   @Override
   protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
      XMLWalker xr = request.getPayload();
      
      // Request parsing happens outside the try block, so a malformed request fails with the
      // walker's own exception rather than with SoapServerException.
      xr.enterRequiredElement(getRequestElement());
      
      boolean requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
      
      xr.leaveElement();
      
      XMLStringBufferWriter xw;
      
      try {
         xw = service.createResponseWriter();
         
         InterviewRulebase latestRulebase = service.getLatestRulebase();
         
         Mapping mapping = AbstractAnswerService.getMapping(latestRulebase);
         // A missing mapping and a mapping without an input mapping are treated alike: the
         // response contains no seed-data element.
         if (mapping == null || mapping.getInputMapping() == null) {
           if(requestVersionInfo)              
           {
              xw.openElement(getResponseElement());
              RulebaseXmlUtils.writeRulebaseVersionInfo(latestRulebase, xw);
              xw.closeElement(getResponseElement());
           }
           else
           {
              // Writes a bare response element when neither a mapping nor version information is
              // present.
              xw.writeElement(getResponseElement());
           }
         }
         else
         {         
            AdapterMapping inputMapping = mapping.getInputMapping();   
            xw.openElement(getResponseElement());
            
            if(requestVersionInfo)
            {
               RulebaseXmlUtils.writeRulebaseVersionInfo(latestRulebase, xw);
            }
            
            // An empty input mapping still produces the response element, and the version
            // information if requested, but no seed-data element.
            if(!inputMapping.isEmpty())
            {
        	   // The cast runs inside the try block, so a service of another type surfaces as a
        	   // wrapped SoapServerException.
        	   String wscPrefix = ((AbstractInterviewService)service).getWSCNSPrefix();
        	   String servicePrefix = service.getNamspacePrefix();
            
               xw.openElement("seed-data");
               // The tables are written under the connector prefix, and the service prefix is
               // restored before seed-data is closed so that the closing tags match their opening
               // prefix.
               xw.setCurrentPrefix(wscPrefix);
               DataWriter122.writeSeedableTables(xw, mapping.getInputMapping(),
                        latestRulebase.getRulebase());
               xw.setCurrentPrefix(servicePrefix);
               xw.closeElement("seed-data");
            }
            
            xw.closeElement(getResponseElement());
         }
      }
      catch(Exception ex) {
         // Keeps the original exception as the cause and appends its message to the fault text.
         throw new SoapServerException("Error writing input data definition: " + ex.getMessage(), ex);
      }
      
      return xw;
   }
      
   @Override
   protected boolean requiresContext() { return false; }
      
   @Override
   protected boolean updatesSession() { return false; }

}

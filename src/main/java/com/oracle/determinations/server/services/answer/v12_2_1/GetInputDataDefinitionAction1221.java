/*
 * Runs the GetInputDataDefinition action, which describes the tables a caller can seed through the
 * service's input mapping. It reads only the show-version attribute. The response then takes one
 * of four shapes: a mapping with a non-empty data element, a mapping that is empty, version info
 * alone when there is no mapping, or a bare empty element.
 */
package com.oracle.determinations.server.services.answer.v12_2_1;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public final class GetInputDataDefinitionAction1221
  extends AbstractServiceAction
{
  public static String NAME = "GetInputDataDefinition";
  
  public GetInputDataDefinitionAction1221(NativeService service) {
    super(service, NAME, getAction(service), "get-input-data-definition");
  }
  
  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }
  
  
  
    public XMLStringBufferWriter process(SOAPServiceRequest request)
    {
      XMLWalker xr = request.getPayload();
      xr.enterRequiredElement(getRequestElement());
      // Any value other than a case-insensitive "true", including a missing attribute, gives
      // false.
      boolean showVersion = Boolean.parseBoolean(xr.getAttribute("show-version", "false"));
      // The request is read outside the try, so a missing request element propagates as thrown
      // rather than as a SoapServerException.
      xr.leaveElement();
      
      try {
        XMLStringBufferWriter xw = this.service.createResponseWriter();
        AdapterMapping inputMapping = ((AbstractAnswerService)this.service).getInputMapping();
        InterviewRulebase rulebase = this.service.getLatestRulebase();
	    
        if (inputMapping != null) {
            xw.openElement(getResponseElement());
            if (showVersion) {
                RulebaseXmlUtils.writeRulebaseVersionInfo(rulebase, xw);
            }
            // An empty mapping still gives the response element and optional version info, but no
            // data element.
            if (!inputMapping.isEmpty()) {
                xw.openElement("data");
                // Table content is written under the "wsc" prefix, and the service prefix is
                // restored before closing "data" so that tag matches its opening.
                xw.setCurrentPrefix(((AbstractAnswerService)this.service).getWSCNSPrefix());
                DataWriter122.writeSeedableTables(xw, inputMapping, rulebase.getRulebase());
                xw.setCurrentPrefix(this.service.getNamespacePrefix());
                xw.closeElement("data");
            }
            xw.closeElement(getResponseElement());
        } else if (showVersion) {
            xw.openElement(getResponseElement());
            RulebaseXmlUtils.writeRulebaseVersionInfo(rulebase, xw);
            xw.closeElement(getResponseElement());
        } else {
            // With no mapping and no version request, the reply is one empty response element.
            xw.writeElement(getResponseElement());
        }
	  
	    return xw;
      } catch (Exception ex) {
        // Writing failures are wrapped with the "Error writing input data definition: " prefix.
        throw new SoapServerException(new StringBuilder().append("Error writing input data definition: ").append(ex.getMessage()).toString(), ex);
      }
    }
  }

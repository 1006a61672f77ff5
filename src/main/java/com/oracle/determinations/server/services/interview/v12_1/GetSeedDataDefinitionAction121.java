/*
 * Answers the input-data-definition SOAP action with the seedable tables from the latest
 * rulebase's input mapping. The tables are written under the connector data prefix inside the
 * service's response element. With no mapping or no input mapping the response is an empty
 * element. The request carries no content and no interview context is needed.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataWriter;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class GetSeedDataDefinitionAction121 extends AbstractInterviewAction {

  public static final String NAME = "GetInputDataDefinition";

  public GetSeedDataDefinitionAction121(NativeService service) {
    super(service, NAME, getAction(service), "get-seed-data-definition");
  }

  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }


  protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
    request.getPayload().enterRequiredElement(getRequestElement());
    request.getPayload().leaveElement();
    try {
      XMLStringBufferWriter xw = service.createResponseWriter();
      Mapping mapping = AbstractAnswerService.getMapping(service.getLatestRulebase());
      // Either missing case yields an empty response element rather than a fault.
      if (mapping == null || mapping.getInputMapping() == null) {
        xw.writeElement(getResponseElement());
      }
      else {
        // The owning service must be an AbstractInterviewService; its prefix qualifies the table
        // definitions.
        String wscPrefix = ((AbstractInterviewService)service).getWSCNSPrefix();
        String servicePrefix = service.getNamspacePrefix();

        xw.openElement(getResponseElement());
        // The prefix is switched for the tables, then restored to the service prefix so that the
        // closing response element matches its opening tag.
        xw.setCurrentPrefix(wscPrefix);
        DataWriter.writeSeedableTables(xw, mapping.getInputMapping());
        xw.setCurrentPrefix(servicePrefix);
        xw.closeElement(getResponseElement());
      }
      return xw;
    }
    catch (Exception ex) {
      // Any exception, including a failed cast, becomes a SOAP server fault with its message and
      // cause.
      throw new SoapServerException("Error writing input data definition: " + ex.getMessage(), ex);
    }
  }

  protected boolean requiresContext() {
    return false;
  }

  protected boolean updatesSession() {
    return false;
  }
}

/*
 * Answers a SOAP request for the seed data definition of the service's latest rulebase. The
 * request is read first and may carry a flag asking for rulebase version info. The code then looks
 * up that rulebase's mapping and builds the response from it. The response can hold version info
 * and, when the input mapping has entries, a seed-data block of seedable tables written by the
 * connector data writer. No interview context or session is read or changed.
 */
package com.oracle.determinations.server.services.interview.v12_2_2;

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

public final class GetSeedDataDefinitionAction1222 extends AbstractInterviewAction {
	
	/**
	 * Passed to the superclass as the action name and also used by getAction to build the SOAP
	 * action string.
	 */
	public static final String NAME = "GetInputDataDefinition";

	public GetSeedDataDefinitionAction1222(NativeService service) {
		super(service,NAME,getAction(service), "get-seed-data-definition");
	}
	
	/**
	 * Return the SOAP action for this command.
	 */
	public static String getAction(NativeService parent) {
		return ServiceActionUtils.makeSOAPActionName(parent, NAME);
	}
	
	/** @see NativeAction#doProcessRequest */
	@Override
	protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
        XMLWalker xr = request.getPayload();
        // The whole request is read, and the walker leaves the request element, before any
        // response writing starts.
        xr.enterRequiredElement(getRequestElement());        
        boolean requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
        xr.leaveElement();
        
        try {
            XMLStringBufferWriter xw = service.createResponseWriter();
            InterviewRulebase latestRulebase = service.getLatestRulebase();
            Mapping mapping = AbstractAnswerService.getMapping(latestRulebase);

            // With no mapping or no input mapping there is nothing to seed, so the response is
            // either an element holding only the version info or an empty response element.
            if (mapping == null || mapping.getInputMapping() == null) {
            	if(requestVersionInfo){
            		xw.openElement(getResponseElement());
                    RulebaseXmlUtils.writeRulebaseVersionInfo(latestRulebase, xw);
                    xw.closeElement(getResponseElement());
            	}else{
            		xw.writeElement(getResponseElement());
            	}
            } else {
            	AdapterMapping inputMapping = mapping.getInputMapping();
            	xw.openElement(getResponseElement());
            	if (requestVersionInfo) {
                    RulebaseXmlUtils.writeRulebaseVersionInfo(latestRulebase, xw);
	            }
            	// An empty input mapping still gets a response element, with version info if
            	// requested, but no seed-data block.
            	if(!inputMapping.isEmpty()){
	            	
	            	final String wscPrefix = ((AbstractInterviewService)service).getWSCNSPrefix();
	            	final String servicePrefix = service.getNamspacePrefix();
	            	xw.openElement("seed-data");
	            		// The tables go out under the connector namespace prefix. The service
	            		// prefix is restored before seed-data closes, so that element and the
	            		// response element close under the prefix they were opened with.
	            		xw.setCurrentPrefix(wscPrefix);
		            	DataWriter122.writeSeedableTables(xw, mapping.getInputMapping(), latestRulebase.getRulebase());
	            		xw.setCurrentPrefix(servicePrefix);
	            	xw.closeElement("seed-data");
            	}
            	xw.closeElement(getResponseElement());
            }
            return xw;
        } catch (Exception ex) {
            throw new SoapServerException("Error writing input data definition: " + ex.getMessage(), ex);
        }
	}

	@Override
	protected boolean requiresContext() {
		return false;
	}

	@Override
	protected boolean updatesSession() {
		return false;
	}

	
}

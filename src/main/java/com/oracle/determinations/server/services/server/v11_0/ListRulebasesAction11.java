/*
 * Lists the deployed rulebases in a list-rulebases SOAP response. For each rulebase info from the
 * rulebase service, it loads the rulebase, asks the service registry for the service factories
 * matching that rulebase's deployment channels, and writes the rulebase's name, its locales and a
 * WSDL URL for each service. The URLs are made absolute against the request's servlet URL. Any
 * failure while writing one rulebase is rethrown as a DeterminationsServerSerializationException.
 */
package com.oracle.determinations.server.services.server.v11_0;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.server.ServerServiceUtils;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.server.util.encoding.UTF8EncodingUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public class ListRulebasesAction11 extends AbstractServiceAction implements ServiceAction {

	public static final String NAME = "ListRulebases";

	public static final String ACTION =
		"http://oracle.com/determinations/server/11.0/server/types/" + NAME;

	public ListRulebasesAction11(NativeService parent) {
		super(parent, NAME, getAction(parent), "list-rulebases");
	}
	
	public static String getAction(NativeService parent) {
		return ServerServiceUtils.makeSOAPActionName(parent, NAME);
	}

	public XMLStringBufferWriter process(DSSoapRequest request) {

		// Get request payload
		if (request == null) {
			throw new DeterminationsServerException("There is no request to process");
		}		
		XMLStringBufferWriter xw = new XMLStringBufferWriter();
		XMLWalker xr = request.getPayload();
		// The request element carries no parameters; it is only checked for presence.
		xr.enterRequiredElement("list-rulebases-request");
		xr.leaveElement();

		// Write response
		xw.setCurrentPrefix(service.getNamspacePrefix());
		xw.openElement("list-rulebases-response");
		
		// Base URL for the service endpoints
		String url = request.getServletURL();
		
		// Write per-rulebase element
		RulebaseInfo[] infos = ctx.getRulebaseService().getRulebaseInfos((byte) 48);
		// An empty array produces an empty response element rather than an error.
		for (RulebaseInfo info : infos) {
				
			// Get rulebase info and services
			InterviewRulebase rb = ctx.getRulebaseService().getRulebase(info.getCanonicalIdentifier());
			// Each rulebase is loaded by its canonical identifier, and only factories for its own
			// deployment channels are listed.
			DSRulebaseServiceFactory[] serviceFactories = ctx.getServiceRegistry().getRulebaseServiceFactories(rb, info.getDeploymentChannels());
		
			writeRulebase(rb, serviceFactories, xw, url);
				
		}
		
		xw.closeElement("list-rulebases-response");
		
		return xw;
		
	}
	
	/**
	 * Writes one rulebase element with two child lists; the caller has already opened the
	 * enclosing response element.
	 */
	private void writeRulebase(InterviewRulebase rb, DSRulebaseServiceFactory[] services, XMLStringBufferWriter xw, String url) {

		try {

			// Write per-rulebase element
			xw.openElement("rulebase", new String[]{ "name"}, new String[]{ rb.getName()});
		
			// Write supported languages
			xw.openElement("available-languages");
			for (String locale : rb.getLocales()) {
				xw.writeElement("language", locale.replace('-', '_')); // Replace - with _ in the language code
			}
			xw.closeElement("available-languages");
				
			// Write deployed services
			xw.openElement("available-services");
			for (DSRulebaseServiceFactory fac : services) {
				
				// The element text is the factory's endpoint for this rulebase, encoded and made
				// absolute against the servlet URL, with "?wsdl" appended so it points at the
				// service description.
				xw.writeElement("service", new String[]{ "name" }, new String[]{fac.getServiceNameForRulebase(rb.getName())}, 
						UTF8EncodingUtils.makeAbsoluteEncodedURL(url, fac.getEndpointForRulebase(rb.getName())) + "?wsdl");
				
			}
			xw.closeElement("available-services");
			
			xw.closeElement("rulebase");

		}
		catch (final Exception ex) {
			// Any failure, including a null rulebase or locale list, is rethrown as a
			// serialization error with the same message.
			throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
		}
		
	}

}

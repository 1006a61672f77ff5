/*
 * Loads a named rulebase in answer to a load-rulebase SOAP request and echoes the name back on
 * success. The name is read from a nested rulebase element, and a malformed request becomes an
 * InvalidRequestException. A load failure becomes a RulebaseLoadException carrying the name.
 */
package com.oracle.determinations.server.services.server.v11_0;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.RulebaseLoadException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.server.ServerServiceUtils;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public class LoadRulebaseAction11 extends AbstractServiceAction implements ServiceAction {

	public static final String NAME = "LoadRulebase";

	public LoadRulebaseAction11(NativeService parent) {
		super(parent, NAME, getAction(parent), "load-rulebase");
	}
	
	public static String getAction(NativeService parent) {
		return ServerServiceUtils.makeSOAPActionName(parent, NAME);
	}

	public XMLStringBufferWriter process(DSSoapRequest request) {

		// Get request payload
		if (request == null) {
			throw new DeterminationsServerException("There is no request to process");
		}

		// Set language (not otherwise parsed)
		language = ctx.getConfig().getDefaultLanguage();
		
		// Get the name of the rulebase requested
		String rbName = this.getRulebaseName(request.getPayload());
		
		// Load rulebase
		try {
			// The returned rulebase is discarded; the call is made only so the rulebase service
			// loads it.
			ctx.getRulebaseService().getRulebase(rbName, (byte) 16);
		}
		catch (Exception ex) {
			throw new RulebaseLoadException(rbName, ex);
		}
				
		// Write response
		return this.writeResponse(rbName);
		
	}
	
	/**
	 * Expects a load-rulebase-request element wrapping a rulebase element; both elements are left
	 * again so the walker ends where it started.
	 */
	private String getRulebaseName(XMLWalker payload) {

		try {
		
			payload.enterRequiredElement("load-rulebase-request");
			payload.enterRequiredElement("rulebase");
			String rbName = payload.getString();
			payload.leaveElement();
			payload.leaveElement();
			return rbName;
			
		}
		catch (Exception ex) {
			// Missing or malformed elements are reported as an invalid request, not as a load
			// failure.
			throw new InvalidRequestException(ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * The response is written only after a successful load, so a rulebase-loaded element always
	 * names a rulebase that loaded without error.
	 */
	private XMLStringBufferWriter writeResponse(String rbName) {
		
		XMLStringBufferWriter xw = new XMLStringBufferWriter();

		xw.setCurrentPrefix(service.getNamspacePrefix());
		xw.openElement("load-rulebase-response");
		xw.writeElement("rulebase-loaded", rbName);
		xw.closeElement("load-rulebase-response");

		return xw;

	}
	
}

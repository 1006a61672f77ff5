/*
 * Answers a GetInputDataDefinition SOAP request by reading the optional show-version flag from the
 * request element and then building the response element. When the service has an input mapping,
 * the response holds optional rulebase version info and, if the mapping is not empty, a data
 * element with the seedable tables. Those tables are written under the WSC namespace prefix, after
 * which the prefix goes back to the service's own. Without a mapping, the response holds only
 * version info or is an empty element. Any failure while writing is rethrown as a
 * SoapServerException.
 */
package com.oracle.determinations.server.services.answer.v12_2;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public final class GetInputDataDefinitionAction122 extends AbstractServiceAction {

	public static String NAME = "GetInputDataDefinition";

	public GetInputDataDefinitionAction122(NativeService service) {
		super(service, NAME, getAction(service), "get-input-data-definition");
	}

	public static String getAction(NativeService parent) {
		return ServiceActionUtils.makeSOAPActionName(parent, NAME);
	}

	@Override
	public XMLStringBufferWriter process(DSSoapRequest request) {
		// PRE: Request shouldn't be null
		XMLWalker xr = request.getPayload();
		xr.enterRequiredElement(getRequestElement());
		// The attribute defaults to "false", and parseBoolean gives true only for "true" in any
		// letter case, so every other value leaves version info out.
		boolean showVersion = Boolean.parseBoolean(xr
				.getAttribute("show-version", "false"));
		xr.leaveElement();

		try {
			XMLStringBufferWriter xw = service.createResponseWriter();
			AdapterMapping inputMapping = ((AbstractAnswerService) service)
					.getInputMapping();
			InterviewRulebase rulebase = service.getLatestRulebase();

			if (inputMapping != null) {
				// Rulebase has an input mapping
				xw.openElement(getResponseElement());
				if (showVersion) {
					// Write rulebase version info only if necessary
					RulebaseXmlUtils.writeRulebaseVersionInfo(rulebase, xw);
				}
				if (!inputMapping.isEmpty()) {
					xw.openElement("data");
					// Switches the prefix so the seedable table elements carry the WSC namespace
					// prefix rather than the service's.
					xw.setCurrentPrefix(((AbstractAnswerService) service)
							.getWSCNSPrefix());
					DataWriter122.writeSeedableTables(xw, inputMapping,
							rulebase.getRulebase());
					// Restores the service prefix before closing data, so the data and response
					// elements close with the same prefix they opened with.
					xw.setCurrentPrefix(service.getNamespacePrefix());
					xw.closeElement("data");
				}
				xw.closeElement(getResponseElement());

			} else {
				// Rulebase has no input mapping
				if (showVersion) {
					// Write rulebase version info only if necessary
					xw.openElement(getResponseElement());
					RulebaseXmlUtils.writeRulebaseVersionInfo(rulebase, xw);
					xw.closeElement(getResponseElement());
				} else {
					// Writes one empty response element in place of an open and close pair.
					xw.writeElement(getResponseElement());
				}
			}

			return xw;

		} catch (Exception ex) {
			// Wraps every failure in the try block, including a failed cast of the service to
			// AbstractAnswerService, and keeps the original exception as the cause.
			throw new SoapServerException(
					"Error writing input data definition: " + ex.getMessage(),
					ex);
		}
	}
}

/*
 * Answers a list-rulebases SOAP request by describing each rulebase that the rulebase service
 * returns for a fixed deployment-state filter. For each one, process looks up the full rulebase by
 * canonical identifier and asks the service registry for the service factories that match the
 * rulebase and its deployment channels. writeRulebase then appends a rulebase element with its
 * time zone, languages and service links. All elements go into one writer, which process returns.
 */
package com.oracle.determinations.server.services.server.v12_0;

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

public class ListRulebasesAction12 extends AbstractServiceAction implements ServiceAction {
	
	public static final String NAME = "ListRulebases";
	public static final String ACTION = "http://oracle.com/determinations/server/12.0/server/types/ListRulebases";
	
	public ListRulebasesAction12(NativeService parent) {
		super(parent, NAME, getAction(parent), "list-rulebases");
	}
	
	public static String getAction(NativeService parent) {
		return ServerServiceUtils.makeSOAPActionName(parent, NAME);
	}
	
	public XMLStringBufferWriter process(DSSoapRequest request) {
		if (request == null)
			throw new DeterminationsServerException("There is no request to process");
		XMLStringBufferWriter xw = new XMLStringBufferWriter();
		XMLWalker xr = request.getPayload();
		// The request element carries nothing this action reads, so it is entered and left
		// straight away.
		xr.enterRequiredElement("list-rulebases-request");
		xr.leaveElement();
		xw.setCurrentPrefix(service.getNamspacePrefix());
		xw.openElement("list-rulebases-response");
		// The servlet URL is read once and used as the base of every service link written below.
		String url = request.getServletURL();
		// deployment-state filter passed to the rulebase service
		RulebaseInfo[] infos = ctx.getRulebaseService().getRulebaseInfos((byte) 48);
		// With no rulebase infos, the response is an empty list-rulebases-response element.
		for (RulebaseInfo info : infos) {
			InterviewRulebase rb = ctx.getRulebaseService().getRulebase(info.getCanonicalIdentifier());
			DSRulebaseServiceFactory[] serviceFactories = ctx.getServiceRegistry().getRulebaseServiceFactories(rb,info.getDeploymentChannels());
			writeRulebase(rb,serviceFactories,xw,url);
		}
		xw.closeElement("list-rulebases-response");
		return xw;
	}

	private void writeRulebase(InterviewRulebase rb,
							   DSRulebaseServiceFactory[] serviceFactories,
							   XMLStringBufferWriter xw, String url) {
		try {
			// The rulebase name is written as an attribute, not as a child element.
			xw.openElement("rulebase", new String[] {"name" }, new String[] { rb.getName() });
			xw.writeElement("tz", rb.getRulebase().getTimeZoneID());
			xw.openElement("available-languages");
			for (String locale : rb.getLocales()) {
				// Hyphens in locale tags become underscores, so en-US is written as en_US.
				xw.writeElement("language", locale.replace('-', '_'));
			}
			xw.closeElement("available-languages");
			xw.openElement("available-services");
			for (DSRulebaseServiceFactory fac : serviceFactories) {
				// The name attribute is the per-rulebase service name. The link is the base URL
				// plus the encoded endpoint path of the service for this rulebase, followed by "?wsdl".
				xw.writeElement("service", 
								new String[]{ "name" }, 
								new String[]{ fac.getServiceNameForRulebase(rb.getName()) }, 
								UTF8EncodingUtils.makeAbsoluteEncodedURL(url,fac.getEndpointForRulebase(rb.getName()))+"?wsdl");
			}
			xw.closeElement("available-services");
			xw.closeElement("rulebase");
			
		} catch (Exception ex) {
			// A failure while writing one rulebase leaves its open elements unclosed. It escapes
			// process as a serialization exception that carries the original message.
			throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
		}
	}

}

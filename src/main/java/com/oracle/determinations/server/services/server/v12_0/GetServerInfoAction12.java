/*
 * Answers a server-information SOAP request. process checks the request element, then builds a
 * response element under the service's namespace prefix. The response lists a fixed server version
 * string, the engine version constant, the interview engine's version and the configured default
 * time zone ID. The returned writer holds only this payload, with no envelope.
 */
package com.oracle.determinations.server.services.server.v12_0;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.server.ServerServiceUtils;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public class GetServerInfoAction12 extends AbstractServiceAction implements ServiceAction {
	
	public static final String NAME = "GetServerInfo";
	
	public GetServerInfoAction12(NativeService parent) {
		// The SOAP action name comes from the parent service, so this class gets an action name
		// tied to whichever service registers it.
		super(parent, NAME, getAction(parent), "get-server-info");
	}
	
	public static String getAction(NativeService parent) {
		return ServerServiceUtils.makeSOAPActionName(parent, NAME);
	}

	public XMLStringBufferWriter process(DSSoapRequest request) {
		if (request == null)
			throw new DeterminationsServerException("There is no request to process");
		XMLStringBufferWriter xw = new XMLStringBufferWriter();
		XMLWalker xr = request.getPayload();

		// The request element is entered and left at once; none of its content is read.
		xr.enterRequiredElement("get-server-info-request");
		xr.leaveElement();
		
		xw.setCurrentPrefix(service.getNamspacePrefix());
		xw.openElement("get-server-info-response");
		xw.writeElement("determinations-server-version", "12.2.14.192");
		xw.writeElement("determinations-engine-version", Version.VERSION_ID);
		xw.writeElement("interview-engine-version", ctx.getInterviewEngine().getVersion());
		xw.writeElement("determinations-engine-timezone", ctx.getConfig().getDefaultTimeZone().getID());
		xw.closeElement("get-server-info-response");

		return xw;
	}

}

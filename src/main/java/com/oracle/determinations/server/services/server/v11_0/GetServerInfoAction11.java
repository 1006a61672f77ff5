/*
 * Answers a get-server-info SOAP request by checking that the empty request element is present,
 * then writing the server version, the determinations-engine and interview-engine versions and the
 * default time zone's display name under the service's namespace prefix.
 */
package com.oracle.determinations.server.services.server.v11_0;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.server.ServerServiceUtils;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public class GetServerInfoAction11 extends AbstractServiceAction implements ServiceAction {
	
	public static final String NAME = "GetServerInfo";

	public GetServerInfoAction11(NativeService parent) {
		super(parent, NAME, getAction(parent), "get-server-info");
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
		// The request element has no content; entering and leaving it only confirms that it is
		// present.
		xr.enterRequiredElement("get-server-info-request");
		xr.leaveElement();
		
		// Write response
		xw.setCurrentPrefix(service.getNamspacePrefix());
		xw.openElement("get-server-info-response");
		// The server version is a fixed literal, while both engine versions are read at runtime.
		xw.writeElement("determinations-server-version", "12.2.14.192");
		xw.writeElement("determinations-engine-version", Version.VERSION_ID);
		xw.writeElement("interview-engine-version", ctx.getInterviewEngine().getVersion());
		// TimeZone.getDisplayName() gives the long zone name in the JVM's default locale.
		xw.writeElement("determinations-engine-timezone", ctx.getConfig().getDefaultTimeZone().getDisplayName());
		xw.closeElement("get-server-info-response");
		
		return xw;
		
	}

}

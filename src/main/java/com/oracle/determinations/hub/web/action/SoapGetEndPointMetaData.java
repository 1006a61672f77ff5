/*
 * Handles a SOAP request for connection end point metadata. It reads the endpoint, api-version and
 * language attributes from the GetEndPointMetaData element and takes the caller's OPM release
 * version from the User-Agent, rejecting callers that give none or report a version below 12.2.13.
 * It then asks MetaDataEndPointCollection.INSTANCE for either one named end point or all of them,
 * under a PermissionContext built from the authentication token. Each returned XMLObject is
 * written inside a GetEndPointMetaDataResponse SOAP body. Every failure writes a SOAP fault and
 * returns early, and the audit is marked successful only after the response is flushed.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.exception.InvalidEndpointException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.MetaDataEndPointCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gets the metadata for one or all connection end points.
 */
public class SoapGetEndPointMetaData extends AuthorisedSoapAction {
	private static final Logger log = LogManager.getLogger(SoapGetEndPointMetaData.class);
	/**
	 * The value keeps its surrounding double quotes and is used as the prefix of logged error
	 * messages.
	 */
	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/getendpointmetadata\"";
	/**
	 * These default messages are replaced in submit by wording for either a single end point or
	 * all end points.
	 */
	private Audit audit = new Audit("Retrieved metadata of connection", "Cannot retrieve metadata of connection", AuditObjectType.CONNECTION_METADATA, AuditOperation.READ);
	
	public SoapGetEndPointMetaData() {
		setAudit(audit);
	}
	
    @Override
	/**
	 * Writes the metadata for the requested connection end point, or for all
	 * end points when none is named.
	 *
	 * @throws ServletException
	 * @throws IOException
	 */
	public void submit() throws ServletException, IOException {
		log.debug("get endpoint metadata called");
		
		String endPointName = null;
    	String apiVersion = null;
    	String language = null;
		
    	// Read before the body is parsed but checked only afterwards, so a malformed body gets a
    	// parsing fault even when the User-Agent holds no version.
    	String callingOpmReleaseVersion = WebUtil.getOPMReleaseVersionFromUserAgent(getRequest());
    	
		XMLWalker reader = getXMLWalker();
		HttpServletResponse response = getResponse();
		try {
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("GetEndPointMetaData");
			// A missing attribute becomes null, and a null or empty endpoint later selects all end
			// points.
			endPointName = reader.getAttribute("endpoint", null);
			apiVersion = reader.getAttribute("api-version", null);
			language = reader.getAttribute("language", null);
						
			reader.leaveElement();
			reader.leaveElement();
		} catch (Exception e) {
			messageLogError(SOAP_ACTION+" Error parsing request", e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}
		
		if (callingOpmReleaseVersion == null) {
			SOAPUtil.writeSoapFault(response, new HubXMLException( "OPM Version could not be got from User-Agent." ), SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}
		
		//This feature was included in OPM 12.2.13 onwards so reject it otherwise
		if (!VersionUtils.isVersionOrHigher(callingOpmReleaseVersion, "12.2.13")) {
			SOAPUtil.writeSoapFault(response, new HubXMLException( "OPM Version must be 12.2.13 or later" ), SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}
		
		List<XMLObject> endPoints;
    	try {
    		AuthenticationToken authToken = getAuthenticationToken();
    		PermissionContext ctx = new PermissionContext(authToken, null);
    		// The caller's identity is attached to the audit before any lookup, so a permission
    		// failure below is recorded against it.
    		audit.setAuthentication(ctx);
    		
    		if (endPointName == null || endPointName.length() == 0) {
        		audit.overrideMessages("Retrieved all metadata of connections", "Cannot retrieve all metadata of connections");
    			// apiVersion is not passed here; only the single end point lookup uses it.
    			endPoints = MetaDataEndPointCollection.INSTANCE.getXMLEndPoints(ctx, language, callingOpmReleaseVersion);
        	} else {
        		audit.overrideMessages(String.format("Retrieved metadata of connection '%s'",endPointName), String.format("Cannot retrieve metadata of connection '%s'",endPointName));
        		endPoints = new ArrayList<XMLObject>();
        		XMLObject endPoint = MetaDataEndPointCollection.INSTANCE.getXMLEndPoint(ctx, endPointName, language, apiVersion, callingOpmReleaseVersion);
        		// A null result means the name matched no end point, and it is reported as an
        		// InvalidEndpointException client fault rather than as an empty response.
        		if (endPoint == null) {
					messageLogError(SOAP_ACTION+" Error parsing request: Endpoint '" + endPointName + "' is invalid.");
        			SOAPUtil.writeSoapFault(response, new InvalidEndpointException("Error processing request: Endpoint '" + endPointName + "' is invalid.", endPointName), SOAPUtil.SOAP_ERROR_CLIENT);
        			return;
        		}
        		endPoints.add(endPoint);
        	}
		} catch (HubPermissionException e) {
    		audit.setFail(e);
			SOAPUtil.writeSoapFault(response, e.getMessage(), e, SOAPUtil.SOAP_ERROR_CLIENT, HttpServletResponse.SC_FORBIDDEN);
			return;
		} catch (HubRuntimeException e) {
			messageLogError(SOAP_ACTION+" Error getting data service metadata request", e);
			SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		} catch (Exception e) {
			messageLogError(SOAP_ACTION+" Error getting data service metadata request", e);
			SOAPUtil.writeSoapFault(response, e);
			return;
		}
		
		SOAPUtil.setSoapResponseOK(response);
		// Output goes straight to the servlet writer, after the OK status has already been set.
		XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
		writer.writeProlog();
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
		writer.setCurrentPrefix("hub");
		writer.openElement("GetEndPointMetaDataResponse");
		for (XMLObject endPoint : endPoints) {
			endPoint.writeXML(writer);
		}
		writer.closeElement("GetEndPointMetaDataResponse");
		SOAPUtil.closeSoapBody(writer);
		writer.flush();
		response.flushBuffer();
		// Success is recorded only after the flush, so an IOException while writing leaves the
		// audit without a success mark.
		audit.setSuccess();
	}

}

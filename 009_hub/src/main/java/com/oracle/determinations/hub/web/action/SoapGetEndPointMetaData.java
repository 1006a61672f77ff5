/*
 * Answers a SOAP request for connection endpoint metadata. The GetEndPointMetaData attributes are
 * read from the request body first, then the caller's OPM version from the User-Agent header is
 * checked, then the metadata is looked up under the caller's permission context and written as a
 * GetEndPointMetaDataResponse. Each failure path writes a SOAP fault and returns before the OK
 * status is set, so a response is either one fault or one full success envelope.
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

public class SoapGetEndPointMetaData extends AuthorisedSoapAction
{
	private static final Logger log = LogManager.getLogger(SoapGetEndPointMetaData.class);
	/**
	 * One Audit per action instance, shared with the base action through setAudit; its constructor
	 * text stands only until submit overrides it in either lookup branch.
	 */
	private Audit audit = new Audit("Retrieved metadata of connection", "Cannot retrieve metadata of connection", AuditObjectType.CONNECTION_METADATA, AuditOperation.READ);

	public SoapGetEndPointMetaData()
	{
		setAudit(audit);
	}

	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/getendpointmetadata\"";

	@Override
	public void submit() throws ServletException, IOException
	{
		log.debug("get endpoint metadata called");

		// parse the parameter values from the SOAP message
		String endPointName = null;
		String apiVersion = null;
		String language = null;

		// get OPM version from the User-Agent header, send SOAP fault if not obtained successfully
		String callingOpmVersion = WebUtil.getOPMVersionFromUserAgent( getRequest() );

		XMLWalker reader = getXMLWalker();
		HttpServletResponse response = getResponse();

		try
		{
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("GetEndPointMetaData");

			// Each attribute defaults to null when absent; an absent endpoint selects the
			// all-endpoints path below, and api-version is passed only to the single-endpoint
			// lookup.
			endPointName = reader.getAttribute("endpoint", null);
			apiVersion = reader.getAttribute("api-version", null);
			language = reader.getAttribute("language", null);

			reader.leaveElement();// exit top-level element
			reader.leaveElement();
		}
		catch (Exception e)
		{
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getendpointmetadata\" Error parsing request", e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), (byte) 2);
			return;
		}
		if( callingOpmVersion == null )
		{
			SOAPUtil.writeSoapFault(response, new HubXMLException("OPM Version could not be got from User-Agent."), (byte) 2);
			return;
		}
		// Callers whose version isVersionOrHigher does not place at 12.2.13 or above are rejected,
		// and no metadata is looked up for them.
		if( !VersionUtils.isVersionOrHigher( callingOpmVersion, "12.2.13" ) )
		{
			SOAPUtil.writeSoapFault(response, new HubXMLException("OPM Version must be 12.2.13 or later"), (byte) 2);
			return;
		}

		// try to retrieve the metadata
		List<XMLObject> endPoints;
		try
		{
			AuthenticationToken authToken = getAuthenticationToken();
			PermissionContext ctx = new PermissionContext(authToken, null);
			audit.setAuthentication(ctx);

			// A null and an empty endpoint name both select the all-endpoints lookup for this
			// context, language and caller version.
			if (null == endPointName || 0 == endPointName.length())
			{
				audit.overrideMessages("Retrieved all metadata of connections", "Cannot retrieve all metadata of connections");
				endPoints = MetaDataEndPointCollection.INSTANCE.getXMLEndPoints(ctx, language, callingOpmVersion);
			}
			else
			{
				audit.overrideMessages(String.format("Retrieved metadata of connection '%s'", endPointName), String.format("Cannot retrieve metadata of connection '%s'", endPointName));
				endPoints = new ArrayList<XMLObject>();
				XMLObject endPoint = MetaDataEndPointCollection.INSTANCE.getXMLEndPoint(ctx, endPointName, language, apiVersion, callingOpmVersion);
				// A null result means the named endpoint was not found, so an
				// InvalidEndpointException fault carrying the name is returned instead of an empty
				// response.
				if (null==endPoint)
				{
					// so we return an XML Fault and stop
					messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getendpointmetadata\" Error parsing request: Endpoint '" + endPointName + "' is invalid.");
					SOAPUtil.writeSoapFault(response, new InvalidEndpointException("Error processing request: Endpoint '" + endPointName + "' is invalid.", endPointName), (byte) 2);
					return;
				}
				endPoints.add(endPoint);
			}
		}
		catch (HubPermissionException e)
		{
			audit.setFail(e);
			// Permission failures are marked failed on the audit and answered with an explicit
			// HTTP 403 status.
			SOAPUtil.writeSoapFault(response, e.getMessage(), e, (byte) 2, HttpServletResponse.SC_FORBIDDEN);
			return; // finish the HTTP response
		}
		catch (HubRuntimeException e)
		{
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getendpointmetadata\" Error getting data service metadata request", e);
			SOAPUtil.writeSoapFault(response, e, (byte) 2);
			return; // finish the HTTP response
		}
		catch (Exception e)
		{
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getendpointmetadata\" Error getting data service metadata request", e);
			SOAPUtil.writeSoapFault(response, e);
			return; // finish the HTTP response
		}

		// successfully processed
		SOAPUtil.setSoapResponseOK(response);

		// write out the XML
		XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());

		writer.writeProlog();
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

		writer.setCurrentPrefix("hub");
		writer.openElement("GetEndPointMetaDataResponse");

		for (XMLObject endPoint : endPoints)
		{
			endPoint.writeXML(writer);
		}

		writer.closeElement("GetEndPointMetaDataResponse");

		SOAPUtil.closeSoapBody(writer);
		writer.flush();
		response.flushBuffer();
		// Success is recorded only after the body is flushed, so an IOException while writing
		// leaves the audit without a success mark.
		audit.setSuccess();
	}

}

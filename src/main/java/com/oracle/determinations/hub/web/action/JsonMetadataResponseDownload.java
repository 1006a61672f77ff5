/*
 * Fetches a web-service data service's metadata over SOAP and returns the pretty-printed XML
 * inside a JSON "data" field. submit looks up the named service in the caller's permission
 * context, sends a GetMetaDataRequest through send, and narrows the reply with filterSoapResponse.
 * If building, sending or filtering fails, a SOAP fault document carrying the exception message is
 * returned in place of the metadata. The client therefore still receives XML, and the audit still
 * records success.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.SOAPContext;
import com.oracle.determinations.hub.service.SOAPHttpContext;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.util.DOMUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.webservice.GetMetaDataRequest;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Downloads the metadata response soap document from the system for a 
 * metadata service.
 *
 */
public class JsonMetadataResponseDownload extends JsonAction {

	public static final String URI = "/dataservice/metadatadl";
	
	private static final Logger log = LogManager.getLogger(JsonMetadataResponseDownload.class);

	private final Audit audit;

	{
		// Set in an instance initializer so the audit is registered with the base action whichever
		// constructor runs.
		audit = new Audit("Downloaded metadata", "Cannot download metadata", AuditObjectType.CONNECTION_METADATA,
				AuditOperation.DOWNLOAD, log);
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		HttpServletResponse response = getResponse();
		HttpServletRequest request = getRequest();

		// The permission context comes from the session's authentication token and is used for
		// both the audit and the service lookup.
		PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), null);
		audit.setAuthentication(ctx);
		
		try {
			JSONObject metadatadlJson = getRequestData();
			String serviceName = metadatadlJson.getString("name");

			DataService service = ServiceLocator.getInstance().getDataServiceService().getByName(serviceName, ctx);
			// Only web-service connections can answer a metadata request; any other type fails
			// through the outer catch.
			if (!service.isWebServiceType()) {
				throw new HubRuntimeException("Data service is not a web service");
			}

			String data = null;
			// The configured metadata timeout is passed into the request itself.
			int reqTimeout = ServiceLocator.getInstance().getConfigPropertyService().getWSC_MetadataRequestTimeout();
			try {
				String language = WebUtil.getLocaleString(request);
				GetMetaDataRequest metadataRequest = new GetMetaDataRequest(service, language, reqTimeout);
				SOAPContext soapCtx = SOAPHttpContext.createHttpContext();
				data = filterSoapResponse(send(metadataRequest, soapCtx));
			} catch (Exception e) {
				ByteArrayOutputStream stream = null;
				try {
					stream = new ByteArrayOutputStream();
					SOAPUtil.writeSoapFault(stream, e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
					// The fault bytes are decoded as UTF-8 into the string that is sent back.
					data = stream.toString("UTF-8");
				} finally {
					StreamUtils.close(stream);
				}
			}

			String prettyData = null;
			try {
				// Reformatting is best effort; if it throws, prettyData stays null and the
				// unformatted string is sent.
				prettyData = DOMUtil.prettyPrint(data, true, 2);
			} catch (Exception e) {}

			try(JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
				writer.object();
				writer.key("data").value((prettyData != null) ? prettyData : data);
				writer.endObject();
			}

			// Reached also when a SOAP fault was substituted, because that case is not rethrown.
			audit.setSuccess();
		} catch (Exception e) {
			log.error("error downloading metadata response of connection", e);
			handleException(e);
		}
	}
	
	/**
	 * Filter the soap response to get only the metadata xml document content 
	 * of the metadata response document.
	 * @param response The soap response
	 * @return XML document of the metadata xml document in the metadata response.
	 * @throws Exception
	 */
	private static String filterSoapResponse(String response) throws Exception {
		// Parses the SOAP reply, looks up the "get-metadata-response" element under its root, and
		// copies it into a new document of its own; without that element the reply is rejected as
		// invalid.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document sourceDoc = DOMUtil.load(response);
		Document targetDoc = builder.newDocument();
		Element getMetadataResponse = DOMUtil.findElement(sourceDoc.getDocumentElement(), "get-metadata-response");
		if (getMetadataResponse == null) {
			throw new HubRuntimeException("Soap response is invalid");
		}

		// The element is deep-cloned and adopted into targetDoc, because a node has to belong to a
		// document before it can be appended there.
		targetDoc.appendChild(targetDoc.adoptNode(getMetadataResponse.cloneNode(true)));
		return DOMUtil.prettyPrint(targetDoc, true, 2);
	}

	private static String send(ServiceRequest request, SOAPContext ctx) throws RuntimeException {
		// A new sender is created per call and bound to the given SOAP context.
		return new SOAPServiceRequestSender(ctx).send(request);
	}
}

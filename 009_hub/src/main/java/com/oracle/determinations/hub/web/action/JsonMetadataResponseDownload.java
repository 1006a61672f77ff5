/*
 * Fetches a web data service's metadata over SOAP for the connection settings in the request JSON,
 * and returns it as the string field "data" of a JSON response. submit reads the settings and
 * builds a DataService that is never stored. If the JSON has an "id", the stored service's
 * password may fill in a blank one. The request goes through send, and filterSoapResponse cuts the
 * reply down to its get-metadata-response element. If sending or filtering fails, a SOAP fault
 * that carries the exception message is returned as the data instead. The shared audit collects
 * details along the way and is marked successful only after the response is written.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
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
import org.w3c.dom.Node;

public class JsonMetadataResponseDownload extends JsonAction {
	
	public static final String URI = "/dataservice/metadatadl";

	private static final Logger log =
			LogManager.getLogger(JsonCreateDataService.class);

	/**
	 * The audit's details are filled in by submit: type, url, resolved version, useWSS and, with
	 * WS-Security, username, use type and timestamp flag. No password is ever added as a detail.
	 */
	private final Audit audit = new Audit(
			"Downloaded metadata",
			"Cannot download metadata",
			AuditObjectType.CONNECTION_METADATA,
			AuditOperation.DOWNLOAD,
			log);

	public JsonMetadataResponseDownload() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		HttpServletResponse res = getResponse();
		HttpServletRequest req = getRequest();

		// The second argument is null. This one context serves both the stored-service lookup and
		// the audit.
		PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(req), null);
		audit.setAuthentication(ctx);
		
		try {
			JSONObject metadatadlJson = getRequestData();
			
			// password of the stored data service, used when none is supplied for its own url
			String storedPassword = null;
			String storedUrl = null;
			
			// Any exception from the id lookup leaves storedPassword and storedUrl null, so the
			// password fallback below simply never applies.
			boolean exists = metadatadlJson.has("id");
			if (exists) {
				try {
					int dataServiceID = metadatadlJson.getInt("id");
					DataService storedService = ServiceLocator.getInstance().getDataServiceService().getById(dataServiceID, ctx);
					storedPassword = storedService.getDecodedServicePassword();
					storedUrl = storedService.getUrl();
				} catch (Exception ex) {
					// do nothing
				}
			}

			DataServiceType type = null;
			String url = null;
			WebDataServiceVersion wsVersion = null;
			boolean useWSS = false;
			String serviceUser = null;
			String servicePassword = null;
			WSSecurityUseType wssUseType = WSSecurityUseType.NONE;
			boolean useWSSTimestamp = false;
			boolean useTrustStore = false;
			String privateKeyName = null;

			// type.toJSONString() is called without a null check, so a value that fromString
			// resolves to null makes this throw. The request then ends in the outer catch and
			// handleException.
			type = DataServiceType.fromString(getString(metadatadlJson, "type"));
			audit.addDetail("type", type.toJSONString());

			url = getString(metadatadlJson, "url");
			audit.addDetail("url", url);

			// An unresolved version stays null and is passed to DataService as is; only its audit
			// detail is skipped.
			String version = getString(metadatadlJson, "wsVersion");
			wsVersion = WebDataServiceVersion.fromString(version);
			if (wsVersion != null) {
				audit.addDetail("wsVersion", wsVersion.toString());
			}

			useWSS = getBoolean(metadatadlJson, "useWSS");
			audit.addDetail("useWSS", useWSS);

			// The trust store flag and the private key name are read whether or not WS-Security is
			// on.
			useTrustStore = getBoolean(metadatadlJson, "useTrustStore");
			privateKeyName = getString(metadatadlJson, "privateKeyName");

			// When useWSS is false, the user, password, use type and timestamp flag keep their
			// defaults: null, null, NONE and false.
			if (useWSS) {
				serviceUser = getString(metadatadlJson, "serviceUser");
				audit.addDetail("username", serviceUser);
				
				servicePassword = getString(metadatadlJson, "servicePassword");
				if ((servicePassword == null || servicePassword.length() == 0)
						&& storedPassword != null && storedUrl != null && storedUrl.equals(url)) {
					servicePassword = storedPassword;
				}
				// The JSON integer is narrowed to a byte before lookup. A null result still goes
				// into the DataService; it is only left out of the audit.
				wssUseType = WSSecurityUseType.fromType(
						(byte) metadatadlJson.getInt("wssUseType"));
					if( wssUseType != null ) {
						audit.addDetail("wssUseType", wssUseType.toString());
					}
				useWSSTimestamp = getBoolean(metadatadlJson, "useWSSTimestamp");
				audit.addDetail("useWSSTimestamp", useWSSTimestamp);
			}
			DataService svc = new DataService(url, wsVersion, wssUseType, serviceUser,
					servicePassword, useWSSTimestamp, type, useTrustStore,
					privateKeyName);
			// The password held here is plain text, either from the request or from
			// getDecodedServicePassword, so the service is flagged as not encrypted.
			svc.setIsEncrypted(false);
			
			// Non-web-service types are rejected before any network call, and the exception
			// reaches handleException.
			if (!svc.isWebServiceType()) {
				throw new HubRuntimeException("Data service is not a web service");
			}
			
			String data = null;
			int reqTimeout = ServiceLocator.getInstance().getConfigPropertyService().getWSC_MetadataRequestTimeout();
			try {
				String language = WebUtil.getLocaleString(req);
				GetMetaDataRequest metadataRequest = new GetMetaDataRequest(svc, language, reqTimeout);
				SOAPContext soapCtx = SOAPHttpContext.createHttpContext();
				// Any failure in building, sending or filtering is caught below. This includes a
				// reply without get-metadata-response.
				data = filterSoapResponse(send(metadataRequest, soapCtx));
			} catch (Exception ex) {
				ByteArrayOutputStream stream = null;
				try {
					stream = new ByteArrayOutputStream();
					// The exception text becomes a SOAP fault document, so the client still
					// receives a "data" string rather than an error response.
					SOAPUtil.writeSoapFault(stream, ex.getMessage(), (byte)1);
					data = stream.toString("UTF-8");
				}
				finally {
					StreamUtils.close(stream);
				}
			}
			
			String prettyData = null;
			try {
				// This mainly formats the fault text, since a filtered reply is already
				// pretty-printed. If the data cannot be parsed, prettyData stays null and the raw
				// string is sent.
				prettyData = DOMUtil.prettyPrint(data, true, 2);
			} catch (Exception ex) {
				// do nothing
			}
			
			try (JSONWriter json = JSONUtil.createJSONSuccessWriter(res)) {
				json.object();
				json.key("data").value(prettyData != null ? prettyData : data);
				json.endObject();
			}
			
			// It is reached only after the JSON is fully written. Any earlier exception leaves the
			// audit without success.
			audit.setSuccess();
		} catch (Exception ex) {
			log.error("error downloading metadata response of connection", ex);
			handleException(ex);
		}
	}
	
	/**
	 * Parses the SOAP reply and copies the get-metadata-response element that DOMUtil.findElement
	 * finds under the root into a new document, dropping the envelope around it. It throws
	 * HubRuntimeException when the element is missing. The node is cloned deeply and then adopted
	 * because it belongs to srcDoc; appending it to dstDoc without adopting would fail.
	 */
	private static String filterSoapResponse(String response) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document srcDoc = DOMUtil.load(response);
		Document dstDoc = builder.newDocument();
		
		Element getMetadataResponse = DOMUtil.findElement(srcDoc.getDocumentElement(), "get-metadata-response");
		if (getMetadataResponse == null) {
			throw new HubRuntimeException("Soap response is invalid");
		}
		
		Node fragment = dstDoc.adoptNode(getMetadataResponse.cloneNode(true));
		dstDoc.appendChild(fragment);
		
		return DOMUtil.prettyPrint(dstDoc, true, 2);
	}
	
	/**
	 * Returns null for an absent key instead of leaving it to the JSON library.
	 */
	private static String getString(JSONObject jsonObject, String field) {
		if (jsonObject.has(field)) {
			return jsonObject.getString(field);
		}
		return null;
	}
	
	/**
	 * Returns false for an absent key, so optional flags default to off.
	 */
	private static boolean getBoolean(JSONObject jsonObject, String field) {
		if (jsonObject.has(field)) {
			return jsonObject.getBoolean(field);
		}
		return false;
	}

	/**
	 * Creates a new sender bound to the given context for each call.
	 */
	private static String send(ServiceRequest request, SOAPContext ctx) throws RuntimeException {
        return new SOAPServiceRequestSender(ctx).send(request);
    }
}

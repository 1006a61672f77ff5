package com.oracle.determinations.hub.restclient.data.connections12_2_13;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ValueType;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientArrayData;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Holds one connection parsed from the hub. Any property missing from the JSON keeps its Java
 * default (null or false). Use isError to tell an error response from a connection.
 */
public final class RESTClientConnectionData implements RESTClientResponse {

	// service identification
	private String connectionName;
	private DataServiceType serviceType;
	private Date lastUpdated;

	// service properties
	private List<String> collections;

	private boolean metadataData;
	private String staticMetadata;

	private String url;

	private Boolean useCustomRootCertificates;

	private String clientCertificateName;
	private String serviceUser;

	private boolean serviceCloud;
	private String cxSiteName;

	private boolean webService;
	private WebDataServiceVersion schemaVersion;
	private WSSecurityUseType useWSS;
	private Boolean useWSSTimestamp;
	private String bearerTokenName;
	private String soapActionPattern;

	// error information
	private RESTClientErrorData errorData;

	public String getConnectionName() {
		return connectionName;
	}

	public DataServiceType getServiceType() {
		return serviceType;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public List<String> getCollections() {
		return collections;
	}

	public boolean isMetadataData() {
		return metadataData;
	}

	public String getStaticMetadata() {
		return staticMetadata;
	}

	public String getURL() {
		return url;
	}

	public Boolean getUseCustomRootCertificates() {
		return useCustomRootCertificates;
	}

	public String getClientCertificateName() {
		return clientCertificateName;
	}

	public String getServiceUser() {
		return serviceUser;
	}

	public boolean isServiceCloud() {
		return serviceCloud;
	}

	public String getCXSiteName() {
		return cxSiteName;
	}

	public boolean isWebService() {
		return webService;
	}

	public WebDataServiceVersion getSchemaVersion() {
		return schemaVersion;
	}

	public WSSecurityUseType getUseWSS() {
		return useWSS;
	}

	public Boolean getUseWSSTimestamp() {
		return useWSSTimestamp;
	}

	public String getBearerTokenName() {
		return bearerTokenName;
	}

	public String getSOAPActionPattern() {
		return soapActionPattern;
	}

	public boolean isError() {
		return errorData != null;
	}

	public RESTClientErrorData getErrorData() {
		return errorData;
	}

	@Override
	public void parseResponse(HttpResponse response) {
		// Only a success code with a JSON body is read as a connection, and an error code fills
		// errorData. Any other response leaves every field at its default with isError false.
		try {
			String contentType = response.getHeader("Content-Type");
			// startsWith also accepts parameters such as "application/json; charset=UTF-8". A
			// missing Content-Type header skips parsing.
			if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json")) {
				JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

				// The body must be exactly one top-level object. Anything after it fails the
				// END_DOCUMENT assertion.
				reader.assertNextState(ParseState.DOCUMENT);
				reader.assertNextState(ParseState.OBJECT);

				parseService(reader);

				reader.assertNextState(ParseState.END_DOCUMENT);
			}
			else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
				errorData = new RESTClientErrorData();
				errorData.parseResponse(response);
			}
		}
		catch (IOException e) {
			// IOException is rethrown unchecked, so callers only need to handle
			// RESTClientException.
			throw new RESTClientException(e);
		}
	}

	/**
	 * Parses a DataService JSON data structure
	 *
	 * <pre><code>
	 * {
	 *   "serviceName": "NorthwindTest",
	 *   "serviceType": "MetadataOnly",
	 *   "lastUpdated": "...",
	 *   "collections": [],
	 *   "metadata": {
	 *     "staticMetadata": "Default metadata \"AW\" entity \"Categories\" { \"CategoryID\": int64 [NotNull, Unique]; }",
	 *     "schemaVersion": ""
	 *   },
	 *   "serviceCloud": null,
	 *   "webService": null,
	 *   "status": { ... },
	 *   "links": [
	 *     {
	 *       "rel": "delete",
	 *       "href": "..."
	 *     }
	 *   ]
	 * }
	 * </code></pre>
	 */
	private void parseService(JSONLimitStreamReader reader) {
		// The reader must already be on the object's OBJECT state. parseResponse consumes it just
		// before this call, and Factory callers must do the same.
		reader.assertCurrentState(ParseState.OBJECT);

		// The loop stops at the first state that is not a key, and that state must be END_OBJECT.
		// A repeated key overwrites the earlier value.
		while (reader.nextState() == ParseState.KEY) {
			String key = reader.nextKey();
			switch (key) {
				case "serviceName":
					reader.assertNextState(ParseState.VALUE);
					connectionName = reader.nextStringValue();

					continue;
				case "serviceType":
					reader.assertNextState(ParseState.VALUE);
					// An unknown type name throws IllegalArgumentException rather than
					// RESTClientException.
					serviceType = dataServiceTypeFromString(reader.nextStringValue());

					continue;
				case "lastUpdated":
					reader.assertNextState(ParseState.VALUE);
					lastUpdated = DateTimeFormatter.parseISOGMT(reader.nextStringValue());

					continue;
				case "collections":
					reader.assertNextState(ParseState.ARRAY);
					collections = RESTClientArrayData.parseStringArray(reader);

					continue;
				case "metadata":
					// metadata may be JSON null or an object. Null clears staticMetadata and sets
					// metadataData to false.
					ParseState state = reader.nextState();
					if (state == ParseState.VALUE) {
						reader.nextNullValue();
						staticMetadata = null;
						metadataData = false;
					}
					else if (state == ParseState.OBJECT) {
						parseMetadataObject(reader);
					}

					continue;
				case "serviceCloud":
					// A null serviceCloud means this is not a Service Cloud connection, so the
					// flag is false.
					state = reader.nextState();
					if (state == ParseState.VALUE) {
						reader.nextNullValue();
						serviceCloud = false;
					}
					else if (state == ParseState.OBJECT) {
						parseServiceCloudObject(reader);
					}

					continue;
				case "webService":
					state = reader.nextState();
					// A null webService means this is not a web service connection, so the flag is
					// false.
					if (state == ParseState.VALUE) {
						reader.nextNullValue();
						webService = false;
					}
					else if (state == ParseState.OBJECT) {
						parseWebServiceObject(reader);
					}

					continue;
				// status and links are skipped as whole structures, and nothing in them is kept.
				case "status":
					reader.assertNextState(ParseState.OBJECT);
					reader.skipToEndStructure();

					continue;
				case "links":
					reader.assertNextState(ParseState.ARRAY);
					reader.skipToEndStructure();

					continue;
				// Any unlisted property fails the whole response. A new server-side field needs
				// its own case here.
				default:
					throw new RESTClientException("Unexpected property '" + key + "' in response object");
			}
		}

		reader.assertCurrentState(ParseState.END_OBJECT);
	}

	/**
	 * Parses a DataService metadata JSON data structure
	 *
	 * <pre><code>
	 * {
	 *   "staticMetadata": "Default metadata \"AW\" entity \"Categories\" { \"CategoryID\": int64 [NotNull, Unique]; }",
	 *   "schemaVersion": ""
	 * }
	 * </code></pre>
	 */
	private void parseMetadataObject(JSONLimitStreamReader reader) {
		// The flag is set before reading keys, so an empty object {} still counts as metadata
		// present.
		metadataData = true;

		while (reader.nextState() == ParseState.KEY) {
			String key = reader.nextKey();
			switch (key) {
				case "staticMetadata":
					reader.assertNextState(ParseState.VALUE);
					staticMetadata = reader.nextStringValue();

					continue;
				case "schemaVersion":
					reader.assertNextState(ParseState.VALUE);
					// schemaVersion is also set from the webService object, and whichever comes
					// later in the response wins.
					schemaVersion = WebDataServiceVersion.fromString(reader.nextStringValue());

					continue;
				default:
					throw new RESTClientException("Unexpected property '" + key + "' in response object");
			}
		}

		reader.assertCurrentState(ParseState.END_OBJECT);
	}

	/**
	 *
	 * Parses a ServiceCloud service JSON data structure:
	 *
	 * <pre><code>
	 * {
	 * 		"url": "http://cx.example:80",
	 * 		"useCustomRootCertificatesFlag": null,
	 * 		"clientCertificateName": null,
	 * 		"username": "user@mail.example",
	 * 		"password": ""
	 * }
	 * </code></pre>
	 */
	private void parseServiceCloudObject(JSONLimitStreamReader reader) {
		// The flag is set before reading keys, so an empty object still marks a Service Cloud
		// connection.
		serviceCloud = true;

		while (reader.nextState() == ParseState.KEY) {
			String key = reader.nextKey();
			switch (key) {
				case "url":
					reader.assertNextState(ParseState.VALUE);
					// url, certificate and user fields are shared with the webService object, and
					// the later one in the response wins.
					url = reader.nextStringValue();

					continue;
				case "useCustomRootCertificatesFlag":
					reader.assertNextState(ParseState.VALUE);
					useCustomRootCertificates = reader.nextBooleanValue();

					continue;
				case "clientCertificateName":
					reader.assertNextState(ParseState.VALUE);
					clientCertificateName = reader.nextStringValue();

					continue;
				case "username":
					reader.assertNextState(ParseState.VALUE);
					serviceUser = reader.nextStringValue();

					continue;
				case "password":
					// The password is read only to move the reader past it. Its value is never
					// stored.
					reader.assertNextState(ParseState.VALUE);
					reader.nextStringValue();

					continue;
				case "cxSiteName":
					reader.assertNextState(ParseState.VALUE);
					cxSiteName = reader.nextStringValue();

					continue;
				default:
					throw new RESTClientException("Unexpected property '" + key + "' in response object");
			}
		}

		reader.assertCurrentState(ParseState.END_OBJECT);
	}

	/**
	 * Parses a web service data service JSON data structure
	 *
	 * <pre><code>
	 * {
	 * 	  "url": "https://weather.example/GlobalWeather.wsdl",
	 * 	  "useCustomRootCertificatesFlag": false,
	 * 	  "clientCertificateName": null,
	 * 	  "username": null,
	 * 	  "password": "",
	 * 	  "schemaVersion": "WSDLVersion11",
	 * 	  "useWSS": "None",
	 * 	  "useWSSTimestampFlag": false,
	 * 	  "bearerTokenName": null,
	 * 	  "soapActionPattern": null
	 * 	}
	 * </code></pre>
	 */
	private void parseWebServiceObject(JSONLimitStreamReader reader) {
		// The flag is set before reading keys, so an empty object still marks a web service
		// connection.
		webService = true;

		while (reader.nextState() == ParseState.KEY) {
			String key = reader.nextKey();

			switch (key) {
				case "url":
					reader.assertNextState(ParseState.VALUE);
					url = reader.nextStringValue();

					continue;
				case "useCustomRootCertificatesFlag":
					reader.assertNextState(ParseState.VALUE);
					useCustomRootCertificates = reader.nextBooleanValue();

					continue;
				case "clientCertificateName":
					reader.assertNextState(ParseState.VALUE);
					clientCertificateName = reader.nextStringValue();

					continue;
				case "username":
					reader.assertNextState(ParseState.VALUE);
					serviceUser = reader.nextStringValue();

					continue;
				case "password":
					reader.assertNextState(ParseState.VALUE);
					reader.nextStringValue();

					continue;
				case "schemaVersion":
					reader.assertNextState(ParseState.VALUE);
					schemaVersion = WebDataServiceVersion.fromString(reader.nextStringValue());

					continue;
				case "useWSS":
					reader.assertNextState(ParseState.VALUE);
					useWSS = WSSecurityUseType.fromString(reader.nextStringValue());

					continue;
				case "useWSSTimestampFlag":
					reader.assertNextState(ParseState.VALUE);
					useWSSTimestamp = reader.nextBooleanValue();

					continue;
				case "bearerTokenName":
					reader.assertNextState(ParseState.VALUE);
					// JSON null is consumed as a null value and stored as null. Any other value is
					// read as a string.
					if (reader.getValueType() == ValueType.NULL_VALUE) {
						reader.nextNullValue();
						bearerTokenName = null;
					}
					else {
						bearerTokenName = reader.nextStringValue();
					}

					continue;
				case "soapActionPattern":
					reader.assertNextState(ParseState.VALUE);
					// Same null handling as bearerTokenName.
					if (reader.getValueType() == ValueType.NULL_VALUE) {
						reader.nextNullValue();
						soapActionPattern = null;
					}
					else {
						soapActionPattern = reader.nextStringValue();
					}

					continue;

				default:
					throw new RESTClientException("Unexpected property '" + key + "' in response object");
			}
		}

		reader.assertCurrentState(ParseState.END_OBJECT);
	}

	/**
	 * Debug text. clientCertificateName and metadataData are not included.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RESTClientConnectionData { ");

		sb.append("serviceName = '").append(connectionName);
		sb.append("', serviceType = ").append(serviceType);
		sb.append(", lastUpdated = ").append(lastUpdated);
		sb.append(", collections = ").append(collections);
		sb.append(", staticMetadata = '").append(staticMetadata);
		sb.append("', webService = ").append(webService);
		sb.append("', serviceCloud = ").append(serviceCloud);
		sb.append(", url = '").append(url);
		sb.append("', useCustomRootCertificate = ").append(useCustomRootCertificates);
		sb.append(", serviceUser = '").append(serviceUser);
		sb.append(", cxSiteName = '").append(cxSiteName);
		sb.append(", schemaVersion = '").append(schemaVersion);
		sb.append("', useWSS = ").append(useWSS);
		sb.append(", useWSSTimestamp = ").append(useWSSTimestamp);
		sb.append(", bearerTokenName = '").append(bearerTokenName);
		sb.append("', soapActionPattern = '").append(soapActionPattern);
		sb.append("', errorData = ").append(errorData);
		sb.append(" }");

		return sb.toString();
	}

	/**
	 * Maps the wire names to the enum: "ServiceCloud" to RIGHT_NOW, "WebService" to WEB_SERVICE,
	 * "MetadataOnly" to METADATA_ONLY_SERVICE. Null passes through, and any other text throws.
	 */
	static DataServiceType dataServiceTypeFromString(String dst) throws IllegalArgumentException {
		if (dst == null) {
			return null;
		}
		else {
			switch (dst) {
				case "ServiceCloud":
					return DataServiceType.RIGHT_NOW;
				case "WebService":
					return DataServiceType.WEB_SERVICE;
				case "MetadataOnly":
					return DataServiceType.METADATA_ONLY_SERVICE;
				default:
					throw new IllegalArgumentException("Unknown data service type " + dst);
			}
		}
	}

	/**
	 * Inverse of dataServiceTypeFromString. It matches on dst.toString(), for example "RightNow"
	 * to "ServiceCloud", so it depends on that method's text.
	 */
	static String dataServiceTypeToString(DataServiceType dst) throws IllegalArgumentException {
		if (dst == null) {
			return null;
		}
		else {
			switch (dst.toString()) {
				case "RightNow":
					return "ServiceCloud";
				case "WebService":
					return "WebService";
				case "MetadataOnlyService":
					return "MetadataOnly";
				default:
					throw new IllegalArgumentException("Unknown data service type " + dst);
			}
		}
	}

	/**
	 * Parses a connection object from a reader that the caller has already placed on its OBJECT
	 * state.
	 */
	public static final class Factory implements RESTClientDataFactory<RESTClientConnectionData> {

		@Override
		public RESTClientConnectionData parseData(JSONLimitStreamReader reader) {
			RESTClientConnectionData data = new RESTClientConnectionData();

			data.parseService(reader);

			return data;
		}
	}
}

package com.oracle.determinations.hub.restclient.data.connections12_2_16;

import static com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils.NullableValues.*;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils.NullableValues;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public final class RESTClientPatchConnection implements RESTClientRequest {

	/**
	 * The REST resource path for PATCH connections
	 */
	private static final String REST_PATH = "/12.2.16/connections/{0}";

	/**
	 * The optional location of the datapower router if this is a Hub Cloud server
	 */
	private String location;

	/**
	 * The service name
	 */
	private String name;

	/**
	 * The service type
	 */
	private DataServiceType serviceType;

	/**
	 * The collections
	 */
	private List<String> collections;

	/**
	 * The service metadata (if {@code serviceType} is {@link DataServiceType#METADATA_ONLY_SERVICE}
	 * or {@code null} to clear)
	 */
	private String metadata;

	/**
	 * The service URL
	 */
	private String url;

	/**
	 * True if this connection is using private certificates
	 */
	private Boolean usePrivateCerticates;

	/**
	 * The name of the certificate being used with this connection
	 */
	private String clientCertificateName;

	/**
	 * The service username
	 */
	private String serviceUser;

	/**
	 * The service password
	 */
	private String servicePassword;

	/**
	 * The service CX Site Name
	 */
	private String cxSiteName;

	/**
	 * The shared secret for trusted login
	 */
	private String sharedSecret;

	/**
	 * The shared secret for trusted RightNow
	 */
	private String rnSharedSecret;

	/**
	 * The service schema version
	 */
	private WebDataServiceVersion schemaVersion;

	/**
	 * The {@link WSSecurityUseType}
	 */
	private WSSecurityUseType useWSS;

	/**
	 * Set to true to use WSS timestamp
	 */
	private Boolean useWSSTimestamp;

	/**
	 * The bearer token/api key name
	 */
	private String bearerTokenName;

	/**
	 * The SOAP Action pattern
	 */
	private String soapActionPattern;

	/**
	 * Records which setters have been called. A field in this set is written to the patch even
	 * when its value is null, which asks the server to clear it. A field left out of the set is
	 * omitted, so the server leaves it unchanged. Entries are only ever added, never removed.
	 */
	private final EnumSet<NullableValues> values = EnumSet.noneOf(NullableValues.class);

	/**
	 * Creates a RESTClientPatchConnection object
	 */
	public RESTClientPatchConnection() {}

	/**
	 * Sets the Edge router host url (Only needed for Hub Cloud instances)
	 *
	 * @param location    the RESTful-router location
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Sets the connection name
	 *
	 * @param name    the connection name
	 */
	public void setConnectionName(String name) {
		// The name is not written to the PATCH body. It identifies the connection in the request
		// path, so it cannot be null.
		this.name = Objects.requireNonNull(name);
		values.add(ServiceName);
	}

	/**
	 * Sets the service type
	 *
	 * @param serviceType    the service type
	 */
	public void setServiceType(DataServiceType serviceType) {
		this.serviceType = serviceType;
		values.add(ServiceType);
	}

	/**
	 * Sets the service collections
	 *
	 * @param collections	the service collections
	 */
	public void setCollections(List<String> collections) {
		this.collections = Objects.requireNonNull(collections);
		values.add(Collections);
	}

	/**
	 * Sets the service metadata
	 *
	 * @param metadata	the service metadata
	 */
	public void setMetadata(String metadata) {
		// Null is accepted and still recorded, so the patch sends "metadata": null to clear the
		// stored metadata.
		this.metadata = metadata;
		values.add(Metadata);
	}

	/**
	 * Sets the service URL
	 *
	 * @param url    the service URL
	 */
	public void setURL(String url) {
		this.url = url;
		values.add(Url);
	}

	/**
	 * Sets if this is using private certificates
	 *
	 * @param usePrivateCerficates    true when using private certificates
	 */
	public void setUseCustomRootCertificates(boolean usePrivateCerficates) {
		// The parameter is a primitive, so this Boolean field is null only while the setter has
		// never been called. When it is null, the flag is omitted.
		this.usePrivateCerticates = usePrivateCerficates;
		values.add(UseCustomRootCertificates);
	}

	/**
	 * Sets the certificate's name
	 *
	 * @param clientCertificateName    the name of the certificate
	 */
	public void setClientCertificateName(String clientCertificateName) {
		// A null name is recorded here and sent as an explicit null, which clears the certificate
		// name.
		this.clientCertificateName = clientCertificateName;
		values.add(ClientCertificateName);
	}

	/**
	 * Sets the service username
	 *
	 * @param serviceUser    the service username
	 */
	public void setServiceUser(String serviceUser) {
		this.serviceUser = serviceUser;
		values.add(ServiceUser);
	}

	/**
	 * Sets the service password
	 *
	 * @param servicePassword    the service password
	 */
	public void setServicePassword(String servicePassword) {
		this.servicePassword = servicePassword;
		values.add(ServicePassword);
	}

	/**
	 * Sets the CX site name
	 *
	 * @param cxSiteName    the CX site name
	 */
	public void setCXSiteName(String cxSiteName) {
		this.cxSiteName = cxSiteName;
		values.add(CxSiteName);
	}

	/**
	 * Sets the shared secret for trusted login
	 *
	 * @param sharedSecret    the shared secret
	 */
	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
		values.add(SharedSecret);
	}

	/**
	 * Sets the shared secret for trusted RightNow
	 *
	 * @param rnSharedSecret    the shared secret
	 */
	public void setRNSharedSecret(String rnSharedSecret) {
		this.rnSharedSecret = rnSharedSecret;
		values.add(RnSharedSecret);
	}

	/**
	 * Sets the version of the service's schema
	 *
	 * @param schemaVersion    the schema version
	 */
	public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
		this.schemaVersion = schemaVersion;
		values.add(SchemaVersion);
	}

	/**
	 * Sets the {@link WSSecurityUseType}
	 *
	 * @param useWSS    the WSS Security type
	 */
	public void setUseWSS(WSSecurityUseType useWSS) {
		this.useWSS = useWSS;
		values.add(UseWSS);
	}

	/**
	 * Sets whether or not to use a WSS timestamp
	 *
	 * @param useWSSTimestamp    true for WSS timestamp
	 */
	public void setUseWSSTimestamp(boolean useWSSTimestamp) {
		this.useWSSTimestamp = useWSSTimestamp;
		values.add(UseWSSTimestamp);
	}

	/**
	 * Sets the bearer token/api key name
	 *
	 * @param bearerTokenName	the bearer token/api key name
	 */
	public void setBearerTokenName(String bearerTokenName) {
		this.bearerTokenName = bearerTokenName;
		values.add(BearerTokenName);
	}

	/**
	 * Sets the regex pattern used to retrieve the SOAP action
	 * @param soapActionPattern the soap action pattern
	 */
	public void setSOAPActionPattern(String soapActionPattern) {
		this.soapActionPattern = soapActionPattern;
		values.add(SoapActionPattern);
	}

	@Override
	public void createRequest(HttpClientRequestBuilder builder) {
		// Both checks run before any JSON is written, so a validation failure is thrown as is and
		// is not wrapped in RESTClientException.
		if (name == null) {
			throw new RESTClientValidationException("Connection name is required", "name");
		}
		if (serviceType == null) {
			throw new RESTClientValidationException("Connection service type is required", "serviceType");
		}
		try {
			ByteBufferOutputStream bbos = new ByteBufferOutputStream();
			// The buffer is read only after this block closes the writer, so it holds the whole
			// JSON object.
			try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
				buildPatchConnectionsJSON(writer);
			}
			ByteBuffer jsonData = bbos.toByteBuffer();
			builder.withMethod(HttpMethod.PATCH);
			builder.withContentType(HttpContentType.JSON);
			builder.withHeader("Accept-Encoding", "gzip");
			builder.withInput(new ByteBufferInputStream(jsonData));
			// The connection name is passed as the value for the {0} in REST_PATH.
			builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, name));
		} catch (Exception ex) {
			// Convert any JSON exception to a REST client assert
			throw new RESTClientException(ex);
		}
	}

	private void buildPatchConnectionsJSON(JSONWriter writer) throws JSONException {
		writer.object();

		// After the checks in createRequest, serviceType is never null here. The type is therefore
		// always sent, and it decides which nested block below can be written.
		if (serviceType != null) {
			writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(serviceType));
		}

		if (collections != null) {
			writer.key("collections").value(collections);
		}

		// Metadata is sent only for a metadata-only connection. If it was set for any other
		// service type, it is dropped without error.
		if (values.contains(Metadata) && serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
			if (metadata == null) {
				writer.key("metadata").nullValue();
			}
			else {
				writer.key("metadata").object();
				writer.key("staticMetadata").value(metadata);
				writer.endObject();
			}
		}
		// The block is written only if the type matches and at least one value from
		// ValueUtils.ServiceCloudValues was set. Values that belong to another type's group are
		// ignored.
		if (ValueUtils.containsAny(values,ValueUtils.ServiceCloudValues) && serviceType == DataServiceType.RIGHT_NOW) {
			writer.key("serviceCloud").object();
			// In this block, url, username, password and cxSiteName are sent only when non-null,
			// so a patch can change them but never clear them. The certificate name and both
			// shared secrets are sent whenever they were set, so null clears them.
			if (url != null) {
				writer.key("url").value(url);
			}
			if (usePrivateCerticates != null) {
				writer.key("useCustomRootCertificatesFlag").value(usePrivateCerticates);
			}
			if (values.contains(ClientCertificateName)) {
				writer.key("clientCertificateName").value(clientCertificateName);
			}
			if (serviceUser != null) {
				writer.key("username").value(serviceUser);
			}
			if (servicePassword != null) {
				writer.key("password").value(servicePassword);
			}
			if (cxSiteName != null) {
				writer.key("cxSiteName").value(cxSiteName);
			}
			if (values.contains(SharedSecret)) { // clear/change the shared secret
				writer.key("sharedSecret").value(sharedSecret);
			}
			if (values.contains(RnSharedSecret)) { // clear/change the rn shared secret
				writer.key("rnSharedSecret").value(rnSharedSecret);
			}
			writer.endObject();
		}
		if (ValueUtils.containsAny(values,ValueUtils.WebServiceValues) && serviceType == DataServiceType.WEB_SERVICE) {
			writer.key("webService").object();
			if (url != null) {
				writer.key("url").value(url);
			}
			if (usePrivateCerticates != null) {
				writer.key("useCustomRootCertificatesFlag").value(usePrivateCerticates);
			}
			if (values.contains(ClientCertificateName)) {
				writer.key("clientCertificateName").value(clientCertificateName);
			}
			// Unlike the serviceCloud block, username here is sent whenever it was set, so a null
			// username clears it. The password is still sent only when non-null.
			if (values.contains(ServiceUser)) {
				writer.key("username").value(serviceUser);
			}
			if (servicePassword != null) {
				writer.key("password").value(servicePassword);
			}
			if (schemaVersion != null) {
				writer.key("schemaVersion").value(schemaVersion.getVersion());
			}
			if (useWSS != null) {
				writer.key("useWSS").value(useWSS.toString());
			}
			if (useWSSTimestamp != null) {
				writer.key("useWSSTimestampFlag").value(useWSSTimestamp);
			}
			if (values.contains(BearerTokenName)) {
				writer.key("bearerTokenName").value(bearerTokenName);
			}
			if (values.contains(SoapActionPattern)) {
				writer.key("soapActionPattern").value(soapActionPattern);
			}
			writer.endObject();
		}
		if (ValueUtils.containsAny(values,ValueUtils.IntegrationCloudValues) && serviceType == DataServiceType.INTEGRATION_CLOUD) {
			writer.key("integrationCloud").object();
			if (url != null) {
				writer.key("url").value(url);
			}
			// For integrationCloud and genericProvider, both username and password are sent once
			// set, so either one can be cleared with null. The url can only be changed.
			if (values.contains(NullableValues.ServiceUser)) {
				writer.key("username").value(serviceUser);
			}
			if (values.contains(NullableValues.ServicePassword)) {
				writer.key("password").value(servicePassword);
			}
			writer.endObject();
		}
		if (ValueUtils.containsAny(values,ValueUtils.GenericProviderValues) && serviceType == DataServiceType.GENERIC_PROVIDER) {
			writer.key("genericProvider").object();
			if (url != null) {
				writer.key("url").value(url);
			}
			if (values.contains(NullableValues.ServiceUser)) {
				writer.key("username").value(serviceUser);
			}
			if (values.contains(NullableValues.ServicePassword)) {
				writer.key("password").value(servicePassword);
			}
			writer.endObject();
		}
		writer.endObject();
	}
}

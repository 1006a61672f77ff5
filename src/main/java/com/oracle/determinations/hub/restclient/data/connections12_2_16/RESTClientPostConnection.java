package com.oracle.determinations.hub.restclient.data.connections12_2_16;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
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
import java.util.List;
import java.util.Objects;

/**
 * Builds the POST request that creates a connection. createRequest checks the required fields for
 * the chosen service type before writing any JSON, and the JSON writer relies on those checks.
 */
public final class RESTClientPostConnection implements RESTClientRequest {

	/**
	 * The REST resource path for POST connections
	 */
	private static final String REST_PATH = "/12.2.16/connections";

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
	 * The service metadata (if {@code serviceType} is {@link DataServiceType#METADATA_ONLY_SERVICE})
	 */
	private String metadata;

	/**
	 * The service URL
	 */
	private String url;

	/**
	 * True if this connection is using private certificates
	 */
	private boolean usePrivateCerticates;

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
	private boolean useWSSTimestamp;

	/**
	 * The bearer token/api key name
	 */
	private String bearerTokenName;

	/**
	 * The SOAP Action pattern
	 */
	private String soapActionPattern;

	/**
	 * Creates a RESTClientPostConnection object
	 */
	public RESTClientPostConnection() {}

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
		this.name = Objects.requireNonNull(name);
	}

	/**
	 * Sets the service type
	 *
	 * @param serviceType    the service type
	 */
	public void setServiceType(DataServiceType serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * Sets the service collections
	 *
	 * @param collection	the service collections
	 */
	public void setCollections(List<String> collection) {
		this.collections = Objects.requireNonNull(collection);
	}

	/**
	 * Sets the service metadata
	 *
	 * @param metadata	the service metadata
	 */
	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * Sets the service URL
	 *
	 * @param url    the service URL
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Sets if this is using private certificates
	 *
	 * @param usePrivateCerticates    true when using private certificates
	 */
	public void setUseCustomRootCertificates(boolean usePrivateCerticates) {
		// This is a primitive that defaults to false. It is always written for serviceCloud and
		// webService, even if the setter was never called.
		this.usePrivateCerticates = usePrivateCerticates;
	}

	/**
	 * Sets the certificate's name
	 *
	 * @param clientCertificateName    the name of the certificate
	 */
	public void setClientCertificateName(String clientCertificateName) {
		this.clientCertificateName = clientCertificateName;
	}

	/**
	 * Sets the service username
	 *
	 * @param serviceUser    the service username
	 */
	public void setServiceUser(String serviceUser) {
		this.serviceUser = serviceUser;
	}

	/**
	 * Sets the service password
	 *
	 * @param servicePassword    the service password
	 */
	public void setServicePassword(String servicePassword) {
		this.servicePassword = servicePassword;
	}

	/**
	 * Sets the CX site name
	 *
	 * @param cxSiteName    the CX site name
	 */
	public void setCXSiteName(String cxSiteName) {
		this.cxSiteName = cxSiteName;
	}

	/**
	 * Sets the shared secret for trusted login
	 *
	 * @param sharedSecret    the shared secret
	 */
	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	/**
	 * Sets the shared secret for trusted RightNow
	 *
	 * @param rnSharedSecret    the shared secret
	 */
	public void setRNSharedSecret(String rnSharedSecret) {
		this.rnSharedSecret = rnSharedSecret;
	}

	/**
	 * Sets the version of the service's schema
	 *
	 * @param schemaVersion    the schema version
	 */
	public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	/**
	 * Sets the {@link WSSecurityUseType}
	 *
	 * @param useWSS    the WSS Security type
	 */
	public void setUseWSS(WSSecurityUseType useWSS) {
		this.useWSS = useWSS;
	}

	/**
	 * Sets whether or not to use a WSS timestamp
	 *
	 * @param useWSSTimestamp    true for WSS timestamp
	 */
	public void setUseWSSTimestamp(boolean useWSSTimestamp) {
		// This is a primitive that defaults to false. It is written only for a webService whose
		// useWSS is not NONE.
		this.useWSSTimestamp = useWSSTimestamp;
	}

	/**
	 * Sets the bearer token/api key name
	 *
	 * @param bearerTokenName	the bearer token/api key name
	 */
	public void setBearerTokenName(String bearerTokenName) {
		this.bearerTokenName = bearerTokenName;
	}

	/**
	 * Sets the regex pattern used to retrieve the SOAP action
	 * @param soapActionPattern the soap action pattern
	 */
	public void setSOAPActionPattern(String soapActionPattern) {
		this.soapActionPattern = soapActionPattern;
	}

	/**
	 * Copies the name, service type and collections from the connection data, and the other
	 * values only when they are non-null. Passwords and shared secrets are not copied.
	 * @param data	the RESTClientConnectionData to take the values from
	 */
	public void fromConnectionData(RESTClientConnectionData data) {
		// Name, service type and collections are copied even when they are null, which replaces
		// any value set earlier. The other fields keep their current values when the source value
		// is null. Because passwords are not copied, a RIGHT_NOW connection, or a WEB_SERVICE with
		// a security type other than NONE, fails validation unless setServicePassword is called
		// afterwards.
		this.name = data.getConnectionName();
		this.serviceType = data.getServiceType();
		this.collections = data.getCollections();
		if (data.getStaticMetadata() != null) { this.metadata = data.getStaticMetadata(); }
		if (data.getURL() != null) { this.url = data.getURL(); }
		// The null check must come before assignment, because unboxing a null Boolean into this
		// primitive field would throw NullPointerException.
		if (data.getUseCustomRootCertificates() != null) { this.usePrivateCerticates = data.getUseCustomRootCertificates(); }
		if (data.getClientCertificateName() != null) { this.clientCertificateName = data.getClientCertificateName(); }
		if (data.getServiceUser() != null) { this.serviceUser = data.getServiceUser(); }
		if (data.getCXSiteName() != null) { this.cxSiteName = data.getCXSiteName(); }
		if (data.getSchemaVersion() != null) { this.schemaVersion = data.getSchemaVersion(); }
		if (data.getUseWSS() != null) { this.useWSS = data.getUseWSS(); }
		if (data.getUseWSSTimestamp() != null) { this.useWSSTimestamp = data.getUseWSSTimestamp(); }
		if (data.getBearerTokenName() != null) { this.bearerTokenName = data.getBearerTokenName(); }
		if (data.getSOAPActionPattern() != null) {this.soapActionPattern = data.getSOAPActionPattern(); }
	}

	@Override
	public void createRequest(HttpClientRequestBuilder builder) {
		// Checks run in order, and only the first missing field is reported. All of them run
		// before the try block, so they are never wrapped in RESTClientException.
		if (name == null) {
			throw new RESTClientValidationException("Connection name is required", "name");
		}
		if (serviceType == null) {
			throw new RESTClientValidationException("Connection service type is required", "serviceType");
		}
		if (collections == null) {
			throw new RESTClientValidationException("Connection collections is required", "collections");
		}
		// A metadata-only connection needs no URL or credentials. Every other type requires a URL.
		// INTEGRATION_CLOUD and GENERIC_PROVIDER need nothing beyond the URL, because their
		// credentials are optional.
		if (serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
			if (metadata == null) {
				throw new RESTClientValidationException("Service metadata is required", "staticMetadata");
			}
		}
		else {
			if (url == null) {
				throw new RESTClientValidationException("Connection URL is required", "url");
			}
			if (serviceType == DataServiceType.RIGHT_NOW) {
				if (cxSiteName == null) {
					throw new RESTClientValidationException("Connection CX Site Name is required", "cxSiteName");
				}
				if (serviceUser == null) {
					throw new RESTClientValidationException("Connection username is required", "username");
				}
				if (servicePassword == null) {
					throw new RESTClientValidationException("Connection password is required", "password");
				}
			}
			else if (serviceType == DataServiceType.WEB_SERVICE) {
				if (schemaVersion == null) {
					throw new RESTClientValidationException("Connection version is required", "version");
				}
				if (useWSS == null) {
					throw new RESTClientValidationException("Connection web service security type is required", "useWSS");
				}
				// With NONE, no username or password is required. The body then also leaves out
				// username, password and the timestamp flag.
				if (useWSS != WSSecurityUseType.NONE) {
					if (serviceUser == null) {
						throw new RESTClientValidationException("Connection username is required", "username");
					}
					if (servicePassword == null) {
						throw new RESTClientValidationException("Connection password is required", "password");
					}
				}
			}
		}
		try {
			ByteBufferOutputStream bbos = new ByteBufferOutputStream();
			try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
				buildConnectionsJSON(writer);
			}
			ByteBuffer jsonData = bbos.toByteBuffer();
			builder.withMethod(HttpMethod.POST);
			builder.withContentType(HttpContentType.JSON);
			builder.withHeader("Accept-Encoding", "gzip");
			builder.withInput(new ByteBufferInputStream(jsonData));
			// The create path has no placeholder. The name travels in the body as "serviceName".
			builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
		} catch (Exception ex) {
			// Convert any JSON exception to a REST client assert
			throw new RESTClientException(ex);
		}
	}

	private void buildConnectionsJSON(JSONWriter writer) throws JSONException {
		writer.object();

		// serviceName and collections are written without null checks because createRequest has
		// already rejected a null value for either.
		writer.key("serviceName").value(name);
		if (serviceType != null) {
			writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(serviceType));
		}
		writer.key("collections").value(collections);

		if (serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
			// Validation guarantees metadata is non-null for this type, so staticMetadata is
			// always present inside the object.
			writer.key("metadata").object();
			if (metadata != null) {
				writer.key("staticMetadata").value(metadata);
			}
			writer.endObject();
		}
		else if (serviceType == DataServiceType.RIGHT_NOW) {
			writer.key("serviceCloud").object();
			// url, username and cxSiteName are written unconditionally. This relies on
			// createRequest having rejected null values for this type.
			writer.key("url").value(url);
			writer.key("useCustomRootCertificatesFlag").value(usePrivateCerticates);
			if (clientCertificateName != null) {
				writer.key("clientCertificateName").value(clientCertificateName);
			}
			writer.key("username").value(serviceUser);
			if (servicePassword != null) {
				writer.key("password").value(servicePassword);
			}
			writer.key("cxSiteName").value(cxSiteName);
			if (sharedSecret != null) {
				writer.key("sharedSecret").value(sharedSecret);
			}
			if (rnSharedSecret != null) {
				writer.key("rnSharedSecret").value(rnSharedSecret);
			}
			writer.endObject();
		}
		else if (serviceType == DataServiceType.WEB_SERVICE) {
			writer.key("webService").object();
			writer.key("url").value(url);
			writer.key("useCustomRootCertificatesFlag").value(usePrivateCerticates);
			if (clientCertificateName != null) {
				writer.key("clientCertificateName").value(clientCertificateName);
			}
			// schemaVersion and useWSS are dereferenced without null checks. If this method runs
			// without the validation in createRequest and either is null, it throws
			// NullPointerException.
			writer.key("schemaVersion").value(schemaVersion.getVersion());
			writer.key("useWSS").value(useWSS.toString());
			if (useWSS != WSSecurityUseType.NONE) {
				writer.key("username").value(serviceUser);

				if (servicePassword != null) {
					writer.key("password").value(servicePassword);
				}
				writer.key("useWSSTimestampFlag").value(useWSSTimestamp);
			}
			// bearerTokenName and soapActionPattern are sent whatever the security type is, but
			// only when they are non-null.
			if (bearerTokenName != null){
				writer.key("bearerTokenName").value(bearerTokenName);
			}
			if (soapActionPattern != null) {
				writer.key("soapActionPattern").value(soapActionPattern);
			}
			writer.endObject();
		}
		else if (serviceType == DataServiceType.INTEGRATION_CLOUD) {
			writer.key("integrationCloud").object();
			// For this type and genericProvider, only url is guaranteed. The credentials are
			// omitted when they are null.
			writer.key("url").value(url);
			if (serviceUser != null) {
				writer.key("username").value(serviceUser);
			}
			if (servicePassword != null) {
				writer.key("password").value(servicePassword);
			}
			writer.endObject();
		}
		else if (serviceType == DataServiceType.GENERIC_PROVIDER) {
			writer.key("genericProvider").object();
			writer.key("url").value(url);
			if (serviceUser != null) {
				writer.key("username").value(serviceUser);
			}
			if (servicePassword != null) {
				writer.key("password").value(servicePassword);
			}
			writer.endObject();
		}
		writer.endObject();
	}
}

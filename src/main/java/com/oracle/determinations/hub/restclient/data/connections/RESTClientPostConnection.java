package com.oracle.determinations.hub.restclient.data.connections;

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
 * Class that represents a REST post connection request.
 */
public final class RESTClientPostConnection implements RESTClientRequest {

    /**
     * The relative path from which to submit a Rest request for the
     * post request
     */
    private final static String REST_PATH = "/12.2.12/connections";

    private String location;
    private String name;
    private DataServiceType serviceType;
    private List<String> collections;
    private String metadata;
    private String url;
    /**
     * Primitive, so it defaults to false and is always written in the serviceCloud and webService
     * sections, even if never set.
     */
    private boolean usePrivateCertificates;
    private String serviceUser;
    private String servicePassword;
    private String cxSiteName;
    private String sharedSecret;
    private String rnSharedSecret;
    private WebDataServiceVersion schemaVersion;
    private WSSecurityUseType useWSS;
    /**
     * Defaults to false, and is written only when useWSS is not NONE.
     */
    private boolean useWSSTimestamp;
    private String bearerTokenName;
    private String soapActionPattern;

    /**
     * Sets the base location of the REST service
     *
     * @param location the base location of the REST service
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Sets the name of the connection
     *
     * @param name the name of the connection
     */
    public void setConnectionName(String name) {
        // Null is rejected at once. The name is sent as serviceName in the body, not in the URL.
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Sets the type of connection
     *
     * @param serviceType the type of connection
     */
    public void setServiceType(DataServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Sets the collection identifiers
     *
     * @param collection the collection identifiers
     */
    public void setCollections(List<String> collection) {
        // Null is rejected at once, since buildConnectionsJSON writes collections without a null
        // check.
        this.collections = Objects.requireNonNull(collection);
    }

    /**
     * Sets the static metadata of the service
     *
     * @param metadata the static metadata of the service
     */
    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /**
     * Sets the url of the service
     *
     * @param url the url of the service
     */
    public void setURL(String url) {
        this.url = url;
    }

    /**
     * Sets whether the service will need to consume a private certificate
     *
     * @param usePrivateCertificates indicates whether the service will need to
     * consume a private certificate
     */
    public void setUsePrivateCertificates(boolean usePrivateCertificates) {
        this.usePrivateCertificates = usePrivateCertificates;
    }

    /**
     * Sets the name of the service user
     *
     * @param serviceUser the name of the service user
     */
    public void setServiceUser(String serviceUser) {
        this.serviceUser = serviceUser;
    }

    /**
     * Sets the service password
     *
     * @param servicePassword the service password
     */
    public void setServicePassword(String servicePassword) {
        this.servicePassword = servicePassword;
    }

    /**
     * Sets the cx site name
     *
     * @param cxSiteName the cx site name
     */
    public void setCXSiteName(String cxSiteName) {
        this.cxSiteName = cxSiteName;
    }

    /**
     * Sets the shared secret
     *
     * @param sharedSecret the shared secret
     */
    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    /**
     * Sets the rn shared secret
     *
     * @param rnSharedSecret the rn shared secret
     */
    public void setRNSharedSecret(String rnSharedSecret) {
        this.rnSharedSecret = rnSharedSecret;
    }

    /**
     * Sets the schema version of the web service
     *
     * @param schemaVersion the schema version of the web service
     */
    public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * Sets the type of web service security
     *
     * @param useWSS the type of web service security
     */
    public void setUseWSS(WSSecurityUseType useWSS) {
        this.useWSS = useWSS;
    }

    /**
     * Sets whether to use the web service security timestamp
     *
     * @param useWSSTimestamp whether to use the web service security timestamp
     */
    public void setUseWSSTimestamp(boolean useWSSTimestamp) {
        this.useWSSTimestamp = useWSSTimestamp;
    }

    /**
     * Sets the bearer token name
     *
     * @param bearerTokenName the bearer token name
     */
    public void setBearerTokenName(String bearerTokenName) {
        this.bearerTokenName = bearerTokenName;
    }

    /**
     * Sets the soap action pattern
     *
     * @param soapActionPattern the soap action pattern
     */
    public void setSOAPActionPattern(String soapActionPattern) {
        this.soapActionPattern = soapActionPattern;
    }

    /**
     * Copies the values of the given connection data into this request.
     * Passwords and shared secrets are not copied.
     *
     * @param data the connection data to copy from
     */
    public void fromConnectionData(RESTClientConnectionData data) {
        // Name, type and collections are overwritten unconditionally, even with null. A null here
        // makes createRequest reject the request later.
        this.name = data.getServiceName();
        this.serviceType = data.getServiceType();
        this.collections = data.getCollections();

        // The remaining fields change only when data holds a non-null value, so values set earlier
        // survive. The null checks on the Boolean getters also keep auto-unboxing into the
        // primitive fields from throwing. Passwords and secrets are never copied, so a RIGHT_NOW
        // request still needs setServicePassword or validation fails on "password".
        if(data.getStaticMetadata() != null) this.metadata = data.getStaticMetadata();
        if(data.getURL() != null) this.url = data.getURL();
        if(data.getUsePrivateCertificate() != null) this.usePrivateCertificates = data.getUsePrivateCertificate();
        if(data.getServiceUser() != null) this.serviceUser = data.getServiceUser();
        if(data.getCXSiteName() != null) this.cxSiteName = data.getCXSiteName();
        if(data.getSchemaVersion() != null) this.schemaVersion = data.getSchemaVersion();
        if(data.getUseWSS() != null) this.useWSS = data.getUseWSS();
        if(data.getUseWSSTimestamp() != null) this.useWSSTimestamp = data.getUseWSSTimestamp();
        if(data.getBearerTokenName() != null) this.bearerTokenName = data.getBearerTokenName();
        if(data.getSOAPActionPattern() != null) this.soapActionPattern = data.getSOAPActionPattern();
    }

    /**
     * Creates a data service connections Post request
     *
     * @param builder the Http request builder to build the request
     */
    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        // Checks run in order and stop at the first failure, which names the JSON field at fault.
        // They sit outside the try block, so they are not wrapped in RESTClientException.
        if (this.name == null) {
            throw new RESTClientValidationException("Connection name is required", "name");
        }

        if (this.serviceType == null) {
            throw new RESTClientValidationException("Connection service type is required", "serviceType");
        }

        if (this.collections == null) {
            throw new RESTClientValidationException("Connection collections is required", "collections");
        }

        // A metadata-only service needs only its static metadata. Every other type needs a URL,
        // including types that get no nested section in the body.
        if (this.serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
            if (this.metadata == null) {
                throw new RESTClientValidationException("Service metadata is required", "staticMetadata");
            }
        } else {
            if (this.url == null) {
                throw new RESTClientValidationException("Connection URL is required", "url");
            }
            if (this.serviceType == DataServiceType.RIGHT_NOW) {
                if (this.cxSiteName == null) {
                    throw new RESTClientValidationException("Connection CX Site Name is required", "cxSiteName");
                }
                if (this.serviceUser == null) {
                    throw new RESTClientValidationException("Connection username is required", "username");
                }
                if (this.servicePassword == null) {
                    throw new RESTClientValidationException("Connection password is required", "password");
                }
            } else if (this.serviceType == DataServiceType.WEB_SERVICE) {
                if (this.schemaVersion == null) {
                    throw new RESTClientValidationException("Connection version is required", "version");
                }
                if (this.useWSS == null) {
                    throw new RESTClientValidationException("Connection web service security type is required", "useWSS");
                }
                // Credentials are required only when some form of WS-Security is used. With NONE
                // they may be absent.
                if (this.useWSS != WSSecurityUseType.NONE) {
                    if (this.serviceUser == null) {
                        throw new RESTClientValidationException("Connection username is required", "username");
                    }
                    if (this.servicePassword == null) {
                        throw new RESTClientValidationException("Connection password is required", "password");
                    }
                }
            }
        }

        try {
            ByteBuffer JSONData;

            ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            // try-with-resources closes the writer before toByteBuffer is called, so the buffer is
            // read only after the JSON is complete.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
                buildConnectionsJSON(writer);
            }
            JSONData = bbos.toByteBuffer();

            builder.withMethod(HttpMethod.POST);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(JSONData));
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH));
        } catch (Exception ex) {
            // Any failure while building the body or URL, including JSONException, is rethrown as
            // RESTClientException.
            throw new RESTClientException(ex);
        }
    }

    /**
     * Builds the result JSON to which to send to the data service
     *
     * @param writer the JSON writer to which to write the request body
     * @throws JSONException when an error occurs
     */
    private void buildConnectionsJSON(JSONWriter writer) throws JSONException {
        writer.object();

        // Name and collections are written unguarded because createRequest has already rejected
        // null for both.
        writer.key("serviceName").value(this.name);

        if (this.serviceType != null) {
            writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(this.serviceType));
        }

        writer.key("collections").value(this.collections);

        // At most one nested section is written, chosen by type. Any other type produces only
        // serviceName, serviceType and collections.
        if (this.serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
            writer.key("metadata").object();

            if (this.metadata != null) {
                writer.key("staticMetadata").value(this.metadata);
            }

            writer.endObject();
        } else if (this.serviceType == DataServiceType.RIGHT_NOW) {
            writer.key("serviceCloud").object();

            writer.key("url").value(this.url);
            writer.key("usePrivateCertificateFlag").value(this.usePrivateCertificates);
            writer.key("username").value(this.serviceUser);

            if (this.servicePassword != null) {
                writer.key("password").value(this.servicePassword);
            }

            writer.key("cxSiteName").value(this.cxSiteName);

            if (this.sharedSecret != null) {
                writer.key("sharedSecret").value(this.sharedSecret);
            }

            if (this.rnSharedSecret != null) {
                writer.key("rnSharedSecret").value(this.rnSharedSecret);
            }

            writer.endObject();
        } else if (this.serviceType == DataServiceType.WEB_SERVICE) {
            writer.key("webService").object();

            writer.key("url").value(this.url);
            writer.key("usePrivateCertificateFlag").value(this.usePrivateCertificates);
            // schemaVersion and useWSS are dereferenced directly, so calling this method without
            // the createRequest checks could throw NullPointerException.
            writer.key("schemaVersion").value(this.schemaVersion.getVersion());
            writer.key("useWSS").value(this.useWSS.toString());

            // With NONE, username, password and the timestamp flag are left out even if set.
            if (this.useWSS != WSSecurityUseType.NONE) {
                writer.key("username").value(this.serviceUser);

                if (this.servicePassword != null) {
                    writer.key("password").value(this.servicePassword);
                }

                writer.key("useWSSTimestampFlag").value(this.useWSSTimestamp);
            }

            // These optional fields are sent whatever the WS-Security type is.
            if (this.bearerTokenName != null) {
                writer.key("bearerTokenName").value(this.bearerTokenName);
            }

            if (this.soapActionPattern != null) {
                writer.key("soapActionPattern").value(this.soapActionPattern);
            }

            writer.endObject();
        }

        writer.endObject();
    }
}

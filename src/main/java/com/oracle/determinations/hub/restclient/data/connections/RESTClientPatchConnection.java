package com.oracle.determinations.hub.restclient.data.connections;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils;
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

import static com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils.ServiceCloudValues;
import static com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils.WebServiceValues;
import static com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils.containsAny;

/**
 * Class that represents a REST patch connection request.
 */
public final class RESTClientPatchConnection implements RESTClientRequest {

    /**
     * The relative path from which to submit a Rest request for the
     * patch request
     */
    private final static String REST_PATH = "/12.2.12/connections/{0}";

    private String location;
    private String name;
    private DataServiceType serviceType;
    private List<String> collections;
    private String metadata;
    private String url;
    /**
     * Boxed, like useWSSTimestamp below, so that null means "not set" and the key is left out of
     * the patch body. A primitive would always send false.
     */
    private Boolean usePrivateCertificates;
    private String serviceUser;
    private String servicePassword;
    private String cxSiteName;
    private String sharedSecret;
    private String rnSharedSecret;
    private WebDataServiceVersion schemaVersion;
    private WSSecurityUseType useWSS;
    private Boolean useWSSTimestamp;
    private String bearerTokenName;
    private String soapActionPattern;
    // Tracks which properties have been explicitly set, including to null
    private final EnumSet<NullableValues> values = EnumSet.noneOf(NullableValues.class);

    /**
     * Sets the base location of the REST service
     *
     * @param location the base location of the REST service
     */
    public void setLocation(String location) {
        // Not recorded in values, because the location only forms the request URL and never
        // appears in the body.
        this.location = location;
    }

    /**
     * Sets the name of the connection
     *
     * @param name the name of the connection
     */
    public void setConnectionName(String name) {
        // Null is rejected at once with a NullPointerException, because the name becomes the path
        // segment that picks which connection is patched.
        this.name = Objects.requireNonNull(name);
        this.values.add(NullableValues.ServiceName);
    }

    /**
     * Sets the type of connection
     *
     * @param serviceType the type of connection
     */
    public void setServiceType(DataServiceType serviceType) {
        // Null is accepted here but rejected by createRequest, since the type decides which nested
        // section can be written.
        this.serviceType = serviceType;
        this.values.add(NullableValues.ServiceType);
    }

    /**
     * Sets the collection identifiers
     *
     * @param collections the collection identifiers
     */
    public void setCollections(List<String> collections) {
        // Null is rejected, and collections are written only when non-null, so a patch can replace
        // the list but never send null for it.
        this.collections = Objects.requireNonNull(collections);
        this.values.add(NullableValues.Collections);
    }

    /**
     * Sets the static metadata of the service. Null metadata is sent as a
     * null value.
     *
     * @param metadata the static metadata of the service
     */
    public void setMetadata(String metadata) {
        this.metadata = metadata;
        // Recorded even when null, so buildPatchConnectionsJSON writes "metadata" as null instead
        // of leaving the key out.
        this.values.add(NullableValues.Metadata);
    }

    /**
     * Sets the url of the service
     *
     * @param url the url of the service
     */
    public void setURL(String url) {
        this.url = url;
        this.values.add(NullableValues.Url);
    }

    /**
     * Sets whether the service will need to consume a private certificate
     *
     * @param usePrivateCerficates indicates whether the service will need to
     * consume a private certificate
     */
    public void setUsePrivateCertificates(boolean usePrivateCerficates) {
        this.usePrivateCertificates = usePrivateCerficates;
        this.values.add(NullableValues.UsePrivateCertificates);
    }

    /**
     * Sets the name of the service user
     *
     * @param serviceUser the name of the service user
     */
    public void setServiceUser(String serviceUser) {
        this.serviceUser = serviceUser;
        this.values.add(NullableValues.ServiceUser);
    }

    /**
     * Sets the service password
     *
     * @param servicePassword the service password
     */
    public void setServicePassword(String servicePassword) {
        this.servicePassword = servicePassword;
        this.values.add(NullableValues.ServicePassword);
    }

    /**
     * Sets the cx site name
     *
     * @param cxSiteName the cx site name
     */
    public void setCXSiteName(String cxSiteName) {
        this.cxSiteName = cxSiteName;
        this.values.add(NullableValues.CxSiteName);
    }

    /**
     * Sets the shared secret
     *
     * @param sharedSecret the shared secret
     */
    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
        // Marked as set even for null, so the key is written whenever this setter was called, not
        // only when the value is non-null.
        this.values.add(NullableValues.SharedSecret);
    }

    /**
     * Sets the rn shared secret
     *
     * @param rnSharedSecret the rn shared secret
     */
    public void setRNSharedSecret(String rnSharedSecret) {
        this.rnSharedSecret = rnSharedSecret;
        this.values.add(NullableValues.RnSharedSecret);
    }

    /**
     * Sets the schema version of the web service
     *
     * @param schemaVersion the schema version of the web service
     */
    public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
        this.schemaVersion = schemaVersion;
        this.values.add(NullableValues.SchemaVersion);
    }

    /**
     * Sets the type of web service security
     *
     * @param useWSS the type of web service security
     */
    public void setUseWSS(WSSecurityUseType useWSS) {
        this.useWSS = useWSS;
        this.values.add(NullableValues.UseWSS);
    }

    /**
     * Sets whether to use the web service security timestamp
     *
     * @param useWSSTimestamp whether to use the web service security timestamp
     */
    public void setUseWSSTimestamp(boolean useWSSTimestamp) {
        this.useWSSTimestamp = useWSSTimestamp;
        this.values.add(NullableValues.UseWSSTimestamp);
    }

    /**
     * Sets the bearer token name
     *
     * @param bearerTokenName the bearer token name
     */
    public void setBearerTokenName(String bearerTokenName) {
        this.bearerTokenName = bearerTokenName;
        this.values.add(NullableValues.BearerTokenName);
    }

    /**
     * Sets the soap action pattern
     *
     * @param soapActionPattern the soap action pattern
     */
    public void setSOAPActionPattern(String soapActionPattern) {
        this.soapActionPattern = soapActionPattern;
        this.values.add(NullableValues.SoapActionPattern);
    }

    /**
     * Creates a data service connections Patch request
     *
     * @param builder the Http request builder to build the request
     */
    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        // These checks sit outside the try block, so they reach the caller as
        // RESTClientValidationException and are not wrapped in RESTClientException.
        if (this.name == null) {
            throw new RESTClientValidationException("Connection name is required", "name");
        }

        // Every nested section below is chosen by comparing against this type, so without it only
        // collections could be sent.
        if (this.serviceType == null) {
            throw new RESTClientValidationException("Connection service type is required", "serviceType");
        }

        try {
            ByteBuffer JSONData;

            ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            // try-with-resources closes the writer before toByteBuffer is called, so the buffer is
            // read only after the JSON is complete.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
                buildPatchConnectionsJSON(writer);
            }
            JSONData = bbos.toByteBuffer();

            builder.withMethod(HttpMethod.PATCH);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(JSONData));
            // The connection name goes into the {0} slot of REST_PATH. It is not repeated in the
            // body.
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH, this.name));
        } catch (Exception ex) {
            throw new RESTClientException(ex);
        }
    }

    /**
     * Builds the result JSON to which to send to the data service
     *
     * @param writer the JSON writer to which to write the request body
     * @throws JSONException when an error occurs
     */
    private void buildPatchConnectionsJSON(JSONWriter writer) throws JSONException {

        writer.object();

        if (this.serviceType != null) {
            writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(this.serviceType));
        }
        if (this.collections != null) {
            writer.key("collections").value(this.collections);
        }
        // Metadata is emitted only for metadata-only services, so setting it on another type
        // leaves the body unchanged. An explicit null goes out as "metadata": null, and a value is
        // wrapped as {"staticMetadata": ...}.
        if (this.values.contains(NullableValues.Metadata)) {
            if (this.serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
                if (this.metadata == null) {
                    writer.key("metadata").nullValue();
                } else {
                    writer.key("metadata").object();
                    writer.key("staticMetadata").value(this.metadata);
                    writer.endObject();
                }
            }
        }
        // The serviceCloud object is opened only when a flag from ServiceCloudValues was recorded
        // and the type is RIGHT_NOW. An untouched section is therefore not sent as an empty
        // object.
        if (containsAny(this.values, ServiceCloudValues)) {
            if (this.serviceType == DataServiceType.RIGHT_NOW) {
                writer.key("serviceCloud").object();

                // These fields are skipped when null, so passing null to their setters leaves them
                // out of the patch.
                if (this.url != null) {
                    writer.key("url").value(this.url);
                }

                if (this.usePrivateCertificates != null) {
                    writer.key("usePrivateCertificateFlag").value(this.usePrivateCertificates);
                }

                if (this.serviceUser != null) {
                    writer.key("username").value(this.serviceUser);
                }

                if (this.servicePassword != null) {
                    writer.key("password").value(this.servicePassword);
                }

                if (this.cxSiteName != null) {
                    writer.key("cxSiteName").value(this.cxSiteName);
                }

                // The secrets depend on whether the setter was called, so a null passed in is
                // still written under its key.
                if (this.values.contains(NullableValues.SharedSecret)) {
                    writer.key("sharedSecret").value(this.sharedSecret);
                }

                if (this.values.contains(NullableValues.RnSharedSecret)) {
                    writer.key("rnSharedSecret").value(this.rnSharedSecret);
                }

                writer.endObject();
            }
        }

        // This uses the same gating as serviceCloud: a flag from WebServiceValues must be set and
        // the type must be WEB_SERVICE.
        if (containsAny(this.values, WebServiceValues)) {
            if (this.serviceType == DataServiceType.WEB_SERVICE) {
                writer.key("webService").object();

                if (this.url != null) {
                    writer.key("url").value(this.url);
                }

                if (this.usePrivateCertificates != null) {
                    writer.key("usePrivateCertificateFlag").value(this.usePrivateCertificates);
                }

                // Unlike in serviceCloud, username here is written whenever setServiceUser was
                // called, even with null.
                if (this.values.contains(NullableValues.ServiceUser)) {
                    writer.key("username").value(this.serviceUser);
                }

                if (this.servicePassword != null) {
                    writer.key("password").value(this.servicePassword);
                }

                if (this.schemaVersion != null) {
                    writer.key("schemaVersion").value(this.schemaVersion.getVersion());
                }

                if (this.useWSS != null) {
                    // The enum is sent in its toString form.
                    writer.key("useWSS").value(this.useWSS.toString());
                }

                if (this.useWSSTimestamp != null) {
                    writer.key("useWSSTimestampFlag").value(this.useWSSTimestamp);
                }

                if (this.values.contains(NullableValues.BearerTokenName)) {
                    writer.key("bearerTokenName").value(this.bearerTokenName);
                }

                if (this.values.contains(NullableValues.SoapActionPattern)) {
                    writer.key("soapActionPattern").value(this.soapActionPattern);
                }

                writer.endObject();
            }
        }

        writer.endObject();
    }
}

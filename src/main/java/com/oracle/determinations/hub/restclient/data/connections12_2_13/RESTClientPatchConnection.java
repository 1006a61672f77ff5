/*
 * Builds a PATCH request that changes selected fields of one named connection, sending only the
 * fields the caller has set. Each setter stores its value and records a flag in the values set, so
 * a field set to null can be told apart from one never touched. createRequest checks that a name
 * and a service type are present. buildPatchConnectionsJSON then writes a JSON object whose
 * serviceCloud or webService block is chosen by the service type, and the name becomes part of the
 * request path. The setters may be called in any order before createRequest.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_13;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils;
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
     * The {0} placeholder takes the connection name, which createRequest passes as the only
     * element of the argument array.
     */
    private static final String REST_PATH = "/12.2.13/connections/{0}";

    private String          location;
    private String          name;
    private DataServiceType serviceType;
    private List<String>    collections;
    private String          metadata;
    private String          url;
    /**
     * These two flags are boxed so that null means the setter was never called. The JSON builder
     * skips them while null, and their primitive-typed setters make them non-null once called.
     */
    private Boolean         useCustomRootCertificates;
    private String          clientCertificateName;
    private String          serviceUser;
    private String          servicePassword;
    private String          cxSiteName;
    private String          sharedSecret;
    private String          rnSharedSecret;
    private WebDataServiceVersion schemaVersion;
    private WSSecurityUseType     useWSS;
    private Boolean               useWSSTimestamp;
    private String                bearerTokenName;
    private String                soapActionPattern;

    /**
     * Records which setters have been called. The JSON builder reads it to decide whether the
     * serviceCloud and webService blocks appear at all. It also decides whether fields such as
     * clientCertificateName or sharedSecret are written even when their value is null.
     */
    private final EnumSet<ValueUtils.NullableValues> values =
        EnumSet.noneOf(ValueUtils.NullableValues.class);

    public void setLocation(String location) {
        this.location = location;
    }

    public void setConnectionName(String name) {
        // Null is rejected with a NullPointerException, because the name is required to form the
        // request URL.
        this.name = Objects.requireNonNull(name);
        values.add(ValueUtils.NullableValues.ServiceName);
    }

    public void setServiceType(DataServiceType serviceType) {
        // A null type is accepted here but makes createRequest fail validation.
        this.serviceType = serviceType;
        values.add(ValueUtils.NullableValues.ServiceType);
    }

    public void setCollections(List<String> collections) {
        // Null is rejected, so collections can never be sent as null; once set, the list is
        // written as given.
        this.collections = Objects.requireNonNull(collections);
        values.add(ValueUtils.NullableValues.Collections);
    }

    /*
     * Note: connection metadata ignored except for METADATA_ONLY connection. To
     * reset a service metadata to null value, pass null for modification
     */
    public void setMetadata(String metadata) {
        this.metadata = metadata;
        values.add(ValueUtils.NullableValues.Metadata);
    }

    public void setURL(String url) {
        this.url = url;
        values.add(ValueUtils.NullableValues.Url);
    }

    public void setUseCustomRootCertificates(boolean usePrivateCerficates) {
        useCustomRootCertificates = usePrivateCerficates;
        values.add(ValueUtils.NullableValues.UseCustomRootCertificates);
    }

    public void setClientCertificateName(String clientCertificateName) {
        this.clientCertificateName = clientCertificateName;
        values.add(ValueUtils.NullableValues.ClientCertificateName);
    }

    public void setServiceUser(String serviceUser) {
        this.serviceUser = serviceUser;
        values.add(ValueUtils.NullableValues.ServiceUser);
    }

    public void setServicePassword(String servicePassword) {
        this.servicePassword = servicePassword;
        values.add(ValueUtils.NullableValues.ServicePassword);
    }

    public void setCXSiteName(String cxSiteName) {
        this.cxSiteName = cxSiteName;
        values.add(ValueUtils.NullableValues.CxSiteName);
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
        values.add(ValueUtils.NullableValues.SharedSecret);
    }

    public void setRNSharedSecret(String rnSharedSecret) {
        this.rnSharedSecret = rnSharedSecret;
        values.add(ValueUtils.NullableValues.RnSharedSecret);
    }

    public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
        this.schemaVersion = schemaVersion;
        values.add(ValueUtils.NullableValues.SchemaVersion);
    }

    public void setUseWSS(WSSecurityUseType useWSS) {
        this.useWSS = useWSS;
        values.add(ValueUtils.NullableValues.UseWSS);
    }

    public void setUseWSSTimestamp(boolean useWSSTimestamp) {
        this.useWSSTimestamp = useWSSTimestamp;
        values.add(ValueUtils.NullableValues.UseWSSTimestamp);
    }

    public void setBearerTokenName(String bearerTokenName) {
        this.bearerTokenName = bearerTokenName;
        values.add(ValueUtils.NullableValues.BearerTokenName);
    }

    public void setSOAPActionPattern(String soapActionPattern) {
        this.soapActionPattern = soapActionPattern;
        values.add(ValueUtils.NullableValues.SoapActionPattern);
    }

    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        // These checks sit before the try block, so the RESTClientValidationException reaches the
        // caller unwrapped, unlike failures while building the body.
        if (name == null) {
            throw new RESTClientValidationException("Connection name is required", "name");
        }
        if (serviceType == null) {
            throw new RESTClientValidationException("Connection service type is required", "serviceType");
        }

        try {
            final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            // The try-with-resources closes the writer before the stream is turned into a buffer
            // below.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
                buildPatchConnectionsJSON(writer);
            }

            final ByteBuffer jsonData = bbos.toByteBuffer();
            builder.withMethod(HttpMethod.PATCH);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, new String[]{ name }));
        } catch (final Exception e) {
            throw new RESTClientException(e);
        }
    }

    /**
     * Fields fall into two kinds. Those written only when non-null, such as url, password,
     * cxSiteName, schemaVersion, useWSS and the two flags, can be changed but not cleared. Those
     * tested through values are written even when null. For example, calling setSharedSecret(null)
     * on a RIGHT_NOW connection puts a sharedSecret key with a null value into serviceCloud.
     */
    private void buildPatchConnectionsJSON(JSONWriter writer) throws JSONException {
        writer.object();

        // createRequest has already rejected a null type, so this key is always written when
        // reached from there.
        if (serviceType != null) {
            writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(serviceType));
        }
        if (collections != null) {
            writer.key("collections").value(collections);
        }

        // Metadata is written only if setMetadata was called on a metadata-only connection. A null
        // value becomes a null metadata key, while text is nested as metadata.staticMetadata.
        if (values.contains(ValueUtils.NullableValues.Metadata) && serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
            if (metadata == null) {
                writer.key("metadata").nullValue();
            }
            else {
                writer.key("metadata").object();
                writer.key("staticMetadata").value(metadata);
                writer.endObject();
            }
        }

        // Opens only when the type is RIGHT_NOW and at least one flag of
        // ValueUtils.ServiceCloudValues has been recorded, so a patch that calls no such setter
        // sends no serviceCloud key.
        if (ValueUtils.containsAny(values, ValueUtils.ServiceCloudValues) && serviceType == DataServiceType.RIGHT_NOW) {
            writer.key("serviceCloud").object();

            if (url != null) {
                writer.key("url").value(url);
            }
            if (useCustomRootCertificates != null) {
                writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);
            }
            if (values.contains(ValueUtils.NullableValues.ClientCertificateName)) {
                writer.key("clientCertificateName").value(clientCertificateName);
            }
            // Here username is written only when non-null; the webService block below tests the
            // recorded flag instead, so there a null username is written.
            if (serviceUser != null) {
                writer.key("username").value(serviceUser);
            }
            if (servicePassword != null) {
                writer.key("password").value(servicePassword);
            }
            if (cxSiteName != null) {
                writer.key("cxSiteName").value(cxSiteName);
            }
            if (values.contains(ValueUtils.NullableValues.SharedSecret)) {
                writer.key("sharedSecret").value(sharedSecret);
            }
            if (values.contains(ValueUtils.NullableValues.RnSharedSecret)) {
                writer.key("rnSharedSecret").value(rnSharedSecret);
            }

            writer.endObject();
        }

        // Same gating as serviceCloud, but with ValueUtils.WebServiceValues and WEB_SERVICE; since
        // the type is a single value, at most one of the two blocks is written.
        if (ValueUtils.containsAny(values, ValueUtils.WebServiceValues) && serviceType == DataServiceType.WEB_SERVICE) {
            writer.key("webService").object();

            if (url != null) {
                writer.key("url").value(url);
            }
            if (useCustomRootCertificates != null) {
                writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);
            }
            if (values.contains(ValueUtils.NullableValues.ClientCertificateName)) {
                writer.key("clientCertificateName").value(clientCertificateName);
            }
            if (values.contains(ValueUtils.NullableValues.ServiceUser)) {
                writer.key("username").value(serviceUser);
            }
            if (servicePassword != null) {
                writer.key("password").value(servicePassword);
            }
            if (schemaVersion != null) {
                // The version enum is sent through getVersion(), while useWSS below is sent
                // through toString().
                writer.key("schemaVersion").value(schemaVersion.getVersion());
            }
            if (useWSS != null) {
                writer.key("useWSS").value(useWSS.toString());
            }
            if (useWSSTimestamp != null) {
                writer.key("useWSSTimestampFlag").value(useWSSTimestamp);
            }
            if (values.contains(ValueUtils.NullableValues.BearerTokenName)) {
                writer.key("bearerTokenName").value(bearerTokenName);
            }
            if (values.contains(ValueUtils.NullableValues.SoapActionPattern)) {
                writer.key("soapActionPattern").value(soapActionPattern);
            }

            writer.endObject();
        }

        writer.endObject();
    }
}

/*
 * Builds a POST request that creates a connection, sending a full JSON description rather than a
 * partial change. Values come from the setters or from fromConnectionData, which copies fields
 * from an existing connection's data. createRequest validates the fields each service type needs
 * and throws on the first one missing; only then does buildConnectionsJSON write the body. The
 * service type selects at most one of three nested blocks (metadata, serviceCloud or webService),
 * and the request goes to the collection path with no connection name in the URL.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_13;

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

public final class RESTClientPostConnection implements RESTClientRequest {
    /**
     * The path has no placeholder, so createRequest passes an empty argument array.
     */
    private static final String REST_PATH = "/12.2.13/connections";

    private String          location;
    private String          name;
    private DataServiceType serviceType;
    private List<String>    collections;
    private String          metadata;
    private String          url;
    /**
     * These flags are primitives, so they default to false and are always written in their block;
     * the timestamp flag is written only when WSS is in use.
     */
    private boolean         useCustomRootCertificates;
    private String          clientCertificateName;
    private String          serviceUser;
    private String          servicePassword;
    private String          cxSiteName;
    private String          sharedSecret;
    private String          rnSharedSecret;
    private WebDataServiceVersion schemaVersion;
    private WSSecurityUseType     useWSS;
    private boolean               useWSSTimestamp;
    private String                bearerTokenName;
    private String                soapActionPattern;

    public void setLocation(String location) {
        this.location = location;
    }

    public void setConnectionName(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public void setServiceType(DataServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setCollections(List<String> collection) {
        this.collections = Objects.requireNonNull(collection);
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setUseCustomRootCertificates(boolean useCustomRootCertificates) {
        this.useCustomRootCertificates = useCustomRootCertificates;
    }

    public void setClientCertificateName(String clientCertificateName) {
        this.clientCertificateName = clientCertificateName;
    }

    public void setServiceUser(String serviceUser) {
        this.serviceUser = serviceUser;
    }

    public void setServicePassword(String servicePassword) {
        this.servicePassword = servicePassword;
    }

    public void setCXSiteName(String cxSiteName) {
        this.cxSiteName = cxSiteName;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public void setRNSharedSecret(String rnSharedSecret) {
        this.rnSharedSecret = rnSharedSecret;
    }

    public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public void setUseWSS(WSSecurityUseType useWSS) {
        this.useWSS = useWSS;
    }

    public void setUseWSSTimestamp(boolean useWSSTimestamp) {
        this.useWSSTimestamp = useWSSTimestamp;
    }

    public void setBearerTokenName(String bearerTokenName) {
        this.bearerTokenName = bearerTokenName;
    }

    public void setSOAPActionPattern(String soapActionPattern) {
        this.soapActionPattern = soapActionPattern;
    }

    /**
     * Name, type and collections are copied unconditionally, so a null collections list from data
     * makes createRequest fail. The other fields overwrite only when data holds a non-null value,
     * so values set earlier are kept. Password, the two shared secrets and location are not read
     * from data and must be set through their setters.
     */
    public void fromConnectionData(RESTClientConnectionData data) {
        name = data.getConnectionName();
        serviceType = data.getServiceType();
        collections = data.getCollections();
        if (data.getStaticMetadata() != null) {
            metadata = data.getStaticMetadata();
        }
        if (data.getURL() != null) {
            url = data.getURL();
        }
        if (data.getUseCustomRootCertificates() != null) {
            // The null check is needed because unboxing a null Boolean throws
            // NullPointerException.
            useCustomRootCertificates = data.getUseCustomRootCertificates().booleanValue();
        }
        if (data.getClientCertificateName() != null) {
            clientCertificateName = data.getClientCertificateName();
        }
        if (data.getServiceUser() != null) {
            serviceUser = data.getServiceUser();
        }
        if (data.getCXSiteName() != null) {
            cxSiteName = data.getCXSiteName();
        }
        if (data.getSchemaVersion() != null) {
            schemaVersion = data.getSchemaVersion();
        }
        if (data.getUseWSS() != null) {
            useWSS = data.getUseWSS();
        }
        if (data.getUseWSSTimestamp() != null) {
            useWSSTimestamp = data.getUseWSSTimestamp().booleanValue();
        }
        if (data.getBearerTokenName() != null) {
            bearerTokenName = data.getBearerTokenName();
        }
        if (data.getSOAPActionPattern() != null) {
            soapActionPattern = data.getSOAPActionPattern();
        }
    }

    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        // Checks run in a fixed order and stop at the first missing field, and the second argument
        // names that field. For example, a RIGHT_NOW connection with neither site name nor
        // username fails on cxSiteName before username is checked.
        if (name == null) {
            throw new RESTClientValidationException("Connection name is required", "name");
        }
        if (serviceType == null) {
            throw new RESTClientValidationException("Connection service type is required", "serviceType");
        }
        if (collections == null) {
            throw new RESTClientValidationException("Connection collections is required", "collections");
        }
        // Metadata-only connections need only their metadata. All other types need a URL, and only
        // RIGHT_NOW and WEB_SERVICE add further checks.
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
                // Credentials are required only when WSS is used; with NONE they may be absent,
                // and buildConnectionsJSON then omits them.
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
            final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            // The writer is closed by try-with-resources before the stream is turned into a
            // buffer.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
                buildConnectionsJSON(writer);
            }

            final ByteBuffer jsonData = bbos.toByteBuffer();
            builder.withMethod(HttpMethod.POST);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, new String[]{ }));
        } catch (final Exception e) {
            throw new RESTClientException(e);
        }
    }

    /**
     * Relies on createRequest having run its checks first. url, cxSiteName, serviceUser,
     * schemaVersion and useWSS are written without null tests, and schemaVersion.getVersion() and
     * useWSS.toString() would throw NullPointerException without them. For example, a WEB_SERVICE
     * connection with useWSS NONE gets url, the certificate flag, schemaVersion and useWSS, plus
     * bearerTokenName and soapActionPattern when set, but no username, password or timestamp flag.
     */
    private void buildConnectionsJSON(JSONWriter writer) throws JSONException {
        writer.object();
        writer.key("serviceName").value(name);
        if (serviceType != null) {
            writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(serviceType));
        }
        writer.key("collections").value(collections);

        if (serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
            writer.key("metadata").object();
            // A metadata-only connection always gets a metadata object; since createRequest
            // requires the text, staticMetadata is present when reached from there.
            if (metadata != null) {
                writer.key("staticMetadata").value(metadata);
            }
            writer.endObject();
        }
        else if (serviceType == DataServiceType.RIGHT_NOW) {
            writer.key("serviceCloud").object();
            writer.key("url").value(url);
            writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);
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
            writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);
            if (clientCertificateName != null) {
                writer.key("clientCertificateName").value(clientCertificateName);
            }
            writer.key("schemaVersion").value(schemaVersion.getVersion());
            writer.key("useWSS").value(useWSS.toString());

            if (useWSS != WSSecurityUseType.NONE) {
                writer.key("username").value(serviceUser);
                if (servicePassword != null) {
                    writer.key("password").value(servicePassword);
                }
                writer.key("useWSSTimestampFlag").value(useWSSTimestamp);
            }
            if (bearerTokenName != null) {
                writer.key("bearerTokenName").value(bearerTokenName);
            }
            if (soapActionPattern != null) {
                writer.key("soapActionPattern").value(soapActionPattern);
            }
            writer.endObject();
        }
        writer.endObject();
    }

}

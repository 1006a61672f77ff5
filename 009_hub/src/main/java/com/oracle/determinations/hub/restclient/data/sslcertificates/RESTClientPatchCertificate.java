package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.hub.restclient.data.RESTClientValidationException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * The REST Client operation to update an SSL certificate in the repository
 *
 */
public final class RESTClientPatchCertificate implements RESTClientRequest {

    /**
     * {0} is the current name. A rename travels in the body under "name", not in the path.
     */
    private static final String REST_PATH = "/12.2.12/sslcertificates/{0}";

    private String    location;
    private String    name;
    private String    certificate;
    private String    newName;

    public RESTClientPatchCertificate() { /* Empty */ }

    /**
     * Set the deployment server url
     *
     * @param location deployment server url
     */
    public void setLocation(
            final String location
    ){
        this.location = location;
    }

    /**
     * Set the name of the SSL certificate to be updated.
     *
     * @param name                  the name of the certificate; never null
     */
    public void setName(
            final String name
    ){
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Set the PEM-encoded text of the updated SSL certificate.
     *
     * If unset, the certificate text originally uploaded is kept.
     *
     * @param certificate               the PEM-encoded text of the certificate
     */
    public void setCertificate(
            final String certificate
    ){
        // Null leaves "certificate" out of the body, so the stored certificate text is kept.
        this.certificate = certificate;
    }

    /**
     * Set a new name for the certificate.
     *
     * If unset, the certificate name is not changed.
     *
     * @param newName                   the new certificate name
     */
    public void setNewName(
            final String newName
    ){
        // A null new name, or one equal to the current name, sends no "name" key.
        this.newName = newName;
    }

    @Override
    public void createRequest(
            final HttpClientRequestBuilder builder
    ) {
        // Ensure required properties exist
        if(this.name == null){
            // Only the name is required. With neither a certificate nor a new name set, the body
            // is the empty object {}.
            throw new RESTClientValidationException("Certificate name is required", "name");
        }

        try{
            // Build the JSON request body
            final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            try(final JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)){
                buildPatchSSLCertificateJSON(writer);
            }

            final ByteBuffer jsonData = bbos.toByteBuffer();
            builder.withMethod(HttpMethod.PATCH);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH, this.name));
        } catch(final Exception e){
            throw new RESTClientException(e);
        }
    }

    private void buildPatchSSLCertificateJSON(
        final JSONWriter writer
    ) throws JSONException {
        writer.object();
        // A new name equal to the current one is dropped. For example, name "a" with newName "a"
        // gives {}, and newName "b" gives {"name":"b"}.
        if((this.newName != null) && !this.newName.equals(this.name)){
            writer.key("name").value(this.newName);
        }
        if(this.certificate != null){
            writer.key("certificate").value(this.certificate);
        }
        writer.endObject();
    }

}

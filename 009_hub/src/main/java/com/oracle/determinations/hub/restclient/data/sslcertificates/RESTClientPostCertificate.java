/*
 * Builds a POST request that adds a named PEM certificate to the sslcertificates collection. The
 * name and certificate text are set one at a time or copied together by fromSSLCertificateData.
 * createRequest then checks that both are present, writes them as a two-key JSON object into an
 * in-memory buffer, and gives the builder that buffer as input along with the collection URL. All
 * setters must be called before createRequest, because the body is built from the fields at that
 * moment.
 */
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
 * The REST Client operation to post a SSL certificate into the repository
 *
 */
public final class RESTClientPostCertificate implements RESTClientRequest {

    private static final String REST_PATH = "/12.2.12/sslcertificates";

    private String    location;
    private String    name;
    private String    certificate;

    public RESTClientPostCertificate() { /* Empty */ }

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
     * Set the name for this SSL certificate; must be unique
     *
     * @param name                  the certificate name; never null
     */
    public void setName(
            final String name
    ){
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Set the PEM-encoded text of the SSL certificate
     *
     * @param certificate               the PEM-encoded text of the certificate
     */
    public void setCertificate(
            final String certificate
    ){
        this.certificate = certificate;
    }

    /**
     * Replaces both fields even when the record holds null, unlike setName, which rejects null. A
     * null copied here is caught later by the checks in createRequest.
     */
    public void fromSSLCertificateData(
            final RESTClientSSLCertificateData data
    ){
        this.name        = data.getName();
        this.certificate = data.getCertificate();
    }

    @Override
    public void createRequest(
            final HttpClientRequestBuilder builder
    ) {
        // Ensure required properties exist
        if(this.name == null){
            throw new RESTClientValidationException("Certificate name is required", "name");
        }

        // Both checks run before any JSON is written, so a missing value fails with a validation
        // error instead of producing a body without that key.
        if(this.certificate == null){
            throw new RESTClientValidationException("Certificate text is required", "certificate");
        }

        try{
            // Build the JSON request body
            final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            // The writer is closed by try-with-resources before toByteBuffer is called below, so
            // the buffer is read only after JSON writing has finished.
            try(final JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)){
                buildSSLCertificateJSON(writer);
            }

            final ByteBuffer jsonData = bbos.toByteBuffer();
            builder.withMethod(HttpMethod.POST);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));
            // The name travels in the body, not the URL, so no path argument is given here. The
            // get and delete operations instead put the name into {0}.
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH));
        } catch(final Exception e){
            // Any failure in this block, including JSONException, is wrapped in
            // RESTClientException. The validation exceptions above are thrown before this try and
            // pass out unwrapped.
            throw new RESTClientException(e);
        }
    }

    private void buildSSLCertificateJSON(
        final JSONWriter writer
    ) throws JSONException {
        writer.object();
        // For example, a name of "server1" gives a body of {"name":"server1","certificate":<the
        // PEM text>}.
        writer.key("name").value(this.name);
        writer.key("certificate").value(this.certificate);
        writer.endObject();
    }

}

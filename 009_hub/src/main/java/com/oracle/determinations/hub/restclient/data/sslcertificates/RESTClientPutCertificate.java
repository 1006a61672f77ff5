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
 * If the certificate does not exist, it is created.
 *
 */
public final class RESTClientPutCertificate implements RESTClientRequest {

    /**
     * The name goes in the body, not the path, so every certificate uses the same URL. The name in
     * the body decides which certificate is replaced or created.
     */
    private static final String REST_PATH = "/12.2.12/sslcertificates";

    private String    location;
    private String    name;
    private String    certificate;

    public RESTClientPutCertificate() { /* Empty */ }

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
     * Set the unique name for the SSL certificate.
     *
     * If the name doesn't exist in the repository, it is created.
     *
     * @param name                  the name of the certificate; never null
     */
    public void setName(
            final String name
    ){
        // A null name fails here, but fromSSLCertificateData can still leave name null, and
        // createRequest checks for that.
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Set the PEM-encoded text of the SSL certificate.
     *
     * @param certificate               the PEM-encoded text of the certificate
     */
    public void setCertificate(
            final String certificate
    ){
        this.certificate = certificate;
    }

    /**
     * Copy the configuration of the SSL certificate to this request.
     *
     * @param data data to copy
     */
    public void fromSSLCertificateData(
            final RESTClientSSLCertificateData data
    ){
        // Both values are copied as they are, including nulls, and replace anything set earlier.
        // createRequest rejects either being null.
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

        // A full replacement needs the certificate text. There is no "keep existing text" option
        // as there is with a patch.
        if(this.certificate == null){
            throw new RESTClientValidationException("Certificate text is required", "certificate");
        }

        try{
            // Build the JSON request body
            final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            try(final JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)){
                buildSSLCertificateJSON(writer);
            }

            final ByteBuffer jsonData = bbos.toByteBuffer();
            // This differs from the post request only in its method. The body and URL are the
            // same.
            builder.withMethod(HttpMethod.PUT);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH));
        } catch(final Exception e){
            throw new RESTClientException(e);
        }
    }

    private void buildSSLCertificateJSON(
            final JSONWriter writer
    ) throws JSONException {
        writer.object();
        writer.key("name").value(this.name);
        writer.key("certificate").value(this.certificate);
        writer.endObject();
    }

}

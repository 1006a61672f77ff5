package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientResponse;
import com.oracle.determinations.hub.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.hub.restclient.data.RESTClientErrorData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.io.IOException;
import java.util.Date;

/**
 * The data object representing SSL certificate data for REST Client operations
 * that access a SSL certificate or list SSL certificates.
 *
 */
public final class RESTClientSSLCertificateData implements RESTClientResponse {

    private String  name;
    private String  certificate;
    private Date    validFrom;
    private Date    validTo;
    private String  fingerprintSHA256;
    private String  fingerprintSHA1;
    private String  issuer;
    private String  subject;
    /**
     * Set only when the response code is an error code. It stays null otherwise, which is what
     * isError reports.
     */
    private RESTClientErrorData errorData;

    /**
     * @return The unique name of the SSL certificate
     */
    public String getName(
    ){
        return this.name;
    }

    /**
     * @return The PEM-encoded text of the SSL certificate
     */
    public String getCertificate(
    ){
        return this.certificate;
    }

    /**
     * @return The first date at which the certificate is considered valid
     */
    public Date getValidFrom(
    ){
        return this.validFrom;
    }

    /**
     * @return The last date at which the certificate is considered valid
     */
    public Date getValidTo(
    ){
        return this.validTo;
    }

    /**
     * @return The fingerprint of the certificate produced using the SHA-256
     *         algorithm.
     */
    public String getFingerprintSHA256(
    ){
        return this.fingerprintSHA256;
    }

    /**
     * @return The fingerprint of the certificate produced using the SHA-1
     *         algorithm.
     */
    public String getFingerprintSHA1(
    ){
        return this.fingerprintSHA1;
    }

    /**
     * @return The issuer of the certificate.
     */
    public String getIssuer(
    ){
        return this.issuer;
    }

    /**
     * @return The subject of the certificate.
     */
    public String getSubject(
    ){
        return this.subject;
    }

    /**
     * Test whether an error occurred processing the request.
     *
     * @return true if an error occurred
     */
    public boolean isError(
    ){
        return this.errorData != null;
    }

    /**
     * If an error occurred, return a description of the error.
     *
     * @return an error description or null if the request succeeded
     */
    public RESTClientErrorData getErrorData(
    ){
        return this.errorData;
    }

    @Override
    public void parseResponse(
            final HttpResponse response
    ) {
        // Parse the response
        try{
            final String contentType = response.getHeader("Content-Type");
            // Certificate fields are read only for a success code with a JSON content type. A
            // success with any other type leaves every field null and isError false, as does a
            // code that is neither success nor error.
            if(HttpRESTClient.isSuccessCode(response.getResponseCode()) &&
                contentType != null && contentType.startsWith("application/json")){
                // Parse out the SSL certificate data
                final JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
                // The body must be exactly one top-level object. Anything after it fails the
                // END_DOCUMENT check.
                reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
                reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
                parseSSLCertificate(reader);
                reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
            } else if(HttpRESTClient.isErrorCode(response.getResponseCode())){
                this.errorData = new RESTClientErrorData();
                // The error description is read from this same response by RESTClientErrorData.
                this.errorData.parseResponse(response);
            }
        } catch(final IOException e){
            // I/O failures while reading the body are rethrown unchecked as RESTClientException.
            throw new RESTClientException(e);
        }
    }

    /**
     * Expects the reader to be on OBJECT already, and leaves it on END_OBJECT so the caller can
     * carry on from there.
     */
    private void parseSSLCertificate(
            final JSONLimitStreamReader reader
    ) {
        // Process the object
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);
        JSONStreamReader.ParseState state = reader.nextState();
        // Keys may come in any order. A key that is absent leaves its field null.
        while(state == JSONStreamReader.ParseState.KEY){
            final String key = reader.nextKey();
            switch(key){
                case "name":        // Unique SSL certificate name
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.name = reader.nextStringValue();
                    break;

                case "certificate": // PEM-encoded certificate
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.certificate = reader.nextStringValue();
                    break;

                case "validFrom":   // First valid date
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    // Dates are read as ISO text in GMT.
                    this.validFrom = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
                    break;

                case "validTo":   // Last valid date
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.validTo = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
                    break;

                case "fingerprintSHA256":   // SHA-256 fingerprint
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.fingerprintSHA256 = reader.nextStringValue();
                    break;

                case "fingerprintSHA1":   // SHA-1 fingerprint
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.fingerprintSHA1 = reader.nextStringValue();
                    break;

                case "issuer":   // Issuer
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.issuer = reader.nextStringValue();
                    break;

                case "subject":   // Subject
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.subject = reader.nextStringValue();
                    break;

                // The whole links array is consumed, however deeply it nests, so the next key can
                // be read.
                case "links":       // Links array is skipped
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                    reader.skipToEndStructure();
                    break;

                // Any key not listed stops parsing with an exception. A property added to the
                // response therefore makes the whole parse fail.
                default:
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }

            state = reader.nextState();
        }
        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
    }

    @Override
    public String toString(
    ){
        // The output includes the full certificate text.
        final StringBuilder sb = new StringBuilder("RESTClientSSLCertificateData { ");
        sb.append("name='").append(this.name);
        sb.append("', certificate='").append(this.certificate);
        sb.append("', validFrom=").append(this.validFrom);
        sb.append(", validTo=").append(this.validTo);
        sb.append(", fingerprintSHA256='").append(this.fingerprintSHA256);
        sb.append("', fingerprintSHA1='").append(this.fingerprintSHA1);
        sb.append("', issuer='").append(this.issuer);
        sb.append("', subject='").append(this.subject);
        sb.append("', errorData=").append(this.errorData);
        sb.append(" }");

        return sb.toString();
    }

    /**
     * Internal factory implementation to produce
     * RESTClientSSLCertificateData instances.
     *
     */
    public final static class Factory implements RESTClientDataFactory<RESTClientSSLCertificateData> {

        @Override
        public RESTClientSSLCertificateData parseData(
                final JSONLimitStreamReader reader
        ){
            // Used where the reader is already positioned on a certificate object, such as an
            // element of a list. Parsing stops at that object's END_OBJECT.
            final RESTClientSSLCertificateData data = new RESTClientSSLCertificateData();
            data.parseSSLCertificate(reader);
            return data;
        }
    }

}

package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.Date;

/**
 * REST client SSL certificate data.
 */
public final class RESTClientSSLCertificateData implements RESTClientResponse
{
    /**
     * Each field stays null until its key appears in the parsed object. A response that omits a
     * key leaves that field null.
     */
    private String name;
    private String certificate;
    private Date validFrom;
    private Date validTo;
    private String fingerprintSHA256;
    private String fingerprintSHA1;
    private String issuer;
    private String subject;

    /**
     * This is set only when the response status is an error code. isError and getErrorData depend
     * on it.
     */
    private RESTClientErrorData errorData;

    /**
     * Gets the certificate name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the certificate text.
     *
     * @return the certificate
     */
    public String getCertificate()
    {
        return certificate;
    }

    /**
     * Gets the "Valid From" date.
     *
     * @return the "Valid From" date
     */
    public Date getValidFrom()
    {
        return validFrom;
    }

    /**
     * Gets the "Valid To" date.
     *
     * @return the "Valid To" date
     */
    public Date getValidTo()
    {
        return validTo;
    }

    /**
     * Gets the SHA-256 fingerprint.
     *
     * @return the SHA-256 fingerprint.
     */
    public String getFingerprintSHA256()
    {
        return fingerprintSHA256;
    }

    /**
     * Gets the SHA-1 fingerprint.
     *
     * @return the SHA-1 fingerprint.
     */
    public String getFingerprintSHA1()
    {
        return fingerprintSHA1;
    }

    /**
     * Gets the Issuer.
     *
     * @return the Issuer.
     */
    public String getIssuer()
    {
        return issuer;
    }

    /**
     * Gets the Subject.
     *
     * @return the Subject.
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * Determines whether the response is an error.
     *
     * @return {@code true} if the response is an error
     */
    public boolean isError()
    {
        // A success status without a JSON content type, or a status that is neither success nor
        // error, leaves this false and every field null.
        return errorData != null;
    }

    /**
     * Gets the error data.
     *
     * @return the error data
     */
    public RESTClientErrorData getErrorData()
    {
        return errorData;
    }

    /**
     * Parses the SSL certificate data from the HTTP response.
     *
     * @param response the HTTP response
     */
    @Override
    public void parseResponse(
        HttpResponse response)
    {
        try
        {
            String contentType = response.getHeader("Content-Type");
            // Certificate data is read only for a success status with a JSON body. startsWith also
            // accepts a suffix such as "; charset=UTF-8".
            if(HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json"))
            {
                // Parse the SSL Certificate JSON data
                JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
                // The stream must hold exactly one object, framed by the document start and end.
                // Any other shape fails the matching assertion.
                reader.assertNextState(ParseState.DOCUMENT);
                {
                    // Read the SSL Certificate JSON object
                    reader.assertNextState(ParseState.OBJECT);
                    parseSSLCertificate(reader);
                }

                // Anything left after the object, such as a second value, fails here.
                reader.assertNextState(ParseState.END_DOCUMENT);
            }
            else if(HttpRESTClient.isErrorCode(response.getResponseCode()))
            {
                // Parse the REST error data
                errorData = new RESTClientErrorData();
                // The error body is read by RESTClientErrorData itself, not by this class.
                errorData.parseResponse(response);
            }
        }
        catch(IOException ioe)
        {
            // parseResponse declares no checked exceptions, so an IOException is rethrown
            // unchecked.
            throw new RESTClientException(ioe);
        }
    }

    /**
     * Parses the SSL certificate data from a JSON stream.
     *
     * @param reader the JSON stream reader
     */
    private void parseSSLCertificate(
        JSONLimitStreamReader reader)
    {
        // The caller must already have moved the reader onto the OBJECT state. parseResponse does
        // this explicitly, and Factory relies on its own caller to do it.
        reader.assertCurrentState(ParseState.OBJECT);
        {
            // Read the SSL certificate data properties
            while(reader.nextState() == ParseState.KEY)
            {
                // Keys are matched exactly, including case.
                String key = reader.nextKey();
                switch(key)
                {
                    case "name":
                    {
                        reader.assertNextState(ParseState.VALUE);
                        name = reader.nextStringValue();
                        break;
                    }
                    case "certificate":
                    {
                        reader.assertNextState(ParseState.VALUE);
                        certificate = reader.nextStringValue();
                        break;
                    }
                    case "validFrom":
                    {
                        reader.assertNextState(ParseState.VALUE);
                        // The value is expected as an ISO date-time string in GMT.
                        validFrom = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
                        break;
                    }
                    case "validTo":
                    {
                        reader.assertNextState(ParseState.VALUE);
                        validTo = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
                        break;
                    }
                    case "fingerprintSHA256":
                    {
                        reader.assertNextState(ParseState.VALUE);
                        fingerprintSHA256 = reader.nextStringValue();
                        break;
                    }
                    case "fingerprintSHA1":
                    {
                        reader.assertNextState(ParseState.VALUE);
                        fingerprintSHA1 = reader.nextStringValue();
                        break;
                    }
                    case "issuer":
                    {
                        reader.assertNextState(ParseState.VALUE);
                        issuer = reader.nextStringValue();
                        break;
                    }
                    case "subject":
                    {
                        reader.assertNextState(ParseState.VALUE);
                        subject = reader.nextStringValue();
                        break;
                    }
                    case "links":
                    {
                        // Links are not used; skip the array
                        reader.assertNextState(ParseState.ARRAY);
                        // This skips the whole array, including anything nested in it, so the loop
                        // resumes at the next key.
                        reader.skipToEndStructure();
                        break;
                    }
                    default:
                    {
                        // Any key not listed above fails the whole parse, so each new property in
                        // the response needs its own case.
                        throw new RESTClientException("Unexpected property '" + key + "' in response object");
                    }
                }
            }

            // The loop stops at the first state that is not KEY, and that state must be the end of
            // the object.
            reader.assertCurrentState(ParseState.END_OBJECT);
        }
    }

    @Override
    public String toString()
    {
        // The output includes the full certificate text and the error data.
        StringBuilder sb = new StringBuilder("RESTClientSSLCertificateData { ");
        sb.append("name='").append(name);
        sb.append("', certificate='").append(certificate);
        sb.append("', validFrom=").append(validFrom);
        sb.append(", validTo=").append(validTo);
        sb.append(", fingerprintSHA256='").append(fingerprintSHA256);
        sb.append("', fingerprintSHA1='").append(fingerprintSHA1);
        sb.append("', issuer='").append(issuer);
        sb.append("', subject='").append(subject);
        sb.append("', errorData=").append(errorData);
        sb.append(" }");
        return sb.toString();
    }

    /**
     * SSL certificate data factory.
     */
    public static final class Factory implements RESTClientDataFactory<RESTClientSSLCertificateData>
    {
        /**
         * Parses the SSL certificate data.
         *
         * @param reader the JSON stream reader
         * @return the SSL certificate data
         */
        @Override
        public RESTClientSSLCertificateData parseData(
            JSONLimitStreamReader reader)
        {
            // Each call gives a fresh instance whose errorData is always null. The reader must
            // already be on the certificate's OBJECT state.
            RESTClientSSLCertificateData certificateData = new RESTClientSSLCertificateData();
            certificateData.parseSSLCertificate(reader);
            return certificateData;
        }
    }
}

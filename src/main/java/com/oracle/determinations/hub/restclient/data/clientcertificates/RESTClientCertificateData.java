/*
 * Holds one client certificate as returned by the REST service. It is filled either from a whole
 * HTTP response or from a JSON object inside a larger stream. parseResponse checks the status code
 * and content type, then either walks the JSON object through parseClientCertificate or hands the
 * response to RESTClientErrorData. The nested Factory calls the same private parser on a stream
 * its caller has already positioned on an object. Every field starts null and is set only when its
 * key appears, so callers should check isError first and expect absent values to be null.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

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

public final class RESTClientCertificateData
    implements RESTClientResponse
{
    //------------------------------------------------------------------------
    // Private Member Data

    private String            name;
    /**
     * Set from an ISO timestamp string read as GMT; like every other field here, it stays null
     * when its key is absent.
     */
    private Date              validFrom;
    private Date              validTo;
    private String            fingerprintSHA256;
    private String            fingerprintSHA1;
    private String            issuer;
    private String            subject;
    /**
     * Boxed, so a missing references key stays null and can be told apart from a count of zero.
     */
    private Integer           references;
    /**
     * Non-null only when parseResponse saw an error status code; isError reports exactly that.
     */
    private RESTClientErrorData errorData;

    //------------------------------------------------------------------------
    // Public Methods

    public String getName()
    {
        return name;
    }

    public Date getValidFrom()
    {
        return validFrom;
    }

    public Date getValidTo()
    {
        return validTo;
    }

    public String getFingerprintSHA256()
    {
        return fingerprintSHA256;
    }

    public String getFingerprintSHA1()
    {
        return fingerprintSHA1;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public String getSubject()
    {
        return subject;
    }

    public Integer getReferences()
    {
        return references;
    }

    public boolean isError()
    {
        return errorData != null;
    }

    public RESTClientErrorData getErrorData()
    {
        return errorData;
    }

    //------------------------------------------------------------------------
    // RESTClientResponse Methods

    @Override
    public void parseResponse(
        HttpResponse response
        )
    {
        // Parse the certificate, or any error returned by the request
        //-------------------------------------------------------------
        try
        {
            // Only a success code with a JSON content type is parsed as a certificate; startsWith
            // also lets through a value such as application/json; charset=utf-8.
            String contentType = response.getHeader("Content-Type");

            // A success code with any other content type, or a code that is neither success nor
            // error, falls through both branches and leaves every field null.
            if (HttpRESTClient.isSuccessCode(response.getResponseCode())  && contentType != null && contentType.startsWith("application/json"))
            {
                JSONLimitStreamReader jsonStream = HttpRESTClient.createJSONStream(response);

                // The stream must open with a document and then one top-level object; any other
                // shape fails the assertion before a field is read.
                jsonStream.assertNextState(ParseState.DOCUMENT);
                jsonStream.assertNextState(ParseState.OBJECT);

                parseClientCertificate(jsonStream);

                // Checks that nothing follows the object, so trailing JSON makes parsing fail
                // instead of being ignored.
                jsonStream.assertNextState(ParseState.END_DOCUMENT);
            }
            else if (HttpRESTClient.isErrorCode(response.getResponseCode()))
            {
                // The error body is parsed by its own type, and the certificate fields stay null.
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            }
        }
        catch (IOException e)
        {
            // IOException is checked, so it is wrapped in RESTClientException, which this method
            // throws without declaring.
            throw new RESTClientException(e);
        }
    }

    /**
     * Reads keys until the stream leaves the KEY state. The stream must already be on the object's
     * start, which both parseResponse and Factory.parseData rely on.
     */
    private void parseClientCertificate(
        JSONLimitStreamReader jsonStream
        )
    {
        jsonStream.assertCurrentState(ParseState.OBJECT);

        while (jsonStream.nextState() == ParseState.KEY)
        {
            String property = jsonStream.nextKey();

            switch (property)
            {
                case "name":
                    jsonStream.assertNextState(ParseState.VALUE);
                    name = jsonStream.nextStringValue();
                    break;

                case "validFrom":
                    jsonStream.assertNextState(ParseState.VALUE);
                    validFrom = DateTimeFormatter.parseISOGMT(jsonStream.nextStringValue());
                    break;

                case "validTo":
                    jsonStream.assertNextState(ParseState.VALUE);
                    validTo = DateTimeFormatter.parseISOGMT(jsonStream.nextStringValue());
                    break;

                case "fingerprintSHA256":
                    jsonStream.assertNextState(ParseState.VALUE);
                    fingerprintSHA256 = jsonStream.nextStringValue();
                    break;

                case "fingerprintSHA1":
                    jsonStream.assertNextState(ParseState.VALUE);
                    fingerprintSHA1 = jsonStream.nextStringValue();
                    break;

                case "issuer":
                    jsonStream.assertNextState(ParseState.VALUE);
                    issuer = jsonStream.nextStringValue();
                    break;

                case "subject":
                    jsonStream.assertNextState(ParseState.VALUE);
                    subject = jsonStream.nextStringValue();
                    break;

                case "references":
                    jsonStream.assertNextState(ParseState.VALUE);
                    references = jsonStream.nextIntValue();
                    break;

                case "links":
                    // Links are not kept; skipToEndStructure consumes the whole array so the loop
                    // resumes at the next key.
                    jsonStream.assertNextState(ParseState.ARRAY);
                    jsonStream.skipToEndStructure();
                    break;

                default:
                // Any key not listed aborts parsing, so a new property in the response must get
                // its own case here before it can be read.
                throw new RESTClientException("Unexpected property '" + property + "' in response object");
            }
        }

        // The nextState call in the loop test has already moved past the last key, so the stream
        // must now sit on the object's end.
        jsonStream.assertCurrentState(ParseState.END_OBJECT);
    }

    //------------------------------------------------------------------------
    // Object Methods

    @Override
    public String toString()
    {
        // Null fields print as the text null, because StringBuilder.append renders a null
        // reference that way.
        StringBuilder sb = new StringBuilder("RESTClientCertificateData { ");

        sb.append("name='")              .append(name);
        sb.append("', validFrom=")        .append(validFrom);
        sb.append(", validTo=")          .append(validTo);
        sb.append(", fingerprintSHA256='").append(fingerprintSHA256);
        sb.append("', fingerprintSHA1='").append(fingerprintSHA1);
        sb.append("', issuer='")         .append(issuer);
        sb.append("', subject='")        .append(subject);
        sb.append("', referenceCount=")  .append(references);
        sb.append(", errorData=")        .append(errorData);
        sb.append(" }");

        return sb.toString();
    }

    //------------------------------------------------------------------------
    // Public Nested Classes

    public final static class Factory
        implements RESTClientDataFactory<RESTClientCertificateData>
    {
        //--------------------------------------------------------------------
        // RESTClientDataFactory Methods

        @Override
        public RESTClientCertificateData parseData(
            JSONLimitStreamReader jsonStream
            )
        {
            // Unlike parseResponse, this does not check the document's start or end, leaving both
            // to the caller, and errorData stays null.
            RESTClientCertificateData clientCertificate = new RESTClientCertificateData();

            clientCertificate.parseClientCertificate(jsonStream);

            return clientCertificate;
        }
    }
}

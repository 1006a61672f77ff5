package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.hub.util.InputStreamUtility;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExecSOAPServiceRequestSender {

    private static final Logger log = LogManager.getLogger(ExecSOAPServiceRequestSender.class);

    /**
     * Masks only a Password element with a namespace prefix (as in "<ns:Password>") whose content
     * is on the same line, since "." does not match a line break. Group 1 keeps the opening tag
     * and group 2 keeps the closing tag.
     */
    private static final Pattern passwordRegex = Pattern.compile("(<.*?:Password[^>]*>).*(<\\/.*Password>)");

    /**
     * Holds the message from the last failed call. A later successful call does not clear it, so
     * read it only after a false return or a thrown exception.
     */
    private String error;
    
    /**
     * The default read timeout for any SOAP connection.
     */
    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 20;
    
    /**
     * @return the error message if {@link #send(ServiceRequest, ServiceResponseParser)} or {@link #parse(String, ServiceResponseParser)} returned false.
     */
    public String getError() {
        return error;
    }

    /**
     * Handle a SOAP request
     * <p>
     * Send the request to an XML webservice and parse any response.
     * <p>
     * On a 200 response the parser, if given, parses the response. On any other
     * response the parser, if given, parses the error; otherwise the error is read
     * from the response stream.
     * <p>
     * Errors sending the request, for example an UnknownHostException, are caught
     * and described by {@link #getError()}.
     *
     * @param sr the service request
     * @param parser the response parser.
     * @return true if no errors receiving and parsing the response. False if errors occurred.
     */
     public boolean send(ServiceRequest sr, ServiceResponseParser parser) {

        // Stays empty if building the connection throws or the request is null, and then no
        // request text is logged on error.
        String debugRequest = "";
        ServiceHttpParams http = sr.getHTTPParameters();

        String serviceURL = http.getURL();

        try {
            HttpClientRequestBuilder builder = buildSOAPConnection(serviceURL, sr.getServiceName(), http.getTrustStore(), http.getPrivateKeyStore(), http.getReadTimeoutSeconds());
            String request = sr.getRequest();

            if (request != null) {
                // For example, "<ns:Password>secret</ns:Password>" becomes
                // "<ns:Password>*******</ns:Password>". Only this masked copy is ever logged.
                debugRequest = passwordRegex.matcher(request).replaceAll("$1*******$2");
            } else {
                // The request is still sent, with a null body.
                log.error("request.getRequest() returned null.");
            }

            if (log.isDebugEnabled()) {
                log.debug("Sending request to: " + builder.getLocation());
                log.debug(debugRequest);
            }

            builder.withInputString(request);
            // The response is closed when this block exits, so the parser must finish reading the
            // stream before returning.
            try (HttpResponse response = builder.build()) {

                int code = response.getResponseCode();
                if (code == 200) {
                    // normal
                    InputStream inputStream = response.getInputStream();
                    // With no parser a 200 counts as success and the body is never read.
                    if (parser != null) {
                        parser.parseResponse(inputStream);
                    }
                    return true;
                } else {
                    // some error

                    InputStream inputStream = response.getInputStream();
                    // A null error stream falls through to the generic code-and-message error
                    // below.
                    if (inputStream != null) {

                        // let the parser handle the error response

                        if (parser != null) {
                            try {
                                parser.parseError(inputStream, code);
                                // Copied whether or not the parser flags an error.
                                this.error = parser.getErrorText();

                                if (parser.isError()) {
                                    // Error was set

                                    if (error != null && error.length() != 0) {
                                        log.error("Service with url '" + serviceURL + "' returned message " + error);
                                        logSOAPRequestUnlessEmpty(debugRequest, sr);
                                    } else {
                                        log.error("Service with url '" + serviceURL + "' returned code " + code + " and message='" + response.getResponseMessage());
                                    }

                                    return false;
                                }
                            } catch (Exception e) {
                                // may get exception here if SOAP response is not a soap fault.
                                log.error("Problem parsing error response. Response may not be a SOAPFault", e);
                                logSOAPRequestUnlessEmpty(debugRequest, sr);
                                return false;
                            }
                            // A non-200 response the parser does not flag as an error returns
                            // true.
                            return !parser.isError();

                        } else {
                            // read the error from the stream
                            if (code == 500) {
                                // A 500 is read as a SOAP fault; any other code is read as a raw
                                // UTF-8 body.
                                error = InputStreamUtility.getSOAPFault(inputStream);
                            } else {
                                error = StreamUtils.toUTF8String(inputStream);
                            }
                            log.error("Error from data service code: " + code + " response: " + error);
                            logSOAPRequestUnlessEmpty(debugRequest, sr);
                            return false;
                        }
                    }

                    error = "Service with url '" + serviceURL + "' returned code=" + code + " and message='" + response.getResponseMessage() + "'.";
                    log.error("Problem parsing response with no error stream: " + error);
                    logSOAPRequestUnlessEmpty(debugRequest, sr);
                    return false;
                }
            }
        } catch (UnknownHostException e) {
            // This catch must come before IOException, because UnknownHostException is a subclass
            // of it. Unlike the generic catch, the two I/O cases are not logged here.
            error = "An error occurred sending the request to url '" + serviceURL + "'. Error was: Unknown Host " + e.getMessage();
            return false;
        } catch (IOException e) {
            error = "An error occurred sending the request to url '" + serviceURL + "'. Error was: " + e.getMessage();
            return false;
        } catch (Exception e) {
            // Some exceptions carry no message, so the exception type is reported instead.
            if (e.getMessage() == null) {
                error = "An error has occurred in " + this.getClass().getCanonicalName()
                        + " when parsing the request to url '" + serviceURL + "'. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            } else {
                error = "An error has occurred in " + this.getClass().getCanonicalName()
                        + " when parsing the request to url '" + serviceURL + "'. Reason: " + e.getMessage();
            }
            log.error(error);
            logSOAPRequestUnlessEmpty(debugRequest, sr);
            return false;
        }
     }
     /**
      * Send a SOAP request.
      *
      * @param sr The service request
      * @return the response body
      */
     public String send(ServiceRequest sr) throws RuntimeException {

         String debugRequest = "";

         ServiceHttpParams http = sr.getHTTPParameters();
         String serviceURL = http.getURL();

         try {
             HttpClientRequestBuilder builder = buildSOAPConnection(serviceURL, sr.getServiceName(), http.getTrustStore(), http.getPrivateKeyStore(), http.getReadTimeoutSeconds());
             String request = sr.getRequest();

             if (request == null) {
                 // This and the other exceptions thrown in this block are caught below, rewrapped
                 // and prefixed, and their text is also stored in error.
                 throw new RuntimeException("request.getRequest() returned null.");
             }
             debugRequest = passwordRegex.matcher(request).replaceAll("$1*******$2");

             if (log.isDebugEnabled()) {
                 log.debug("Sending request to: " + builder.getLocation());
                 log.debug(debugRequest);
             }

             builder.withInputString(request);
             try (HttpResponse response = builder.build()) {

                 int code = response.getResponseCode();

                 if (code == 200) {
                     // normal
                     InputStream inputStream = response.getInputStream();
                     // Only a 200 returns the body; every other code throws.
                     return StreamUtils.toUTF8String(inputStream);
                 }

                 // some error

                 InputStream inputStream = response.getInputStream();
                 if (inputStream != null) {
                     // read the error from the stream
                     if (code == 500) {
                         error = InputStreamUtility.getSOAPFault(inputStream);
                     } else {
                         error = StreamUtils.toUTF8String(inputStream);
                     }
                     throw new RuntimeException("Error from data service code: " + code + " response: " + error);
                 }

                 error = "Service returned code=" + code + " and message='" + response.getResponseMessage() + "'.";
                 throw new RuntimeException("Problem parsing response with no error stream: " + error);
             }

         } catch (Exception e) {
             if (e.getMessage() == null) {
                 error = "An error has occurred in " + this.getClass().getCanonicalName()
                         + " when parsing the request. Type of exception is  " + e.getClass().getCanonicalName() + ".";
             } else {
                 error = "An error has occurred in " + this.getClass().getCanonicalName()
                         + " when parsing the request. Reason: " + e.getMessage();
             }
             throw new RuntimeException(error);
         }
     }

    /**
     * Parse metadata.
     *
     * @param metadata
     * @param parser
     * @return true if metadata is parsed. False if an error occurred.
     */
    public boolean parse(String metadata, ServiceResponseParser parser) {
        InputStream inputStream = null;
        try {
            // With a null parser this returns true without checking the metadata.
            if (parser != null) {
                if (metadata == null || metadata.length() == 0) {
                    throw new Exception("The metadata is null or empty.");
                }

                inputStream = new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8));
                parser.parseResponse(inputStream);
            }
            return true;
        } catch (Exception e) {
            
            if (e.getMessage() == null) {
                error = "An error has occurred in "+this.getClass().getCanonicalName()
                        +" when parsing metadata. Type of exception is  "+e.getClass().getCanonicalName()+".";
            } else {
                error = "An error has occurred in "+this.getClass().getCanonicalName()
                        +" when parsing metadata. Reason: "+e.getMessage();
            }
            
            log.error(error);
            return false;
        }
        finally {
            StreamUtils.close(inputStream);
        }
    }
    
    /**
     * If error occurred sending SOAP request and request support logging on error,
     * log the SOAP request with passwords masked.
     *
     */
    private void logSOAPRequestUnlessEmpty(String debugRequest, ServiceRequest sr) {
        // Logs only when there is masked text and the request opts in.
        if (!debugRequest.equals("") && sr.logRequestOnError()) {
            log.error("Error while processing SOAP request: " + debugRequest);
        }
    }
    
    /**
     * Get the builder for a SOAP connection.  The builder can be used 
     * to then build the connection.
     * <p>
     * This sets the user agent to be the OPA Hub SOAP client user agent.
     * @param location
     * @throws IOException
     */
    public static HttpClientRequestBuilder buildSOAPConnection(String location, String soapAction, KeyStore trustStore) throws IOException {
        // No client key store and a 20-second read timeout.
        return buildSOAPConnection(location, soapAction, trustStore, null, DEFAULT_READ_TIMEOUT_SECONDS);
    }
    
    public static HttpClientRequestBuilder buildSOAPConnection(String location, String soapAction, KeyStore trustStore, KeyStore.Builder pkBuilder, int readTimeoutSeconds) throws IOException {
    	HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
        String userAgent = "OpaHubSOAPClient/12.2.17.350 (19D)";
        builder.withLocation(location)
               .withMethod(HttpMethod.POST)
               .withTrustStore(trustStore)
               .withKeyStore(pkBuilder)
               .withUserAgent(userAgent)
               .withContentType(HttpContentType.TEXT_XML)
               .withReadTimeout(readTimeoutSeconds * 1000)
               .withSOAPAction(soapAction);
        return builder;
    }
}

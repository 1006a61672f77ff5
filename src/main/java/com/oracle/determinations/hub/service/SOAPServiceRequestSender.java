/*
 * Sends SOAP requests through a SOAPContext and turns the HTTP outcome into either a
 * SOAPServiceResult or the raw response text. The result-returning send masks password elements in
 * the request, lets the context perform the exchange, then handles a non-200 reply either through
 * the optional response parser or by reading the body directly, reporting failures to the
 * ConnectionStatusLogWriter. Exceptions raised during that send are caught and returned as failed
 * results. The string-returning send follows the same path but throws SOAPServiceException
 * instead. parse runs a parser over a response string already fetched.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.SOAPServiceException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.util.InputStreamUtility;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of a service request sender for SOAP 1.1
 *
 * Responsible for sending SOAP 1.1 requests to a defined URL and returning the received response.
 */
public final class SOAPServiceRequestSender
{
    private final static Logger log = LogManager.getLogger(SOAPServiceRequestSender.class);
    /**
     * Group 1 captures an opening tag whose name ends in Password after a prefix, and group 2 a
     * closing Password tag, so that "<wsse:Password>secret</wsse:Password>" is rewritten by the
     * replacement "$1*******$2" to "<wsse:Password>*******</wsse:Password>".
     */
    private final static Pattern passwordRegex = Pattern.compile("(<.*?:Password[^>]*>).*(<\\/.*Password>)");
    /**
     * Shared by both send methods; it performs the actual HTTP exchange, so a test can pass in its
     * own context.
     */
    private final SOAPContext ctx;

    /**
     * Constructor
     *
     */
    public SOAPServiceRequestSender()
    {
        // The default sender uses the HTTP-backed context from its factory method.
        this.ctx = SOAPHttpContext.createHttpContext();
    }

    /**
     * Constructor
     *
     * @param ctx retrieves the response
     */
    public SOAPServiceRequestSender(SOAPContext ctx)
    {
        // A null context is rejected here, at construction, rather than on the first send.
        this.ctx = Objects.requireNonNull(ctx);
    }

    /**
     * Send the supplied request and capture the response using the supplied {@code responseParser} parser
     * and {@code statusLogWriter} log writer.  If the response is in error and carries no SOAP fault text,
     * then the value {@code expectSOAPFaultOnFailure} dictates if this is treated as a parsing problem.
     *
     * @param request the request to be sent
     * @param responseParser parser for response
     * @param expectSOAPFaultOnFailure if true, a failure response without SOAP fault text is treated as a parsing problem
     * @param statusLogWriter writer to write problems
     * @return a {@link SOAPServiceResult}, which details the response to the supplied request.
     */
    public SOAPServiceResult send(ServiceRequest request,
                                  ServiceResponseParser responseParser,
                                  boolean expectSOAPFaultOnFailure,
                                  ConnectionStatusLogWriter statusLogWriter)
    {
        // Stays empty when the request text is null, which makes logSOAPRequestUnlessEmpty skip
        // the request log on every later failure path.
        String debugRequest = "";
        ServiceHttpParams params = request.getHTTPParameters();
        String url = params.getURL();
        try
        {
            String requestString = request.getRequest();
            if (requestString != null)
            {
                // Only this masked copy is ever written to the debug log or the status log;
                // requestString itself is sent unmasked.
                debugRequest = passwordRegex.matcher(requestString).replaceAll("$1*******$2");
            }
            else
            {
                // Sending still goes ahead, and the null text is handed to the context as the
                // message body.
                log.error("request.getRequest() returned null.");
            }

            if (log.isDebugEnabled())
            {
                log.debug("Sending request to: " + url);
                log.debug(debugRequest);
            }
            // Try-with-resources closes the response on every path out of this block, including
            // the returns inside the inner catch.
            try (HttpResponse response = ctx.retrieve(requestString, request.getServiceName(), params))
            {
                int responseCode = response.getResponseCode();
                // Any status other than 200 counts as a failure, including other 2xx codes.
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    InputStream errorStream = response.getInputStream();
                    if (errorStream != null)
                    {
                        String responseStr = "";
                        // With a parser present, the parser decides whether this non-200 reply is
                        // really an error and supplies its text.
                        if (responseParser != null)
                        {
                            try
                            {
                                responseParser.parseError(errorStream, responseCode);
                                responseStr = responseParser.getErrorText();

                                if (responseParser.isError())
                                {
                                    // When the parser found fault text, that text and the masked
                                    // request are both logged.
                                    if ((responseStr != null) && (responseStr.length() != 0))
                                    {
                                        statusLogWriter.logFailure("OPA-RN-4", "Service with url '" + url + "' returned message " + responseStr);
                                        logSOAPRequestUnlessEmpty(debugRequest, request, statusLogWriter);
                                    }
                                    else
                                    {
                                        // With no fault text, a message is built from the status
                                        // code and HTTP reason phrase instead.
                                        responseStr = "Service with url '" + url +
                                                        "' returned code " + responseCode +
                                                        " and message='" + response.getResponseMessage() + "'.";
                                        statusLogWriter.logFailure("OPA-RN-4", responseStr);
                                        if (expectSOAPFaultOnFailure)
                                        {
                                            // This exception is caught by the catch just below, so
                                            // the caller still gets a failed result, and the same
                                            // message is logged a second time there.
                                            throw new DataServiceAccessException("Unable to extract SOAP Fault from message");
                                        }
                                    }
                                }
                            }
                            catch (Exception parseException)
                            {
                                log.error("Problem parsing error response. Response may not be a SOAPFault", parseException);
                                responseStr = "Service with url '" + url +
                                    "' returned code " + responseCode +
                                    " and message='" + response.getResponseMessage() + "'.";

                                statusLogWriter.logFailure("OPA-RN-4", responseStr);
                                logSOAPRequestUnlessEmpty(debugRequest, request, statusLogWriter);
                                return SOAPServiceResult.fail(responseStr);
                            }
                            // A parser that reports no error turns a non-200 reply into SUCCESS;
                            // otherwise the fault text, or the built message, becomes the failure
                            // reason.
                            return responseParser.isError() ? SOAPServiceResult.fail(responseStr) : SOAPServiceResult.SUCCESS;
                        }
                        else
                        {
                            // Without a parser, a 500 reply is read as a SOAP fault, while any
                            // other code returns its raw body decoded as UTF-8.
                            if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
                            {
                                responseStr = InputStreamUtility.getSOAPFault(errorStream);
                            }
                            else
                            {
                                responseStr = StreamUtils.toUTF8String(errorStream);
                            }
                            // This branch writes the error to the application log only; it does
                            // not call logFailure on the status writer.
                            log.error("Error from data service code: " +  responseCode + " response: " + responseStr);
                            logSOAPRequestUnlessEmpty(debugRequest, request, statusLogWriter);
                            return SOAPServiceResult.fail(responseStr);
                        }
                    }
                    else
                    {
                        // A failure reply with no body is described by its status code and reason
                        // phrase alone.
                        String responseStr = "Service with url '" + url + "' returned code=" + responseCode +
                            " and message='" + response.getResponseMessage() + "'.";
                        log.error("Problem parsing response with no error stream: " + responseStr);
                        statusLogWriter.logFailure("OPA-RN-4", responseStr);
                        logSOAPRequestUnlessEmpty(debugRequest, request, statusLogWriter);
                        return SOAPServiceResult.fail(responseStr);
                    }
                }
                else
                {
                    InputStream inputStream = response.getInputStream();

                    // On 200, the parser consumes the body; without a parser the body is ignored
                    // and the call still succeeds.
                    if (responseParser != null)
                    {
                        responseParser.parseResponse(inputStream);
                    }
                }
                return SOAPServiceResult.SUCCESS;
            }
        }
        catch (UnknownHostException e)
        {
            // UnknownHostException is an IOException, so it must be caught first to get its own
            // message; neither network failure logs the request.
            String err = "An error occurred sending the request to url '" + url +
                            "'. Error was: Unknown Host " + e.getMessage();
            statusLogWriter.logFailure("OPA-RN-4", err);
            return SOAPServiceResult.fail(err);
        }
        catch (IOException e)
        {
            String err = "An error occurred sending the request to url '" + url +
                            "'. Error was: " + e.getMessage();
            statusLogWriter.logFailure("OPA-RN-4", err);
            return SOAPServiceResult.fail(err);
        }
        catch (Exception e)
        {
            // The message falls back to the exception type name when the exception has no message,
            // so the log never shows "Reason: null".
            String s;
            if (e.getMessage() == null)
            {
                s = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName() +
                            " when parsing the request to url '" + url  +
                            "'. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            }
            else
            {
                s = "An error has occurred in " +  SOAPServiceRequestSender.class.getCanonicalName() +
                            " when parsing the request to url '" + url +
                            "'. Reason: " + e.getMessage();
            }

            log.error(s, e);
            statusLogWriter.logFailure("OPA-RN-4", s);
            logSOAPRequestUnlessEmpty(debugRequest, request, statusLogWriter);
            return SOAPServiceResult.fail(s);
        }
    }


    /**
     * This uses the supplied {@link ServiceRequest} parameters to send a request.
     *
     * @param request the request to be sent
     * @return the response
     * @throws SOAPServiceException if any errors occur
     */
    public String send(ServiceRequest request) throws SOAPServiceException
    {
        String debugRequest = "";
        ServiceHttpParams params = request.getHTTPParameters();
        try
        {
            // A null request text raises NullPointerException here, which the catch below turns
            // into a SOAPServiceException naming that type.
            String requestString = Objects.requireNonNull(request.getRequest());
            debugRequest = passwordRegex.matcher(requestString).replaceAll("$1*******$2");
            if (log.isDebugEnabled())
            {
                log.debug("Sending request to: " + params.getURL());
                log.debug(debugRequest);
            }
            try (HttpResponse response = ctx.retrieve(requestString, request.getServiceName(), params))
            {
                int responseCode = response.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    InputStream errorStream = response.getInputStream();
                    if (errorStream != null)
                    {
                        String responseStr;
                        // A 500 reply is read as a SOAP fault; any other code is read as a raw
                        // UTF-8 body.
                        if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
                        {
                            responseStr = InputStreamUtility.getSOAPFault(errorStream);
                        }
                        else
                        {
                            responseStr = StreamUtils.toUTF8String(errorStream);
                        }
                        // Thrown inside the try, so the catch below wraps it again, prefixing its
                        // message with the "Reason:" text.
                        throw new SOAPServiceException("Error from data service code: " + responseCode + " response: " + responseStr);
                    }
                    else
                    {
                        String responseStr = "Service returned code=" + responseCode + " and message='" + response.getResponseMessage() + "'.";
                        throw new SOAPServiceException("Problem parsing response with no error stream: " + responseStr);
                    }
                }
                else
                {
                    // get the response data as string
                    InputStream inputStream = response.getInputStream();
                    // On 200 the whole body is returned as a UTF-8 string for the caller to parse,
                    // for example with parse.
                    String data = StreamUtils.toUTF8String(inputStream);
                    return data;
                }
            }
        }
        catch (Exception e)
        {
            String s;
            if (e.getMessage() == null)
            {
                s = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName() +
                    " when parsing the request. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            }
            else
            {
                s = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName() +
                    " when parsing the request. Reason: " + e.getMessage();
            }
            // Every failure, including a non-200 reply, leaves this method as a
            // SOAPServiceException with the original exception as its cause.
            throw new SOAPServiceException(s, e);
        }
    }


    /**
     * This uses the supplied {@link ServiceResponseParser} parser to parse the response document.
     *
     * @param response containing the response document
     * @param parser to parse the response
     * @return the parse result, failed if any error occurred
     */
    public static SOAPServiceResult parse(String response, ServiceResponseParser parser)
    {
        // Declared outside the try so the finally block can reach it; it stays null when no parser
        // is given.
        InputStream inputStream = null;
        try
        {
            if (parser != null)
            {
                // The emptiness check runs only with a parser, so a null parser returns SUCCESS
                // even for a null or empty response.
                if (response == null || response.length() == 0)
                {
                    throw new SOAPServiceException("The metadata is null or empty.");
                }

                // The string is encoded as UTF-8, matching the decoding used by the
                // string-returning send.
                inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                parser.parseResponse(inputStream);
            }
            return SOAPServiceResult.SUCCESS;
        }
        catch (Exception e)
        {
            String errorMessage;
            if (e.getMessage() == null)
            {
                errorMessage = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName() +
                                " when parsing metadata. Type of exception is  " + e.getClass().getCanonicalName() + ".";
            }
            else
            {
                errorMessage = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName() +
                               " when parsing metadata. Reason: " + e.getMessage();
            }
            // The error is written to the application log only; no status writer is involved in
            // parsing.
            log.error(errorMessage);
            return SOAPServiceResult.fail(errorMessage);
        }
        finally
        {
            StreamUtils.close(inputStream);
        }
    }

    /**
     * Function for logging a SOAP request
     *
     * @param debugRequest debug request text string
     * @param sr the ServiceRequest to be logged
     * @param statusLogWriter ConnectionStatusLogWriter
     */
    private static void logSOAPRequestUnlessEmpty(String debugRequest, ServiceRequest sr, ConnectionStatusLogWriter statusLogWriter)
    {
        // Logs only when masking produced text and the request itself opts in to being logged on
        // error.
        if (!debugRequest.equals("") && sr.logRequestOnError())
        {
            statusLogWriter.logRequest("OPA-RN-4", "Error while processing SOAP request: " + debugRequest);
        }
    }

}

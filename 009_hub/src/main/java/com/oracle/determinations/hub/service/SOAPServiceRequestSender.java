package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.SOAPServiceException;
import com.oracle.determinations.hub.runtime.LoggingUtil;
import com.oracle.determinations.hub.util.InputStreamUtility;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for sending XML/SOAP based request to a service
 * end-point.
 */
public final class SOAPServiceRequestSender {
	private static final Logger log = LogManager.getLogger(SOAPServiceRequestSender.class);
	/**
	 * Messages shown to users go through this named logger, separate from the class logger.
	 */
	private static final Logger viewableLogs = LogManager.getLogger("DataAdapterErrorLogger");
	/**
	 * Masks the body of any namespaced element whose name ends in Password before the request is
	 * logged. For example, <wsse:Password Type="t">abc</wsse:Password> becomes <wsse:Password
	 * Type="t">*******</wsse:Password>.
	 */
	private static final Pattern passwordRegex = Pattern.compile("(<.*?:Password[^>]*>).*(<\\/.*Password>)");
	
	private final SOAPContext ctx;


	public SOAPServiceRequestSender() {
		ctx = SOAPHttpContext.createHttpContext();
	}

	/**
	 * Construct a {@code SOAPServiceRequestSender} with SOAP context.
	 *
	 * @param ctx
	 *            SOAP context.
	 */
	public SOAPServiceRequestSender(SOAPContext ctx) {
		// Rejecting null here means send never has to check the context.
		this.ctx = Objects.requireNonNull(ctx);
	}

	/**
	 * <p>
	 * Utility method for sending a request over SOAP, as configured by the
	 * connectors configuration, to retrieve some data.
	 * </p>
	 * 
	 * <p>
	 * The request context is used to determine the following:
	 * </p>
	 * 
	 * <p>
	 * <ul>
	 * <li>The connection parameters, e.g, service URL (for individual services)
	 * or service name (for DOR type requests)</li>
	 * <li>The request string containing the request to send</li>
	 * </ul>
	 * </p>
	 * 
	 * 
	 * @param request
	 *            service request details.
	 * @param parser
	 *            Parser to be used for parsing out any service error message.
	 * @param expectSOAPFaultOnFailure
	 *            Determines whether or not a SOAP fault is expected in a
	 *            response message for failure condiitons
	 * @return SOAPServiceResult describing the outcome of the request. <br />
	 *         <strong>Note:</strong> This method closes the response
	 *         object itself. Thus the caller does not need to close the
	 *         response object directly.
	 */
	public SOAPServiceResult send(ServiceRequest request, ServiceResponseParser parser,
			boolean expectSOAPFaultOnFailure) {
		String serviceURL;
		// This stays empty unless masking succeeds, which keeps the error-path request logging
		// silent.
		String debugRequest = "";
		ServiceHttpParams params = request.getHTTPParameters();
		serviceURL = params.getURL();
		try {
			String requestStr = request.getRequest();
			// A null request is logged but still passed to retrieve. Only the masked debug copy
			// depends on it.
			if (requestStr != null) {
				debugRequest = passwordRegex.matcher(requestStr).replaceAll("$1*******$2");
			} else {
				log.error("request.getRequest() returned null.");
			}
			// Only the masked copy is written, so the raw password never reaches the debug log.
			if (log.isDebugEnabled()) {
				log.debug("Sending request to: " + serviceURL);
				log.debug(debugRequest);
			}

			// Try-with-resources closes the response on every return and throw, so callers never
			// close it.
			try (HttpResponse response = ctx.retrieve(requestStr, request.getServiceName(), params)) {
				int code = response.getResponseCode();
				if (code != 200) {
					{
						InputStream errorStream = response.getInputStream();
						if (errorStream != null) {
							String error;
							if (parser != null) {
								try {
									parser.parseError(errorStream, code);
									error = parser.getErrorText();
									if (parser.isError()) {
										if (error != null && error.length() != 0) {
											viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4",
													"Service with url '" + serviceURL + "' returned message " + error));
											logSOAPRequestUnlessEmpty(debugRequest,request);
										} else {
											error = "Service with url '" + serviceURL
													+ "' returned code " + code + " and message='"
													+ response.getResponseMessage() + "'.";
											viewableLogs
													.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));
											// When a SOAP fault is required but no error text
											// could be extracted, this throws rather than
											// returning a plain failure.
											if (expectSOAPFaultOnFailure) {
												throw new DataServiceAccessException(
														"Unable to extract SOAP Fault from message");
											}
										}
									}
								} catch (Exception e) {
									log.error("Problem parsing error response. Response may not be a SOAPFault", e);
									error = "Service with url '" + serviceURL + "' returned code "
											+ code + " and message='" + response.getResponseMessage()
											+ "'.";
									viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));
									logSOAPRequestUnlessEmpty(debugRequest,request);
									return SOAPServiceResult.fail(error);
								}
							} else {
								// 500 code means a fault was returned.
								if (code == 500) {
									// A 500 body is treated as a SOAP fault and reduced to its
									// fault text. Any other code is read raw as UTF-8.
									error = InputStreamUtility.getSOAPFault(errorStream);
								} else {
									error = StreamUtils.toUTF8String(errorStream);
								}

								log.error("Error from data service code: " + code + " response: " + error);
								logSOAPRequestUnlessEmpty(debugRequest,request);
								return SOAPServiceResult.fail(error);
							}
							// The parser cannot be null here because the null-parser branch always
							// returns. If the parser reports no error, a non-200 code still counts
							// as success.
							return (!parser.isError() ? SOAPServiceResult.SUCCESS : SOAPServiceResult.fail(error));
						} else {
							String error = "Service with url '" + serviceURL + "' returned code=" + code
									+ " and message='" + response.getResponseMessage() + "'.";
							log.error("Problem parsing response with no error stream: " + error);
							viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));
							logSOAPRequestUnlessEmpty(debugRequest,request);
							return SOAPServiceResult.fail(error);
						}
					}
				} else {
					{
						InputStream inputStream = response.getInputStream();
						// Actually call the 'read' functions on the parser.
						if (parser != null) {
							parser.parseResponse(inputStream);
						}
					}
					return SOAPServiceResult.SUCCESS;
				}
			}		
		} catch (UnknownHostException e) {
			String error = "An error occurred sending the request to url '" + serviceURL + "'. Error was: "
					+ "Unknown Host " + e.getMessage();
			viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));
			return SOAPServiceResult.fail(error);
		} catch (IOException e) {
			String error = "An error occurred sending the request to url '" + serviceURL + "'. Error was: "
					+ e.getMessage();
			viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error));
			return SOAPServiceResult.fail(error);
		} catch (Exception e) {
			String error;
			if (e.getMessage() == null) {
				error = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName()
						+ " when parsing the request to url '" + serviceURL + "'. Type of exception is  "
						+ e.getClass().getCanonicalName() + ".";
			} else {
				error = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName()
						+ " when parsing the request to url '" + serviceURL + "'. Reason: " + e.getMessage();
			}
			log.error(error);
			viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", error), e);
			logSOAPRequestUnlessEmpty(debugRequest,request);
			return SOAPServiceResult.fail(error);
		}
	}

	/**
	 * <p>
	 * Utility method for sending a request over SOAP, as configured by the
	 * connectors configuration, to retrieve a response from a request. The
	 * minimum response processing is performed - there is an assumption that
	 * the storage of the response is being done by the caller.
	 * </p>
	 * 
	 * <p>
	 * The request context is used to determine the following:
	 * </p>
	 * 
	 * <p>
	 * <ul>
	 * <li>The connection parameters, e.g, service URL (for individual services)
	 * or service name (for DOR type requests)</li>
	 * <li>The request string containing the request to send</li>
	 * </ul>
	 * </p>
	 * 
	 * 
	 * @param request
	 *            service request details.
	 * @return String containing the service response. <br />
	 */
	public String send(ServiceRequest request) throws SOAPServiceException {
		String debugRequest = "";
		ServiceHttpParams params = request.getHTTPParameters();
		try {
			// A null request throws a NullPointerException with no message. The catch below then
			// reports the exception type instead of a reason.
			String requestStr = Objects.requireNonNull(request.getRequest());
			debugRequest = passwordRegex.matcher(requestStr).replaceAll("$1*******$2");
			if (log.isDebugEnabled()) {
				log.debug("Sending request to: " + params.getURL());
				log.debug(debugRequest);
			}

			try (HttpResponse response = ctx.retrieve(requestStr, request.getServiceName(), params)) {
				int code = response.getResponseCode();
				if (code != 200) {
					{
						InputStream errorStream = response.getInputStream();
						if (errorStream != null) {
							String error;
							// 500 code means a fault was returned.
							if (code == 500) {
								error = InputStreamUtility.getSOAPFault(errorStream);
							} else {
								error = StreamUtils.toUTF8String(errorStream);
							}
							throw new SOAPServiceException("Error from data service code: " + code + " response: " + error);
						} else {
							String error = "Service returned code=" + code + " and message='"
									+ response.getResponseMessage() + "'.";
							throw new SOAPServiceException("Problem parsing response with no error stream: " + error);
						}
					}
				} else {
					{
						InputStream inputStream = response.getInputStream();
						// The whole body is decoded as UTF-8. Storing it is left to the caller.
						return StreamUtils.toUTF8String(inputStream);
					}			
				}
				
			}		
		} catch (Exception e) {
			String error;
			if (e.getMessage() == null) {
				error = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName()
						+ " when parsing the request. Type of exception is  " + e.getClass().getCanonicalName() + ".";
			} else {
				error = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName()
						+ " when parsing the request. Reason: " + e.getMessage();
			}
			throw new SOAPServiceException(error, e);
		}
		
	}

	/**
	 * Parses out the data from the given string by calling the call-back method
	 * for the parser.
	 * 
	 * @param response
	 *            String containing the service response data.
	 * @param parser
	 *            Parser to be used for parsing out wrapped data and processing
	 *            the data with this class.
	 * @return SOAPServiceResult describing the outcome of the parsing.
	 */
	public static SOAPServiceResult parse(String response, ServiceResponseParser parser) {
		InputStream inputStream = null;
		try {
			// A null parser yields SUCCESS without looking at the response at all, even when it is
			// empty.
			if (parser != null) {
				if (response == null || response.length() == 0) {
					throw new SOAPServiceException("The metadata is null or empty.");
				}
				// The string is encoded as UTF-8 so the parser sees the same byte stream a 200
				// reply would supply.
				inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
				// Actually call the 'read' functions on the parser.
				parser.parseResponse(inputStream);
			}
			return SOAPServiceResult.SUCCESS;
		} catch (Exception e) {
			String error;
			if (e.getMessage() == null) {
				error = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName()
						+ " when parsing metadata. Type of exception is  " + e.getClass().getCanonicalName() + ".";
			} else {
				error = "An error has occurred in " + SOAPServiceRequestSender.class.getCanonicalName()
						+ " when parsing metadata. Reason: " + e.getMessage();
			}
			log.error(error);
			return SOAPServiceResult.fail(error);
		} finally {
			StreamUtils.close(inputStream);
		}
	}
	
	/**
	 * Nothing is logged when the masked text is empty, which happens when the request was null or
	 * failed before masking. Nothing is logged either when the request opts out of error logging.
	 */
	private static void logSOAPRequestUnlessEmpty(String debugRequest, ServiceRequest sr) {
		if (!debugRequest.equals("") && sr.logRequestOnError()) {
			viewableLogs.error(LoggingUtil.getLoggableErrorMessage("OPA-RN-4", "Error while processing SOAP request: " + debugRequest));
		}
	}
}

package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends an empty SOAP envelope to check that the configured URL answers with SOAP. The outcome is
 * kept in error and errorText rather than returned.
 */
public class WebServiceCheckRequest
    implements ServiceRequest, ServiceResponseParser
{
  public static final String SERVICE_NAME = "GetMetaData";

  private static final Logger log = LogManager.getLogger(WebServiceCheckRequest.class);

  private static final String TEMPLATE =
      "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
      "<soapenv:Header/><soapenv:Body/></soapenv:Envelope>";

  private final ServiceHttpParams httpParams;

  private boolean error;
  private String errorText;

  public WebServiceCheckRequest(DataService ds) {
    Objects.requireNonNull(ds);
    httpParams = ServiceHttpParams.fromDataService(ds);
    this.error = false;
    this.errorText = null;
  }

  /**
   * url must not be null. The trust store flag and key name pass straight into the HTTP
   * parameters.
   */
  public WebServiceCheckRequest(String url, boolean useTrustStore, String privateKeyName) {
    if (null == url)
      throw new IllegalArgumentException("url cannot be null");
    httpParams = ServiceHttpParams.builder()
        .withURL(url).withTrustStore(useTrustStore).withPrivateKeyStore(privateKeyName).build();
    this.error = false;
    this.errorText = null;
  }

  @Override
  public boolean isError() {
    return error;
  }

  @Override
  public String getErrorText() {
    return errorText;
  }

  @Override
  public String getRequest() {
    return TEMPLATE;
  }

  @Override
  public String getServiceName() {
    return SERVICE_NAME;
  }

  @Override
  public boolean logRequestOnError() {
    return false;
  }

  @Override
  public void parseResponse(InputStream response) {
    // In case of an exception, the input stream may contain the SOAP fault but it may also
    // be HTML formatted error.  Attempting to print the XML stream may output garbage, but
    // hiding it would make it difficult to diagnose that we are not getting the response
    // we expected.
    if (log.isDebugEnabled()) {
      // Reading the whole stream consumes it, so it is rewrapped from the buffered bytes before
      // parsing.
      byte[] r = StreamUtils.readAll(response);
      log.debug("response was: " + new String(r, StandardCharsets.UTF_8));
      response = new ByteArrayInputStream(r);
    }

    boolean success = false;

    try(XMLWalker walker = new XMLWalker(response)) {
      walker.enterRequiredElement("Envelope");

      if(walker.enterElement("Header")) {
        walker.skip();
        walker.leaveElement();
      }

      if(walker.enterElement("Body")) {
        // Any Body counts as success. A Fault with no detail element leaves success true.
        success = true;

        if(walker.enterElement("Fault")) {
          if(walker.enterElement("faultcode")) {
            walker.skip();
            walker.leaveElement();
          }

          if(walker.enterElement("faultstring")) {
            // The faultstring becomes the error text unless a ProblemSecurityHeader detail clears
            // it below.
            errorText = walker.getString();
            walker.leaveElement();
          }

          if(walker.enterElement("detail")) {
            // A ProblemSecurityHeader detail is treated as an expected answer, so success stays
            // true and the fault text is dropped.
            if(walker.enterElement("ProblemSecurityHeader")) {
              walker.skip();
              walker.leaveElement();
              errorText = null;
            } else {
              // We have a detail but it is not the expected response it seems this isn't a known error
              success = false;
            }
          }
        }
      }
    } catch (XMLWalkerException e) {
      // The response is not valid XML, we are likely hitting the wrong URL.
      // We'll also get here if the SOAP Fault we get back is not formatted as expected.
      throw new DataServiceAccessException("A SOAP response was not received, please verify that '" + httpParams.getURL() + "' is the correct service URL.");
    } finally {
      // This also runs after the catch, so error is set even when DataServiceAccessException is
      // thrown. A faultstring that was read takes precedence over the generic text.
      if(!success) {
        error = true;
        if(errorText == null)
          errorText = "Unexpected response: does not seem to be the expected web service response";
      }
    }
  }

  @Override
  public ServiceHttpParams getHTTPParameters() {
    return httpParams;
  }

  @Override
  public void parseError(InputStream error, int code) {
    // If the error message is not in the format that we are expecting
    // we will parse it as though it is a response and generate a "Unexpected response" error.
    this.parseResponse(error);
  }
}

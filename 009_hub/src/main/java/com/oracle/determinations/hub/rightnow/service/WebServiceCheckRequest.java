/*
 * Probes a configured URL by sending a fixed, empty SOAP envelope and deciding from the reply
 * whether a SOAP service answered there. The HTTP parameters come from either a DataService or an
 * explicit URL, trust-store flag and key name. parseResponse walks the reply and sets the error
 * flag and text that isError and getErrorText later report. parseError sends error replies through
 * the same parsing, so an HTTP error status carrying a SOAP fault is judged the same way as a
 * normal reply.
 */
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

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Make sure the service URL is correct.
 * Really a hack to verify that a SOAP service is available at the given PM
 * connector URL. We send in correct SOAP wrapper, and get a security exception
 * back - if this is returned, then we are talking SOAP with OSvC. If not, we
 * point at the URL to make sure its correct.
 */
public class WebServiceCheckRequest implements ServiceRequest, ServiceResponseParser
{
  public static final String SERVICE_NAME = "GetMetaData";

  private static final Logger log = LogManager.getLogger(WebServiceCheckRequest.class);

  /**
   * The Header and Body are both empty, so no credentials and no operation are sent.
   */
  private static final String TEMPLATE =
   "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
     "<soapenv:Header/>" +
       "<soapenv:Body/>" +
       "</soapenv:Envelope>";

  private final ServiceHttpParams httpParams;

  /**
   * The error flag is set only in the finally block of parseResponse and is never cleared, so an
   * instance keeps the result of its first failed parse.
   */
  private boolean error;
  private String errorText;

  public WebServiceCheckRequest(DataService ds)
  {
    Objects.requireNonNull(ds);
    this.httpParams = ServiceHttpParams.fromDataService(ds);
    this.error = false;
    this.errorText = null;
  }

  public WebServiceCheckRequest(String url, boolean useTrustStore, String privateKeyName)
  {
    if (url == null) throw new IllegalArgumentException("url cannot be null");
    this.httpParams = ServiceHttpParams.builder()
                        .withURL(url)
                        .withTrustStore(useTrustStore)
                        .withPrivateKeyStore(privateKeyName)
                        .build();
    this.error = false;
    this.errorText = null;
  }

  @Override
  public boolean isError()
  {
    return this.error;
  }

  @Override
  public String getErrorText()
  {
    return this.errorText;
  }

  @Override
  public String getRequest()
  {
    return TEMPLATE;
  }

  @Override
  public String getServiceName()
  {
    return SERVICE_NAME;
  }

  @Override
  public boolean logRequestOnError()
  {
    return false;
  }

  @Override
  public void parseResponse(InputStream response) throws DataServiceAccessException, XMLStreamException
  {
    // With debug logging on, the whole stream is read into memory so it can be logged. It is then
    // replaced by a ByteArrayInputStream over the same bytes, because the original stream cannot
    // be read a second time.
    if (log.isDebugEnabled())
    {
      final byte[] r = StreamUtils.readAll(response);
      log.debug("response was: " + new String(r, StandardCharsets.UTF_8));
      response = new ByteArrayInputStream(r);
    }
    // Becomes true as soon as a Body is entered. Only a Fault whose detail lacks
    // ProblemSecurityHeader turns it back to false, so a Body with no Fault, or a Fault with no
    // detail, still counts as success.
    boolean success = false;
    try (XMLWalker walker = new XMLWalker(response))
    {
      walker.enterRequiredElement("Envelope");
      if (walker.enterElement("Header"))
      {
        walker.skip();
        walker.leaveElement();
      }
      if (walker.enterElement("Body"))
      {
        success = true;
        if (walker.enterElement("Fault"))
        {
          if (walker.enterElement("faultcode"))
          {
            walker.skip();
            walker.leaveElement();
          }
          if (walker.enterElement("faultstring"))
          {
            // The fault string is kept so that it becomes the reported error if this fault turns
            // out not to be the expected one.
            errorText = walker.getString();
            walker.leaveElement();
          }
          if (walker.enterElement("detail"))
          {
            if (walker.enterElement("ProblemSecurityHeader"))
            {
              walker.skip();
              walker.leaveElement();
              // A missing-security-header fault is the expected answer to this unauthenticated
              // probe, so its fault string is dropped and success stays true.
              errorText = null; // yup, expected this one...
            } else {
              success = false;
            }
          }
        }
      }
    }
    catch (XMLWalkerException e)
    {
      // The walker exception is replaced by a message naming the URL and is not attached as the
      // cause. The finally block still runs and marks the request as failed.
      throw new DataServiceAccessException("A SOAP response was not received, please verify that '" +
        this.httpParams.getURL() + "' is the correct service URL.");
    }
    finally
    {
      // This also runs when the catch block throws. A fault string already captured is kept;
      // otherwise the generic message is used.
      if (!success)
      {
        this.error = true;
        if (this.errorText == null)
          this.errorText = "Unexpected response: does not seem to be the expected web service response";
      }
    }
  }

  @Override
  public ServiceHttpParams getHTTPParameters()
  {
    return this.httpParams;
  }

  @Override
  public void parseError(InputStream errorData, int response_code) throws DataServiceAccessException, XMLStreamException
  {
    // just call parseResponse - we basically want the same behaviour here
    this.parseResponse(errorData);
  }
}

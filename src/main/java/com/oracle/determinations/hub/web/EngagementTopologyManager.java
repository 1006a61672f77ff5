/*
 * Tests, creates and deletes a configuration entry on a remote REST service, using basic
 * authentication. Each public operation normalises the host with cleanHostname, appends a fixed
 * REST path and sends one request through a fresh HttpClientRequestBuilder with a 30-second
 * connect timeout. Each returns null on success or a LocalizableMessage describing the failure.
 * Non-2xx statuses are mapped by getErrorMessage, and exceptions raised inside the request block
 * are mapped by getErrorMessageForException. The class keeps no mutable state, and every member is
 * static.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.restclient.authorization.RESTBasicAuthorization;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains the methods required to test, create and delete the Engagement Topology
 * Manager entry for Intelligent Advisor
 */
public class EngagementTopologyManager {

  private static final Logger log = LogManager.getLogger(EngagementTopologyManager.class);
  /**
   * Connector service path; cleanHostname cuts the host string at this path, ignoring case, so a
   * pasted endpoint URL reduces to its host.
   */
  private static final String EC_CONNECTOR_ENDPOINT_URI = "/soa-infra/services/default/SalesPolicyConnectorComposite/SalesPolicyConnectorService";
  public static final String EC_CONNECTOR_ENDPOINT_URI_12_2_8 = "/soa-infra/services/default/SalesPolicyConnectorComposite/SalesPolicyConnectorService_12.2.8";
  /**
   * Collection path used by the test and create calls; cleanHostname also cuts at this path.
   */
  private static final String EC_REST_API_URI = "/crmRestApi/resources/latest/opaConfigs";
  /**
   * Single fixed entry under the collection; only the delete call targets it.
   */
  private static final String EC_REST_API_OPA_ENTRY_URI = "/crmRestApi/resources/latest/opaConfigs/ORA_ZUP_OPA_CONFIG";
  /**
   * Connect timeout. It is also reported in seconds on timeout: 30000 / 1000 = 30.
   */
  private static final int EC_CONNECTION_TIMEOUT_MS = 30 * 1000;


  /**
   * A new builder per call, so headers and settings never carry over between requests.
   */
  public static HttpClientRequestBuilder getRequestBuilder() {
    return new HttpClientRequestBuilder();
  }

  /**
   * Returns just the hostname (including protocol), and nothing else.
   **/
  public static String cleanHostname(String hostname) {
    // A null hostname throws here. Only the default HTTPS port ":443" is removed; any other port
    // is kept.
    StringBuilder sb = new StringBuilder(hostname.trim());
    // The port is removed only when ":443" ends the string or is followed by a non-digit, so
    // ":4430" is left alone.
    int secPortIdx = sb.indexOf(":443");
    if (secPortIdx > -1 && (secPortIdx + (":443").length() == sb.length()
        || !Character.isDigit(sb.charAt(secPortIdx + (":443").length())))) {
      sb.delete(secPortIdx, secPortIdx + (":443").length());
    }
    if (sb.indexOf(":/", 8) > -1) {
      sb.deleteCharAt(sb.indexOf(":/", 8));
    }
    // The match ignores case, and everything from the connector path onward is dropped.
    if (sb.toString().toLowerCase()
        .indexOf(EngagementTopologyManager.EC_CONNECTOR_ENDPOINT_URI.toLowerCase()) > -1) {
      sb.setLength(sb.toString().toLowerCase()
          .indexOf(EngagementTopologyManager.EC_CONNECTOR_ENDPOINT_URI.toLowerCase()));
    }
    if (sb.toString().toLowerCase().indexOf(EngagementTopologyManager.EC_REST_API_URI.toLowerCase()) > -1) {
      sb.setLength(
          sb.toString().toLowerCase().indexOf(EngagementTopologyManager.EC_REST_API_URI.toLowerCase()));
    }
    while (sb.length() > 0
        && (sb.lastIndexOf("/") + 1 == sb.length() || sb.lastIndexOf(":") + 1 == sb.length())) {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * Builds the Authorization header value from the credentials.
   */
  private static String getBasicAuthHeader(String username, String password) {
    return new RESTBasicAuthorization(username, password).asHttpHeader();
  }


  /**
   * Returns null on success, otherwise a message. Every exception is turned into a message. A 2xx
   * reply counts only if its body parses as JSON.
   */
  public static LocalizableMessage testEngagementEndpoint(String hostname, String username,
      String password) {
    String basicAuth = getBasicAuthHeader(username, password);
    // Any path the caller included is dropped by cleanHostname before the collection path is
    // appended.
    String restUrl = cleanHostname(hostname) + EngagementTopologyManager.EC_REST_API_URI;

    LocalizableMessage error = null;

    try {
      // Only a connect timeout is set on this GET.
      HttpResponse response = getRequestBuilder()
          .withConnectTimeout(EngagementTopologyManager.EC_CONNECTION_TIMEOUT_MS)
          .withHeader("Authorization", basicAuth).withMethod(HttpMethod.GET).withLocation(restUrl)
          .build();
      int respCode = response.getResponseCode();
      if (respCode >= 200 && respCode < 300) {
        try (InputStream in = response.getDecompressedInputStream()) {
          // The parsed object is discarded, since only the body's validity matters;
          // try-with-resources closes the stream either way.
          new JSONObject(in);
        } catch (Exception e) {
          error = new LocalizableMessage("Response was not properly formed JSON");
        }
      } else {
        // Mapping reads the reason phrase and can throw IOException, which the outer catch also
        // turns into a message.
        error = getErrorMessage(respCode, response, "Accessing topology manager");
      }

      if (error == null) {
        log.info("Testing topology manager {} succeeded with response {} {}", restUrl, respCode,
            response.getResponseMessage());
      } else {
        log.info("Testing topology manager {} failed with response {} {}", restUrl, respCode,
            response.getResponseMessage());
      }
    } catch (Exception ex) {
      // Reports the caller's raw hostname, not the cleaned URL.
      error = getErrorMessageForException(ex, hostname, "Accessing topology manager");
    }

    return error;
  }

  /**
   * Posts hubURL, clientId and clientSecret as an ADF resource item. Returns null on success. As
   * with the test call, a 2xx body must parse as JSON.
   */
  public static LocalizableMessage createEngagementTopologyEntry(String hubUrl, String hostname,
      String username, String password, String clientId, String clientSecret) {


    // These two lines run outside the try, so a failure in building the header or cleaning the
    // host propagates to the caller.
    String basicAuth = getBasicAuthHeader(username, password);
    String restUrl = cleanHostname(hostname) + EngagementTopologyManager.EC_REST_API_URI;

    LocalizableMessage error = null;

    try {
      // The request body carries the hub URL and client credentials under these three keys.
      JSONObject json = new JSONObject();
      json.put("hubURL", hubUrl);
      json.put("clientId", clientId);
      json.put("clientSecret", clientSecret);

      // The ADF resource-item content type marks the body as a single new item for the collection.
      HttpResponse response = getRequestBuilder().withMethod(HttpMethod.POST)
          .withHeader("Authorization", basicAuth).withLocation(restUrl)
          .withConnectTimeout(EngagementTopologyManager.EC_CONNECTION_TIMEOUT_MS)
          .withInputString(json.toString())
          .withContentType(HttpContentType.ORACLE_ADF_JSON_RESOURCEITEM).build();

      int respCode = response.getResponseCode();
      if (respCode >= 200 && respCode < 300) {

        try (InputStream in = response.getDecompressedInputStream()) {
          new JSONObject(in);
        } catch (Exception e) {
          error = new LocalizableMessage("Response was not properly formed JSON");
        }
      } else {
        error = getErrorMessage(respCode, response, "Creating topology entry");
      }

      if (error == null) {
        // Unlike the test and delete calls, these log lines show the raw hostname rather than the
        // request URL.
        log.info("Creating topology entry {} succeeded with response {} {}", hostname, respCode,
            response.getResponseMessage());
      } else {
        log.info("Creating topology entry {} failed with response {} {}", hostname, respCode,
            response.getResponseMessage());
      }
    } catch (Exception ex) {
      error = getErrorMessageForException(ex, hostname, "Creating topology entry");
    }
    return error;
  }

  /**
   * Deletes the fixed OPA config entry. Any 2xx is success and the body is not read. Returns null
   * on success.
   */
  public static LocalizableMessage deleteEngagementTopologyEntry(String hostname, String username,
      String password) {
    LocalizableMessage error = null;

    String basicAuth = getBasicAuthHeader(username, password);
    // The entry path is fixed, so there is no way to choose which entry is deleted.
    String restUrl =
        cleanHostname(hostname) + EngagementTopologyManager.EC_REST_API_OPA_ENTRY_URI;

    try {
      HttpResponse response = getRequestBuilder().withMethod(HttpMethod.DELETE)
          .withHeader("Authorization", basicAuth).withLocation(restUrl)
          .withConnectTimeout(EngagementTopologyManager.EC_CONNECTION_TIMEOUT_MS).build();

      int respCode = response.getResponseCode();
      // The body is not read or closed here.
      if (respCode >= 200 && respCode < 300) {
        log.info("Deleting topology entry {} succeeded with response {} {}", restUrl, respCode,
            response.getResponseMessage());
      } else {
        error = getErrorMessage(respCode, response, "Deleting topology entry");
        log.info("Deleting topology entry {} failed with response {} {}", restUrl, respCode,
            response.getResponseMessage());
      }
    } catch (Exception ex) {
      error = getErrorMessageForException(ex, hostname, "Deleting topology entry");
    }
    return error;
  }


  /**
   * Maps a non-2xx status to a message. For 403 the reason phrase decides: exactly "Forbidden"
   * means the operation was refused, and any other phrase is read as bad credentials. 555 passes
   * the server's reason phrase through.
   */
  private static LocalizableMessage getErrorMessage(int respCode, HttpResponse response,
      String operation) throws IOException {
    // Statuses are checked one by one; anything not listed, such as 400 or 500, falls through to
    // the generic message.
    if (respCode == 404) {
      return new LocalizableMessage("Invalid endpoint URL");
    } else if (respCode == 403) {
      // The comparison is exact and case-sensitive, so "forbidden" counts as bad credentials.
      if (response.getResponseMessage().equals("Forbidden")) {
        return new LocalizableMessage("{0} was forbidden", operation);
      } else {
        return new LocalizableMessage("Invalid username and/or password");
      }
    } else if (respCode == 401) {
      return new LocalizableMessage("Authentication required");
    } else if (respCode == 503) {
      return new LocalizableMessage("Service unavailable");
    } else if (respCode == 555) {
      // The server's reason phrase is placed into the message unchanged.
      return new LocalizableMessage("Service test failed: {0}", response.getResponseMessage());
    } else {
      return new LocalizableMessage("{0} failed for an unknown reason", operation);
    }
  }

  /**
   * Timeouts and unknown hosts get specific messages. Anything else reports the exception message
   * with the operation name.
   */
  private static LocalizableMessage getErrorMessageForException(Exception ex, String host,
      String operation) {
    // A timeout always reports the connect timeout constant, whatever stage timed out.
    if (ex instanceof SocketTimeoutException) {
      return new LocalizableMessage("Failed to connect to {0} within {1} seconds", host,
          EngagementTopologyManager.EC_CONNECTION_TIMEOUT_MS / 1000);
    } else if (ex instanceof UnknownHostException) {
      return new LocalizableMessage("Unknown host {0}", host);
    } else {
      // Passes the exception's message through as the second argument.
      return new LocalizableMessage("{0} failed with exception: {1}", operation, ex.getMessage());
    }
  }

}

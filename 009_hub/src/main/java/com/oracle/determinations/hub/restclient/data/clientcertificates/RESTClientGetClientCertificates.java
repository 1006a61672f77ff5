/*
 * Builds a GET request for the whole clientCertificates collection under the set location, with no
 * path parameter and no request body, and advertises gzip for the reply.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;

/******************************************************************************
 * REST Client GET Client Certificates
 *
 * Supports the GET clientCertificates api.
 *
 */
public final class RESTClientGetClientCertificates
  implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.13/clientCertificates";

  private String location;

  public void setLocation(String location) {
    this.location = location;
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      // The path has no placeholder, so no arguments follow the template.
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch(IOException e) {
      throw new RESTClientException(e);
    }
  }
}

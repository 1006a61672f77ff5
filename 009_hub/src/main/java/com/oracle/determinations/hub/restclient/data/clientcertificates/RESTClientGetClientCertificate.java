/*
 * Builds a GET request for a single client certificate, named through the {0} slot of the path,
 * and asks for a gzip-compressed reply. No body is sent.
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
 * REST Client GET Client Certificate
 *
 * Supports the GET clientCertificates/{name} API.
 *
 */
public final class RESTClientGetClientCertificate
  implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.13/clientCertificates/{0}";

  private String location;
  private String name;

  public void setLocation(String location) {
    this.location = location;
  }

  public void setName(String name) {
    // Unlike the delete and patch setters, this one accepts null without complaint.
    this.name = name;
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      // Advertises gzip so the server may compress the JSON reply.
      builder.withHeader("Accept-Encoding", "gzip");
      // The name fills {0} in the same template the delete request uses. An IOException from
      // building the URL becomes RESTClientException.
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, name));
    } catch (IOException e) {
      throw new RESTClientException(e);
    }
  }
}

/*
 * Builds a DELETE request for one named client certificate by putting the name into the {0} slot
 * of the path under the set location. Only the method, content type and location are set, and no
 * body is written.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;
import java.util.Objects;

/******************************************************************************
 * REST Client Delete Client Certificate
 *
 * Supports the DELETE clientCertificates api.
 *
 */
public final class RESTClientDeleteClientCertificate
  implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.13/clientCertificates/{0}";

  private String location;
  private String name;

  public void setLocation(String location) {
    this.location = location;
  }

  public void setName(String name) {
    // A null name is rejected here with NullPointerException. createRequest does no check of its
    // own.
    this.name = Objects.requireNonNull(name);
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    try {
      builder.withMethod(HttpMethod.DELETE);
      builder.withContentType(HttpContentType.JSON);
      // The name fills {0}, so for example name "clientA" gives the path ending
      // /clientCertificates/clientA. An IOException from building the URL is rethrown as
      // RESTClientException.
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, name));
    } catch(IOException e) {
      throw new RESTClientException(e);
    }
  }
}

/*
 * Creates an API resource that the REST registry caches under its URI name.
 */
package com.oracle.determinations.server.rest;

import com.oracle.determinations.web.rest.APIResource;

public interface APIFactory {
  public APIResource getAPIResource( RESTRegistry registry );
}

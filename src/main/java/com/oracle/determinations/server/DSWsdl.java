/*
 * Declares a source of WSDL text produced for a given ServiceRequest.
 */
package com.oracle.determinations.server;

public interface DSWsdl
{
  String getWsdl(ServiceRequest request);
}

package com.oracle.determinations.hub.service;

import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;

/**
 * a SOAP context
 */
public interface SOAPContext {
	/**
	 * performs a SOAP call
	 * @param soapRequest the request as a text based XML
	 * @param soapAction the HTTP SOAPAction string
	 * @param serviceHttpParams the service HTTP parameters
	 * @return a new HTTP response
	 * @throws IOException if an error occurs opening the connection, or writing to the stream
	 */
	public HttpResponse retrieve(final String soapRequest, String soapAction, final ServiceHttpParams serviceHttpParams) throws IOException;

}

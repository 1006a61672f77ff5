/*
 * Turns the error data from a rejected login into an exception whose message is that error's
 * detail, and keeps the full data for getErrorData and toString.
 */
package com.oracle.determinations.hub.restclient.service;

import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

public class RESTClientLoginException extends RESTClientException {

	private RESTClientErrorData errorData;

	public RESTClientLoginException(RESTClientErrorData errorData) {
		// A null errorData throws NullPointerException here, before the field is set.
		super(errorData.getDetail());
		this.errorData = errorData;
	}

	public RESTClientErrorData getErrorData() {
		return this.errorData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RESTClientLoginException { ");
		sb.append(this.errorData);
		sb.append(" }");
		return sb.toString();
	}

}

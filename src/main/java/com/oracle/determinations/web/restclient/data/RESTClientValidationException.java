package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.web.restclient.RESTClientException;

/**
 * A validation exception for the client data. This is thrown when the client side
 * data is not considered valid before submission to the REST Server, i.e. before
 * request is created.
 */
public class RESTClientValidationException extends RESTClientException {

    /**
     * The missing property, such as "Origin" or "Location", reported alongside the message.
     */
    private final String propertyName;

    /**
     * The property name is stored as given, without any check.
     */
    public RESTClientValidationException(final String message, final String property) {
        super(message);
        this.propertyName = property;
    }

    public String getPropertyName() {
        return this.propertyName;
    }

}

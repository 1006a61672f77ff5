/*
 * REST bad-request exception for a request body that is not valid JSON; it passes the message
 * through unchanged.
 */
package com.oracle.determinations.server.exceptions;

import com.oracle.determinations.web.rest.ex.RESTBadRequestException;

public class RESTInvalidJSONException extends RESTBadRequestException
{
    /**
     * Fixed serialization id for this exception class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for {@link RESTInvalidJSONException}
     * 
     * @param message
     */
    public RESTInvalidJSONException(String message)
    {
        super(message);
    }
}

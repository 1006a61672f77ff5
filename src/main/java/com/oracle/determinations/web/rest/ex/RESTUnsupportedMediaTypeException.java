/*
 * Reports a 415 when the resource does not support the request's content type, as a JSON error
 * with the bare description in the body and a prefixed exception message.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTUnsupportedMediaTypeException extends RESTException {

    private static final long serialVersionUID = 1L;

    String description;

    /**
     * The default text is duplicated, prefixed for the message and bare for the body; edit both
     * together.
     */
    public RESTUnsupportedMediaTypeException() {
        super("Unsupported Media Type: The resource requested does not support the Content Type provided");
        description = "The resource requested does not support the Content Type provided";
    }

    public RESTUnsupportedMediaTypeException(String description) {
        super("Unsupported Media Type: "+description);
        this.description = description;
    }

    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        writeJSONError(response,HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.16","Unsupported Media Type",description,
                getInternalCode());
    }
}

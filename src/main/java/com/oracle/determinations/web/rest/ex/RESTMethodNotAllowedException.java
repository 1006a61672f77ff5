/*
 * Rejects an HTTP method with a 405 JSON error carrying the caller-supplied Allow header value.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTMethodNotAllowedException extends RESTException {

    private static final long serialVersionUID = 1L;

    String description;
    String allowHeader;

    public RESTMethodNotAllowedException(String description, String allowHeader) {
        super("Forbidden: "+description);
        this.description = description;
        this.allowHeader = allowHeader;
    }

    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        // The header must be added before writeJSONError, which writes and closes the body and so
        // commits the response.
        response.addHeader("Allow",allowHeader);
        writeJSONError(response,HttpServletResponse.SC_METHOD_NOT_ALLOWED,"HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.6",
                "Method Not Allowed",description, getInternalCode());
    }
}

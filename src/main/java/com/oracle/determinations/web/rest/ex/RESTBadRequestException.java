/*
 * Rejects a client request with a 400 JSON error; the exception message gets a "Bad Request: "
 * prefix, while the JSON detail holds the bare description, optionally with an internal code and a
 * detail list.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTBadRequestException extends RESTException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the prefixed message so the JSON detail shows only the caller's text.
     */
    String description;

    public RESTBadRequestException(String description) {
        this(description, null, null);
    }

    public RESTBadRequestException(String description, String internalCode) {
        this(description, internalCode, null);
    }

    public RESTBadRequestException(String description, String internalCode, String[] internalDetailList) {
        super("Bad Request: "+description);
        this.description = description;
        this.internalCode = internalCode;
        this.internalDetailList = internalDetailList;

    }

    /**
     * Leaves the internal code and detail list unset, so the body gets an empty internal-code and
     * no detail list.
     */
    public RESTBadRequestException(String description, Throwable cause) {
        super("Bad Request: "+description, cause);
        this.description = description;
    }

    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        writeJSONError(response,HttpServletResponse.SC_BAD_REQUEST,
                "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.1","Bad Request",description,
                getInternalCode(), getInternalDetailList());
    }
}

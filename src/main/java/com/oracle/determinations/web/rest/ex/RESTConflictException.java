/*
 * Reports a 409 conflict with the resource's current state as a JSON error, keeping the unprefixed
 * description for the body and a "Conflict: "-prefixed text as the exception message.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTConflictException extends RESTException {

    private static final long serialVersionUID = 1L;

    String description;

    /**
     * The default text appears twice, once prefixed for the message and once bare for the body, so
     * edits to one must be mirrored in the other.
     */
    public RESTConflictException() {
        super("Conflict: The request could not be completed due to a conflict with the current state of the resource");
        description = "The request could not be completed due to a conflict with the current state of the resource";
    }

    public RESTConflictException(String description) {
        super("Conflict: "+description);
        this.description = description;
    }

    public RESTConflictException(String description, String internalCode) {
        super("Conflict: "+description);
        this.description = description;
        this.internalCode = internalCode;
    }

    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        writeJSONError(response,HttpServletResponse.SC_CONFLICT,
                "https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.10","Conflict",description,
                getInternalCode());
    }
}

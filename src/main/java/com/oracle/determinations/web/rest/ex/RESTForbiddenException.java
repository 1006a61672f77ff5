/*
 * Reports a 403 refusal as a JSON error, with a "Forbidden: " prefix on the exception message and
 * the bare description in the body.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTForbiddenException extends RESTException {

    private static final long serialVersionUID = 1L;

    String description;

    /**
     * The default text is repeated bare and prefixed; keep the two in step when editing.
     */
    public RESTForbiddenException() {

        super("Forbidden: Not allowed to access this resource");
        description = "Not allowed to access this resource";
    }

    public RESTForbiddenException(String description) {
        super("Forbidden: "+description);
        this.description = description;
    }

    /**
     * The cause stays on the exception chain; only the description reaches the client body.
     */
    public RESTForbiddenException(String description, Throwable cause) {
        super("Forbidden: "+description, cause);
        this.description = description;
    }

    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        writeJSONError(response,HttpServletResponse.SC_FORBIDDEN,
                "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.4","Forbidden",description,
                getInternalCode());
    }
}

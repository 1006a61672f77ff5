/*
 * Reports a 404 missing resource as a JSON error, keeping the "Not Found: " prefix only on the
 * exception message.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTNotFoundException extends RESTException {

    private static final long serialVersionUID = 1L;

    String description;

    /**
     * The default description mirrors the message minus its prefix; the two literals change
     * together.
     */
    public RESTNotFoundException() {
        super("Not Found: Resource not found");
        description = "Resource not found";
    }

    public RESTNotFoundException(String description) {
        super("Not Found: "+description);
        this.description = description;
    }


    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {

        // The body detail is the bare description, never the prefixed message.
        writeJSONError(response,HttpServletResponse.SC_NOT_FOUND,
                "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.5","Not Found",description,
                getInternalCode());
    }
}

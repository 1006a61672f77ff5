/*
 * Reports a 410 for a resource no longer available, as a JSON error whose body carries the
 * description without the "Gone: " prefix used in the exception message.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTGoneException extends RESTException {

    private static final long serialVersionUID = 1L;

    String description;

    /**
     * The default texts are duplicated bare and prefixed and must change together.
     */
    public RESTGoneException() {

        super("Gone: The requested resource is no longer available");
        description = "The requested resource is no longer available";
    }

    public RESTGoneException(String description) {
        super("Gone: "+description);
        this.description = description;
    }


    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        writeJSONError(response,HttpServletResponse.SC_GONE,
                "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.11","Gone",description,
                getInternalCode());
    }
}

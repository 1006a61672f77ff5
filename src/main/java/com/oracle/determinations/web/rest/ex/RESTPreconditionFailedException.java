/*
 * Reports a 412 failed precondition as a JSON error whose body detail is the description without
 * the "Precondition Failed: " prefix carried by the exception message.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTPreconditionFailedException extends RESTException {

    private static final long serialVersionUID = 1L;

    String description;

    /**
     * The default text is written twice, once prefixed for the message and once bare for the body,
     * so both must stay identical after the prefix.
     */
    public RESTPreconditionFailedException() {

        super("Precondition Failed: The server does not meet one of the preconditions");
        description = "The server does not meet one of the preconditions";
    }

    public RESTPreconditionFailedException(String description) {
        super("Precondition Failed: "+description);
        this.description = description;
    }


    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        writeJSONError(response,HttpServletResponse.SC_PRECONDITION_FAILED,
                "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.13","Precondition Failed",description,
                getInternalCode());
    }
}

/*
 * Reports a 500 server failure as a JSON error that uses the whole exception message as the body
 * detail.
 */
package com.oracle.determinations.web.rest.ex;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class RESTInternalServerException extends RESTException {

    private static final long serialVersionUID = 1L;


    /**
     * The message passes through unprefixed, as in the next constructor.
     */
    public RESTInternalServerException(String message, Throwable t, String internalCode) {
        super(message,t);
        this.internalCode = internalCode;
    }
    public RESTInternalServerException(String message, Throwable t) {
        super(message,t);
    }

    /**
     * Example: a cause whose message is "disk full" gives detail "Internal Server Error: disk
     * full"; a null cause message gives "Internal Server Error: null".
     */
    public RESTInternalServerException(Throwable t) {
        super("Internal Server Error: "+t.getMessage(),t);
    }

    public RESTInternalServerException(String message) {
        super("Internal Server Error: "+message);
    }


    @Override
    public void writeServletResponse(HttpServletResponse response) throws IOException {
        writeJSONError(response,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "HTTP://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.5.1","Internal Server Error",getMessage(),
                getInternalCode());
    }
}

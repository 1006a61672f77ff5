/*
 * Reports a request made with an HTTP verb the endpoint does not accept, as status 405 with
 * message code "InvalidOperation".
 */
package com.oracle.determinations.server.swagger;

import com.oracle.determinations.engine.json.SwaggerException;

/**
 * Exception indicating an invalid HTTP verb to be used
 *
 */
public class InvalidOperationException extends SwaggerException {
    public InvalidOperationException(String message, String allowedMethod) {
        super(message);
        // Puts the accepted verb into the inherited header map under Allow, the header a 405
        // response uses to name permitted methods.
        this.additionalHeaders.put("Allow", allowedMethod);
    }

    @Override
    public int getHttpStatusCode() {
        return 405;
    }

    @Override
    public String getMessageCode() {
        return "InvalidOperation";
    }
}

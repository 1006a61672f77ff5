package com.oracle.determinations.server.swagger;

import com.oracle.determinations.engine.json.SwaggerException;

/**
 * Exception indicating that no service is registered at the requested URL.
 *
 */
public class FourOhFourException extends SwaggerException {
    public FourOhFourException(String uri) {
        // The URI is appended unchanged, so a null URI appears as the text "null".
        super("There is no service registered at: " + uri);
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getMessageCode() {
        return "404";
    }
}

/*
 * Reports an invalid or expired bearer token as HTTP 401 with message code "401", adding a
 * WWW-Authenticate challenge that names the invalid_token error.
 */
package com.oracle.determinations.server.swagger;

import com.oracle.determinations.engine.json.SwaggerException;

import java.util.HashMap;
import java.util.Map;

/**
 * Exception indicating the token provided is invalid to be used
 *
 */
public class UnauthorisedException extends SwaggerException {
    /**
     * One static map shared by every instance and filled once at class load; getAdditionalHeaders
     * returns this same map.
     */
    private static final HashMap<String,String> HEADER = new HashMap<String,String>();

    static {
        HEADER.put("WWW-Authenticate", "Bearer error=\"invalid_token\",error_description=\"The access token is invalid or expired\"");
    }

    public UnauthorisedException() {
        super("Invalid token.");
    }

    @Override
    public int getHttpStatusCode() {
        return 401;
    }

    @Override
    public String getMessageCode() {
        return "401";
    }

    @Override
    public Map<String, String> getAdditionalHeaders() {
        return HEADER;
    }
}

/*
 * Reports denied access as an HTTP 403 failure with the fixed message "Access Denied" and message
 * code "403".
 */
package com.oracle.determinations.server.swagger;

import com.oracle.determinations.engine.json.SwaggerException;

/**
 * Exception indicating access to endpoint denied.
 */
public class ForbiddenException extends SwaggerException {
public ForbiddenException() {
    super ("Access Denied");
}

@Override
public int getHttpStatusCode() {
    return 403;
}

@Override
public String getMessageCode() {
    return "403";
}
}

/*
 * Reports a deployment name in the URL that matches no deployment, as HTTP 404 with message code
 * "NoSuchDeployment".
 */
package com.oracle.determinations.server.swagger;

import com.oracle.determinations.engine.json.SwaggerException;

/**
 * Exception indicating an invalid deployment name in the URL.
 *
 */
public class NoSuchDeploymentException extends SwaggerException {
    public NoSuchDeploymentException(String namespace, String deployment) {
        // Namespace must not be null. With namespace "" and deployment "x" the message is No such
        // deployment "x"; namespace "ns" appends in namespace "ns".
        super("No such deployment \"" + deployment + "\"" + (namespace.length() > 0 ? " in namespace \"" + namespace + "\"" : ""));
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getMessageCode() {
        return "NoSuchDeployment";
    }
}

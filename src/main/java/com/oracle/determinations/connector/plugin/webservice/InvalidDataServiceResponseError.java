/*
 * Marks a data service response as invalid with the fixed code OPA-DATA-4, passing the message,
 * deployment and optional cause to DataAdapterError, which appends the deployment to the message.
 */
package com.oracle.determinations.connector.plugin.webservice;

import java.io.Serializable;

public class InvalidDataServiceResponseError extends DataAdapterError implements Serializable {
    public static final String DEFAULT_ERROR_CODE = ERROR_CODE_PREFIX + 4;

    private static final long serialVersionUID = -5802349959675871826L;

    public InvalidDataServiceResponseError(String message, String deployment) {
        super(DEFAULT_ERROR_CODE, message, deployment);
    }

    public InvalidDataServiceResponseError(String message, String deployment, Throwable inner) {
        super(DEFAULT_ERROR_CODE, message, deployment, inner);
    }


}

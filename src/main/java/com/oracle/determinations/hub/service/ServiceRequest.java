package com.oracle.determinations.hub.service;

/**
 *
 * Details of a particular HTTP service request
 *
 */
public interface ServiceRequest {

    /**
     * @return The body of the request
     */
    String getRequest();

    /**
     * @return The name of the service to be called - used for logging errors
     */
    String getServiceName();

    /**
     *
     * @return True if the body of the request should be logged when an error occurs
     */
    boolean logRequestOnError();

    /**
     *
     * @return structure holding all the data necessary for HTTP call
     */
    ServiceHttpParams getHTTPParameters();
}

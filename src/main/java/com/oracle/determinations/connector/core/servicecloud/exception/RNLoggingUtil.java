package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;

/**
 * Utility class that can be used to output error messages to the adaptor logs.
 */
public final class RNLoggingUtil {
    /**
     * Default constructor is private.
     */
    private RNLoggingUtil() {
    }

    /** Error code for informational messages. */
    protected static final String INFO_CODE = "OPA-RN-INFO";

    /**
     * Get a loggable error message based off the exception given.
     * @param message message to include with the error code
     * @param e exception that was thrown
     * @return loggable message
     */
    public static String getLoggableErrorMessage(final String message, final Throwable e) {
        // A null or non-connector throwable falls to INTERNAL_ERROR, so every message carries an
        // error code. Only the code is taken from the throwable; its own message is not used.
        String loggableErrorMessage = null;
        if (e instanceof ServiceCloudConnectorError) {
            final ServiceCloudConnectorError err = (ServiceCloudConnectorError) e;
            loggableErrorMessage = getLoggableErrorMessage(err.getErrorCode(), message);
        } else {
            loggableErrorMessage = getLoggableErrorMessage(ServiceCloudConnectorError.INTERNAL_ERROR, message);
        }
        return loggableErrorMessage;
    }

    /**
     * Get a loggable error message based off the error code and message given.
     * @param errorCode adaptor specific error code
     * @param message message to include with the error
     * @return loggable message
     */
    public static String getLoggableErrorMessage(final String errorCode, final String message) {
        // Example: code "OPA-RN-108" and message "timeout" give "OPA-RN-108:timeout".
        return String.format("%s:%s", errorCode, message);
    }
    
    /**
     * Get a loggable error message based off the error code and message given.
     * @param errorCode adaptor specific error code
     * @param message message to include with the error
     * @param rbId the deployment where the error occurred.
     * @return loggable message
     */
    public static String getLoggableErrorMessage(final String errorCode, final String message, final RulebaseIdentifier rbId) {
        // Same "code:message" form as above, with ". Deployment: " and the identifier's toString
        // appended.
        return errorCode+":"+message+". Deployment: "+rbId.toString();
    }
}

package com.oracle.determinations.hub.service;

/**
 * The outcome of a call to an outside SOAP service: success, or failure with the service's
 * error text.
 */
public final class SOAPServiceResult {

    public static final SOAPServiceResult SUCCESS = new SOAPServiceResult(true, null);

    private final boolean success;
    private final String errorMessage;

    private SOAPServiceResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static SOAPServiceResult fail(String errorMessage) {
        return new SOAPServiceResult(false, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

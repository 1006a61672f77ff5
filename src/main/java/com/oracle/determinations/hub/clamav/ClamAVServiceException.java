/*
 * Unchecked exception that reports failures to run or talk to the scanner process, so callers are
 * not forced to catch it; its constructors pass straight through to RuntimeException.
 */
package com.oracle.determinations.hub.clamav;

public class ClamAVServiceException extends RuntimeException {

    private static final long serialVersionUID = 5696437474744361142L;

    public ClamAVServiceException() {
        super();
    }

    public ClamAVServiceException(final String message) {
        super(message);
    }

    public ClamAVServiceException(final Throwable cause) {
        super(cause);
    }

    public ClamAVServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

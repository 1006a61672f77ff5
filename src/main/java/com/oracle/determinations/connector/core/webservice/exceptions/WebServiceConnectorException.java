package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * This is the base exception thrown by the connector.
 *
 */
public class WebServiceConnectorException extends RuntimeException {
    /**
     * Extends RuntimeException, so this class and its subclasses are unchecked and need no throws
     * clause. Keep serialVersionUID fixed, or previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 581467799325341092L;

    /**
     * Constructs a new runtime exception with {@code null} as its
     * detail message.  The cause is not initialized, and may subsequently be
     * initialized by a call to {@link #initCause}.
     */
    public WebServiceConnectorException() {
    }

    /**
     * Constructs a new runtime exception with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public WebServiceConnectorException(String message) {
        super(message);
    }

    /**
     * Constructs a new runtime exception with the specified detail message and
     * cause.  <p>Note that the detail message associated with
     * {@code cause} is <i>not</i> automatically incorporated into
     * this runtime exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is
     *                permitted, and indicates that the cause is nonexistent or
     *                unknown.)
     */
    public WebServiceConnectorException(String message, Throwable cause) {
        // Use this form when wrapping another failure, so the original exception and its stack
        // trace stay reachable through getCause().
        super(message, cause);
    }

    /**
     * Constructs a new runtime exception with the specified cause and a
     * detail message of <tt>(cause==null ? null : cause.toString())</tt>
     * (which typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for runtime exceptions
     * that are little more than wrappers for other throwables.
     *
     * @param cause the cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).  (A <tt>null</tt> value is
     *              permitted, and indicates that the cause is nonexistent or
     *              unknown.)
     */
    public WebServiceConnectorException(Throwable cause) {
        // With a non-null cause the message becomes cause.toString(), not null, so callers reading
        // getMessage() see the wrapped exception's class and text.
        super(cause);
    }

    /**
     * Constructs a new runtime exception with the specified detail
     * message, cause, suppression enabled or disabled, and writable
     * stack trace enabled or disabled.
     *
     * @param message            the detail message.
     * @param cause              the cause.  (A {@code null} value is permitted,
     *                           and indicates that the cause is nonexistent or unknown.)
     * @param enableSuppression  whether or not suppression is enabled
     *                           or disabled
     * @param writableStackTrace whether or not the stack trace should
     *                           be writable
     */
    public WebServiceConnectorException(String message, Throwable cause,
                                        boolean enableSuppression,
                                        boolean writableStackTrace) {
        // Passing false for writableStackTrace skips capturing the stack, and false for
        // enableSuppression makes addSuppressed a no-op.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

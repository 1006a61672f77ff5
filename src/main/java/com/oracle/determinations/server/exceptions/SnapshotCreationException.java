/*
 * Signals a snapshot-creation failure, optionally with a cause, and reports the server fault code
 * it inherits from SoapServerException.
 */
package com.oracle.determinations.server.exceptions;

public class SnapshotCreationException extends SoapServerException
{
    public SnapshotCreationException (String message, Throwable throwable)
    {
        super(message, throwable);
    }

    /**
     * No cause is chained here, so only the message reaches the fault.
     */
    public SnapshotCreationException (String message)
    {
        super(message);
    }
}

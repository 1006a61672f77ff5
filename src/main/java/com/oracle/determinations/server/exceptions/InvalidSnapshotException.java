package com.oracle.determinations.server.exceptions;

/**
 * The message is passed through as given; the single-argument form carries no cause.
 */
public class InvalidSnapshotException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link InvalidSnapshotException}
     * 
     * @param message
     * @param throwable
     */
    public InvalidSnapshotException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    /**
     * Constraints the constructor for {@link InvalidSnapshotException} without a {@link Throwable}.
     * 
     * @param message
     */
    public InvalidSnapshotException(String message)
    {
        super(message);
    }
}

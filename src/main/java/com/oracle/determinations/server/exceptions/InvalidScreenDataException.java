package com.oracle.determinations.server.exceptions;

/**
 * The message is passed on unchanged, without the prefix most client exceptions in this package
 * add.
 */
public class InvalidScreenDataException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link InvalidScreenDataException}
     * 
     * @param message
     * @param throwable
     */
    public InvalidScreenDataException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    /**
     * Constraints the constructor for {@link InvalidScreenDataException} without a {@link Throwable}.
     * 
     * @param message
     */
    public InvalidScreenDataException(String message)
    {
        super(message);
    }
}

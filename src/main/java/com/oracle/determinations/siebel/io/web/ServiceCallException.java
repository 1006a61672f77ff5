package com.oracle.determinations.siebel.io.web;

import java.io.InputStream;

/**
 * <p>
 * A checked exception for a failed service call that carries the
 * {@link InputStream} holding the error response of the call.
 * 
 */
public class ServiceCallException extends Exception
{
    private static final long serialVersionUID = 1L;
    /**
     * Held as given. This class never reads or closes it, so whoever handles the exception must.
     */
    private final InputStream errorStream;

    public ServiceCallException(String message, Throwable cause, InputStream stream)
    {
        super(message, cause);
        errorStream = stream;
    }

    public InputStream getErrorStream()
    {
        return errorStream;
    }
    

}

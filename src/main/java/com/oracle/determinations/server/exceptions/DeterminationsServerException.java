/*
 * Root runtime exception for the server; it holds a code and exposes a SOAP fault code that
 * subclasses override to report a specific fault.
 */
package com.oracle.determinations.server.exceptions;

import com.oracle.determinations.util.reflection.ClassWrapper;

public class DeterminationsServerException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private String code;

    public DeterminationsServerException(String message, Throwable throwable)
    {
        super(message, throwable);
        
        // The code is built from this exception object at construction time, so a subclass does
        // not need to pass it in.
        this.code = new ClassWrapper(this).getCanonicalName();
    }

    public DeterminationsServerException(String message)
    {
        this(message, null);
    }

    public DeterminationsServerException(Throwable throwable)
    {
        // A null throwable gives an empty message instead of failing, and the null is still passed
        // on as the cause.
        this((throwable != null) ? throwable.getMessage() : "", throwable);
    }

    /**
     * Returns the error code of this exception.
     * 
     * @return
     * 
     * @see {@link #code}
     */
    public String getCode()
    {
        return this.code;
    }

    /**
     * fault code sent to the SOAP client
     */
    public String getSoapFaultCode()
    {
        // The default fault code; the WS-Security exceptions override it with their own "wsse:"
        // codes.
        return "Server";
    }
}

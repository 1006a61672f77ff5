/*
 * Server error about the WSDL, with an optional cause; it inherits the server fault code.
 */
package com.oracle.determinations.server.exceptions;

public class WSDLException extends SoapServerException
{

    public WSDLException (String message)
    {
        super(message);
    }

    public WSDLException (String message, Throwable throwable)
    {
        super(message, throwable);
    }
}

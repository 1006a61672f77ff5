/*
 * Error for an unsupported signature or encryption algorithm, with a fixed message and a security
 * fault code rather than the client or server code.
 */
package com.oracle.determinations.server.exceptions;

public class UnsupportedAlgorithmException extends DeterminationsServerException
{
    /**
     * Returned by getSoapFaultCode in place of the SOAP-ENV codes used by the client and server
     * bases.
     */
    private static final String FAULT_CODE = "wsse:UnsupportedAlgorithm";

    public UnsupportedAlgorithmException ()
    {
        super("An unsupported signature or encryption algorithm was used");
    }

    @Override
    public String getSoapFaultCode ()
    {
        return FAULT_CODE;
    }
}

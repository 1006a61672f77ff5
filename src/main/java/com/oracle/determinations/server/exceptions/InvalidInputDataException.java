/*
 * Reports invalid input data, with the message built either from a reason string or from a cause's
 * message.
 */
package com.oracle.determinations.server.exceptions;

public class InvalidInputDataException extends SoapClientException
{
    /**
     * Constructor for {@link InvalidInputDataException}
     * 
     * @param reason
     */
    public InvalidInputDataException(String reason)
    {
        super("The specified input data is not valid: " + reason);
    }

    public InvalidInputDataException(Throwable cause)
    {
        // The cause must be non-null, since its message is read here; it is also kept as the
        // chained cause.
        super("The specified input data is not valid: " + cause.getMessage(), cause);
    }
}

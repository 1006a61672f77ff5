/*
 * Client error for an entity instance identifier that does not exist; the message quotes it.
 */
package com.oracle.determinations.server.exceptions;

public class UnknownEntityInstanceException extends SoapClientException
{
    public UnknownEntityInstanceException (String instIdentifier)
    {
        super("Entity instance '" + instIdentifier + "' does not exist.");
    }
}

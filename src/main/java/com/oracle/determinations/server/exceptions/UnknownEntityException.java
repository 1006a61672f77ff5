/*
 * Client error for an entity id that does not exist; the message quotes that id.
 */
package com.oracle.determinations.server.exceptions;

public class UnknownEntityException extends SoapClientException
{
    private static final long	serialVersionUID	= 1L;

    public UnknownEntityException (String entityId)
    {
        super("Entity '" + entityId + "' does not exist.");
    }
}

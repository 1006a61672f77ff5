/*
 * Client error for an attribute id missing from an entity; the message names both, attribute
 * first, then entity.
 */
package com.oracle.determinations.server.exceptions;

public class UnknownAttributeException extends SoapClientException
{
    private static final long	serialVersionUID	= 1L;

    public UnknownAttributeException (String entityId, String attributeId)
    {
        super("Attribute '" + attributeId + "' does not exist in entity '" + entityId + "'.");
    }
}

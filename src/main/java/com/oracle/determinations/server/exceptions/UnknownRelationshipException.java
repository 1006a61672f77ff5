/*
 * Client error for a relationship id missing from an entity; the message names the relationship
 * first, then the entity.
 */
package com.oracle.determinations.server.exceptions;

public class UnknownRelationshipException extends SoapClientException
{
    private static final long	serialVersionUID	= 1L;

    public UnknownRelationshipException (String entityId, String relationshipId)
    {
        super("Relationship '" + relationshipId + "' does not exist in entity '" + entityId + "'.");
    }
}

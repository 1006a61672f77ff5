package com.oracle.determinations.server.exceptions;

public class RelationshipSetException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link RelationshipSetException}}
     * 
     * @param relationshipId
     * @param entityId
     * @param reason
     */
    public RelationshipSetException(String relationshipId, String entityId, String reason)
    {
        // Reads, e.g.: Can not set relationship 'owns' in entity 'person'. Reason: x.
        super("Can not set relationship '" + relationshipId + "' in entity '" + entityId + "'. Reason: " + reason);
    }
}

package com.oracle.determinations.server.exceptions;

public class InvalidEntityException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link InvalidEntityException}}
     * 
     * @param entityId
     * @param reason
     */
    public InvalidEntityException(String entityId, String reason)
    {
        // Entity id and reason appear verbatim, e.g. Invalid entity 'person'. Reason: unknown.
        super("Invalid entity '" + entityId + "'. Reason: " + reason);
    }
}

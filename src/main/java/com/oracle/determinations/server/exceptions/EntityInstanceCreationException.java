package com.oracle.determinations.server.exceptions;

public class EntityInstanceCreationException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link EntityInstanceCreationException}}. Delegates to
     * {@link #EntityInstanceCreationException(String, String, String, Throwable)} with null {@link Throwable}.
     * 
     * @param entityId
     * @param instanceName
     * @param reason
     */
    public EntityInstanceCreationException(String entityId, String instanceName, String reason)
    {
        this(entityId, instanceName, reason, null);
    }

    /**
     * Constraints the constructor for {@link EntityInstanceCreationException}}
     * 
     * @param entityId
     * @param instanceName
     * @param reason
     * @param throwable
     */
    public EntityInstanceCreationException(String entityId, String instanceName, String reason, Throwable throwable)
    {
        // Entity "person", instance "p1", reason "dup" reads: Can not create entity instance
        // 'person[p1]'. Reason: dup. Any null part prints as "null".
        super("Can not create entity instance '" + entityId + "[" + instanceName + "]'. Reason: " + reason, throwable);
    }
}

/*
 * Base for all read-error events; it lets a subclass supply either an entity instance or explicit
 * ids.
 */
package com.oracle.determinations.server.batch.event;

import com.oracle.determinations.server.assess.data.AssessEntityInstance;

public abstract class BatchReadErrorEvent extends BatchErrorEvent
{
    protected BatchReadErrorEvent(String name, AssessEntityInstance instance, String errorMessage)
    {
        // Reads the entity id and the instance id from the instance's identifier and hands them to
        // the explicit-id constructor, so both paths end in the same superclass call.
        this(name, instance.getIdentifier().getEntityId(), instance.getIdentifier().getInstanceId(), errorMessage);
    }
    
    protected BatchReadErrorEvent(String name, String entityId, Object instanceId, String errorMessage)
    {
        super(name, entityId, instanceId, errorMessage);
    }
}

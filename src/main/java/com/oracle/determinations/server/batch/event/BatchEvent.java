/*
 * Holds the four values that every batch error and warning event carries: an event name, an entity
 * id, an optional instance id and a message, all set once in the constructor.
 */
package com.oracle.determinations.server.batch.event;

public abstract class BatchEvent
{
    private final String name;
    private final String entityId;
    /**
     * Typed as Object so callers can pass whatever identifier form they have; null means the event
     * is not tied to a single instance.
     */
    private final Object instanceId;
    private final String message;

    protected BatchEvent(String name, String entityId, Object instanceId, String message)
    {
        this.name = name;
        this.entityId = entityId;
        this.instanceId = instanceId;
        this.message = message;
    }

    public String getName()
    {
        return this.name;
    }

    public String getEntityId()
    {
        return this.entityId;
    }

    /**
     * Callers should check this first, because getInstanceId() returns null when no instance was
     * given.
     */
    public boolean hasInstanceId()
    {
        return(this.instanceId != null);
    }
    
    public Object getInstanceId()
    {
        return this.instanceId;
    }
    
    public String getMessage()
    {
        return this.message;
    }
}

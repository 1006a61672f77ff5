/*
 * Common base for batch error events; it passes all four values unchanged to BatchEvent.
 */
package com.oracle.determinations.server.batch.event;

public abstract class BatchErrorEvent extends BatchEvent
{
    protected BatchErrorEvent(String name, String entityId, Object instanceId, String errorMessage)
    {
        super(name, entityId, instanceId, errorMessage);
    }
}

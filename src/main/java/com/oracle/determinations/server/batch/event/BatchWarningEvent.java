/*
 * Common base for batch warning events; the warning text is stored as the event message.
 */
package com.oracle.determinations.server.batch.event;

public abstract class BatchWarningEvent extends BatchEvent
{
    protected BatchWarningEvent(String name, String entityId, Object instanceId, String warningMessage)
    {
        super(name, entityId, instanceId, warningMessage);
    }
}

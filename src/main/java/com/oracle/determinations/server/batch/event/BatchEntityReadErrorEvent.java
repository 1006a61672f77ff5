/*
 * Reports an entity that could not be read as an "entity-read-error" event; the caller supplies
 * the entity id and the instance id directly.
 */
package com.oracle.determinations.server.batch.event;

import java.text.MessageFormat;

public class BatchEntityReadErrorEvent extends BatchReadErrorEvent
{
    private static final String NAME = "entity-read-error";
    /**
     * There is a single placeholder and the template has no quotes, so "bad" gives: Error reading
     * entity: bad.
     */
    private static final String MESSAGE_TEMPLATE = "Error reading entity: {0}";

    public BatchEntityReadErrorEvent(String entityId, Object instanceId, String errorMessage)
    {
        super(NAME, entityId, instanceId, MessageFormat.format(MESSAGE_TEMPLATE, errorMessage));
    }
}

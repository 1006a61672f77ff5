/*
 * Reports a property that could not be read as a "property-read-error" event, naming the property
 * inside the message.
 */
package com.oracle.determinations.server.batch.event;

import java.text.MessageFormat;

public class BatchPropertyReadErrorEvent extends BatchReadErrorEvent
{
    private static final String NAME = "property-read-error";
    private static final String MESSAGE_TEMPLATE = "Error reading property ''{0}'': {1}";

    /**
     * Takes the ids directly rather than an entity instance, so it can be used when only the
     * identifiers are available.
     */
    public BatchPropertyReadErrorEvent(String entityId, Object instanceId, String propertyName, String errorMessage)
    {
        super(NAME, entityId, instanceId, MessageFormat.format(MESSAGE_TEMPLATE, propertyName, errorMessage));
    }
}

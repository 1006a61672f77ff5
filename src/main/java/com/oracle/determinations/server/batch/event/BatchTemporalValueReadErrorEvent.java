/*
 * Reports a failed read of an attribute's temporal value as a "temporal-value-read-error" event,
 * with the ids taken from the entity instance; the overload chosen decides whether the message
 * names a single temporal property.
 */
package com.oracle.determinations.server.batch.event;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;

import java.text.MessageFormat;

public class BatchTemporalValueReadErrorEvent extends BatchReadErrorEvent
{
    private static final String NAME = "temporal-value-read-error";
    private static final String MESSAGE_TEMPORAL_ATTRIBUTE_TEMPLATE = "Error reading temporal value of attribute ''{0}'': {1}";
    /**
     * The property name fills {0} and the attribute name fills {1}, so property "start" on
     * attribute "rate" with message "bad" gives: Error reading temporal value property 'start' of
     * attribute 'rate': bad.
     */
    private static final String MESSAGE_TEMPORAL_PROPERTY_TEMPLATE = "Error reading temporal value property ''{0}'' of attribute ''{1}'': {2}";

    public BatchTemporalValueReadErrorEvent(AssessEntityInstance instance, Attribute attribute, String errorMessage)
    {
        super(NAME, instance, MessageFormat.format(MESSAGE_TEMPORAL_ATTRIBUTE_TEMPLATE, attribute.getName(), errorMessage));
    }

    /**
     * Uses the same event name as the constructor above; only the message template differs.
     */
    public BatchTemporalValueReadErrorEvent(AssessEntityInstance instance, Attribute attribute, String temporalPropertyName, String errorMessage)
    {
        super(NAME, instance, MessageFormat.format(MESSAGE_TEMPORAL_PROPERTY_TEMPLATE, temporalPropertyName, attribute.getName(), errorMessage));
    }
}

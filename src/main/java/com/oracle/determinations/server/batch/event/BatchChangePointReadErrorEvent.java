/*
 * Reports a failed read of an attribute's change point as a "change-point-read-error" event, with
 * the ids taken from the entity instance; the overload chosen decides whether the message names a
 * single change point property.
 */
package com.oracle.determinations.server.batch.event;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;

import java.text.MessageFormat;

public class BatchChangePointReadErrorEvent extends BatchReadErrorEvent
{
    private static final String NAME = "change-point-read-error";
    private static final String MESSAGE_CHANGE_POINT_ATTRIBUTE_TEMPLATE = "Error reading change point of attribute ''{0}'': {1}";
    /**
     * The property name fills {0} and the attribute name fills {1}, so property "date" on
     * attribute "income" with message "bad" gives: Error reading change point property 'date' of
     * attribute 'income': bad.
     */
    private static final String MESSAGE_CHANGE_POINT_PROPERTY_TEMPLATE = "Error reading change point property ''{0}'' of attribute ''{1}'': {2}";

    public BatchChangePointReadErrorEvent(AssessEntityInstance instance, Attribute attribute, String errorMessage)
    {
        super(NAME, instance, MessageFormat.format(MESSAGE_CHANGE_POINT_ATTRIBUTE_TEMPLATE, attribute.getName(), errorMessage));
    }
    
    /**
     * Uses the same event name as the constructor above; only the message template differs.
     */
    public BatchChangePointReadErrorEvent(AssessEntityInstance instance, Attribute attribute, String changePointPropertyName, String errorMessage)
    {
        super(NAME, instance, MessageFormat.format(MESSAGE_CHANGE_POINT_PROPERTY_TEMPLATE, changePointPropertyName, attribute.getName(), errorMessage));
    }
}

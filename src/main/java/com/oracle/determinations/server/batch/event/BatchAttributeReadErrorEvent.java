/*
 * Reports a failed read of one attribute of an entity instance as an "attribute-read-error" batch
 * event, taking both ids from the instance.
 */
package com.oracle.determinations.server.batch.event;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;

import java.text.MessageFormat;

public class BatchAttributeReadErrorEvent extends BatchReadErrorEvent
{
    private static final String NAME = "attribute-read-error";

    /**
     * Doubled single quotes are MessageFormat's escape for a literal quote, so attribute "age"
     * with message "bad" gives: Error reading attribute 'age': bad.
     */
    private static final String MESSAGE_TEMPLATE = "Error reading attribute ''{0}'': {1}";

    public BatchAttributeReadErrorEvent(AssessEntityInstance instance, Attribute attribute, String errorMessage)
    {
        super(NAME, instance, MessageFormat.format(MESSAGE_TEMPLATE, attribute.getName(), errorMessage));
    }
}

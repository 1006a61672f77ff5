/*
 * Reports a failed read of a relationship on an entity instance as a "relationship-read-error"
 * event, with the ids taken from the instance.
 */
package com.oracle.determinations.server.batch.event;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;

import java.text.MessageFormat;

public class BatchRelationshipReadErrorEvent extends BatchReadErrorEvent
{
    private static final String NAME = "relationship-read-error";
    /**
     * Relationship "owns" with message "bad" gives: Error reading relationship 'owns': bad.
     */
    private static final String MESSAGE_FORMAT = "Error reading relationship ''{0}'': {1}";

    public BatchRelationshipReadErrorEvent(AssessEntityInstance instance, Relationship relationship, String errorMessage)
    {
        super(NAME, instance, MessageFormat.format(MESSAGE_FORMAT, relationship.getName(), errorMessage));
    }
}

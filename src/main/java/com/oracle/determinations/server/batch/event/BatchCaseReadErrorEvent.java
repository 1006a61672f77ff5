/*
 * Reports a batch case that could not be read as a "case-read-error" event that is tied to no
 * particular entity instance.
 */
package com.oracle.determinations.server.batch.event;

import com.oracle.determinations.server.batch.BatchCase;

import java.text.MessageFormat;

public class BatchCaseReadErrorEvent extends BatchReadErrorEvent
{
    private static final String NAME = "case-read-error";
    private static final String MESSAGE_TEMPLATE = "Error reading case ''{0}'': {1}";

    public BatchCaseReadErrorEvent(BatchCase batchCase, String errorMessage)
    {
        // The entity id is fixed to "global" and the instance id is null, so hasInstanceId()
        // returns false for these events.
        super(NAME, "global", null, MessageFormat.format(MESSAGE_TEMPLATE, batchCase.getId(), errorMessage));
    }
}

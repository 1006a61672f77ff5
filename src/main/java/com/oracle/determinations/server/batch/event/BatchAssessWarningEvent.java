/*
 * Turns an assess rule warning into a batch warning event named "assess-rule-warning", copying the
 * entity id, instance id and message from the rule event's identifier and text.
 */
package com.oracle.determinations.server.batch.event;

import com.oracle.determinations.server.assess.data.AssessWarningRuleEvent;

public class BatchAssessWarningEvent extends BatchWarningEvent
{
    private static final String ASSESS_RULE_WARNING_NAME = "assess-rule-warning";
    
    public BatchAssessWarningEvent(AssessWarningRuleEvent event)
    {
        super(ASSESS_RULE_WARNING_NAME, event.getEntityInstanceIdentifier().getEntityId(), event.getEntityInstanceIdentifier().getInstanceId(), event.getMessage());
    }
}

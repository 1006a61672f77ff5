/*
 * Builds batch error events under two names: the three-argument constructor reports a failure of
 * the assess process itself as "assess-process-error", while the rule-event constructor reports a
 * rule failure as "assess-rule-error".
 */
package com.oracle.determinations.server.batch.event;

import com.oracle.determinations.server.assess.data.AssessErrorRuleEvent;

public class BatchAssessErrorEvent extends BatchErrorEvent
{
    private static final String ASSESS_PROCESS_ERROR_NAME = "assess-process-error";
    private static final String ASSESS_RULE_ERROR_NAME = "assess-rule-error";

    public BatchAssessErrorEvent(String entityId, Object instanceId, String errorMessage)
    {
        super(ASSESS_PROCESS_ERROR_NAME, entityId, instanceId, errorMessage);
    }
    
    /**
     * Takes the entity id, the instance id and the message straight from the rule event, so the
     * event's name is the only part this class adds.
     */
    public BatchAssessErrorEvent(AssessErrorRuleEvent event)
    {
        super(ASSESS_RULE_ERROR_NAME, event.getEntityInstanceIdentifier().getEntityId(), event.getEntityInstanceIdentifier().getInstanceId(), event.getMessage());
    }
}

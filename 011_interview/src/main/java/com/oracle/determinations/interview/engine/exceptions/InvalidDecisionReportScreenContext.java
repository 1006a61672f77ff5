package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;

/**
 * Thrown when a user question references an invalid DecisionReport context
 * 
 */
public class InvalidDecisionReportScreenContext extends ScreenException {
    
    public InvalidDecisionReportScreenContext(InterviewEntityInstanceIdentifier context) {
        // context must be non-null. Its toString() names the missing entity instance in the
        // message.
        super("Invalid context for decision report screen. Entity instance '" + context.toString() + "' does not exist");
    }

    public InvalidDecisionReportScreenContext(InterviewEntityInstanceIdentifier context, Throwable cause) {
        // Same message as above, with the lookup failure kept as the cause.
        super("Invalid context for decision report screen. Entity instance '" + context.toString() + "' does not exist", cause);
    }

}

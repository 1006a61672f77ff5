/*
 * A screen error for a decision report whose context names an entity instance that does not exist.
 * Both constructors build the same message from the identifier's toString.
 */
package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * Thrown when a user question references an invalid DecisionReport context
 * 
 */
public class InvalidDecisionReportScreenContext extends ScreenException {
    
    public InvalidDecisionReportScreenContext(InterviewInstanceIdentifier context) {
        // A null context throws NullPointerException here, before the exception is built.
        super("Invalid context for decision report screen. Entity instance '" + context.toString() + "' does not exist");
    }

    public InvalidDecisionReportScreenContext(InterviewInstanceIdentifier context, Throwable cause) {
        super("Invalid context for decision report screen. Entity instance '" + context.toString() + "' does not exist", cause);
    }

}

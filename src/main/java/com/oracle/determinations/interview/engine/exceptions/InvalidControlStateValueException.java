package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a CStates value provided by the screen designer does not exist
 */
public class InvalidControlStateValueException extends InterviewEngineException {

    public InvalidControlStateValueException(final String attrId,
            final String entityId,
            final String instanceName,
            final String controlStateType,
            final String reason) {
        // For example: "The value of visible attribute 'age' in 'person[p1]' is invalid. Reason:
        // r".
        super("The value of " + controlStateType + " attribute '"
                + attrId + "' in '"
                + entityId + "["
                + instanceName + "]' is invalid. Reason: " + reason);
    }
}

package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a goal is in an invalid state.
 *
 */
public class InvalidGoalStateException extends InterviewEngineException {
    
    /**
     * The text is passed through unchanged, so callers supply all detail.
     */
    public InvalidGoalStateException(String msg) {
        super(msg);
    }
}

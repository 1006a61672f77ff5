package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a rulebase is not known to the Interview Engine
 *
 */
public class RulebaseNotFoundException extends InterviewEngineException {
   /**
     * Creates a new instance for the given rulebase.
     *
     * @param rulebaseId The unique identifier of the non-existent rulebase.
     *
     */
    public RulebaseNotFoundException(final String rulebaseId) {
        // Means no rulebase has this id, as opposed to one that exists but failed to load.
        super("Rulebase '" + rulebaseId + "' does not exist.");
    }
}

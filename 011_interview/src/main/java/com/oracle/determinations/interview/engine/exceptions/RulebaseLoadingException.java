package com.oracle.determinations.interview.engine.exceptions;

/**
 * An interview rulebase can not be loaded.
 *
 */
public class RulebaseLoadingException extends InterviewEngineException {

    /** Default serial version UID */
    private static final long serialVersionUID = 7209436658860048751L;


    /**
     * Creates a new instance with no message.
     *
     */
    public RulebaseLoadingException() {
        // No rulebase id is known here, so the message stays empty.
        super();
    }


    /**
     * Creates a new instance with the provided reason.
     *
     * @param rulebaseId identifier of the rulebase that could not be loaded.
     *
     */
    public RulebaseLoadingException(final String rulebaseId) {
        // For example, "Rulebase 'r1' can not be loaded."
        super("Rulebase '" + rulebaseId + "' can not be loaded."); // TODO: NLS
    }


    /**
     * Creates a new instance for the provided causing exception.
     *
     * @param rulebaseId identifier of the rulebase that could not be loaded.
     * @param cause The causing exception.
     *
     */
    public RulebaseLoadingException(final String rulebaseId, final Throwable cause) {
        // Same text as the id-only form, with the loading failure kept as the cause.
        super("Rulebase '" + rulebaseId + "' can not be loaded.", cause); // TODO: NLS
    }


    /**
     * Creates a new instance for the provided causing exception.
     *
     * @param cause The causing exception.
     *
     */
    public RulebaseLoadingException(final Throwable cause) {
        // cause must be non-null. Its message, which may itself be null, becomes this exception's
        // message.
        super(cause.getMessage(), cause);
    }
}

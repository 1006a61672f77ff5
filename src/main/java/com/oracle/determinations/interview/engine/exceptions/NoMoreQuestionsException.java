package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.InterviewGoal;

/**
 * Thrown when the Inference Engine requires more information from the user but
 * a next question has not been reported by a question assembler.
 *
 */
public class NoMoreQuestionsException extends InterviewEngineException {

    /** The default serial version UID. */
    private static final long serialVersionUID = 1L;


    String goalInstanceId;


    public NoMoreQuestionsException(final InterviewGoal goal) {
        // Used when there is no underlying cause.
        this(goal, null);
    }

    /**
     * Creates a new instance with the provided reason for the
     * given Goal Instance. The goal must me unknown.
     *
     * @param goal The goal that was contributing factor
     * @param cause The causing exception
     */
    public NoMoreQuestionsException(final InterviewGoal goal,
            final Throwable cause) {
        // goal must be non-null because its id is read here, before the assertion runs.
        super("No next question could be determined for goal '" + goal.getId() + "'.", cause);
        // Checked only when assertions are enabled. A known goal needs no next question, so this
        // exception applies only to goals that are still unknown.
        assert !goal.isKnown() : "Of course there's no next question, the goal is known!";
        // Only the id is stored, not the goal object itself.
        goalInstanceId = goal.getId();

    }

    /**
     * The interview goal element identifier related to this exception.
     *
     * @return The goal element identifier related to this exception.
     */
    public String getGoalId() {
        return goalInstanceId;
    }
}

package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * Provides services that return information about top-level and embedded interview goals. Top-level goals are goals
 * that were asked when starting the interview and subgoals are conditional goals or goals that previously were not
 * known but then come into play by way of answering questions about other evaluations in the interview.
 */
public interface GoalService {
    /**
     * Returns the details about a given goal instance
     *
     * @param goalId The canonical goal id to return in the form of [Entity].[Attribute] if a bindery-wide attribute or
     *               [Entity][x].[Attribute] if a top-level attribute or [Entity][SystemId x].[Attribute] for an instance
     *               of that entity.
     * @return detailed information about a goal instance in the interview
     */
    InterviewGoal getGoalById(String goalId);

    /**
     * Returns the details about an goal instance given it's goal state opaquely passed in from the interview session
     *
     * @param goalState opaque goal information in an efficient serialized form from the interview including
     *                  canonical attribute path, reference id, system id, and attributes for each instance along
     *                  the navigational path. Using the goal state to get goal details is more efficient than using
     *                  the canonical goal id since no rulebase metadata needs to be accessed.
     * @return detailed information about a goal instance in the interview
     */
    InterviewGoal getGoalFromState(String goalState);

    /**
     * Returns the top-level goals for the interview
     *
     * @return list of top-level goals with their detailed information
     */
    InterviewGoal[] listTopLevelGoals();

    /**
     * Return subgoals based on context of result set returned from interview engine
     *
     * @param resultSetReference result set returned by the engine that provides with details about the subgoals
     * @return A list of InterviewGoal objects
     */
    InterviewGoal[] listGoals(InterviewInstanceIdentifier resultSetReference);
}

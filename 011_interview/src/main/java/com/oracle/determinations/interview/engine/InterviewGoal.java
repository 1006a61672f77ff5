package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

/**
 * A GoalMetaData instance is information about a goal instance for a top-level or conditional paired goal. Goals will
 * look like the following in a determinations rulebase
 * [Entity].[Attribute][Reference Id].[Attribute] if a bindery-wide attribute or
 * [Entity].[Attribute][System Id].[Attribute] for top-level attribute or
 * [Entity][SystemId](.[Reference Id].[Attribute])+ for a conditional paired goal instance. Before the system id
 * is a qualifier that identifies the type of entity such as a top-level entity [Entity], or a conditional entity
 * connected thru a relationship such as [Relationship]/[Entity], or a conditional entity connected thru a paired
 * conditional attribute [Entity].[Reference Id]/[Entity].
 */
public interface InterviewGoal {
    /**
     * The canonical goal id that uniquely identifies this goal in the interview.
     *
     * @return string of format described in JavaDoc for GoalMetaData
     */
    String getId();

    /**
     * The goal state opaque value that is returned thru the interview engine using its full navigational index including
     * the coordinate for an instance uses either a reference id, systemid, or boolean valued attribute. Using the goal
     * state to get goal details is more efficient than using the canonical goal id since no rulebase metadata needs to
     * be accessed.
     *
     * @return opaque encoded string
     */
    String getGoalState();

    /**
     * The value returned or implied for the goal
     *
     * @return value of any type
     */
    Object getValue();

    /**
     * Whether the value is known for the goal instance
     *
     * @return true if the value is known
     */
    boolean isKnown();

    /**
     * The text associated with the goal. This is typically the additional text used to provide insight to the casual
     * user and may not be populated.
     *
     * @return string
     */
    String getText();

    /**
     * @param screen interview screen
     * @return progress across all screens in the interview until the given screen is reached
     */
    InterviewProgress getProgress(InterviewScreen screen);

    /**
     * Returns the identifier of the entity instance that houses the goal, including the system id, reference id, and
     * entity id information.
     *
     * @return entity instance identifier for the goal
     */
    InterviewInstanceIdentifier getEntityInstanceIdentifier();

}

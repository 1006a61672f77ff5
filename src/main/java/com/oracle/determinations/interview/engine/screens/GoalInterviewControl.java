package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.InterviewGoal;

/**
 * An element on an Interview Screen that initiates execution of an interview goal;
 * implements {@link InterviewControl}.
 * 
 */
public interface GoalInterviewControl extends InterviewControl
{
	/**
	 * Returns the goal associated with the Control.
	 * @return the goal associated with the control instance
	 */
	public abstract InterviewGoal getGoal();

	/**
	 * Returns whether the goal is currently able to be executed.
	 * @return true only if the goal may be run
	 */
	public abstract boolean isEnabled();

	/**
	 * Returns whether the text caption for this control was provided by a user.
	 *
	 * @return true if caption text was provided by a user; false otherwise
	 */
	boolean isUserProvidedCaptionText();
}

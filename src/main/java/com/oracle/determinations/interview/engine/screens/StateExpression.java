package com.oracle.determinations.interview.engine.screens;

/**
 * One premise of a control's state rule, bound to the control's entity instance.
 */
public interface StateExpression
{
	/**
	 * @return true if the premise holds now
	 */
	public boolean evaluate();
}

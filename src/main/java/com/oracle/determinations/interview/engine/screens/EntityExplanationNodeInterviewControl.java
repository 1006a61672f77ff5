package com.oracle.determinations.interview.engine.screens;

/**
 * An explanation node for an entity instance (whose nodes are the reasons about it).
 */
public class EntityExplanationNodeInterviewControl extends ExplanationNodeInterviewControl
{
	public boolean isUserSet()
	{
		return false;
	}

	public boolean isBaseLevel()
	{
		return false;
	}
}

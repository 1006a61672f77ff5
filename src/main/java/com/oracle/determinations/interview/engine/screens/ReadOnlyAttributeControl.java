package com.oracle.determinations.interview.engine.screens;

/**
 * Shows an attribute's value without letting it be changed (for example the value of an
 * inferred attribute). Submitting a screen never sets a value from it.
 */
public class ReadOnlyAttributeControl extends LocalAbstractInputInterviewControl
{
	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	public boolean isMandatory()
	{
		return false;
	}
}

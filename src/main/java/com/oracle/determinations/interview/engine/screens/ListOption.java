package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;

/**
 * Represents a user defined List Option for an {@link InputInterviewControl}.
 *
 * Use the {@link #getValue()} for the value and the {@link #getDisplayText()}
 * for the text shown on screen to the user.
 *
 * @see InputControlTemplate
 */
public final class ListOption {
	/**
	 * The value of this option
	 */
	private final Object value;
	/**
	 * The text displayed to the user for this value
	 */
	private final String displayText;
	/**
	 * Whether this list option is visible or not
	 */
	private final boolean isVisible;

	/**
	 * Constructor specifying all required fields
	 *
	 * @param value value
	 * @param displayText display text
	 * @param visible whether this list option is visible or not
	 */
    public ListOption(Object value, String displayText, boolean visible){
    	// This constructor stores its arguments as given and lets the caller set the visibility.
    	this.value = value;
    	this.displayText = displayText;
    	this.isVisible = visible;
    }

	/**
	 * Constructor specifying all non-default fields.
	 *
	 * @param value value
	 * @param displayText display text
	 */
	public ListOption(Object value, String displayText)
	{
		// Null is rejected here; options built this way are always visible.
		if( value==null || displayText==null )
			throw new IllegalArgumentException("List option value and display text cannot be null");
		this.value = value;
		this.displayText = displayText;
		this.isVisible = true;
	}

	// getters...

	/**
	 * The display text for this Option
	 *
	 * @return the display text
	 */
	public String getDisplayText()
	{
		return displayText;
	}

	/**
	 * The value for this Option
	 *
	 * @return the value
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Returns the visibility flag; the arguments are ignored.
	 *
	 * @param entityInstance ignored
	 * @param session ignored
	 * @return visibility flag
	 */
	public boolean isVisible(InterviewEntityInstance entityInstance, InterviewSession session) {
		// Visibility is fixed when the option is constructed. The entity instance and session have
		// no effect on the result.
		return this.isVisible();
	}

	/**
	 * Returns whether this list option is visible.
	 *
	 * @return returns true if this list option is visible.
	 */
	public boolean isVisible(){
		return isVisible;
	}
}

package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * A <tt>Warning</tt> indicates a condition that should be attended to, or further 
 * data is needed.<br/>
 */
public interface Warning {

	/**
	 * @return message
	 */
	public String getMessage();

	/**
	 * @return true if this warning belongs to the given control (so it is shown beside it)
	 */
	public boolean isRelated(InterviewControl ctrl);
}

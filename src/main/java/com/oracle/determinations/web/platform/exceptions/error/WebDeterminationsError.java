package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * Root type of the web deployment's application error types.
 */
public interface WebDeterminationsError
  extends com.oracle.determinations.interview.engine.data.error.Error
{
  /**
   * An application error is not tied to a control of the screen.
   */
  default boolean isRelated(InterviewControl ctrl)
  {
    return false;
  }
}

/*
 * Callback that receives an interview session on submit and returns a boolean result.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.model.InterviewSession;

public interface InterviewSubmitHandler {

	public boolean handleSubmit (InterviewSession interviewSession);
}

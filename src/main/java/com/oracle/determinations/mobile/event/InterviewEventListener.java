/*
 * Callback contract for code that reacts to an interview's lifecycle: a session starting or
 * resuming, screens before rendering and after data changes, submission, checkpoints carrying
 * snapshot bytes, and exit with a reason. Every callback may throw any Exception.
 */
package com.oracle.determinations.mobile.event;

import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;

/**
 * Used to trap events fired for
 * various responses within the interview.
 * 
 *
 */
public interface InterviewEventListener {
    public void onStartInterview (InterviewSession session) throws Exception;
    public void onResumeInterview(InterviewSession session) throws Exception;
    public void beforeRenderScreen(InterviewScreen screen) throws Exception;
    public void onDataChange(InterviewScreen screen) throws Exception;
    public void onInterviewSubmit(InterviewSession session) throws Exception;
    public void onCheckpoint(byte[] snapshot) throws Exception;
    public void onExit(String reason) throws Exception;
}

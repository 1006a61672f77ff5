package com.oracle.determinations.interview.engine.screens;

/**
 * Interface denoting an {@link InterviewControl} as a {@link InterviewControlContainer}
 * 
 */
public interface GroupInterviewControl extends InterviewControlContainer, InterviewControl
{
}

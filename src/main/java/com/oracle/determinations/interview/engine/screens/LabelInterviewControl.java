package com.oracle.determinations.interview.engine.screens;

/**
 * An element on an Interview Screen that cannot be acted upon in any way, and is just descriptive of information
 *
 */
public class LabelInterviewControl extends LocalAbstractInterviewControl implements InterviewControl {
}

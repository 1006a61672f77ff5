package com.oracle.determinations.interview.engine.screens;

/**
 * An input for a boolean (statement) attribute; StatementInputInterviewControl is the one made
 * from screen files.
 */
public interface BooleanInputInterviewControl extends InputInterviewControl
{
}

package com.oracle.determinations.interview.engine.screens;

/**
 * The interview control that represents a data collection point for a
 * statement.
 */
public class StatementInputInterviewControl
    extends LocalAbstractInputInterviewControl
    implements InputInterviewControl, BooleanInputInterviewControl {
}

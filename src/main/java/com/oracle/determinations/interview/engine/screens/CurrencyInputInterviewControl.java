package com.oracle.determinations.interview.engine.screens;

/**
 * An InterviewControl subtype for handling interview controls for capture of currency amount inputs.
 */
public final class CurrencyInputInterviewControl extends LocalAbstractInputInterviewControl implements InputInterviewControl
{

}

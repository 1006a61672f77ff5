package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

/**
 *
 * All InterviewSessionPlugin's should implement declare their callback methods in this interface in
 * order to signal to extending classes that the call back event has occurred.
 * */
public interface InterviewSessionEventHandler extends EventHandler, InterviewSessionPlugin
{
}

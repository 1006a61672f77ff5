/*
 * Joins the engine plugin and generic event handler contracts into one type and adds no methods of
 * its own.
 */
package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

public interface InterviewEngineEventHandler extends InterviewEnginePlugin, EventHandler
{

}

/*
 * Combines the engine plugin contract with the generic event handler contract for engine-level
 * event handlers.
 */
package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

public interface InterviewEngineEventHandler extends InterviewEnginePlugin, EventHandler{}

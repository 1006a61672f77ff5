/*
 * Combines the generic event handler contract with the session plugin contract; session handlers
 * such as OnCommitEventHandler extend it.
 */
package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

public interface InterviewSessionEventHandler extends EventHandler, InterviewSessionPlugin {
}

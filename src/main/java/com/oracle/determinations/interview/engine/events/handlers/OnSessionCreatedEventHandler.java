package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnSessionCreatedEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin} which is
 * interested in the moment of creating an Interview Session can implement this handler.
 *
 * At the time the handler is called with an {@link OnSessionCreatedEvent} the following is available:
 * <ul>
 * <li>Rule Engine - unusable, the session is only being constructed</li>
 * <li>Rule session - unusable, the session is only being constructed</li>
 * <li>Initial Data Model - nothing has been loaded yet</li>
 * <li>{@link com.oracle.determinations.interview.engine.plugins.SessionPluginRegistry} - nothing has been loaded yet</li>
 * </ul>
 *
 */
public interface OnSessionCreatedEventHandler extends InterviewSessionEventHandler {
    /**
     * Runs while the session is still being built. The rule engine and rule session are unusable,
     * and neither the data model nor the session plugin registry has been loaded yet.
     */
    void handleEvent(Object source, OnSessionCreatedEvent event);
}

package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnRulebaseUpdatedEvent;

/**
 * Receive notification of updating an index of Interview Rule Bases with an
 * Interview Engine.
 *
 */
public interface OnRulebaseUpdatedEventHandler extends InterviewEngineEventHandler {
    /**
     * The handler receives the event as an {@link OnRulebaseUpdatedEvent}
     * object.
     *
     * @param source The {@linkplain com.oracle.determinations.interview.engine.InterviewEngine engine} instance
     * @param event An {@link OnRulebaseUpdatedEvent} instance
     */
    void handleEvent(Object source, OnRulebaseUpdatedEvent event);
}

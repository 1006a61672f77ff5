package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnRulebaseRemovedEvent;

/**
 * Receive notification of unloading of Interview Rule Bases from the Interview
 * Engine. Typically the initial loading of the rule bases occurs at deployment
 * time of a DCI but it is also possible to load additional rule bases on the
 * fly.
 *
 */
public interface OnRulebaseRemovedEventHandler extends InterviewEngineEventHandler {
    /**
     * The handler receives the event as an {@link OnRulebaseRemovedEvent}
     * object.
     *
     * @param source The {@linkplain com.oracle.determinations.interview.engine.InterviewEngine engine} instance
     * @param event An {@link OnRulebaseRemovedEvent} instance
     */
    void handleEvent(Object source, OnRulebaseRemovedEvent event);

}

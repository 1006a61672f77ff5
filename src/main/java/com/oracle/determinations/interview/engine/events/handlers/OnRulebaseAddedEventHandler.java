package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnRulebaseAddedEvent;

/**
 * Receive notification of loading of Interview Rule Bases into the Interview
 * Engine. Typically the initial loading of the rule bases occurs at deployment
 * time of a DCI but it is also possible to load additional rule bases on the
 * fly.
 *
 */
public interface OnRulebaseAddedEventHandler extends InterviewEngineEventHandler {
    /**
     * The handler receives the event as an {@link OnRulebaseAddedEvent}
     * object.
     *
     * @param source The {@linkplain com.oracle.determinations.interview.engine.InterviewEngine engine} instance
     * @param event An {@link OnRulebaseAddedEvent} instance
     */
    void handleEvent(Object source, OnRulebaseAddedEvent event);

}

/*
 * Engine-level handler contract for undeployed-rulebase events: handleEvent receives the source
 * object and the OnRulebaseUndeployedEvent.
 */
package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnRulebaseUndeployedEvent;

public interface OnRulebaseUndeployedEventHandler extends InterviewEngineEventHandler
{
    void handleEvent( Object source, OnRulebaseUndeployedEvent event );
}

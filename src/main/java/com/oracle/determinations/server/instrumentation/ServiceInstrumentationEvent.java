/*
 * Base for service-request events, each tied to a rulebase and service version.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.InterviewRulebase;

public interface ServiceInstrumentationEvent extends DSInstrumentationEvent
{
    InterviewRulebase getRulebase();

    String getServiceVersion();
}

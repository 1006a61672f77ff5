/*
 * Deprecated event that records only the rulebase and service version when an answer-service
 * request arrives. Unlike the finished events, it carries no case counts or duration.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.InterviewRulebase;

@Deprecated
public class AnswerServiceProcessRequestEvent implements ServiceInstrumentationEvent
{

    private final InterviewRulebase rulebase;
    private final String            serviceVersion;

    /**
     * Both values are stored as given, with no null check.
     */
    public AnswerServiceProcessRequestEvent (InterviewRulebase rulebase, String serviceVersion)
    {
        this.rulebase = rulebase;
        this.serviceVersion = serviceVersion;
    }

    @Override
    public InterviewRulebase getRulebase ()
    {
        return rulebase;
    }

    @Override
    public String getServiceVersion ()
    {
        return serviceVersion;
    }

}

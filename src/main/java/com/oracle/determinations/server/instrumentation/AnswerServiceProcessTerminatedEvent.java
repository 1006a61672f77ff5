/*
 * Immutable event for one answer-service request that terminated before completing. It carries the
 * rulebase, service version and elapsed time. One case is counted as read and none as processed,
 * so a listener can tell it from the completed event by the counts alone.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.InterviewRulebase;

public class AnswerServiceProcessTerminatedEvent implements ServiceRequestFinishedInstrumentationEvent
{

    private static final int CASES_READ      = 1;
    /**
     * Zero because a terminated request read its case but did not finish processing it.
     */
    private static final int CASES_PROCESSED = 0;

    private final InterviewRulebase rulebase;
    private final String            serviceVersion;
    /**
     * Stored as given; the creator measures the time and no conversion is applied here.
     */
    private final long durationMillis;

    public AnswerServiceProcessTerminatedEvent (InterviewRulebase rulebase, String serviceVersion, long durationMillis)
    {
        this.rulebase = rulebase;
        this.serviceVersion = serviceVersion;
        this.durationMillis = durationMillis;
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
    @Override
    public int getCasesRead ()
    {
        return CASES_READ;
    }

    @Override
    public int getCasesProcessed ()
    {
        return CASES_PROCESSED;
    }

    @Override
    public long getDurationMillis ()
    {
        return this.durationMillis;
    }
}

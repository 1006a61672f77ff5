/*
 * Immutable event for one answer-service request that completed, carrying its rulebase, service
 * version and duration. The case counts are fixed rather than passed in. Each request reads one
 * case and, because it completed, processes one. The terminated counterpart differs only in
 * reporting zero processed.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.InterviewRulebase;

public class AnswerServiceProcessCompletedEvent implements ServiceRequestFinishedInstrumentationEvent
{

    /**
     * Both counts are 1 because each event stands for one finished request with one case.
     */
    private static final int CASES_READ      = 1;
    private static final int CASES_PROCESSED = 1;

    private final InterviewRulebase rulebase;
    private final String            serviceVersion;
    /**
     * Stored as given; the creator measures the time, and this class neither converts nor checks
     * it.
     */
    private final long durationMillis;

    public AnswerServiceProcessCompletedEvent (InterviewRulebase rulebase, String serviceVersion, long durationMillis)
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
        return durationMillis;
    }
}

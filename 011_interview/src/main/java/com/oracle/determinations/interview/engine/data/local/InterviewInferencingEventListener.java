package com.oracle.determinations.interview.engine.data.local;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingListener;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.event.GenericRuleEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts rule events by name: "error" becomes a RuleEventError, "warning" a RuleEventWarning, and
 * any other name a GenericRuleEvent. The lists keep growing across inferencing runs until clearAll
 * is called.
 */
public final class InterviewInferencingEventListener
        implements InferencingListener
{
    private ArrayList errors = new ArrayList();
    private ArrayList events = new ArrayList();
    private ArrayList warnings = new ArrayList();

    InterviewInferencingEventListener()
    {

    }

    public void beginInferencing(InferencingEvent inferencingEvent)
    {
    }

    public void ruleInferenced(InferencingEvent inferencingEvent)
    {
        // The name match is case-sensitive, and a null name falls through to a generic event.
        if ("error".equals(inferencingEvent.getName()))
            errors.add(new RuleEventError(inferencingEvent));
        else if ("warning".equals(inferencingEvent.getName()))
            warnings.add(new RuleEventWarning(inferencingEvent));
        else
            events.add(new GenericRuleEvent(inferencingEvent));

    }

    public void endInferencing(InferencingEvent inferencingEvent)
    {
    }

    /**
     * Returns the live list rather than a copy, so clearAll also empties lists handed out earlier.
     */
    List getErrors()
    {
        return this.errors;
    }

    List getEvents()
    {
        return this.events;
    }

    List getWarnings()
    {
        return this.warnings;
    }

    void clearAll()
    {
        this.errors.clear();
        this.warnings.clear();
        this.events.clear();
    }

}

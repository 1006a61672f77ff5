/*
 * Listens to rule inferencing and to attribute value resets. Each inferred rule event is kept raw
 * and also filed by its name as an error, a warning or a generic event; resets are kept as
 * received. The lists grow across inferencing runs until clearAll empties all five together. The
 * getters hand out the live lists, so callers see later additions and clears.
 */
package com.oracle.determinations.interview.engine.data.local;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.InferencingListener;
import com.oracle.determinations.engine.util.AttributeValueResetListener;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.event.GenericRuleEvent;

import java.util.ArrayList;
import java.util.List;

public final class InterviewInferencingEventListener
        implements InferencingListener, AttributeValueResetListener
{
    /**
     * These three raw lists hold the wrapped RuleEventError, GenericRuleEvent and RuleEventWarning
     * objects built in ruleInferenced.
     */
    private ArrayList errors = new ArrayList();
    private ArrayList events = new ArrayList();
    private ArrayList warnings = new ArrayList();
    /** Every event inferred since the last clear, as the engine gave it. */
    private ArrayList<InferencingEvent> inferencingEvents = new ArrayList<InferencingEvent>();
    /** Every attribute value the rules reset since the last clear. */
    private ArrayList<AttributeValueResetEvent> valueResetEvents = new ArrayList<AttributeValueResetEvent>();

    public InterviewInferencingEventListener()
    {

    }

    public void beginInferencing(InferencingEvent inferencingEvent)
    {
    }

    /**
     * Matching is case-sensitive, and the literal is the receiver, so a null name is not an error
     * or warning and lands in events.
     */
    public void ruleInferenced(InferencingEvent inferencingEvent)
    {
        inferencingEvents.add(inferencingEvent);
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

    public List getErrors()
    {
        return this.errors;
    }

    public List getEvents()
    {
        return this.events;
    }

    public List getWarnings()
    {
        return this.warnings;
    }

    /**
     * All five lists are cleared together, so the raw and filed lists stay in step.
     */
    public void clearAll()
    {
        this.errors.clear();
        this.warnings.clear();
        this.events.clear();
        this.inferencingEvents.clear();
        this.valueResetEvents.clear();
    }


    /**
     * Resets are appended in the order they arrive.
     */
    public void handle(AttributeValueResetEvent event)
    {
        valueResetEvents.add(event);
    }

    public List<AttributeValueResetEvent> getValueResetEvents()
    {
        return this.valueResetEvents;
    }

    public List<InferencingEvent> getInferencingEvents()
    {
        return this.inferencingEvents;
    }
}

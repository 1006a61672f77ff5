/*
 * Carries the rulebase, the assessment data being mapped and the configuration to an
 * OnMapDataEventHandler. The constructor stores each reference, and the getters return the same
 * objects.
 */
package com.oracle.determinations.server.assess.extensions.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.data.AssessData;

/**
 * The event object that defines out {@link OnMapDataEventHandler}'s event.
 */
public final class OnMapDataEvent implements AssessEvent
{
	private InterviewRulebase rb;
	private AssessData data;
	private AssessConfig config;

	public OnMapDataEvent(final InterviewRulebase rb, final AssessData data, final AssessConfig config)
	{
		this.rb = rb;
		this.data = data;
		this.config = config;
	}

	public AssessConfig getConfig() {
		return config;
	}

	public InterviewRulebase getRulebase() {
		return rb;
	}

	/**
	 * Returns the object the event was built with, not a copy, so changes made through it act on
	 * that object.
	 */
	public AssessData getData() {
		return data;
	}
}

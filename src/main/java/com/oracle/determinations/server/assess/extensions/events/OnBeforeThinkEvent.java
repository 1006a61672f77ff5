/*
 * Holds the rulebase, session and configuration given to an OnBeforeThinkEventHandler. All three
 * are set in the constructor and are only read back afterwards through the getters.
 */
package com.oracle.determinations.server.assess.extensions.events;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.AssessConfig;

/**
 * The event object that defines out {@link OnBeforeThinkEventHandler}'s event.
 */
public final class OnBeforeThinkEvent implements AssessEvent
{
	private Session session;
	private AssessConfig config;
	private InterviewRulebase rb;

	/**
	 * Arguments are stored as given, with the rulebase first. A null is kept and later returned by
	 * its getter.
	 */
	public OnBeforeThinkEvent(final InterviewRulebase rb, final Session session, final AssessConfig config)
	{
		this.session = session;
		this.config = config;
		this.rb = rb;
	}

	public AssessConfig getConfig() {
		return config;
	}

	public Session getSession() {
		return session;
	}
	
	public InterviewRulebase getRulebase() {
		return rb;
	}
}

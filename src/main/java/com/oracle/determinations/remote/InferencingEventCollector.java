package com.oracle.determinations.remote;

import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper listener that collects the {@code InferencingEvent} instances
 * reported for inferenced rules.
 * 
 */
class InferencingEventCollector implements InferencingListener {
	
	private final static long serialVersionUID = 1154071503081043639L;
	/**
	 * Events are kept in the order they are reported and grow until clearEvents is called.
	 */
	private final List m_Events = new ArrayList();


	public void beginInferencing(InferencingEvent event) {
		// nothing to do
	}

	public void endInferencing(InferencingEvent event) {
		// nothing to do
	}

	public void ruleInferenced(InferencingEvent event) {
		m_Events.add(event);
	}

	
	/** Returns a read-only list of {@code InferencingEvent} instances */
	public List getEvents() {
		// A live view, so clearEvents also empties lists already handed out.
		return Collections.unmodifiableList(m_Events);
	}
	
	public void clearEvents() {
		m_Events.clear();
	}
}

/*
 * Records what happens while one session infers. Each inferenced rule event is sorted by its name
 * into an error, warning or generic list, and every attribute value reset is kept in arrival
 * order. The getters hand out the live lists, so AssessResult shares them with this listener
 * rather than holding copies.
 */
package com.oracle.determinations.server.assess;

import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingListener;
import com.oracle.determinations.engine.util.AttributeValueResetListener;
import com.oracle.determinations.server.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.server.assess.data.AssessRuleEvent;
import com.oracle.determinations.server.assess.data.AssessWarningRuleEvent;

import java.util.ArrayList;
import java.util.List;

public class AssessInferencingListener implements InferencingListener, AttributeValueResetListener  {

	private static final long serialVersionUID = 1L;
	private final List<AssessRuleEvent> events = new ArrayList<>();
	private final List<AssessErrorRuleEvent> errorEvents = new ArrayList<>();
	private final List<AssessWarningRuleEvent> warningEvents = new ArrayList<>();
	private final List<AttributeValueResetEvent> valueResetEvents = new ArrayList<>();

	private final AssessConfig config;

	/**
	 * Names are compared ignoring case, so "Error" and "ERROR" both count as errors.
	 */
	private final static String ERROR_EVENT_NAME = "error";
	private final static String WARNING_EVENT_NAME = "warning";

	AssessInferencingListener(AssessConfig config) {
		this.config = config;
	}


	/**
	 * Begin and end notifications carry nothing that is recorded.
	 */
	public void beginInferencing(InferencingEvent event) {}

	public void endInferencing(InferencingEvent event) {}
	

	/**
	 * Example: an event named "Warning" goes to warningEvents; one named "check" goes to the
	 * generic events list.
	 */
	public void ruleInferenced(InferencingEvent event) {

		if(ERROR_EVENT_NAME.equalsIgnoreCase(event.getName())) {
			errorEvents.add(new AssessErrorRuleEvent(event, this.config));
		} else if(WARNING_EVENT_NAME.equalsIgnoreCase(event.getName())){
			warningEvents.add(new AssessWarningRuleEvent(event, this.config));
		} else {
			events.add(new AssessRuleEvent(event, this.config));
		}

	}
	

	/**
	 * AssessEngine reads this list after think and reports only its first entry.
	 */
	public void handle(AttributeValueResetEvent e) {
		valueResetEvents.add(e);
	}
	

    public List<AssessRuleEvent> getEvents() {
		return events;
	}

	public List<AssessWarningRuleEvent> getWarningEvents() {
		return warningEvents;
	}

	public List<AssessErrorRuleEvent> getErrorEvents() {
		return errorEvents;
	}

	public List<AttributeValueResetEvent> getValueResetEvents() {
		return this.valueResetEvents;
	}

}

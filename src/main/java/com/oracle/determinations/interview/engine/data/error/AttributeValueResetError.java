package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * A submitted attribute value was reset by the rules straight away, so it can not be kept.
 */
public class AttributeValueResetError extends LocalAbstractAttributeError {

	private final AttributeValueResetEvent event;

	public AttributeValueResetError(AttributeValueResetEvent event) {
		super("The value of attribute '" + event.getAttribute().getName() + "' was reset by the rules.",
				event.getAttribute(), new InterviewInstanceIdentifier(event.getFilterInstance()), "AttributeValueResetError");
		this.event = event;
	}

	public AttributeValueResetEvent getEvent() {
		return event;
	}
}

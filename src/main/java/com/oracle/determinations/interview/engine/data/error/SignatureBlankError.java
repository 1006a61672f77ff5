/*
 * Builds the error for a blank mandatory signature, naming the entity instance in its message when
 * a context is known.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

/**
 * A mandatory signature control was left blank.
 */
public class SignatureBlankError extends ControlError {

	private final InterviewInstanceIdentifier context;

	public SignatureBlankError(InterviewControl ctrl) {
		this(ctrl.getId(), ctrl.getContext());
	}

	public SignatureBlankError(InterviewInstanceIdentifier context, ControlTemplate template) {
		// Passes a null control id, so this error names no control, only the context.
		this(null, context);
	}

	private SignatureBlankError(String controlId, InterviewInstanceIdentifier context) {
		// A null context still gives a full sentence, "A mandatory signature is missing.", without
		// a quoted name.
		super("A mandatory signature is missing" + (context != null ? " for '" + context + "'." : "."),
				"SignatureBlankError", controlId);
		this.context = context;
	}

	public InterviewInstanceIdentifier getContext() {
		return context;
	}
}

/*
 * Reports a mandatory attachment control that has no files. Every public constructor passes
 * through the private one, which builds the message from the optional instance context and hands
 * the control id, if known, to ControlError, so the error relates only to that control.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

/**
 * A mandatory attachment control has no files.
 */
public class MissingAttachmentError extends ControlError {

	private final InterviewInstanceIdentifier context;

	public MissingAttachmentError() {
		// The casts select the private constructor, since bare nulls would also match the
		// (context, template) overload.
		this((String) null, (InterviewInstanceIdentifier) null);
	}

	public MissingAttachmentError(InterviewControl ctrl) {
		this(ctrl.getId(), ctrl.getContext());
	}

	public MissingAttachmentError(InterviewInstanceIdentifier context, ControlTemplate template) {
		this(null, context);
	}

	private MissingAttachmentError(String controlId, InterviewInstanceIdentifier context) {
		// With no context the message ends right after "missing" with a full stop; otherwise the
		// context's text is quoted.
		super("A mandatory attachment is missing" + (context != null ? " for '" + context + "'." : "."),
				"MissingAttachmentError", controlId);
		this.context = context;
	}

	public InterviewInstanceIdentifier getContext() {
		return context;
	}
}

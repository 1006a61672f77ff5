/*
 * Runs one assessment. It opens an engine session on the model's rulebase in the given locale,
 * attaches a listener, loads the request data into the session and runs think. The session and the
 * recorded events are then wrapped into an AssessResult.
 */
package com.oracle.determinations.server.assess;

import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.exceptions.AttributeValueException;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.SessionCreationException;
import com.oracle.determinations.server.exceptions.ThinkException;

public final class AssessEngine {
	private AssessEngine(){}

	public static AssessResult assess(InterviewRulebase rb, String locale, AssessConfig config, AssessData data) {

		Session session = createSession(rb, locale);
		AssessInferencingListener eventListener = new AssessInferencingListener(config);
		// Attached before think so that every rule event and value reset from inferencing is
		// recorded.
		session.addInferencingListener(eventListener);

		RuleSessionUtils.mapData(session, data);

		try {
			
			session.think();

			// the first value reset found is reported as an error
			for (AttributeValueResetEvent e : eventListener.getValueResetEvents()) {
				String reason = e.getAttribute().getUserValidationMessage(e.getInstance());
				if (reason == null) reason = "Invalid value";


				throw new AttributeValueException(e.getInstance(), e.getAttribute(), e.getValue(), reason);
			}
		}
		catch (DeterminationsServerException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new ThinkException(rb.getIdentifier(), ex);
		}

		return new AssessResult(config, data, rb, session, eventListener);
	}

	/**
	 * Failures while building the session are wrapped with both the rulebase identifier and the
	 * locale.
	 */
	private static Session createSession(InterviewRulebase rb, String locale) {
		try {
			return new Session(rb.getRulebase(), locale);
		}
		catch (Exception ex) {
			throw new SessionCreationException(rb.getIdentifier(), locale, ex);
		}
	}
}

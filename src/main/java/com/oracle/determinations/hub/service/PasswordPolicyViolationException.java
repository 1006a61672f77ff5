/*
 * Carries the broken password rules alongside the exception message, so a caller that catches it
 * can show each rule as its own message.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import com.oracle.determinations.hub.web.action.WebMessage;

import java.util.Collections;
import java.util.List;

/**
 * A new password breaks the password policy; the messages say which rules.
 */
public class PasswordPolicyViolationException extends HubRuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<WebMessage> violations;

	public PasswordPolicyViolationException(String message, List<WebMessage> violations) {
		super(message);
		// A null list is replaced by an empty one, so getViolations never returns null.
		this.violations = violations == null ? Collections.<WebMessage>emptyList() : violations;
	}

	public List<WebMessage> getViolations() {
		return violations;
	}
}

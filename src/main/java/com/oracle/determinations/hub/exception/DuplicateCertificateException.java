/*
 * Rejects a certificate whose fingerprint is already stored, under the code DuplicateCertificate
 * with the fingerprint as its one named argument.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A certificate with the same fingerprint is already stored.
 */
public class DuplicateCertificateException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public DuplicateCertificateException(String fingerprint) {
		// The fingerprint is concatenated as given, so a null fingerprint reads as null in the
		// text.
		super("A certificate with the fingerprint " + fingerprint + " already exists");
		this.argumentNames = new String[] { "Fingerprint" };
		// Paired by index with argumentNames: Fingerprint maps to this value.
		this.messageArgs = new Object[] { fingerprint };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "DuplicateCertificate";
	}

	@Override
	public String[] getArgumentNames() {
		return argumentNames;
	}

	@Override
	public Object[] getMessageArgs() {
		return messageArgs;
	}
}

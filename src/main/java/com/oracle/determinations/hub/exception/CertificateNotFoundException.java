package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A certificate or key that the request names does not exist.
 */
public class CertificateNotFoundException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public CertificateNotFoundException(String message) {
		super(message);
		this.argumentNames = new String[0];
		this.messageArgs = new Object[0];
	}

	/**
	 * @param argumentName the name under which the value is reported
	 */
	public CertificateNotFoundException(String message, String value, String argumentName) {
		super(message);
		this.argumentNames = new String[] { argumentName };
		this.messageArgs = new Object[] { value };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "CertificateNotFound";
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

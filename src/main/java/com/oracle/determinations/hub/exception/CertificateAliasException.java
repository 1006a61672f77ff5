package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A certificate or key alias is already taken, invalid, or its stored key cannot be decoded.
 */
public class CertificateAliasException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	private final String alias;

	public CertificateAliasException(String alias, String message) {
		super(message);
		this.alias = alias;
		this.argumentNames = new String[] { "Alias" };
		this.messageArgs = new Object[] { alias };
	}

	public CertificateAliasException(Throwable cause, String alias, String message) {
		super(message, cause);
		this.alias = alias;
		this.argumentNames = new String[] { "Alias" };
		this.messageArgs = new Object[] { alias };
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "CertificateAliasError";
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

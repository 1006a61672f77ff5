/*
 * Reports a version with no stored snapshot under the code SnapshotNotFound, with the version id
 * in the text and as the VersionId argument.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * No snapshot is stored for the deployment version.
 */
public class SnapshotNotFoundException extends HubRuntimeException implements DisplayableMessageException, CodedMessage {

	private static final long serialVersionUID = 1L;

	private final String[] argumentNames;
	private final Object[] messageArgs;

	public SnapshotNotFoundException(String message, int versionId) {
		// For message No snapshot and versionId 7 the text becomes No snapshot: 7.
		super(message + ": " + versionId);
		this.argumentNames = new String[] { "VersionId" };
		// Boxed to an Integer so it fits the Object array.
		this.messageArgs = new Object[] { versionId };
	}

	@Override
	public LocalizableMessage getDisplayableMessage() {
		return new LocalizableMessage(getMessage());
	}

	@Override
	public String getMessageCode() {
		return "SnapshotNotFound";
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

/*
 * Defines a control error for a file whose extension is not on an upload group's allowed list. It
 * keeps the rejected extension and the allowed collection, and prints the collection in the
 * message with its toString.
 */
package com.oracle.determinations.interview.engine.data.error;

import java.util.Collection;

/**
 * An attachment's file extension is not in its upload group's list of allowed extensions.
 */
public class AttachmentNotAllowedError extends ControlError {

	private final String extension;
	private final Collection<String> allowed;

	public AttachmentNotAllowedError(String fileName, String extension, Collection<String> allowed) {
		// Without a control id, this passes null on to the full constructor.
		this(fileName, extension, allowed, null);
	}

	public AttachmentNotAllowedError(String fileName, String extension, Collection<String> allowed, String controlId) {
		super("The attachment '" + fileName + "' has the extension '" + extension + "', which is not allowed. Allowed: " + allowed + ".",
				"AttachmentNotAllowedError", controlId);
		this.extension = extension;
		// The collection is stored as given, so getAllowedExtensions returns that same object.
		this.allowed = allowed;
	}

	public String getExtension() {
		return extension;
	}

	public Collection<String> getAllowedExtensions() {
		return allowed;
	}
}

/*
 * Immutable pair of an attachment id and file name, which ScreenData matches against a control's
 * existing uploads by id; the constructor takes the id first.
 */
package com.oracle.determinations.server.interview;

public class ExistingAttachment {
	private String fileName;
	private String attachmentId;
	
	public ExistingAttachment(String attachmentId, String fileName) {
		this.attachmentId = attachmentId;
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAttachmentId() {
		return attachmentId;
	}
}

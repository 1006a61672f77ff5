package com.oracle.determinations.server.interview;

/**
 * A file sent with a request to be attached to the session: its file name and its content as sent
 * (base64 text).
 */
public class FileData {
	private final String fileName;
	private final String content;

	public FileData(String fileName, String content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContent() {
		return content;
	}
}

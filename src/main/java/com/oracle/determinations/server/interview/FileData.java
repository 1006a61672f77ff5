package com.oracle.determinations.server.interview;

import com.oracle.determinations.server.exceptions.InvalidRequestException;

import java.util.Base64;

/**
 * A file sent with a request to be attached to the session: its file name and its content, sent
 * as base64 text and kept decoded.
 */
public class FileData {
	private final String fileName;
	private final byte[] content;

	/**
	 * @param fileName the name of the file
	 * @param base64Content the content as base64 text (line breaks allowed)
	 * @throws InvalidRequestException when the content is not base64
	 */
	public FileData(String fileName, String base64Content) {
		this.fileName = fileName;
		try {
			this.content = Base64.getDecoder().decode(base64Content.replaceAll("\\s", ""));
		} catch (IllegalArgumentException ex) {
			throw new InvalidRequestException("Content of file '" + fileName + "' is not valid base64", ex);
		}
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}
}

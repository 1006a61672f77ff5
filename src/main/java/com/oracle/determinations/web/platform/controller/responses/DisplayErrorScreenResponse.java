package com.oracle.determinations.web.platform.controller.responses;

/**
 * An application specific type of response that would indicate that a given error has occurred.
 * <p>
 * The reason it's important to differentiate between a "normal" response and an error response is so
 * that the driver doesn't have to unpeel the response to find out if there is an error in the
 * current HTTP session.
 */
public final class DisplayErrorScreenResponse extends DisplayScreenResponse {

	/**
	 * Construct a new <code>DisplayErrorScreenResponse</code> with a given content type and
	 * error screen contents.
	 * 
	 * @param contentType
	 *            the MIME type associtated with the screen.
	 * @param content
	 *            the contents of the screen.
	 */
	public DisplayErrorScreenResponse(String contentType, String content) {
		super(contentType, content);
	}

}

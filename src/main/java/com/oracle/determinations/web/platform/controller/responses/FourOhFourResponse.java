package com.oracle.determinations.web.platform.controller.responses;

/**
 * A response indicating that a 404 http error code should be sent to the client/browser.
 */
public final class FourOhFourResponse extends Response {
	/**
	 * Construct a new <code>FourOhFourResponse</code>.
	 */
	public FourOhFourResponse() {
	}
}

package com.oracle.determinations.web.platform.controller.responses;

/**
 * A response indication that the browser should be redirected to an external url.
 */
public final class ExternalRedirectResponse extends Response {
	
	private final String targetURL;

	/**
	 * Construct a new <code>ExternalRedirectResponse</code> for a external url.
	 * 
	 * @param targetURL
	 *            the fully qualified URL to which browser should be redirected.
	 */
	public ExternalRedirectResponse(String targetURL) {
		this.targetURL = targetURL;
	}

	/**
	 * Returns the target url.
	 * 
	 * @return the target url.
	 */
	public String getTargetURL() {
		return this.targetURL;
	}
}

package com.oracle.determinations.web.platform.controller.responses;

import com.oracle.determinations.web.platform.util.URI;

/**
 * A response indication that the browser should be redirected to a given URI.
 */
public final class RedirectResponse extends Response {
	
	private URI uri;

	/**
	 * Construct a new <code>RedirectResponse</code> for a given resource.
	 * 
	 * @param uri
	 *            the URI to which browser should be redirected.
	 */
	public RedirectResponse(URI uri) {
		this.uri = uri;
	}

    /**
     * Construct a new <code>RedirectResponse</code> for a given resource.
     * 
     * @param uri
     *            the URI to which browser should be redirected.
     * @param isFake
     *            ignored.
     */
    public RedirectResponse(URI uri, boolean isFake) {
        this.uri = uri;
    }

	/**
	 * Returns the URI of the resource to which the browser should be redirected.
	 * 
	 * @return the URI of the resource to which the browser should be redirected.
	 */
	public URI getURI() {
		return this.uri;
	}

    
    /**
     * Sets whether or not this redirect response should behave like a normal redirect response. The
     * value is ignored.
     *  
     * @param isFake
     *            ignored.
     */
    public void setIsFakeRedirect(boolean isFake) {
        
    }
    
    /**
     * Returns whether or not this redirect should behave like a normal redirect response.
     * 
     * @return always <code>false</code>.
     */
    public boolean getIsFakeRedirect() {
        //This is the automatic default.
        return false;
    }
}

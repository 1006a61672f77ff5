package com.oracle.determinations.server.exceptions;

/**
 * An exception thrown when a resource (file, template, etc) cannot be found.
 * 
 */
public class MissingResourceException extends SoapServerException {
	/**
	 * Creates a new MissingResourceException with a message an optional cause.
	 * 
	 * @param resourcePath The path of the missing resource.
	 * @param throwable The cause of the exception.
	 */
	public MissingResourceException(String resourcePath, Throwable throwable) {
		// This is a server fault, since a missing resource is not caused by the client request.
		// The name is the same as java.util.MissingResourceException, so check imports.
		super("Could not find resource: " + resourcePath, throwable);
	}
	
	/**
	 * Creates a new MissingResourceException with a message.
	 * 
	 * @param resourcePath The path of the missing resource.
	 */
	public MissingResourceException(String resourcePath) {
		super("Could not find resource: " + resourcePath);
	}
}

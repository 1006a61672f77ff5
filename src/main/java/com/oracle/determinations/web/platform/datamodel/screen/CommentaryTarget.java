package com.oracle.determinations.web.platform.datamodel.screen;

/**
 * Describes the commentary target to <code>NativeScreen</code> and its dependent classes.
 */
public interface CommentaryTarget 
{
	/**
	 * Returns the screen commentary target, properly encoded.
	 * 
	 * @return screen commentary target, properly encoded
	 */
	String getCommentaryTarget();
	
	/**
	 * Returns the screen commentary target, without any encoding.
	 * 
	 * @return screen commentary target, without any encoding
	 */
	String getRawCommentaryTarget();
	
	/**
	 * Returns the encoded commentary target URL.
	 * @return the encoded commentary target URL.
	 */
	String getCommentaryURL();
	
	/**
	 * If the target has commentary.
	 * @return true if the target has commentary
	 */
	boolean hasCommentary();
}

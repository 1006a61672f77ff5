/*
 * Holds the settings of one cookie in final fields. The second constructor builds a removal entry
 * with a null value, maxAge -1, and neither the secure nor the HttpOnly flag.
 */
package com.oracle.determinations.web.util;

public class SimpleCookie  {

	public final String value; 
	public final String path; 
	public final int maxAge;
	public final boolean secure;
	public final boolean httpOnly;
	
	/**
	 * The httpOnly argument comes before secure, the reverse of the field order.
	 */
	public SimpleCookie(String value, String path, int maxAge, boolean httpOnly, boolean secure) {
		this.value = value;
		this.path = path;
		this.maxAge = maxAge;
		this.httpOnly = httpOnly;
		this.secure = secure;
	}
	
	//cookie removal
	public SimpleCookie(String path) {
		this.value = null;
		this.secure = false;
		this.maxAge = -1;
		this.httpOnly = false;
		this.path = path;
	}
	
	
	
}

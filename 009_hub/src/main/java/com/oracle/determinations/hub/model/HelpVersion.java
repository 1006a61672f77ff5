package com.oracle.determinations.hub.model;

/**
 Base location of the help documentation
 */
public final class HelpVersion {
	
	/**
	 * Has no trailing slash, so callers that append a path must supply the separator.
	 */
	public static final String URL = "https://documentation.custhelp.com/euf/assets/devdocs";
	
	private HelpVersion() {
    }

}

package com.oracle.determinations.web.platform.plugins;

/**
 * An interface that extends PlatformPlugin. A Plugin implementing this
 * Interface provides a Plugin instance per session.
 * 
 */
public interface PlatformSessionPlugin extends PlatformPlugin {

	/**
	 * Returns an instance of this class than uses the provided RegisterArgs
	 * 
	 * @param args
	 *            The RegisterArgs to use
	 * @return An instance of this class
	 */
	public PlatformSessionPlugin getInstance(PlatformSessionRegisterArgs args);
}

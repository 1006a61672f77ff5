package com.oracle.determinations.util.plugins;

/**
 * A plug-in that holds resources and is told when its owner is done with it.
 */
public interface DestroyablePlugin extends Plugin
{
	/**
	 * Called just before the plug-in is discarded.
	 */
	public void destroy();
}

package com.oracle.determinations.util.plugins;

/**
 * Marker for every plug-in. A plug-in class is registered with a {@link PluginRegistry}, which
 * creates its instances through the plug-in's own getInstance method: a static or instance method
 * named getInstance that takes the {@link RegisterArgs} of its kind (or no argument at all).
 */
public interface Plugin
{
	/**
	 * Called just before the plug-in is discarded. Plug-ins that hold nothing to release keep this
	 * default; those that do implement {@link DestroyablePlugin}.
	 */
	public default void destroy()
	{
	}
}

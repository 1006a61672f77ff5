package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.util.plugins.Plugin;

/**
 * Marker interface for all Platform Plugins.
 * 
 * Platform Plugins allow users to extend the Determinations Platform by
 * implementing new functionality in java.
 * 
 */
public interface PlatformPlugin extends Plugin {

}

package com.oracle.determinations.server.plugins;

import com.oracle.determinations.util.plugins.Plugin;

/**
 * Base class for plugins to Oracle Determinations Server.
 * 
 */
public interface DSPlugin extends Plugin {
}

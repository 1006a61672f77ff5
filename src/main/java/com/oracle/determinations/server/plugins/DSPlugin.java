package com.oracle.determinations.server.plugins;

import com.oracle.determinations.util.plugins.Plugin;

/**
 * Plugin interface for use with the server.
 */
public interface DSPlugin extends Plugin {

}

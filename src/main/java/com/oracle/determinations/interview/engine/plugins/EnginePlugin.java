package com.oracle.determinations.interview.engine.plugins;

import com.oracle.determinations.util.plugins.Plugin;

/**
 * Engine level plugin.
 *
 */
public interface EnginePlugin  extends Plugin {

}

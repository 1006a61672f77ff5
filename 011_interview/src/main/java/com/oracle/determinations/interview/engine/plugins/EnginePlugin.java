package com.oracle.determinations.interview.engine.plugins;

import com.oracle.determinations.util.plugins.Plugin;

/**
 * Root of all Interview Engine plugin implementations. Plugins, such as data adaptors and commentary providers, are
 * used to customize various aspects of Determinations Interview user interfaces.
 */
public interface EnginePlugin extends Plugin
{
}

package com.oracle.determinations.interview.web.common.plugins;

import com.oracle.determinations.util.plugins.Plugin;

/**
 * Marker interface of the web interview platform's plug-ins.
 */
public interface PlatformPlugin extends Plugin
{
}

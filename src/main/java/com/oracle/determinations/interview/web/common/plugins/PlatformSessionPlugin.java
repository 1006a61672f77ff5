package com.oracle.determinations.interview.web.common.plugins;

/**
 * A plug-in with one instance per interview session.
 */
public interface PlatformSessionPlugin extends PlatformPlugin
{
    /**
     * Returns the instance to use for the session that the args carry.
     */
    PlatformSessionPlugin getInstance(PlatformSessionRegisterArgs args);
}

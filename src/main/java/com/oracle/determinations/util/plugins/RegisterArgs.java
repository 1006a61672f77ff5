package com.oracle.determinations.util.plugins;

/**
 * Marker for the arguments handed to a plug-in's getInstance method. Each kind of plug-in has its
 * own implementation carrying what that plug-in needs (engine, session, servlet context, ...).
 */
public interface RegisterArgs
{
}

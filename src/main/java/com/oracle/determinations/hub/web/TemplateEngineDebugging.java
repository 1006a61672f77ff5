package com.oracle.determinations.hub.web;

/**
 * For development purposes only
 * 
 */
public class TemplateEngineDebugging
{

    /** File system path to load Velocity templates from; null to load them from the classpath. */
    public static String DeveloperVelocityTemplatePath = null;

}

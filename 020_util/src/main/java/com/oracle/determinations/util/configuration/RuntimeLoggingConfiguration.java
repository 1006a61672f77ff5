package com.oracle.determinations.util.configuration;

/**
 * Basic internal logging config
 */
public class RuntimeLoggingConfiguration {
    String level;
}

package com.oracle.determinations.interview.util;

/**
 * Definition for constants that are used in the engine in various places.
 * 
 */
public final class EngineConstants {
    
    /**
     * Private constructor to prevent instantiating this utility class.
     */
    private EngineConstants() { }
    
    
    /**
     * Entity identifier that can be used to reference the global entity.
     */
    public static final String GLOBAL_ENTITY_ID = "global";
    
    /**
     * The name of the system event type that is fired when a warning event occurs.
     */
    public static final String WARNING_EVENT_NAME = "warning";
    
    /**
     * The name of the system event type that is fired when an error event occurs.
     */
    public static final String ERROR_EVENT_NAME = "error";
    
    /**
     * Character used to separate container and control ID's when generating a fully qualified ID
     */
    public static final String CONTROL_ID_SEPARATOR = "";
    
}

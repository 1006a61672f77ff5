package com.oracle.determinations.engine.local;

/**
 * Manages the logging needs for all classes
 *
 *
 */
public final class EngineLoggingManager {

    /**
     * The engine logger currently in use
     * 
     */
    public volatile static EngineLogger INSTANCE =
        EngineNullLogger.INSTANCE;
    
    /**
     * Instantiation for the Logging Manager
     */
    private EngineLoggingManager() {

        // should never be instantiated
        super();
    }

    /**
     * Simply checks if the system is in a logging enabled state
     *
     * @return
     */
    public static boolean isLogging() {
        
        // Decided by identity with the null logger rather than by asking INSTANCE. Any logger
        // other than the null one counts as logging.
        return INSTANCE != EngineNullLogger.INSTANCE;
    }
    
    /**
     * Enables logging if the in-logging value passed is {@code true}.
     * @param logging {@code true} to enable logging
     */
    public static void setLogging(boolean logging) {
      // Enabling always installs the Log4J singleton, whose output still depends on Log4J levels.
      // The volatile field makes the switch visible to all threads.
      if (logging)
        INSTANCE = EngineLog4jLogger.INSTANCE;
      else
        INSTANCE = EngineNullLogger.INSTANCE;
    }

}

package com.oracle.determinations.interview.util;

/**
 * Holds global constants for the HInterview Engine.
 */
public final class EngineConstants {
  
  /** Global instance identifier. */
  public static final String GLOBAL_ENTITY_ID = "global";
  
  /** Name given to the default summary screen when defined programatically. */
  public static final String DEFAULT_SUMMARY_SCREEN_NAME = "summary";
  
  /** Name given to the default data review screen when defined programatically. */
  public static final String DEFAULT_DATA_REVIEW_SCREEN_NAME = "Default Data Review";
  
  /** Title given to the default data review screen when defined programatically. */
  public static final String DEFAULT_DATA_REVIEW_SCREEN_TITLE = "Default Data Review";

  /** Name given to the default screen order when defined programatically. */
  public static final String DEFAULT_SCREEN_ORDER_NAME = "Default Screen Order";
  
  /** Id given to the default screen order when defined programatically. */
  public static final String DEFAULT_SCREEN_ORDER_ID = "DefaultScreenOrder";

  /** The warning event name used for reporting. */
  public static final String WARNING_EVENT_NAME = "warning";
  
  /** The error event name used for reporting. */
  public static final String ERROR_EVENT_NAME = "error";
  
  /** Separator for controls built with compound identifiers (such as containers). */
  public static final String CONTROL_ID_SEPARATOR = "";

  /**
   * Private constructor to prevent instaniation of this class.
   */
  private EngineConstants() {
    // Nothing to do.
  }
  
}

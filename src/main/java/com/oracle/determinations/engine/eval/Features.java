package com.oracle.determinations.engine.eval;

/**
 * A public interface which provides information about features exposed
 * by expressions which may or may not be used by wrapper implementations.
 */
public final class Features
{
  /**
   * All expressions have features.  For most primitive operations there is
   * no additional features.
   */
  public static final short DEFAULT               = 0;

  /**
   * When a function call which is provided by the user exists within the
   * expression hierarchy, this value will appear.
   */
  public static final short CUSTOM_FUNCTION_CALL  = 1;

  /**
   * When a formatter call which is provided by the user exists within
   * the expression hierarchy, this value will appear.
   */
  public static final short CUSTOM_FORMATTER_CALL = 2;

  /**
   * When a scope reference exists at any level of the expression hierarchy,
   * this value will appear.  Variants include ATTRIBUTE_REFERENCED and
   * RELATIONSHIP_REFERENCED.
   */
  public static final short SCOPE_REFERENCED      = 4;

  /**
   * When an attribute is referenced at any point within the expression
   * hierarchy, this value will also appear.
   */
  public static final short ATTRIBUTE_REFERENCED  = 8;

  /**
   * When a relationship is referenced at any point within the expression
   * hierarchy, this value will also appear.
   */
  public static final short RELATIONSHIP_REFERENCED = 16;

  /**
   * You cannot create this type.
   */
  private Features()
  {
  }
}

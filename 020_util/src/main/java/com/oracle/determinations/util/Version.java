/*
 * Holds the build's version numbers as constants and prints them as a one-line banner when run.
 */
package com.oracle.determinations.util;

public final class Version {
  public static final String VERSION_MAJOR = "12";
  public static final String VERSION_MINOR = "2";
  public static final String VERSION_PATCH = "14";
  public static final String VERSION_BUILD = "202";

  public static final String VERSION_ID = new StringBuffer(VERSION_MAJOR)
  .append('.').append(VERSION_MINOR)
  .append('.').append(VERSION_PATCH)
  .append('.').append(VERSION_BUILD)
  .toString();
  /**
   * Same join without the build part, giving "12.2.14" here.
   */
  public static final String COMPATIBLE_VERSION = new StringBuffer(VERSION_MAJOR)
  .append('.').append(VERSION_MINOR)
  .append('.').append(VERSION_PATCH)
  .toString();

  public static final String RELEASE_DATE = "Tuesday, 30 April 2019 12:07";
  public static final String RELEASE_NAME = "19A";
  
  public static final String PREVIOUS_VERSION = "12.2.13";

  private Version() {
    // This constructor intentionally left blank so that this class cannot be instantiated
  }
  
  /**
   * Prints VERSION_ID and RELEASE_DATE to standard output; the arguments are ignored.
   */
  public static void main(String[] args)
  {
    System.out.println("Oracle Policy Automation Determinations Utilities v" + VERSION_ID + " (" + RELEASE_DATE + ")");
  }  
}

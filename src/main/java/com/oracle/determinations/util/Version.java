/*
 * Holds the version constants, built from major, minor, patch and build parts, plus a main method
 * that prints them.
 */
package com.oracle.determinations.util;

public final class Version
{
   public static final String VERSION_MAJOR   = "12";
   public static final String VERSION_MINOR   = "2";
   public static final String VERSION_PATCH   = "17";
   public static final String VERSION_BUILD   = "350";
   public static final String VERSION_ID      = new StringBuffer()
         .append(VERSION_MAJOR)
         .append('.')
         .append(VERSION_MINOR)
         .append('.')
         .append(VERSION_PATCH)
         .append('.')
         .append(VERSION_BUILD)
         .toString();
   
   /**
    * The same without the build part, giving "12.2.17".
    */
   public static final String COMPATIBLE_VERSION = new StringBuffer()
         .append(VERSION_MAJOR)
         .append('.')
         .append(VERSION_MINOR)
         .append('.')
         .append(VERSION_PATCH)
         .toString();

   public static final String RELEASE_DATE = "Wednesday, 18 March 2020 11:43";
   public static final String RELEASE_NAME = "19D";
   
   public static final String PREVIOUS_VERSION = "12.2.16";
   
   // Prevent instantiation
   private Version()
   {
      // do nothing
   }
   
   // =========================================================================
   //
   //  Main method
   //
   // =========================================================================
   
   /**
    * Main method that allows you to get the version by running this class
    * 
    * @param args command-line arguments
    */
   public static void main(String[] args)
   {
      // Prints one line with VERSION_ID and RELEASE_DATE.
      System.out.println("Oracle Policy Automation Determinations Utilities v" + VERSION_ID + " (" + RELEASE_DATE + ")");
   }
}

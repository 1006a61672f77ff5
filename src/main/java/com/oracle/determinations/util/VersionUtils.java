/*
 * Compares dotted numeric version strings part by part; each yes/no helper maps the sign of
 * compare onto one relation.
 */
package com.oracle.determinations.util;

import com.oracle.determinations.util.text.StringUtils;

public class VersionUtils
{

  public static boolean isVersion(String actualVersion, String requiredVersion)
  {
    return compare(actualVersion, requiredVersion) == 0;
  }
  

  public static boolean isVersionOrHigher(String actualVersion, String requiredVersion)
  {
    return compare(actualVersion, requiredVersion) >= 0;
  }


  public static boolean isVersionOrLower(String actualVersion, String maximumVersion)
  {
    return compare(actualVersion, maximumVersion) <= 0;
  }


  public static boolean isLowerVersion(String actualVersion, String targetVersion)
  {
    return compare(actualVersion, targetVersion) < 0;
  }
  

  public static boolean isHigherVersion(String actualVersion, String targetVersion)
  {
    return compare(actualVersion, targetVersion) > 0;
  }
  
  
  /**
   * The version cut to its first three parts (major.minor.patch): "12.2.19.436" gives "12.2.19";
   * a version with three parts or fewer is returned as it is.
   */
  public static String getVersionToPatchLevel(String version)
  {
    String[] components = StringUtils.split(version, ".");
    if (components.length <= 3)
    {
      return version;
    }
    return components[0] + "." + components[1] + "." + components[2];
  }

  /**
   * Walks only as many parts as compareVersion has, so extra trailing parts of actualVersion are
   * ignored and missing ones count as 0. For example, compare("12", "12.0.1") checks 12=12, then
   * 0=0, then 0<1, and returns -1.
   */
  public static int compare(String actualVersion, String compareVersion)
  {
   String[] actualComponents = StringUtils.split(actualVersion, ".");
   String[] compareComponents = StringUtils.split(compareVersion, ".");
         
   for (int i = 0; i < compareComponents.length; i++)
   {
     // A part that is not a plain decimal integer makes Integer.parseInt throw
     // NumberFormatException.
     int baseComponent = i >= actualComponents.length ? 0 : Integer.parseInt(actualComponents[i]);
     int compareComponent = Integer.parseInt(compareComponents[i]);
     
     if (baseComponent < compareComponent) return -1;
     if (baseComponent > compareComponent) return 1;
   }
   
   return 0;
  }
  
}

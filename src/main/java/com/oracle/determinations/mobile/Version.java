/*
 * Reads four version numbers once, during class initialization, from DatabaseUtils.getVersion. It
 * exposes them through static getters and dotted strings; the class cannot be instantiated.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.platform.db.DatabaseUtils;

public class Version {

	/**
	 * The array must hold at least four entries, or class initialization fails with an
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] versionNumbers = DatabaseUtils.getVersion();
	private static int majorVersion = versionNumbers[0];
	private static int minorVersion = versionNumbers[1];
	private static int patchVersion = versionNumbers[2];
	private static int buildVersion = versionNumbers[3];
	
	private Version () {
		
	}
	
	public static int getMajor () {
		return majorVersion;
	}
	
	public static int getMinor () {
		return minorVersion;
	}
	
	public static int getPatch () {
		return patchVersion;
	}
	
	public static int getBuild () {
		return buildVersion;
	}
	
	public static String getVersionAsString () {
		return majorVersion + "." + minorVersion + "." + patchVersion + "." + buildVersion;
	}

	public static String getShortVersionAsString () {
		return majorVersion + "." + minorVersion + "." + patchVersion;
	}
}

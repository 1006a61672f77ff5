/*
 * Holds this web module's fixed version numbers and joins them into a dotted string, which
 * toString and the command-line entry point both print.
 */
package com.oracle.determinations.web;

public final class LocalVersion {
	
	private LocalVersion() {
	}
	
	private static final int major = 10;
	private static final int minor = 4;
	private static final int patch = 1;
	private static final int build = 60;
	
	public static int getMajor(){ return major; }
	public static int getMinor(){ return minor; }
	public static int getPatch(){ return patch; }
	public static int getBuild(){ return build; }
	public static String getVersion(){ return "" + major + "." + minor + "." + patch + "." + build; }
	public String toString(){ return getVersion(); }
	
	public static void main(String args[]) {
		System.out.println("Oracle Web Determinations v" + getVersion());
	}
}

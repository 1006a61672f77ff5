package com.oracle.determinations.web;

/**
 * Local version of the Web Determinations release, used to identify knowledge files.
 *
 */
public final class LocalVersion {

	/**
	 * These four values form the version string used to identify knowledge files, so any change
	 * alters that identifier.
	 */
	private final static int major = 10;
	private final static int minor = 4;
	private final static int patch = 2;
	private final static int build = 18;

	/**
	 * All members are static, so no instance is needed.
	 */
	private LocalVersion() {
		// preventing instances
	}

	/**
	 * Gets the major of the Web Determinations release.
	 * 
	 * @return The major.
	 */

	public static int getMajor() {

		return major;
	}

	/**
	 * Gets the minor revision level of the Web Determinations release.
	 * 
	 * @return The minor.
	 */

	public static int getMinor() {

		return minor;
	}

	/**
	 * Gets the patch level of the Web Determinations release.
	 * 
	 * @return The patch.
	 */

	public static int getPatch() {

		return patch;
	}

	/**
	 * Gets the build level of the Web Determinations release.
	 * 
	 * @return The build.
	 */

	public static int getBuild() {

		return build;
	}

	/**
	 * Gets the full version identifier for this class.
	 * 
	 * @return Full version of this class that provides all the version components separated by .
	 */
	public static String getVersion() {
		
		return (major + "." + minor + "." + patch + "." + build);
	}

	/**
	 * Returns the same value as getVersion().
	 * 
	 * @return The version as string
	 */
	
	@Override
	public String toString() {
		
		return getVersion();
	}

	/**
	 * Prints the version to standard output.
	 */
	public static void main(String[] args) {

		System.out.println("Oracle Web Determinations v" + getVersion());
	}
}

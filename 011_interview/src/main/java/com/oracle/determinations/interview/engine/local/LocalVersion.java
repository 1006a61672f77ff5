package com.oracle.determinations.interview.engine.local;

/**
 * Holds and prints the version of the interview engine.
 */
public final class LocalVersion {

	/**
	 * The text printed by main repeats this value literally, so both must change together.
	 */
	static final String VERSION_ID = "10.4.1.60";

	private LocalVersion() {
	}
	
	/**
	 * Prints the version.
	 * 
	 * @param args Not used
	 */
	public static void main(String[] args) {

		System.out.println("Oracle Determinations Engine Interview Engine v10.4.1.60");
	}
}

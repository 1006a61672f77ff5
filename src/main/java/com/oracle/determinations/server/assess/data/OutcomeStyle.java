package com.oracle.determinations.server.assess.data;

/**
 * This class is used to convert outcome style constants to strings and back.
 *
 */
public final class OutcomeStyle {
	
	/**
	 * The value only will not include much information and would not generally be much use.
	 */
	public static final byte VALUE_ONLY = 0;

	/**
	 * The decision report is substantially more information but best designed for highly knowledgeable users.
	 */
	public static final byte DECISION_REPORT = 1;
	
	/**
	 * The base attributes includes the list of base attributes used and where to derive them.
	 */
	public static final byte BASE_ATTRIBUTES = 2;
	
	// And their string counterparts.
	private static final String VALUE_ONLY_TEXT = "value-only";
	/**
	 * Each text maps back to its constant, so fromString(toString(s)) returns s for all three
	 * styles.
	 */
	private static final String DECISION_REPORT_TEXT = "decision-report";
	private static final String BASE_ATTRS_TEXT = "base-attributes";
	

	
	/**
	 * The class only holds constants and static conversions, so it is never instantiated.
	 */
	private OutcomeStyle() {
		// empty
	}


	/**
	 * Converts the style constant to a string.
	 * @param outcomeStyle - one of the OutcomeStyle constants but not an arbitrary number.
	 * @return The string associated with the style.
	 */
	public static String toString(byte outcomeStyle) {
		switch (outcomeStyle){
		case OutcomeStyle.VALUE_ONLY:
			return OutcomeStyle.VALUE_ONLY_TEXT;
		case OutcomeStyle.DECISION_REPORT:
			return OutcomeStyle.DECISION_REPORT_TEXT;
		case OutcomeStyle.BASE_ATTRIBUTES: 
			return OutcomeStyle.BASE_ATTRS_TEXT;
		default:
			// Any other byte is rejected rather than mapped, for example 3.
			throw new IllegalArgumentException("Unknown outcome style: " + outcomeStyle);
		}		
	}
	

	/**
	 * Converts the given string to the style const for working with.
	 * @param outcomeTypeString
	 * @return The style equal to the string.
	 */
	public static byte fromString(String outcomeTypeString) {
		// The match is exact and case-sensitive, so "Value-Only" or " value-only" throws. A null
		// argument throws NullPointerException.
		if (outcomeTypeString.equals(OutcomeStyle.VALUE_ONLY_TEXT)) {
			return OutcomeStyle.VALUE_ONLY;
		} else if (outcomeTypeString.equals(OutcomeStyle.DECISION_REPORT_TEXT)) {
			return OutcomeStyle.DECISION_REPORT;
		} else if (outcomeTypeString.equals(OutcomeStyle.BASE_ATTRS_TEXT)) {
			return OutcomeStyle.BASE_ATTRIBUTES;
		} else {
			throw new IllegalArgumentException("Unknown outcome style text: " + outcomeTypeString);
		}
	}
}

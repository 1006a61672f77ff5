package com.oracle.determinations.server.services.assess;

/**
 * SOAP XML marshalling helper methods
 */
public final class AssessXmlUtils {
	/** the event code used when an error event appears in the response */
	public static final String ERROR_EVENT_CODE = "assess.request.event.error";
	/** the error message to report when an error event appears in the response */
	public static final String ERROR_EVENT_MESSAGE = "The rulebase generated the following error events";
	
	/**
	 * Default constructor - never call
	 */
	AssessXmlUtils(){}
	
	/**
	 * Translates a type byte to a string representation of the type
	 * @param type
	 * 		the type byte to translate
	 * @return
	 * 		the string representation of the type byte (eg boolean, currency, number or currency)
	 * @throws IllegalArgumentException if the type byte does not represent a known type
	 */
	public static String getTypeString(byte type) {
		// 12 is 4 and 8 combined and maps to "number or currency". Any other byte, including other
		// combinations, throws.
		switch(type) {
			case 1:
				return "boolean";
			case 4:
				return "number";
			case 8:
				return "currency";
			case 12:
				return "number or currency";
			case 16:
				return "date";
			// Java bytes are signed, so the value with only the top bit set (0x80) appears here as
			// -128.
			case -128:
				return "timeofday";
			case 64:
				return "datetime";
			case 2:
				return "text";
			default:
				throw new IllegalArgumentException("invalid type: " + type);
		}
	}
}

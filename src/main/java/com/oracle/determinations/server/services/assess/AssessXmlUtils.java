package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.engine.AttributeType;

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
			case AttributeType.BOOLEAN:
				return "boolean";
			case AttributeType.NUMBER:
				return "number";
			case AttributeType.CURRENCY:
				return "currency";
			case AttributeType.NUMBER_OR_CURRENCY:
				return "number or currency";
			case AttributeType.DATE:
				return "date";
			case AttributeType.TIME_OF_DAY:
				return "timeofday";
			case AttributeType.DATETIME:
				return "datetime";
			case AttributeType.TEXT:
				return "text";
			default:
				throw new IllegalArgumentException("invalid type: " + type);
		}
	}
}

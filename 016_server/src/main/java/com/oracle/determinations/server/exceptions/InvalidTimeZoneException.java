package com.oracle.determinations.server.exceptions;

import com.oracle.determinations.server.util.format.DateFormattingUtils;

import java.util.TimeZone;

/**
 * An exception thrown when a SOAP request is sent with a timezone
 * different to the one expected by the service.
 * 
 */
public class InvalidTimeZoneException extends SoapClientException {
	public InvalidTimeZoneException(TimeZone expected, TimeZone actual) {
		this(expected, actual, null);
	}
	
	public InvalidTimeZoneException(TimeZone expected, TimeZone actual, Exception ex){
		// Both zones are shown as RFC 822 offsets through DateFormattingUtils, so the client sees
		// numeric offsets.
		super("The specified timezone does not match the expected timezone. Expected '"
				+ DateFormattingUtils.toRFC822TimeZone(expected)+ "', Actual: '"
				+ DateFormattingUtils.toRFC822TimeZone(actual) +
				"'.", ex);
	}
	
	/**
	 * Takes the message verbatim with no cause, for mismatches that are not a simple pair of
	 * zones.
	 */
	public InvalidTimeZoneException(String message){
		super(message);
	}
}

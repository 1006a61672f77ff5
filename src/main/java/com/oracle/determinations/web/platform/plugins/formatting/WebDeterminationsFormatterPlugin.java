package com.oracle.determinations.web.platform.plugins.formatting;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.web.platform.plugins.PlatformSessionPlugin;

/**
 * A Formatting Plugin that is used to convert session and application specific
 * parameters based on the locale of the session itself.
 * 
 */
public interface WebDeterminationsFormatterPlugin extends
		PlatformSessionPlugin, Formatter {

	/**
	 * Parses a value of the specific type supplied and returns a language and
	 * attribute specific object representation
	 * 
	 * @param type
	 *            The language type
	 * @param value
	 *            The String representation of the value to parse
	 * @param attr
	 *            The Attribute in case some special handling needs to take place
	 * @return A language specific interpretation of the supplied value
	 */
	public Object parse(byte type, String value, Attribute attr);

	/**
	 * Parses a value of the specific type supplied and returns a language
	 * specific object representation
	 * 
	 * @param type
	 *            The language type
	 * @param value
	 *            The String representation of the value to parse
	 * @return A language specific interpretation of the supplied value
	 */
	public Object parse(byte type, String value);

	/**
	 * Gets a String representation of the supplied value represented by a
	 * specific language type
	 * 
	 * @param type
	 *            The language type
	 * @param value
	 *            The value to format
	 * @return A String representation of the supplied value
	 */
	public String getFormattedValue(byte type, Object value);
}

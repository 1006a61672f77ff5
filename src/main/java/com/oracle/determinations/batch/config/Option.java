/*
 * Defines every command-line option as a static singleton and turns the raw argument strings into
 * typed values. Each constant is built through createOption while the class initialises, and that
 * call also files it in ALL_OPTIONS under its exact label, so getOption can find it from an
 * argument string. The string-array parser in this document looks each argument up with getOption.
 * It asks isValueExpected whether to consume the next argument, then converts that argument with
 * parseValue. The typed getters later cast a stored value back and wrap cast failures in
 * ConfigurationException. appendHelp walks the same map to print usage text for options not marked
 * internal-only.
 */
package com.oracle.determinations.batch.config;

import com.oracle.determinations.batch.exceptions.ConfigurationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Instances are immutable after construction, so the shared static constants can be compared by
 * identity, as the parser does with BP_SLAVE.
 */
public class Option {
	private String label;
	private String description;
	/**
	 * Holds one of the TYPE_ constants; it alone decides whether a value follows the label, how
	 * parseValue converts it, and which placeholder the help text shows.
	 */
	private int optionType;
	/**
	 * Internal-only options are still found by getOption and accepted on the command line; the
	 * flag only keeps them out of appendHelp.
	 */
	private boolean internalOnly;
	
	// option types
	protected static final int TYPE_FLAG = 0;
	/**
	 * Values of this type are converted with Integer.parseInt, so they must fit in a signed 32-bit
	 * int.
	 */
	protected static final int TYPE_NUMBER = 1;
	protected static final int TYPE_STRING = 2;
	/**
	 * parseValue splits values of this type on commas into a collection of strings.
	 */
	protected static final int TYPE_CSV_STRING = 3;
	protected static final int TYPE_CHARACTER = 4;
	
	// option type descriptions
	protected static final String TYPE_DESC_NUMBER = "<number>";
	protected static final String TYPE_DESC_STRING = "<value>";
	protected static final String TYPE_DESC_CSV_STRING = "<value>[,<value>]";
	protected static final String TYPE_DESC_CHARACTER = "<character>";
	
	
	// supported option/argument identifiers
	protected static final String LABEL_HELP = "--help";
	protected static final String LABEL_QUESTION = "/?";	// alias for --help
	protected static final String LABEL_INTERACTIVE = "--interactive";
	protected static final String LABEL_RULEBASE = "--rulebase";
	protected static final String LABEL_CSV = "--csv";
	protected static final String LABEL_DELIMITER = "--delimiter";
	protected static final String LABEL_SLAVE = "--slave";
	protected static final String LABEL_DATABASE = "--database";
	protected static final String LABEL_DRIVER = "--driver";
	protected static final String LABEL_DRIVER_SRC = "--driversrc";
	protected static final String LABEL_BASE = "--base";
	protected static final String LABEL_LIMIT = "--limit";
	protected static final String LABEL_PROCESSORS = "--processors";
	protected static final String LABEL_OUTPUT = "--output";
	protected static final String LABEL_DBOUTPUT = "--dboutput";
	protected static final String LABEL_EXPORT=  "--export";
	protected static final String LABEL_DB=  "--db";
	protected static final String LABEL_STRIDE=  "--stride";
	protected static final String LABEL_OFFSET=  "--offset";
	protected static final String LABEL_CONFIG = "--config";
	protected static final String LABEL_USER_ID = "--userid";
	protected static final String LABEL_PASSWORD = "--password";
	protected static final String LABEL_COVERAGE = "--coverage";
	protected static final String LABEL_WIA_LOG = "--wialog";
	protected static final String LABEL_DB_PROVIDER = "--dbprovider";
	protected static final String LABEL_SUMMARY = "--summary";
	protected static final String LABEL_BLOCK_SIZE = "--blocksize";
        protected static final String LABEL_BP_SLAVE = "--bpslave";
        protected static final String LABEL_VERSION = "--version";
	protected static final String LABEL_ANALYSIS_ID = "--analysisid";
	protected static final String LABEL_ANALYSIS_DB = "--analysis-db";
	protected static final String LABEL_ANALYSIS_UID = "--analysis-uid";
	protected static final String LABEL_ANALYSIS_PWD = "--analysis-pwd";
	protected static final String LABEL_ANALYSIS_DRV = "--analysis-driver";
	protected static final String LABEL_ANALYSIS_DRV_SRC = "--analysis-driver-src";

	
	// option and argument descriptions
	protected static final String DESC_HELP = "Displays this help message";
	protected static final String DESC_QUESTION = "Displays this help message";
	protected static final String DESC_INTERACTIVE = "Identifies if the process has been launched interactively, with configuration options passed via StdIn";
	protected static final String DESC_RULEBASE = "Specifies the rulebase(s) to be used for the batch processor. At least one rulebase needs to be specified.";
	protected static final String DESC_CSV = "Path to folder containing CSV input files.";
	protected static final String DESC_DELIMITER = "Identifies the value delimiter to be used when reading and writing CSV files. Defaults to comma.";
	protected static final String DESC_SLAVE = "Identifies if the process is a slave to another process";
	protected static final String DESC_DATABASE = "Specifies the database connection data is to be imported from.";
	protected static final String DESC_DRIVER = "Specifies the database driver to be used by the processor.";
	protected static final String DESC_DRIVER_SRC = "Specifies the external resource containing the database driver to be used";
	protected static final String DESC_BASE = "Name of base entity for batch processor";
	protected static final String DESC_LIMIT = "Specifies the maximum number of data rows to be processed (Database input only).";
	protected static final String DESC_PROCESSORS = "Specifies the number of processors to use for the batch processor. Defaults to the number of processors available.";
	protected static final String DESC_OUTPUT = "Specifies the path of the file to write any output attributes in CSV format";
	protected static final String DESC_EXPORT = "Exports cases as saved sessions into the specified folder";
	protected static final String DESC_DBOUTPUT = "Writes out back to database. Must be used with database input.";
	protected static final String DESC_DB = "";
	protected static final String DESC_STRIDE = "";
	protected static final String DESC_OFFSET = "";
	protected static final String DESC_CONFIG = "Specifies the configuration file to be used to map input data to rulebase entities and attributes.";
	protected static final String DESC_USER_ID = "Specifies the user id to use when connecting to a database";
	protected static final String DESC_PASSWORD = "Specifies the password to use when connecting to a database";
	protected static final String DESC_COVERAGE = "Saves coverage data to the specified file for later analysis in Oracle Policy Modeling";
	protected static final String DESC_XMLCONFIG = "";
	protected static final String DESC_WIA_LOG = "Path to write the OPM What If Analysis logging.";
	protected static final String DESC_DB_PROVIDER = "the provider Invariant name for a .NET database connection.";
	protected static final String DESC_SUMMARY = "Name of the file summary details are to be written to";
	protected static final String DESC_BLOCK_SIZE = "Specifies the number of cases included in each data block read or updated.";
        protected static final String DESC_VERSION = "Display the version of the Batch Processor.";
	protected static final String DESC_ANALYSIS_ID = "Specifies the ID to be recorded against the analysis output";
	protected static final String DESC_ANALYSIS_DB = "Specifies the database connection to be used for analysis output";
	protected static final String DESC_ANALYSIS_UID = "Specifies the user id to be used when connecting to the analysis output database";
	protected static final String DESC_ANALYSIS_PWD = "Specifies the password to be used when connecting to the analysis output database";
	protected static final String DESC_ANALYSIS_DRV = "Specifies the database driver to be used for the analysis output database";
	protected static final String DESC_ANALYSIS_DRV_SRC = "Specifies the external resource containing the driver for the analysis output database";
        protected static final String DESC_BP_SLAVE = "Pass Java VM arguments (-D or -X to the slave process). Java only";

        // storage for created configuration options
	protected static final Map<String, Option>  ALL_OPTIONS = new HashMap<String, Option>();
	
	/**
	 * Creates a new option, registers it in the ALL_OPTIONS Map, then returns it
	 */
	private static final Option createOption(String label, String description, int type, boolean internalOnly) {
		// Calls the protected constructor, which is the only place the label, description, type
		// and internal flag are set.
		Option option = new Option(label, description, type, internalOnly);
		// A second option with the same label would replace the first in the map, so getOption and
		// appendHelp would only see the later one.
		ALL_OPTIONS.put(label, option);
		return option;
	}
	
	/**
	 * Creates a new option (not flagged as internal only), registers it in the
	 * ALL_OPTIONS Map, then returns it
	 */
	private static final Option createOption(String label, String description, int type) {
		// Public-facing options use this overload, which marks them as shown in help.
		return createOption(label, description, type, false);
	}
	
	/**
	 * Retrieves a defined option based on its label/identifier.
	 * <p>
	 * Calling this method will return the same object as if the
	 * options label_<option name> constants were called directly
	 * 
	 * @param label
	 * @return
	 */
	public static final Option getOption(String label) {
		// Returns null for any string that is not a registered label, including case variants such
		// as "--HELP". The parser treats that null as an unsupported option.
		return ALL_OPTIONS.get(label);
	}
	
	// supported configuration options
	public static final Option HELP = createOption(Option.LABEL_HELP, Option.DESC_HELP, Option.TYPE_FLAG);
	/**
	 * A separate Option object that shares HELP's description, so a parsed "/?" is stored under
	 * QUESTION, not HELP. Both appear in the help text.
	 */
	public static final Option QUESTION = createOption(Option.LABEL_QUESTION, Option.DESC_QUESTION, Option.TYPE_FLAG);
	/**
	 * Typed as a number, so the parser consumes the following argument and requires it to parse as
	 * an int, e.g. "--interactive 1".
	 */
	public static final Option INTERACTIVE = createOption(Option.LABEL_INTERACTIVE, Option.DESC_INTERACTIVE, Option.TYPE_NUMBER);
	public static final Option RULEBASE = createOption(Option.LABEL_RULEBASE, Option.DESC_RULEBASE, Option.TYPE_STRING);
	public static final Option CSV = createOption(Option.LABEL_CSV, Option.DESC_CSV, Option.TYPE_STRING);
	public static final Option DELIMITER = createOption(Option.LABEL_DELIMITER, Option.DESC_DELIMITER, Option.TYPE_CHARACTER);
	/**
	 * Passing true hides this flag from the help listing while still letting the parser accept it.
	 */
	public static final Option SLAVE = createOption(Option.LABEL_SLAVE, Option.DESC_SLAVE, Option.TYPE_FLAG, true);
	public static final Option BASE = createOption(Option.LABEL_BASE, Option.DESC_BASE, Option.TYPE_STRING);
	/**
	 * A number option hidden from help; "--limit 500" is stored as Integer 500.
	 */
	public static final Option LIMIT = createOption(Option.LABEL_LIMIT, Option.DESC_LIMIT, Option.TYPE_NUMBER, true);
	public static final Option PROCESSORS = createOption(Option.LABEL_PROCESSORS, Option.DESC_PROCESSORS, Option.TYPE_NUMBER);
	public static final Option OUTPUT = createOption(Option.LABEL_OUTPUT, Option.DESC_OUTPUT, Option.TYPE_STRING); 
	public static final Option EXPORT = createOption(Option.LABEL_EXPORT, Option.DESC_EXPORT, Option.TYPE_STRING, true);
	public static final Option DB = createOption(Option.LABEL_DB, Option.DESC_DB, Option.TYPE_STRING, true);
	public static final Option OFFSET= createOption(Option.LABEL_OFFSET, Option.DESC_OFFSET, Option.TYPE_NUMBER, true);
	public static final Option CONFIG = createOption(Option.LABEL_CONFIG, Option.DESC_CONFIG, Option.TYPE_STRING);
	public static final Option USER_ID = createOption(Option.LABEL_USER_ID, Option.DESC_USER_ID, Option.TYPE_STRING, true);
	public static final Option PASSWORD = createOption(Option.LABEL_PASSWORD, Option.DESC_PASSWORD, Option.TYPE_STRING, true);
	public static final Option COVERAGE = createOption(Option.LABEL_COVERAGE, Option.DESC_COVERAGE, Option.TYPE_STRING, true);
	public static final Option WIA_LOG = createOption(Option.LABEL_WIA_LOG, Option.DESC_WIA_LOG, Option.TYPE_STRING, true);
	public static final Option SUMMARY = createOption(Option.LABEL_SUMMARY, Option.DESC_SUMMARY, Option.TYPE_STRING, true);
	/**
	 * The parser treats this option specially: before storing it, it passes the string value to
	 * addSlaveSystemParam.
	 */
	public static final Option BP_SLAVE = createOption(Option.LABEL_BP_SLAVE, Option.DESC_BP_SLAVE, Option.TYPE_STRING, true);
	public static final Option BLOCK_SIZE = createOption(Option.LABEL_BLOCK_SIZE, Option.DESC_BLOCK_SIZE, Option.TYPE_NUMBER);
	/**
	 * A flag, so the parser stores Boolean.TRUE for it and reads no following argument.
	 */
	public static final Option VERSION =          createOption(Option.LABEL_VERSION, Option.DESC_VERSION, Option.TYPE_FLAG);
       	public static final Option ANALYSIS_ID = createOption(Option.LABEL_ANALYSIS_ID, Option.DESC_ANALYSIS_ID, Option.TYPE_NUMBER, true);
	public static final Option ANALYSIS_DB = createOption(Option.LABEL_ANALYSIS_DB, Option.DESC_ANALYSIS_DB, Option.TYPE_STRING, true);
	public static final Option ANALYSIS_UID = createOption(Option.LABEL_ANALYSIS_UID, Option.DESC_ANALYSIS_UID, Option.TYPE_STRING, true);
	public static final Option ANALYSIS_PWD = createOption(Option.LABEL_ANALYSIS_PWD, Option.DESC_ANALYSIS_PWD, Option.TYPE_STRING, true);
	public static final Option ANALYSIS_DRV = createOption(Option.LABEL_ANALYSIS_DRV, Option.DESC_ANALYSIS_DRV, Option.TYPE_STRING, true);
	public static final Option ANALYSIS_DRV_SRC = createOption(Option.LABEL_ANALYSIS_DRV_SRC, Option.DESC_ANALYSIS_DRV_SRC, Option.TYPE_STRING, true);

	
	/**
	 * Declared after the other constants, but that does not affect help order, because appendHelp
	 * iterates a HashMap.
	 */
	public static final Option DATABASE = createOption(Option.LABEL_DATABASE, Option.DESC_DATABASE, Option.TYPE_STRING);
	/**
	 * A flag, so "--dboutput" takes no value and is stored as Boolean.TRUE.
	 */
	public static final Option DBOUTPUT = createOption(Option.LABEL_DBOUTPUT, Option.DESC_DBOUTPUT, Option.TYPE_FLAG);
	public static final Option DRIVER = createOption(Option.LABEL_DRIVER, Option.DESC_DRIVER, Option.TYPE_STRING);
	public static final Option DRIVER_SRC = createOption(Option.LABEL_DRIVER_SRC, Option.DESC_DRIVER_SRC, Option.TYPE_STRING);
	public static final Option DB_PROVIDER = createOption(Option.LABEL_DB_PROVIDER, Option.DESC_DB_PROVIDER, Option.TYPE_STRING, true);
	
	// Special values for character options
	public static final String VALUE_CHAR_SPACE = "\\s";
	/**
	 * The two characters backslash and 't', mapped to and from a real tab character in the same
	 * way as the space value.
	 */
	public static final String VALUE_CHAR_TAB = "\\t";
	
	
	/**
	 * Objects built here directly, for example by a subclass, are not put into ALL_OPTIONS, so
	 * getOption cannot find them.
	 */
	protected Option(String label, String description, int type, boolean internalOnly) {
		this.label = label;
		this.description = description;
		this.optionType = type;
		this.internalOnly = internalOnly;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getOptionType() {
		return optionType;
	}
	
	public boolean isInternalOnly() {
		return internalOnly;
	}
	
	/**
	 * Returns a flag indicating if this option expects 
	 * an associating value.
	 * 
	 * @return
	 */
	public boolean isValueExpected() {
		// Every type except TYPE_FLAG needs a value, so the parser consumes the next argument for
		// number, string, CSV and character options.
		return optionType != TYPE_FLAG;
	}
	
	/**
	 * Parsed the supplied value, which should have 
	 * been supplied in conjunction with this option.
	 * @param value
	 * @return
	 * @throws IllegalArgumentException
	 */
	public Object parseValue(String value) throws IllegalArgumentException {
		Object result = null;
		
		// String and flag types fall to the default branch. For example, "--processors 4" yields
		// Integer 4, while "--csv data" yields the string unchanged.
		switch(this.optionType) {
			case Option.TYPE_NUMBER:
				result = parseInteger(value);
				break;
			case Option.TYPE_CSV_STRING:
				result = parseCsvString(value);
				break;
			case Option.TYPE_CHARACTER:
				result = parseCharacter(value);
				break;
			default:
				// Defaults to a string
				result = value;
		}
		return result;
	}
	
	/**
	 * Returns a given value, cast to a String
	 * 
	 * @param value
	 * @return
	 * @throws ConfigurationException in the value cannot be cast to a String
	 */
	public String getStringValue(Object value) throws ConfigurationException {
		String result = null;
		
		// Only the character type is converted specially; every other type is rendered with
		// toString.
		switch(this.optionType) {
		case TYPE_CHARACTER:
			try {
				// A space is rendered as the text backslash-s and a tab as backslash-t, so the
				// output can be parsed again by parseCharacter. A non-Character value fails the
				// cast and is rethrown as ConfigurationException.
				result = getCharacterValueString((Character) value);
			} catch (ClassCastException ex) {
				throw new ConfigurationException("Value of option " + this.label + " is not a character", ex);
			}
			break;
		default:
			// A null value here throws NullPointerException, not ConfigurationException.
			result = value.toString();
		}
		
		return result;
	}
	
	/**
	 * Returns a given value, cast to an Integer
	 * 
	 * @param value
	 * @return
	 * @throws ConfigurationException in the value cannot be cast to an Integer
	 */
	public Integer getIntegerValue(Object value) throws ConfigurationException {
		try {
			// A plain cast with no conversion: a null passes through as null, and a String "5" is
			// rejected instead of being parsed.
			return (Integer) value;
		} catch (ClassCastException ex) {
			throw new ConfigurationException("Value of option " + this.label + " is not an integer", ex);
		}
	}
	
	/**
	 * Returns a given value, cast to a Character
	 * 
	 * @param value
	 * @return
	 * @throws ConfigurationException in the value cannot be cast to a Character
	 */
	public Character getCharacterValue(Object value) throws ConfigurationException {
		try {
			// The same cast-only rule applies, so a one-letter String is not accepted in place of
			// a Character.
			return (Character) value;
		} catch (ClassCastException ex) {
			throw new ConfigurationException("Value of option " + this.label + " is not a character", ex);
		}
	}
	
	/**
	 * Returns a given value, cast to a Boolean
	 * 
	 * @param value
	 * @return
	 * @throws ConfigurationException in the value cannot be cast to a Boolean
	 */
	public Boolean getBooleanValue(Object value) throws ConfigurationException {
		try {
			// Flag options hold Boolean.TRUE once the parser has seen them, so this cast succeeds
			// for parsed flags.
			return (Boolean) value;
		} catch (ClassCastException ex) {
			throw new ConfigurationException("Value of option " + this.label + " is not a boolean", ex);
		}
	}
	
	/**
	 * Returns a given value, cast to a Collection
	 * 
	 * @param value
	 * @return
	 * @throws ConfigurationException in the value cannot be cast to the requested type
	 */
	public Collection<?> getCollectionValue(Object value) throws ConfigurationException {
		try {
			// A CSV-typed value parsed from an empty string is null, and this cast returns that
			// null unchanged.
			return (Collection<?>) value;
		} catch (ClassCastException ex) {
			throw new ConfigurationException("Value of option " + this.label + " is not a collection", ex);
		}
	}
	
	
	/**
	 * Accepts a leading sign, e.g. "-3" gives -3. Text like "3.0", values outside the int range,
	 * or null throw NumberFormatException, a subclass of IllegalArgumentException that the parser
	 * catches.
	 */
	private Integer parseInteger(String value) throws IllegalArgumentException {
		// Integer.parseInt throws a NumberFormatException for invalid input
		return new Integer(Integer.parseInt(value));
	}
	
	private Character parseCharacter(String value) throws IllegalArgumentException {
		// The null and blank checks come first, so the special-value and length checks below can
		// assume at least one character.
		if (value == null) {
			throw new IllegalArgumentException("Value cannot be null");
		}
		if (value.length() == 0) {
			throw new IllegalArgumentException("Value cannot be blank");
		}
		
		// First check special values
		if (Option.VALUE_CHAR_SPACE.equals(value)) {
			return Character.valueOf(' ');
		} else if (Option.VALUE_CHAR_TAB.equals(value)) {
			return Character.valueOf('\t');
		}
		
		// Any other text longer than one char is refused, e.g. "ab" fails while "," gives ','.
		if (value.length() > 1) {
			throw new IllegalArgumentException("Value is not a single character");
		}
		return Character.valueOf(value.charAt(0));
	}
	
	private Collection<String> parseCsvString(String value) {
		Collection<String> result = null;
		
		// Null or empty input returns null rather than an empty collection.
		if (value != null && value.length() > 0) {
			result = new ArrayList<String>();
			// StringTokenizer skips empty tokens and keeps surrounding spaces, so "a,,b" gives [a,
			// b] and "a, b" gives ["a", " b"].
			for (StringTokenizer tokenizer = new StringTokenizer(value, ","); tokenizer.hasMoreTokens();) {
				result.add(tokenizer.nextToken());
			}
		}
		return result;
	}
	
	/**
	 * Reverses the special cases in parseCharacter. A null argument throws NullPointerException
	 * when unboxed.
	 */
	private String getCharacterValueString(Character value) {
		if (value.charValue() == ' ') {
			return Option.VALUE_CHAR_SPACE;
		} else if (value.charValue() == '\t') {
			return Option.VALUE_CHAR_TAB;
		} else {
			return value.toString();
		}
	}
	
	/**
	 * Produces, for example, "--csv <value>" followed by a newline, a tab and the description. A
	 * flag has an empty placeholder, so its label is followed by a trailing space.
	 */
	private StringBuffer appendHelpDescription(StringBuffer buffer) {
		buffer.append(label);
		buffer.append(" ");
		buffer.append(getTypeDescription());
		buffer.append("\n\t");
		buffer.append(description);
		return buffer;
	}
	
	private String getTypeDescription() {
		String result = null;
		
		// Flag and CSV-string types reach the default branch and get an empty placeholder.
		switch(optionType) {
			case TYPE_NUMBER:
				result = TYPE_DESC_NUMBER;
				break;
			case TYPE_CHARACTER:
				result = TYPE_DESC_CHARACTER;
				break;
			case TYPE_STRING:
				result = TYPE_DESC_STRING;
				break;
			default:
				result = "";
				break;
		}
		 return result;
	}
	
	/**
	 * Adds a description of all the non internal-only options to the
	 * supplied StringBuffer and returns the buffer.
	 * 
	 * @param buffer
	 * @return
	 */
	public static final StringBuffer appendHelp(StringBuffer buffer) {
		// The map is a HashMap, so the help lines appear in hash order rather than the order the
		// constants are declared.
		for(Option option : ALL_OPTIONS.values()) {
			if (!option.isInternalOnly()) {
				option.appendHelpDescription(buffer);
				// Adds one newline per option, so each entry ends on its own line.
				buffer.append("\n");
			}
		}
		return buffer;
	}
	
	@Override
	public String toString() {
		// Returning the label makes an Option print as its command-line form when it is
		// concatenated into messages.
		return label;
	}
}

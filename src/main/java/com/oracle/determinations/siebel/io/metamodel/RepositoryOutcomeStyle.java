/*
 * Three outcome styles with codes 0 to 2 and a text form, built as a type-safe enumeration. The
 * private constructor means only the three constants exist, so callers can compare them with ==.
 * fromValue maps a code to its constant and fromString maps text to it. readResolve keeps
 * deserialized copies identical to the constants.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;

public final class RepositoryOutcomeStyle implements Serializable {

	public static final RepositoryOutcomeStyle NONE = new RepositoryOutcomeStyle((short) 0);

	public static final RepositoryOutcomeStyle VALUE_ONLY = new RepositoryOutcomeStyle((short) 1);

	public static final RepositoryOutcomeStyle DECISION_REPORT = new RepositoryOutcomeStyle(
			(short) 2);

	private final short m_Value;

	private RepositoryOutcomeStyle(short value) {
		m_Value = value;
	}

	public short getValue() {
		return m_Value;
	}

	/**
	 * Code 0 gives an empty string, so NONE.toString() yields RepositoryOutcomeStyle {''}.
	 */
	public String getText() {
		switch (m_Value) {
		case 0:
			return "";
		case 1:
			return "value-only";
		case 2:
			return "decision-report";
		default:
			throw new IllegalMetadataException(MessageFormat.format("OPAOutcome contains an illegal enumeration: ''{0}''",
					new Object[] { Short.toString(m_Value) }));
		}
	}

	/**
	 * Any code outside 0 to 2 raises IllegalMetadataException; null is never returned.
	 */
	public static RepositoryOutcomeStyle fromValue(short val) {

		switch (val) {
		case 0:
			return NONE;
		case 1:
			return VALUE_ONLY;
		case 2:
			return DECISION_REPORT;
		default:
			throw new IllegalMetadataException(MessageFormat.format("OPAOutcome contains an illegal enumeration: ''{0}''",
					new Object[] { Short.toString(val) }));
		}
	}

	/**
	 * Only the two non-empty texts are accepted, so the empty string that NONE.getText() returns
	 * is not turned back into NONE here. Null and empty input each get their own message, and
	 * every failure message ends with the list of expected values.
	 */
	public static RepositoryOutcomeStyle fromString(String val) {
		String message = "";
		if ("value-only".equals(val))
			return VALUE_ONLY;

		if ("decision-report".equals(val))
			return DECISION_REPORT;

		if ("".equals(val))
			message = "OPAOutcome user property contains an empty value. ";
		else if (val == null)
			message = "OPAOutcome user property contains a null value. ";
		else
			message = MessageFormat.format("OPAOutcome user property contains an illegal value ''{0}''. ",
					new Object[] { val });

		message += "Expected one of the following (value-only or decision-report).";

		throw new IllegalMetadataException(message);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb
        .append( "RepositoryOutcomeStyle " )
                .append( "{" )
                .append( "'" )
                .append(getText())
                .append( "'" )
                .append( "}");
		return sb.toString();
	}

	/**
	 * Swaps the deserialized object for the matching constant so identity comparison still holds;
	 * an unknown code in the stream fails with IllegalMetadataException.
	 */
	private Object readResolve() throws ObjectStreamException {
		return fromValue(m_Value);
	}

	private static final long serialVersionUID = -8853730592150958992L;
}

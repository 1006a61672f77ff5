/*
 * Five parameter modes with codes 0 to 4, built as a type-safe enumeration: none, in, out, inout,
 * and a default whose text is empty. The constants are the only instances. fromValue and
 * fromString resolve codes and text back to them, and readResolve keeps deserialized objects
 * identical to the constants.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;

public final class RepositoryParameterMode implements Serializable {

	private final short m_Value;

	public static final RepositoryParameterMode NONE = new RepositoryParameterMode((short) 0);

	public static final RepositoryParameterMode IN = new RepositoryParameterMode((short) 1);

	public static final RepositoryParameterMode OUT = new RepositoryParameterMode((short) 2);

	public static final RepositoryParameterMode INOUT = new RepositoryParameterMode((short) 3);

	public static final RepositoryParameterMode DEFAULT = new RepositoryParameterMode((short) 4);

	private RepositoryParameterMode(short value) {
		m_Value = value;
	}

	public short getValue() {
		return m_Value;
	}

	/**
	 * Code 4 (DEFAULT) renders as an empty string, while NONE renders as "none".
	 */
	public String getText() {
		switch (m_Value) {
		case 0:
			return "none";
		case 1:
			return "in";
		case 2:
			return "out";
		case 3:
			return "inout";
		case 4:
			return "";
		default:
			throw new IllegalMetadataException(MessageFormat.format("OPAParameterMode contains an illegal enumeration: ''{0}''",
					new Object[] { Short.toString(m_Value) }));
		}
	}

	/**
	 * Accepts "both" as a synonym for INOUT, so INOUT.getText() gives "inout" even when "both" was
	 * read. No text maps to DEFAULT: the empty string fails with its own message, null gets a
	 * separate one, and any other value is quoted in the error.
	 */
	public static RepositoryParameterMode fromString(String val) {
		String message = "";
		if ("none".equals(val))
			return NONE;

		if ("in".equals(val))
			return IN;

		if ("out".equals(val))
			return OUT;

		if ("inout".equals(val) || "both".equals(val))
			return INOUT;

		if ("".equals(val))
			message = "OPAParameterMode user property contains an empty value. ";
		else if (val == null)
			message = "OPAParameterMode user property contains a null value. ";
		else
			message = MessageFormat.format("OPAParameterMode user property contains an illegal value ''{0}''. ",
					new Object[] { val });

		message += "Expected one of the following (none, in, out, inout or both).";

		throw new IllegalMetadataException(message);
	}

	/**
	 * Unlike fromString, this reaches every constant, including DEFAULT at code 4; any other code
	 * throws IllegalMetadataException.
	 */
	public static RepositoryParameterMode fromValue(short val) {
		switch (val) {
		case 0:
			return NONE;
		case 1:
			return IN;
		case 2:
			return OUT;
		case 3:
			return INOUT;
		case 4:
			return DEFAULT;
		default:
			throw new IllegalMetadataException(MessageFormat.format("OPAParameterMode contains an illegal enumeration: ''{0}''",
					new Object[] { Short.toString(val) }));
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb
        .append( "RepositoryParameterMode " )
                .append( "{" )
                .append( "'" )
                .append(getText())
                .append( "'" )
                .append( "}");
		return sb.toString();
	}

	/**
	 * Swaps the deserialized object for the matching constant so == keeps working; a code outside
	 * 0 to 4 in the stream fails with IllegalMetadataException.
	 */
	private Object readResolve() throws ObjectStreamException {
		return fromValue(m_Value);
	}

	private static final long serialVersionUID = 2690443845292324088L;
}

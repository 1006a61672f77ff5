/*
 * Two XML styles, element and attribute, with codes 1 and 2, built as a type-safe enumeration; no
 * code 0 exists. Private construction limits the instances to the two constants, and readResolve
 * maps deserialized objects back to them.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;

public final class RepositoryXmlStyle implements Serializable {

	private final short m_Value;

	private static final long serialVersionUID = -1883109801054208637L;

	public static final RepositoryXmlStyle ELEMENT = new RepositoryXmlStyle((short) 1);

	public static final RepositoryXmlStyle ATTRIBUTE = new RepositoryXmlStyle((short) 2);

	private RepositoryXmlStyle(short value) {
		m_Value = value;
	}

	public short getValue() {
		return m_Value;
	}

	public String getText() {
		switch (m_Value) {
		case 1:
			return "Element";
		case 2:
			return "Attribute";
		default:
			throw new IllegalMetadataException(MessageFormat.format("XML style contains an invalid enumeration: ''{0}''",
					new Object[] { Short.toString(m_Value) }));
		}
	}

	/**
	 * Any code other than 1 or 2, including 0, raises IllegalMetadataException.
	 */
	public static RepositoryXmlStyle fromValue(short val) {
		switch (val) {
		case 2:
			return ATTRIBUTE;

		case 1:
			return ELEMENT;

		default:
			throw new IllegalMetadataException(MessageFormat.format("XML style contains an invalid enumeration: ''{0}''",
					new Object[] { Short.toString(val) }));
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "element" or " Element" fail. Null also fails, and
	 * MessageFormat shows it as null in the message.
	 */
	public static RepositoryXmlStyle fromString(String val) {
		if ("Element".equals(val))
			return ELEMENT;

		if ("Attribute".equals(val))
			return ATTRIBUTE;

		throw new IllegalMetadataException(MessageFormat.format("XML style contains an invalid value: ''{0}''", new Object[] { val }));
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb
        .append( "RepositoryXmlStyle " )
                .append( "{" )
                .append( "'" )
                .append(getText())
                .append( "'" )
                .append( "}");
		return sb.toString();
	}

	/**
	 * Returns the matching constant in place of the deserialized copy, so identity comparison
	 * holds after reading from a stream.
	 */
	private Object readResolve() throws ObjectStreamException {
		return fromValue(m_Value);
	}
}

package com.oracle.determinations.web.rightnow.mapping.datamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Mapping direction type
 *
 */
public class MappingDirectionType implements Serializable
{
	/**
	 * Input mapping from a datasource to the OPA instance model.
	 */
	public static final MappingDirectionType INPUT = new MappingDirectionType((short)0);

	/**
	 * Output mapping from the OPA instance to the datasource.
	 */
	public static final MappingDirectionType OUTPUT = new MappingDirectionType((short)1);

	/**
	 * Identity mapping to match specified OPA instance model.
	 */
	public static final MappingDirectionType IDENTITY = new MappingDirectionType((short)2);

	/**
	 * Identity output mapping.
	 */
	public static final MappingDirectionType IDENTITY_OUTPUT = new MappingDirectionType((short)3);

	/**
	 * readResolve swaps each deserialised object for the shared constant with the same value.
	 * Identity comparison with INPUT, OUTPUT and the others therefore keeps working after
	 * serialisation.
	 */
	private static final long serialVersionUID = 3658824395897153650L;
	private final short value;

	/**
	* Constructor
	*/
	public MappingDirectionType(short value)
	{
		// There is no equals override, so a new instance is never == to a constant. getText still
		// gives matching text for values 0 to 3.
		this.value = value;
	}

	/**
	* Get from value
	* @return MappingDirectionType
	*/
	public static MappingDirectionType fromValue(short val)
	{
		switch (val)
		{
			case 0:
			return INPUT;
			case 1:
			return OUTPUT;
			case 2:
			return IDENTITY;
			case 3:
			return IDENTITY_OUTPUT;
			default:
			throw new IllegalArgumentException();
		}
	}

	/**
	* Get from string
	*/
	public static MappingDirectionType fromString(String val)
	{
		// Matching is case-sensitive. Null or unknown text falls through and throws
		// IllegalArgumentException.
		if ("Input".equals(val))
		{
			return INPUT;
		}
		if ("Output".equals(val))
		{
			return OUTPUT;
		}
		if ("Identity".equals(val))
		{
			return IDENTITY;
		}

		if ("IdentityOutput".equals(val))
		{
			return IDENTITY_OUTPUT;
		}

		throw new IllegalArgumentException();
	}

	public short getValue()
	{
		return value;
	}

	/**
	* Get Text
	* @return String
	*/
	public String getText()
	{
		// These strings must match those accepted by fromString, so that setDirection and
		// getAdapterMapping key on the same text.
		switch (value)
		{
			case 0:
			return "Input";
			case 1:
			return "Output";
			case 2:
			return "Identity";
			case 3:
			return "IdentityOutput";
			default:
			throw new IllegalArgumentException();
		}
	}

	/**
	* To string
	* @return String
	*/
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("MappingDirectionType ");
		sb.append("{'").append(getText()).append('\'');
		sb.append('}');
		return sb.toString();
	}

	private Object readResolve() throws ObjectStreamException
	{
		// A value outside 0 to 3 in the stream throws IllegalArgumentException.
		return fromValue(value);
	}
}

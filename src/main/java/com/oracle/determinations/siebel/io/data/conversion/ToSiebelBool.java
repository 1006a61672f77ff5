/*
 * Writes Boolean values as Siebel Y/N flags, or as the words true and false for an engine session,
 * turning null into an empty string.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ToSiebelBool implements ToSiebel, Serializable
	{
	public static final ToSiebelBool INSTANCE = new ToSiebelBool();
	private static final long serialVersionUID = -6865345570195266454L;
	private ToSiebelBool() { }

	public boolean convertsTo(final RepositoryDataType type)
		{
		return (type == RepositoryDataType.BOOL);
		}

	public String toSiebelFormat(final Object val)
		{
		if (val == null)
			return ("");

		// Anything other than Boolean.TRUE, including Boolean.FALSE or the string "Y", becomes N;
		// Y and N read back through ToOPABoolean as the same Boolean.
		return (Boolean.TRUE.equals(val) ? "Y" : "N");
		}

	public String toOPASessionFormat(final Object val)
		{
		if (val == null)
			return ("");

		return (Boolean.TRUE.equals(val) ? "true" : "false");
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToSiebelBool");
		}
	}

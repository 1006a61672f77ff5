/*
 * Writes any value as Siebel text through its toString, with null becoming an empty string; every
 * data type is accepted.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class ToSiebelText implements ToSiebel, Serializable
	{
	public static final ToSiebelText INSTANCE = new ToSiebelText();
	private static final long serialVersionUID = -5859708714188757689L;
	private ToSiebelText() { }

	public boolean convertsTo(final RepositoryDataType type)
		{
		return (true);
		}

	public String toOPASessionFormat(final Object val)
		{
		return (toSiebelFormat(val));
		}

	public String toSiebelFormat(final Object val)
		{
		if (val == null)
			return ("");

		// A Date or Boolean comes out in its own toString form, not the Siebel formats the other
		// converters write.
		return (val.toString());
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToSiebelText");
		}
	}

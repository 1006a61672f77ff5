/*
 * Formats an engine TimeOfDay back into hour:minute:second text through one shared instance, which
 * readResolve restores on deserialization. convertsTo matches only the repository time type. Both
 * output methods give the same text because toOPASessionFormat delegates to toSiebelFormat.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;

public final class ToSiebelTime implements ToSiebel, Serializable
	{
	public static final ToSiebelTime INSTANCE = new ToSiebelTime();
	private static final long serialVersionUID = -5404015949348627927L;
	private ToSiebelTime() { }

	public boolean convertsTo(final RepositoryDataType type)
		{
		return (type == RepositoryDataType.TIME);
		}

	public String toOPASessionFormat(final Object val)
		{
		// Session text and outgoing text share one format, so any change to toSiebelFormat changes
		// both.
		return (toSiebelFormat(val));
		}

	/**
	 * Writes hour:minute:second with zero padding, the form ToOPATime parses, so 9, 5 and 0 give
	 * "09:05:00". Null gives an empty string, and any other type fails the cast.
	 */
	public String toSiebelFormat(final Object val)
		{
		if (val == null)
			return ("");

		final TimeOfDay tod = (TimeOfDay)val;

		// The 00 pattern only sets a minimum width, so a value above 99 prints in full rather than
		// being cut.
		return (MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", Integer.valueOf(tod.getHour()),
			Integer.valueOf(tod.getMinute()), Integer.valueOf(tod.getSecond())));
		}

	private Object readResolve() throws ObjectStreamException
		{
		return (INSTANCE);
		}

	@Override
	public String toString()
		{
		return ("ToSiebelTime");
		}
	}
